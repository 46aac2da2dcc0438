/*
 * Closes dialog 3 and shows a long toast when track info cannot be got. metadataTask and
 * pendingTrackItem are not touched here.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542518TrackInfoErrorRunnable
  implements Runnable
{
  final Audio542518 audio;

  Audio542518TrackInfoErrorRunnable(Audio542518 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
