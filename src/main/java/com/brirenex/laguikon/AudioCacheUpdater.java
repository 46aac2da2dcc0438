/*
 * Records one finished download in a cache map file. It takes the registered map, or loads the
 * file, or starts an empty map. It then gives the key its file name, the pinned flag and
 * DOWNLOADED state, and writes the whole map back. A registered map is changed in place, so its
 * statusListener also hears the state change.
 */
package com.brirenex.laguikon;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

/*
    SET_DOWNLOADED: marks the item KEY as downloaded to PATH in the cache map file
    AUDIO_CACHE_FILENAME (the map in memory if one is registered, else the file) and writes the file.
    Answers with SAVED, CANCELLED (interrupted) or ERROR, echoing the request's extras.
*/

public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, the saver and updater must go to the foreground. */
    static void startForeground(Service service) {
        // API 26 is Android O. From there on, a service started with startForegroundService must
        // call startForeground soon after it starts. The notification is posted on the audio_cache
        // channel.
        if (Build.VERSION.SDK_INT >= 26)
            service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brirenex.laguikon.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brirenex.laguikon.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // A map loaded or created here is not registered, so the next request without a
            // registered map reads the file again.
            if (map == null)
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            // setPath keeps only the file name from PATH; the directory part is dropped.
            map.setPath(key, intent.getStringExtra("com.brirenex.laguikon.extra.PATH"));
            map.setFlag(key, true);
            // The state is set last, so a status listener already sees the path and flag.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The map is saved even when it was already in memory, so the file always holds this
            // change.
            map.save(file);
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.brirenex.laguikon.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
