/*
 * Exercises the tag readers and the live-stream status loader under Robolectric. Tag tests
 * register metadata with ShadowMediaMetadataRetriever under the same data source the task will
 * open, then read the TrackInfo the listener stored. Status tests run a StreamServer on a free
 * port and load its url through TrackInfoLoader, keeping the result in status and each failure in
 * errors as "code url". Every task is waited on and then the main looper is drained, because
 * AsyncTask delivers its results on the main thread and the fields would still be unset otherwise.
 */
package com.brirenex.laguikon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.brirenex.laguikon.stubs.StreamServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * A relative path, so the tests must run with the module root as the working directory.
     */
    private static final File TRACK = new File("src/main/assets/track1.wav");
    private TrackInfo tags;
    private ShoutcastInfo status;
    private final List<String> errors = new ArrayList<String>();
    private final TrackInfoListener tagListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            tags = info;
        }
    };

    /**
     * Waits up to 10 seconds for the background work; a hung task makes get throw
     * TimeoutException. Idling the main looper afterwards runs onPostExecute and so the listener
     * callbacks before the caller reads the fields.
     */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShoutcastInfo load(String url) throws Exception {
        finish(new TrackInfoLoader(new TrackInfoTask.ResultListener() {
            @Override
            public void onResult(ShoutcastInfo info) {
                status = info;
            }

            @Override
            public void onError(String stream, int code) {
                errors.add(code + " " + stream);
            }
        }).execute(url));
        // Returns whatever status holds after the callbacks, so a load that reported only an error
        // would hand back the previous result.
        return status;
    }

    @Test
    public void readsTagsOfAssetAndFileTracks() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("track1.wav");
        // The shadow looks metadata up by data source, so the key is built from the same
        // descriptor, offset and length that AssetInfoTask receives through the
        // AssetFileDescriptor.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Band");
        finish(new AssetInfoTask(tagListener).execute(afd));
        assertEquals("A440", tags.title);
        assertEquals("Sine Band", tags.artist);
        // No album was registered for the asset, so a null here shows that keys without metadata
        // stay unset.
        assertNull(tags.album);

        String path = TRACK.getAbsolutePath();
        // Registered under the absolute path string, the same value passed to FileInfoTask below.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        finish(new FileInfoTask(tagListener).execute(path));
        assertEquals("Tones", tags.album);
        assertEquals("2001", tags.year);
        // Artist was registered only for the asset source, so a null here shows that the file's
        // TrackInfo is read from its own source and not merged with the earlier one.
        assertNull(tags.artist);
    }

    @Test
    public void readsLiveStreamStatusAsListenersComeAndGo() throws Exception {
        // Port 0 lets the system choose a free port; at most 5 listeners, 64 kbit/s.
        StreamServer server = new StreamServer(0, TRACK, 5, 64).start();
        try {
            ShoutcastInfo info = load(server.getStreamUrl());
            // Online is 1 because a file was loaded, and the title is its name without ".wav". The
            // status request itself is not counted as a listener, so current, peak and unique are
            // all 0.
            assertEquals("1 0 0 5 0 64 track1", info.online + " " + info.currentListeners + " " + info.peakListeners
                    + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getSongTitle());
            Socket listener = new Socket("127.0.0.1", server.getPort());
            listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes("UTF-8"));
            // Reading one byte waits until the response head arrives, and by then the server has
            // already added the socket to its listeners.
            listener.getInputStream().read();
            info = load(server.getStreamUrl());
            // Unique is 1 because every connection comes from 127.0.0.1.
            assertEquals("1 1 1", info.currentListeners + " " + info.uniqueListeners + " " + info.peakListeners);
            listener.close();
            // The server notices the closed socket only when a write to it fails, which happens on
            // a later chunk. This polls up to 50 times at 100 ms, about 5 seconds in all.
            for (int i = 0; i < 50 && load(server.getStreamUrl()).currentListeners > 0; i++) Thread.sleep(100);
            // status holds the last poll, and the peak keeps its value of 1 after the listener has
            // gone.
            assertEquals("0 1", status.currentListeners + " " + status.peakListeners);
            assertEquals(0, errors.size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void offlineStreamHasStatusZero() throws Exception {
        // With no file, the server has no source and reports status 0.
        StreamServer server = new StreamServer(0, null, 5, 64).start();
        try {
            assertEquals(0, load(server.getStreamUrl()).online);
            assertEquals(0, errors.size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableOrBadStatusPageGivesErrorAndEmptyInfo() throws Exception {
        StreamServer gone = new StreamServer(0, TRACK, 5, 64);
        // The port was bound and then released without the server ever starting, so the url points
        // at a port nothing listens on; the test expects this case to give error code -2.
        gone.stop();
        // assertSame on the shared empty instance means the loader is expected to call onResult
        // with ShoutcastInfo.empty() as well as onError. status starts null in each new test
        // instance, so only that callback could set it.
        assertSame(ShoutcastInfo.empty(), load(gone.getStreamUrl()));

        final ServerSocket plain = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket s = plain.accept(); OutputStream out = s.getOutputStream()) {
                    // Reads one byte of the request before answering, so the client's request has
                    // been sent before the reply and close.
                    s.getInputStream().read();
                    // A 200 reply without the comma-separated status line; the test expects this
                    // case to give error code -1.
                    out.write("HTTP/1.0 200 OK\r\n\r\nno status here".getBytes("UTF-8"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
        String url = "http://127.0.0.1:" + plain.getLocalPort() + "/live";
        assertSame(ShoutcastInfo.empty(), load(url));
        plain.close();
        // Errors are listed in call order: first the unreachable port, then the page without a
        // status.
        assertEquals("[-2 " + gone.getStreamUrl() + ", -1 " + url + "]", errors.toString());
    }
}
