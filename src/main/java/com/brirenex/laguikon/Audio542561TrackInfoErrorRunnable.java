/*
 * Failure path of the track-info lookup, run as a Runnable on Audio542561.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be fetched.
 */
final class Audio542561TrackInfoErrorRunnable implements Runnable {
	final Audio542561 outer;

	/**
	 * Keeps only the activity; no item is needed because nothing about the track is shown.
	 */
	Audio542561TrackInfoErrorRunnable(final Audio542561 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// dialog 3: progress
		outer.removeDialog(3);
		// A long toast, since no dialog is left on screen to show the failure.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
