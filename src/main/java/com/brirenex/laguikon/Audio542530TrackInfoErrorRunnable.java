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
        // The literal 1 matches Toast.LENGTH_LONG, which shows the toast for the long duration.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio542530 audio;
}
