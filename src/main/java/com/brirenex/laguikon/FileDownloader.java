/*
 * Requests run one at a time on the IntentService worker thread, while CANCEL intents are recorded
 * at once on the main thread in onStartCommand, so they reach a download that is already running.
 * Bytes go to TO_PATH plus ".part" and are renamed into place only when complete, so a file this
 * service leaves at TO_PATH is finished. Every outcome is a local broadcast whose action ends in
 * the result name.
 */
package com.brirenex.laguikon;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
    Downloads FROM_URI over HTTP to TO_PATH (through a ".part" file), broadcasting DOWNLOADING,
    PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), DOWNLOADED, ERROR (ERROR_MESSAGE) or CANCELLED, each
    with the request's extras. With OVERWRITE off an existing TO_PATH counts as downloaded. A reply
    whose type is in UNACCEPTABLE_MIME_TYPES is an error. The CANCEL action stops the downloads of
    FROM_URI that were asked for (TIMESTAMP) before it.
*/

public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.brirenex.laguikon.extra.";
    /**
     * Latest cancel time per source uri, written on the main thread and polled by the worker;
     * entries are never removed.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without TIMESTAMP the cancel records Long.MAX_VALUE, which matches every request for
        // that uri.
        if (intent != null && "com.brirenex.laguikon.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Result extras are added after the request's, so they win on a shared key.
     */
    private void send(Intent request, String result, Intent extras) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.brirenex.laguikon.FileDownloader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request).putExtras(extras));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction() != null)
            return; // CANCEL was handled in onStartCommand
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        send(intent, "DOWNLOADING", new Intent());
        // DOWNLOADING has already been sent, so a skipped download reports DOWNLOADING and then
        // DOWNLOADED.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(intent, "DOWNLOADED", new Intent());
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Only the status class counts: 206 / 100 is 2 and passes, while 404 / 100 is 4 and
            // becomes an ERROR.
            if (connection.getResponseCode() / 100 != 2)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are dropped first, so "text/html; charset=utf-8" is matched as
            // "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException(type);
            // TOTAL_BYTES is -1 when the server sends no length.
            long total = connection.getContentLength(), done = 0, lastTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    Long cancelTime = cancelTimes.get(fromUri);
                    // Checked before each write. A request stamped 1000 stops for a cancel stamped
                    // 1500, but one stamped 2000 does not. A request without TIMESTAMP counts as
                    // 0, so a cancel with any non-negative time stops it.
                    cancelled = cancelTime != null && cancelTime >= timestamp;
                    if (cancelled)
                        break;
                    out.write(buffer, 0, n);
                    done += n;
                    // lastTime starts at 0, so the first chunk always reports progress; later
                    // reports come at most every 500 ms.
                    if (System.currentTimeMillis() - lastTime >= 500) {
                        lastTime = System.currentTimeMillis();
                        send(intent, "PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                send(intent, "CANCELLED", new Intent());
            } else if (part.renameTo(target)) {
                send(intent, "DOWNLOADED", new Intent());
            } else {
                throw new IOException(target.getPath());
            }
        } catch (IOException e) {
            // Any failure, a failed rename included, deletes the partial file before reporting.
            part.delete();
            send(intent, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_failed, fromUri, e.getMessage())));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
