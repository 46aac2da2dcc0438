/*
 * Writes one registered in-memory cache map back to its file in the app's files directory, on the
 * IntentService worker thread. It goes to the foreground on creation through
 * AudioCacheUpdater.startForeground. Each request is answered by one local broadcast whose action
 * ends in the result and which repeats the request's extras.
 */
package com.brirenex.laguikon;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.InterruptedIOException;

/*
    Writes the cache map registered under a file name to that file. Answers with SAVED, CANCELLED
    (no such map, or interrupted) or ERROR, echoing the request's extras.
*/

public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheUpdater.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_CACHE_FILENAME);
        // Only a map registered with AudioCacheService is written; nothing is read from disk here.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "SAVED";
        try {
            if (map != null)
                map.save(getFileStreamPath(filename));
            else
                result = "CANCELLED";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.brirenex.laguikon.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
