/*
 * Closes dialog 3 and shows a long toast that track info could not be got. trackInfoTask and
 * gettingTrackInfo stay unchanged.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542530TrackInfoErrorRunnable
    implements Runnable
{

    Audio542530TrackInfoErrorRunnable(Audio542530 audio)
    {
        this.audio = audio;
    }

    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio542530 audio;
}
