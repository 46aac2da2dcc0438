package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542580TrackInfoErrorRunnable implements Runnable {
    final Audio542580 audio;

    Audio542580TrackInfoErrorRunnable(Audio542580 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the failure toast appears.
        this.audio.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
