package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542557TrackInfoErrorRunnable
    implements Runnable
{
    final Audio542557 this$0;

    Audio542557TrackInfoErrorRunnable(Audio542557 owner) {
        this.this$0 = owner;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dismisses dialog 3 and reports failure; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
