/*
 * Runnable that ends a failed track-info fetch on Audio542562 with a long toast using the
 * unable_to_get_track_info string.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542562TrackInfoErrorRunnable implements Runnable {

    final Audio542562 audio;

    Audio542562TrackInfoErrorRunnable(Audio542562 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports failure instead of opening dialog 2.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
