/*
 * Handles a failed lookup for Audio542531 and leaves trackInfoTask and trackInfoItem untouched.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast reporting that track info could not be fetched.
 */
final class Audio542531TrackInfoErrorRunnable implements Runnable {
    final Audio542531 audio;

    Audio542531TrackInfoErrorRunnable(final Audio542531 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The toast is the only feedback on failure.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
