package com.brirenex.laguikon;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows an error toast instead of the info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Audio542571 owner;

    TrackInfoErrorRunnable(Audio542571 audio542571)
    {
        owner = audio542571;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Passing 1 as the duration equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
