/*
 * Closes dialog 3 and shows a long toast that track info could not be got. pendingInfoTask and
 * pendingTrackItem stay as they were.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542526TrackInfoErrorRunnable
  implements Runnable
{
  final Audio542526 activity;

  Audio542526TrackInfoErrorRunnable(Audio542526 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
