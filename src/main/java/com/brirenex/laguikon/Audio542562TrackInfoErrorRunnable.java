package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542562TrackInfoErrorRunnable implements Runnable {

    final Audio542562 this$0;

    Audio542562TrackInfoErrorRunnable(Audio542562 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports failure instead of opening dialog 2.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
