/*
 * Tests the playlist manager service under Robolectric by handing it intents, either directly or
 * through a service controller, and checking the local broadcasts it sends back. Before each test,
 * a receiver is registered that records five broadcast actions, and a current playlist is built
 * from a stub expander. broadcasts() drains the main looper and turns what was recorded into a
 * space-separated string of actions with their status extras. Expansion tests fetch the feed from
 * a local HTTP server. Its handler can be held back by a latch, so a cancel can arrive while a
 * fetch is in progress.
 */
package com.brirenex.laguikon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Job 7 (refresh the playlist) through Audio542533_PlaylistManager's own intents and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by every broadcast action; broadcasts() strips exactly this many characters to
     * leave the short action name.
     */
    private static final String P = "com.brirenex.laguikon.Audio542533.PlaylistManager.broadcast.";
    /**
     * Prefix for every extra key, both on the intents sent and on the status read back.
     */
    private static final String X = "com.brirenex.laguikon.PlaylistManager.extra.";
    /**
     * The feed has one nested category and two items whose enclosures point at the same host and
     * port as the test server. The expand test expects the outer category, Arts, and expects
     * Episode 2 to end up at index 5.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\" "
            + "xmlns:atom=\"http://www.w3.org/2005/Atom\"><channel><title>Local Podcast</title><atom:link href=\"x\" rel=\"self\"/>"
            + "<itunes:author>Host</itunes:author><itunes:category text=\"Arts\"><itunes:category text=\"Design\"/></itunes:category><link>http://127.0.0.1/</link><item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1:47321/e1.mp3\" type=\"audio/mpeg\"/></item><item><title>Episode 2</title>"
            + "<description>Second</description><enclosure url=\"http://127.0.0.1:47321/e2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver and emptied by each call to broadcasts(), so each assertion sees only
     * the broadcasts sent since the previous one.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private HttpServer server;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + a);
        }
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so this also admits broadcasts tagged with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The current playlist gets a key and an id, so tests that save it or expand into it start
        // from a known playlist.
        Playlist.PlaylistExpander stub = new Playlist.PlaylistExpander(context);
        stub.key = "Audio542533/playlist_12";
        stub.id = "com.brirenex.laguikon.Audio542533";
        Audio542533_PlaylistManager.setCurrentPlaylist(stub.build());
    }

    @After
    public void stop() {
        // server stays null in tests that never call serveFeed, hence the check; stopping frees
        // the fixed port for the next test.
        if (server != null) server.stop(0);
    }

    /**
     * requested counts down as soon as a feed request arrives; release holds the reply back. A
     * release latch of zero answers at once.
     */
    private void serveFeed(final CountDownLatch requested, final CountDownLatch release) throws Exception {
        // Fixed port 47321, matching the enclosure URLs in FEED; a backlog of 0 lets the system
        // choose its default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47321), 0);
        server.createContext("/podcast.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                requested.countDown();
                try {
                    // The wait is capped at five seconds, so the reply is still sent if a test
                    // never releases it.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the catch cleared, then goes on to answer
                    // anyway.
                    Thread.currentThread().interrupt();
                }
                byte[] body = FEED.getBytes("UTF-8");
                // The declared length equals the UTF-8 byte count written below.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    private Audio542533_PlaylistManager manager() {
        // Runs onCreate and returns the instance; tests then call onHandleIntent on it directly,
        // on the test thread.
        return Robolectric.buildService(Audio542533_PlaylistManager.class).create().get();
    }

    /**
     * Points the expand at four string-array resources and a JSON filename; save sets whether the
     * result is written to that file.
     */
    private Intent expandIntent(boolean save) {
        return new Intent(Audio542533_PlaylistManager.ACTION_EXPAND)
                .putExtra(X + "FILES_RES_ID", R.array.Audio542533_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio542533_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio542533_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio542533_track_types)
                .putExtra(X + "FILENAME", "Audio542533_playlist.json")
                .putExtra(X + "SAVE_AFTER_EXPANDING", save);
    }

    /** The action of each broadcast, with the status extra when there is one. */
    private String broadcasts() {
        // LocalBroadcastManager delivers asynchronous broadcasts through a main-looper handler, so
        // the paused looper must be idled before received holds them.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder sb = new StringBuilder();
        for (Intent i : received) {
            sb.append(i.getAction().substring(P.length()));
            // For example, a PLAYLIST_NOT_LOADED broadcast whose status is STALE becomes
            // PLAYLIST_NOT_LOADED:STALE.
            if (i.hasExtra(X + "STATUS")) sb.append(':').append(i.getStringExtra(X + "STATUS"));
            sb.append(' ');
        }
        received.clear();
        return sb.toString().trim();
    }

    @Test
    public void expandReplacesTheFeedByItsEpisodesThenSavesAndLoadsBack() throws Exception {
        // The requested latch goes unchecked, and a release count of zero means the feed is served
        // without delay.
        serveFeed(new CountDownLatch(1), new CountDownLatch(0));
        manager().onHandleIntent(expandIntent(true));
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", broadcasts());

        // The service holds the expanded playlist, and the current one is cleared, so the load
        // below must rebuild it from the saved file.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.playlist = Audio542533_PlaylistManager.getCurrentPlaylist();
        Audio542533_PlaylistManager.setCurrentPlaylist(null);
        manager().onHandleIntent(Audio542533_PlaylistManager.createLoadIntent(context, "Audio542533_playlist.json"));
        assertEquals("PLAYLIST_LOADED", broadcasts());
        Playlist loaded = Audio542533_PlaylistManager.getCurrentPlaylist();
        assertEquals("com.brirenex.laguikon.Audio542533", loaded.id);
        // Uses equals, so it passes whether the service holds the loaded object itself or an equal
        // one.
        assertEquals(loaded, service.playlist);
        assertEquals("Host http://127.0.0.1/ Arts", loaded.author + " " + loaded.website + " " + loaded.category);
        // Six items in all, with Episode 2 last at index 5 and a live source at index 3.
        assertEquals(6, loaded.size());
        assertTrue(loaded.getItem(3).source.isLive());
        assertEquals("Episode 2", loaded.getItem(5).title);
        assertEquals("Second", loaded.getItem(5).description);
        assertEquals("http://127.0.0.1:47321/e2.mp3", loaded.getUri(5));
        assertEquals(PlaylistStatus.FRESH, Audio542533_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void longNonAsciiTextLoadsBackUnchanged() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "com.brirenex.laguikon.Audio542533";
        // 5000 copies of é take two bytes each in UTF-8, 10000 bytes in all, so a byte or char
        // mix-up would change the text.
        expander.description = new String(new char[5000]).replace('\0', '\u00e9');
        // Written with the loader directly, so only the manager's load path is under test.
        new Playlist.PlaylistLoader(expander.build()).save(context, "long.json");
        manager().onHandleIntent(Audio542533_PlaylistManager.createLoadIntent(context, "long.json"));
        assertEquals("PLAYLIST_LOADED", broadcasts());
        assertEquals(expander.description, Audio542533_PlaylistManager.getCurrentPlaylist().description);
    }

    @Test
    public void loadOfAStaleFileIsNotLoaded() throws Exception {
        new Playlist.PlaylistLoader(Audio542533_PlaylistManager.getCurrentPlaylist()).save(context, "old.json");
        // Two days back in milliseconds, against the one-day maximum age passed below, so the file
        // is too old.
        assertTrue(new File(context.getFilesDir(), "old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        manager().onHandleIntent(new Intent(Audio542533_PlaylistManager.ACTION_LOAD)
                .putExtra(X + "FILENAME", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED:STALE", broadcasts());
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        manager().onHandleIntent(Audio542533_PlaylistManager.createLoadIntent(context, "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", broadcasts());
    }

    @Test
    public void aFeedThatCannotBeFetchedEndsInErrorExpanding() {
        // No server is started here, so the feed fetch fails; the expected result is an error and
        // no saved file.
        manager().onHandleIntent(expandIntent(true));
        assertEquals("ERROR:ERROR_EXPANDING", broadcasts());
        assertTrue(!new File(context.getFilesDir(), "Audio542533_playlist.json").exists());
    }

    @Test
    public void cancelStopsARunningExpandAndLeavesTheQueueToRun() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        serveFeed(requested, release);
        ServiceController<Audio542533_PlaylistManager> controller = Robolectric.buildService(Audio542533_PlaylistManager.class).create();
        // The expand gets start id 1, and the later commands get ids 2 to 4 in order.
        controller.withIntent(expandIntent(true)).startCommand(0, 1);
        // Blocks until the feed request reaches the handler, so the expand is known to be
        // mid-fetch when the cancel arrives.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        controller.withIntent(new Intent(Audio542533_PlaylistManager.ACTION_SAVE).putExtra(X + "FILENAME", "queued.json")).startCommand(0, 2);
        controller.withIntent(new Intent(Audio542533_PlaylistManager.ACTION_CANCEL)).startCommand(0, 3);
        controller.withIntent(Audio542533_PlaylistManager.createLoadIntent(context, "queued.json")).startCommand(0, 4);
        // The system destroys a started service that stops itself outright.
        if (shadowOf(controller.get()).isStoppedBySelf()) controller.destroy();
        // Lets the held feed reply go so the cancelled fetch can finish.
        release.countDown();
        // Polls for up to 100 times 50 ms, five seconds, until stopSelf is called with the last
        // start id, 4.
        for (int i = 0; i < 100 && shadowOf(controller.get()).getStopSelfId() != 4; i++) Thread.sleep(50);
        // Only the running expand is cancelled; the save and load queued behind it still run, in
        // order.
        assertEquals("ERROR:CANCELLED_EXPANDING PLAYLIST_SAVED PLAYLIST_LOADED", broadcasts());
    }

    @Test
    public void anEmptyFilenameIsAnError() {
        // An empty filename ends in ERROR_LOADING rather than the NOT_FOUND that a missing file
        // gives.
        manager().onHandleIntent(Audio542533_PlaylistManager.createLoadIntent(context, ""));
        assertEquals("ERROR:ERROR_LOADING", broadcasts());
    }
}
