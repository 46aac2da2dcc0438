/*
 * When run, removes dialog 3 from the owner and shows a long toast saying the track info could not
 * be obtained.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio542523 owner;

    TrackInfoErrorRunnable( Audio542523 owner )
    {
       this.owner = owner;
    }

    @Override
    public final void run()
    {
       // Dialog 3 is the "getting track info" dialog.
       owner.removeDialog(3);
       Toast.makeText(owner, R.string.unable_to_get_track_info,
             Toast.LENGTH_LONG).show();
    }
}
