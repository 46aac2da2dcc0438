/*
 * Runs on behalf of Audio542581 when track info cannot be fetched: it removes dialog 3 and shows a
 * long toast with the unable-to-get-track-info message.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

final class AudioActivityErrorRunnable implements Runnable {
    final Audio542581 audio;

    AudioActivityErrorRunnable(Audio542581 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
