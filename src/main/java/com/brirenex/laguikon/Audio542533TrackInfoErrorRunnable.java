/*
 * Runnable that closes progress dialog 3 on the Audio542533 screen and shows a long toast saying
 * track info could not be fetched.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542533TrackInfoErrorRunnable implements Runnable {
    final Audio542533 audio;

    Audio542533TrackInfoErrorRunnable(Audio542533 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
