/*
 * Drives AudioCacheService and its download helpers under Robolectric against a local HttpServer
 * that serves the track1.wav asset. Robolectric does not run the services the cache starts.
 * Instead each started intent is pulled and the helper's onHandleIntent is called directly, with
 * the main looper idled between steps so results land. One case downloads a track, reloads the
 * saved map into a fresh service and deletes the track. The other cancels a download before it
 * runs and requests a path the server does not serve.
 */
package com.brirenex.laguikon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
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

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Name of the cache map file in the app's files; tearDown drops its registration so each case
     * starts without a loaded map.
     */
    private static final String FILE = "test_cache.dat";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String tmpDir;
    private byte[] track;

    @Before
    public void setUp() throws IOException {
        // setProperty returns the previous value, which tearDown restores; meanwhile temporary
        // files created in the default directory go to the app's cache directory.
        tmpDir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        InputStream in = app.getAssets().open("track1.wav");
        // The asset's bytes are both the body the server sends and the size the downloaded file
        // must match.
        track = new byte[in.available()];
        new DataInputStream(in).readFully(track);
        in.close();
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; any other, such as /missing.wav, gets the server's default
        // 404.
        server.createContext("/track1.wav", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, track.length);
                OutputStream out = exchange.getResponseBody();
                out.write(track);
                out.close();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter("com.brirenex.laguikon.AudioCache.broadcast.ERROR");
        filter.addAction("com.brirenex.laguikon.AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, e.g. "ERROR".
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpDir);
        // Drops the in-memory map for FILE, so later services start from the saved file.
        AudioCacheService.registerMap(FILE, null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the helper services the cache service started, as the system would, one by one. */
    private void runStartedServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Each started intent names its component class, which must be an IntentService so its
            // onHandleIntent can be invoked directly.
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // onHandleIntent is protected, so it is reached by reflection.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            // A fresh service instance is built with that intent, and the work runs synchronously
            // on the calling thread.
            handle.invoke(Robolectric.buildService(type, intent).create().get(), intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private AudioCacheService startCache() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setCurrentFile(FILE);
        // Runs any helper services that setCurrentFile started before the cache is returned.
        runStartedServices();
        return cache;
    }

    @Test
    public void downloadsTrackIntoCacheAndReloadsItsMap() throws Exception {
        AudioCacheService cache = startCache();
        // Queues the download; the helper does the work in the next runStartedServices call.
        assertTrue(cache.downloadItem(url("/track1.wav"), false, false, null));
        runStartedServices();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url("/track1.wav")).state);
        File file = new File(cache.getItemPath(url("/track1.wav")));
        assertEquals(track.length, file.length());
        assertTrue(app.getFileStreamPath(FILE).exists());
        // Asking again for a url that is already downloaded still returns true, and with no
        // download running the service has left the foreground.
        assertTrue(cache.downloadItem(url("/track1.wav"), false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Forgets the map, so the second service must read it back from FILE.
        AudioCacheService.registerMap(FILE, null);
        AudioCacheService reloaded = startCache();
        assertTrue(reloaded.isDownloaded(url("/track1.wav")));
        assertEquals(file.getPath(), reloaded.getItemPath(url("/track1.wav")));

        assertTrue(reloaded.deleteItem(url("/track1.wav")));
        // Deletion completes asynchronously, so this polls up to 100 times at 20 ms, idling the
        // looper so the DELETED broadcast can be delivered.
        for (int i = 0; i < 100 && !broadcasts.contains("DELETED"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(reloaded.isDownloaded(url("/track1.wav")));
    }

    @Test
    public void cancelledAndMissingDownloadsLeaveNoFile() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The download intent is taken before cancelling, so it can be run after the cancel has
        // been delivered.
        cache.downloadItem(url("/track1.wav"), false, false, null);
        Intent download = shadowOf(app).getNextStartedService();
        cache.cancelDownload(url("/track1.wav"));
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The cancel reaches the downloader through onStartCommand, as it would while the download
        // is queued, before the download itself is handled.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();
        // The download therefore finds itself cancelled and writes no file.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url("/track1.wav")).state);
        assertFalse(new File(cache.getItemPath(url("/track1.wav"))).exists());

        // The server has no /missing.wav, so it answers 404 and the download ends in ERROR with an
        // ERROR broadcast.
        cache.downloadItem(url("/missing.wav"), false, false, null);
        runStartedServices();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url("/missing.wav")).state);
        assertTrue(broadcasts.contains("ERROR"));
        assertFalse(new File(cache.getItemPath(url("/missing.wav"))).exists());
    }
}
