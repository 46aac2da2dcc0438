/*
 * Runs when a track-info request fails: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, using the host as the toast's context.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542576TrackInfoErrorRunnable implements Runnable
{
	final Audio542576 audio;

	Audio542576TrackInfoErrorRunnable(final Audio542576 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Dialog 3 is removed first, so the error toast shows on its own.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
