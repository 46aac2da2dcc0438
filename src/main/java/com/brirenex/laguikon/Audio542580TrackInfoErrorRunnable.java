/*
 * Runs when a track-info request on the Audio542580 host fails: it dismisses dialog 3 and shows a
 * long toast, with the host as the toast's context.
 */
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
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
