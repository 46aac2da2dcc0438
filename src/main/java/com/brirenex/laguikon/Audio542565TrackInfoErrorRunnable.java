/*
 * Failure path of a track-info fetch on Audio542565: closes dialog 3 and shows a long toast with
 * the unable_to_get_track_info string.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542565TrackInfoErrorRunnable implements Runnable {
    final Audio542565 outer;

    Audio542565TrackInfoErrorRunnable(final Audio542565 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
