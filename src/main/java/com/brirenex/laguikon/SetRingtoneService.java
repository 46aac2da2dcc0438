/*
 * Runs each request on the IntentService worker thread. The sound type picks the public folder and
 * the media store flags, the track is streamed into a new media store entry, and that entry's
 * content URI becomes the system default for the type. Any IOException or SecurityException along
 * the way turns the result into the error broadcast instead. Either way the outcome message is
 * then posted to the main looper as a toast.
 */
package com.brirenex.laguikon;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/*
    Sets a track as the ringtone, notification sound or alarm sound (RINGTONE_TYPE, the
    RingtoneManager TYPE_* value): copies AUDIO_ITEM (an asset under AUDIO_FOLDER, a file or a
    URL) into the matching public folder of external storage, adds it to the media store and makes
    it the default. Broadcasts RINGTONE_SET or ERROR with its message in MESSAGE, and shows that message.
*/

public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.brirenex.laguikon.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Assets are opened relative to the folder when one is given, remote items through
     * URL.openStream, and anything else as a plain file path. For example, folder "sounds" with
     * uri "bell.mp3" opens the asset "sounds/bell.mp3".
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        if (item.isRemote())
            return new URL(item.uri).openStream();
        return new FileInputStream(item.uri);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // Defaults to ringtone when no type is given; any type other than alarm or notification is
        // also handled as a ringtone below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the success broadcast. The catch block changes only its action, so both
        // outcomes carry MESSAGE.
        Intent result = new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                throw new IOException(getString(R.string.no_external_storage));
            // TYPE_ALARM goes to Alarms, TYPE_NOTIFICATION to Notifications, and any other type to
            // Ringtones.
            String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceAll("[?#].*", "");
            InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from that name's extension alone; an unknown extension
            // gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // Only the branch for systems before Android 10 writes through this File.
            File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
            // From Android 10 the media store places the file in the folder and hands out its stream.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            } else {
                // Before Android 10 the folder may not exist yet, and DATA must name the full path
                // of the file this service writes itself.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // Inserting creates the media store row before any bytes are written; the returned URI
            // is what becomes the default sound.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null)
                throw new IOException(name);
            // From Android 10 the bytes go to the media store's stream; before that they go to the
            // file named in DATA.
            OutputStream out = Build.VERSION.SDK_INT >= 29 ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                // Copies in 16 KiB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            } finally {
                // Both streams are closed even if the copy throws, and the IOException still
                // reaches the catch below.
                out.close();
                in.close();
            }
            // Writes the system default for the type; a SecurityException from here, as from the
            // media store, is caught below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.putExtra(PREFIX + "MESSAGE", getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound_was_set
                    : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound_was_set : R.string.ringtone_was_set, item.title));
        } catch (IOException | SecurityException e) {
            // The message names the track and the exception's message, which for the cases thrown
            // above is the missing-storage text or the file name.
            result.setAction(PREFIX + "ERROR").putExtra(PREFIX + "MESSAGE", getString(R.string.unable_to_set_sound, item.title, e.getMessage()));
        }
        // Sent in both outcomes; only the action differs.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // The screens' receivers show nothing, so the service tells the user itself.
        final String message = result.getStringExtra(PREFIX + "MESSAGE");
        // A worker thread has no looper to show a toast on, so the message is posted to the main
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
