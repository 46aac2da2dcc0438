/*
 * Runnable that closes dialog 3 and shows a long toast from the unable_to_get_track_info string.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Audio542522 audio;
	
	TrackInfoErrorTask(final Audio542522 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
