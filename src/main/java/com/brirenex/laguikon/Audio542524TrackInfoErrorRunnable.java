/*
 * Closes dialog 3 and shows a long toast that track info is unavailable. trackInfoTask and
 * pendingTrackInfoItem are left unchanged.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542524TrackInfoErrorRunnable
implements Runnable {

    final Audio542524 audio;

    Audio542524TrackInfoErrorRunnable(Audio542524 audioplayer) {
        this.audio = audioplayer;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
