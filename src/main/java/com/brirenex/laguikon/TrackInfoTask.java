/*
 * A base AsyncTask with no progress type; subclasses fix the parameter and result types, and
 * ResultListener carries stream status back to the screens.
 */
package com.brirenex.laguikon;

import android.os.AsyncTask;

/** A background track-info lookup; the screens keep it to cancel it. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Receives a stream's status page; onError gets the stream url and a TrackInfoLoader code. */
    public interface ResultListener {
        void onResult(ShoutcastInfo info);

        void onError(String url, int code);
    }
}
