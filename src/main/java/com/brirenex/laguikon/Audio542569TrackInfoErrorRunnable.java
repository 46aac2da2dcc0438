/*
 * On a failed fetch, closes dialog 3 on Audio542569 and shows a long toast with
 * unable_to_get_track_info.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542569TrackInfoErrorRunnable implements Runnable {

	final Audio542569 audio;

	Audio542569TrackInfoErrorRunnable(Audio542569 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
