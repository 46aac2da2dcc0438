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
        // Dismisses dialog 3 and reports failure; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
