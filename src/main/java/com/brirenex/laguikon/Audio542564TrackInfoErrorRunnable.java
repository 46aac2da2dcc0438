/*
 * On a failed track-info fetch, closes dialog 3 on Audio542564 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542564TrackInfoErrorRunnable
  implements Runnable
{
  final Audio542564 audio;
  
  Audio542564TrackInfoErrorRunnable(Audio542564 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
