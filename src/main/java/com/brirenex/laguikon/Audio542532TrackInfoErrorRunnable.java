/*
 * Runnable that closes progress dialog 3 on the Audio542532 screen and shows a long toast about
 * the failed lookup. It leaves infoTask and pendingItem as they are.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio542532TrackInfoErrorRunnable implements Runnable {
	final Audio542532 outer;

	Audio542532TrackInfoErrorRunnable(final Audio542532 audio) {
		outer = audio;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);

		// Must run on the UI thread, since it removes a dialog and shows a toast.
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
