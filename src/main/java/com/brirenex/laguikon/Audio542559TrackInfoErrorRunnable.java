/*
 * Ends a failed track-info lookup by closing dialog 3 and showing a long toast with the
 * unable_to_get_track_info string.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542559TrackInfoErrorRunnable implements Runnable {
    final com.brirenex.laguikon.Audio542559 audio;

    /**
     * Keeps only the activity, which is both the dialog owner and the toast's Context.
     */
    Audio542559TrackInfoErrorRunnable(com.brirenex.laguikon.Audio542559 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Only closes dialog 3 and shows a message; lookup state is left as it is.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
