package com.brirenex.laguikon;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio542573 owner;

	TrackInfoErrorRunnable(Audio542573 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not hidden
		// behind it.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
