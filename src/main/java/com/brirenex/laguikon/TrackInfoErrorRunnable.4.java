package com.brirenex.laguikon;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a toast that track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Audio542577 activity;

    TrackInfoErrorRunnable(Audio542577 audio542577)
    {
        activity = audio542577;
    }

    @Override
    public final void run()
    {
        Audio542577 audio542577 = activity;
        audio542577.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
