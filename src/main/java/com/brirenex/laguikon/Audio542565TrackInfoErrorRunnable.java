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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
