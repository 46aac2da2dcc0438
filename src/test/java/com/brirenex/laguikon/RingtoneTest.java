/*
 * Tests SetRingtoneService by building it with a start intent that names an asset track and a
 * sound type, and calling onHandleIntent on the test thread. The main looper is then idled so the
 * single local broadcast reaches the receiver. Success is checked through RingtoneManager's
 * default URI for the type, the media store row it points to, and the copied file. Failure is
 * checked through the ERROR broadcast message and the absence of a default.
 */
package com.brirenex.laguikon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Delivered broadcasts in order. setSound removes the first one, so each call consumes exactly
     * one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // One filter covers both outcomes, so every call yields exactly one entry whether it
        // succeeds or fails.
        IntentFilter filter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent setSound(int type) {
        // The AudioItem points at the asset "track1.wav" with source ASSET and an empty
        // description.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", new AudioItem("track1.wav", "Track 1", "", AudioItem.Source.ASSET))
                .putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // The service's local broadcast is only delivered once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException if the service sent no broadcast.
        return broadcasts.remove(0);
    }

    @Test
    public void setsEachTypeFromAnAssetTrack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Folders and types are paired by index: a ringtone is expected under the Ringtones
        // folder, a notification under Notifications, and an alarm under Alarms.
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int i = 0; i < types.length; i++) {
            Intent result = setSound(types[i]);
            assertEquals("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET", result.getAction());
            assertTrue(result.getStringExtra("com.brirenex.laguikon.SetRingtoneService.MESSAGE").startsWith("Track 1 is now the"));
            // Follows the default URI for the type into the media store and reads the DATA column:
            // the path of the file the service wrote.
            Cursor cursor = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]),
                    new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
            assertTrue(cursor.moveToFirst());
            File file = new File(cursor.getString(0));
            cursor.close();
            assertEquals(folders[i], file.getParentFile().getName());
            // The asset stream's available() is used as its full size. Equal lengths show the
            // whole asset was copied.
            assertEquals(app.getAssets().open("track1.wav").available(), file.length());
        }
    }

    @Test
    public void failsWithoutExternalStorage() {
        // With storage unmounted, the service must fail before it copies anything or changes any
        // default.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Intent result = setSound(RingtoneManager.TYPE_ALARM);
        assertEquals("com.brirenex.laguikon.SetRingtoneService.ERROR", result.getAction());
        assertEquals("Unable to set Track 1: no external storage", result.getStringExtra("com.brirenex.laguikon.SetRingtoneService.MESSAGE"));
        // The default alarm URI stays unset after the failure.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
