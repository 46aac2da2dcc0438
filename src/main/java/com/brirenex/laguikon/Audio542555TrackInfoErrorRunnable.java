/*
 * Only the owner is held, because the failure message names no track. Nothing on the owner besides
 * dialog 3 changes, so its lookup fields stay as they were.
 */
package com.brirenex.laguikon;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio542555TrackInfoErrorRunnable implements java.lang.Runnable {

	final Audio542555 audio;

	Audio542555TrackInfoErrorRunnable(Audio542555 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		android.widget.Toast.makeText(this.audio, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
