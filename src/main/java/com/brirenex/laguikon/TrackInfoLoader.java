/*
 * The page is fetched and parsed on AsyncTask's background thread. The stream url and an error
 * code are left in fields that onPostExecute reads on the main thread. The listener therefore
 * always gets exactly one onResult, preceded by onError when nothing was parsed.
 */
package com.brirenex.laguikon;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the /7.html status page of a live stream's server in the background. On failure the
 * listener gets onError(stream url, code) and then ShoutcastInfo.empty(): -1 the page is not a
 * status page, -2 the server cannot be reached, -3 the server answers with an HTTP error.
 */
public class TrackInfoLoader extends TrackInfoTask<String, ShoutcastInfo> {
    private final ResultListener listener;
    private String url;
    private int error;

    public TrackInfoLoader(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Ten-second connect and read limits stop an unreachable server from holding the task.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Shoutcast v1 servers send the page only to a browser.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // -3 covers any final status other than 200.
                    error = -3;
                    return null;
                }
                // The page is short; a server that streams instead is read no further than this.
                byte[] buf = new byte[8192];
                int n = 0;
                InputStream in = conn.getInputStream();
                // Fills the buffer until the end of the stream or 8192 bytes, so a longer page is
                // cut off and may then fail to parse.
                for (int r; n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0; ) n += r;
                ShoutcastInfo info = ShoutcastInfo.parse(new String(buf, 0, n, "UTF-8"));
                if (info == null) error = -1;
                return info;
            } finally {
                // Runs on success and on every error path alike.
                conn.disconnect();
            }
        } catch (IOException e) {
            // Covers malformed urls and connection or read failures; a read failure after a 200
            // also ends up as -2.
            error = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, error);
            // Screens get the shared empty marker instead of null, so they can compare it by
            // identity.
            info = ShoutcastInfo.empty();
        }
        listener.onResult(info);
    }
}
