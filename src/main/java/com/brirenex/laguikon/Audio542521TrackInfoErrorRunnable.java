/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got. trackInfoTask is
 * left as it is.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542521TrackInfoErrorRunnable implements Runnable {
	
	final Audio542521 audio; 

	Audio542521TrackInfoErrorRunnable(Audio542521 web) {
    audio = web;
}

	@Override
	public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
