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
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio542575 this$0;

    Audio542575TrackInfoErrorRunnable(Audio542575 audio)
    {
        super();
        this$0 = audio;
    }
}
