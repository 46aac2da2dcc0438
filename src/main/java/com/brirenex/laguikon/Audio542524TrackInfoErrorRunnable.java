package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542524TrackInfoErrorRunnable
implements Runnable {

    final Audio542524 this$0;

    Audio542524TrackInfoErrorRunnable(Audio542524 audioplayer) {
        this.this$0 = audioplayer;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
