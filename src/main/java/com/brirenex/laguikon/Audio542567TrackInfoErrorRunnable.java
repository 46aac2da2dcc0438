/*
 * Runnable for a failed track-info fetch on Audio542567: it takes down dialog 3 and shows a long
 * toast with unable_to_get_track_info.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542567TrackInfoErrorRunnable implements
		Runnable {
	final Audio542567 outer;

	Audio542567TrackInfoErrorRunnable(final Audio542567 aThis) {
		this.outer = aThis;
	}

    @Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay on screen under the failure toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
