/*
 * Reports a failed track-info fetch on the owning Audio542551 with a long toast. It touches
 * dialogs, so it must run on the UI thread.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542551TrackInfoErrorRunnable
  implements Runnable
{
  final Audio542551 audio;

  Audio542551TrackInfoErrorRunnable(Audio542551 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is closed first so it does not stay open after the failure.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
