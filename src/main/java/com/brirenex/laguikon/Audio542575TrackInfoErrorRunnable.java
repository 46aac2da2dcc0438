/*
 * Runnable used after a failed track-info fetch on Audio542575; the toast uses Toast.LENGTH_LONG
 * and the unable_to_get_track_info string.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that the track info could not be fetched.
 */
final class Audio542575TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * The activity serves as both the dialog owner and the toast's Context.
     */
    final Audio542575 audio;

    Audio542575TrackInfoErrorRunnable(Audio542575 audio)
    {
        super();
        this.audio = audio;
    }
}
