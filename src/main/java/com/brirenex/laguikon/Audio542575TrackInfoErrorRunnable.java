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
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio542575 audio;

    Audio542575TrackInfoErrorRunnable(Audio542575 audio)
    {
        super();
        this.audio = audio;
    }
}
