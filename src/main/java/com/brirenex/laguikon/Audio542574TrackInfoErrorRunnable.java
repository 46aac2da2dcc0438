/*
 * Failure path of a track-info fetch on Audio542574: closes dialog 3 and shows a long toast with
 * unable_to_get_track_info.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

		final class Audio542574TrackInfoErrorRunnable implements Runnable {
		
		Audio542574TrackInfoErrorRunnable(final Audio542574 thisAudio) {
			this.owner = thisAudio;
		}
		@Override
		public final void run() {
			// Closes dialog 3 before the toast, so the failure does not leave it open.
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
		
		final Audio542574 owner;
	};
