/*
 * Loads one cache map file on the IntentService worker thread and registers it with
 * AudioCacheService under the file's name. Every request ends in exactly one local broadcast. Its
 * action ends in the result word, and it carries all of the request's extras.
 */
package com.brirenex.laguikon;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

/*
    Reads a cache map file and registers the map under its file name in AudioCacheService. Answers
    with LOADED, FILE_NOT_FOUND, CANCELLED (interrupted) or ERROR, echoing the request's extras.
*/

public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_CACHE_FILENAME);
        // getFileStreamPath resolves the name inside the app's private files directory and rejects
        // path separators, so the extra must be a plain file name.
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        try {
            if (file.exists())
                AudioCacheService.registerMap(filename, AudioCacheMap.load(file));
            else
                result = "FILE_NOT_FOUND";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException covers, for example, an unknown state name in the JSON,
            // which CacheState.valueOf rejects.
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.brirenex.laguikon.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
