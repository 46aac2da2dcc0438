/*
 * Runnable for a failed track-info lookup on Audio542557 that holds only the owner. The text comes
 * from R.string.unable_to_get_track_info, and no lookup field is cleared.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542557TrackInfoErrorRunnable
    implements Runnable
{
    final Audio542557 audio;

    Audio542557TrackInfoErrorRunnable(Audio542557 owner) {
        this.audio = owner;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dismisses dialog 3 and reports failure.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
