package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542580TrackInfoErrorRunnable implements Runnable {
    final Audio542580 this$0;

    Audio542580TrackInfoErrorRunnable(Audio542580 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the failure toast appears.
        this.this$0.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
