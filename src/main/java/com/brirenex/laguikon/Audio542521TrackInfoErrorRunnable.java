package com.brirenex.laguikon;

import android.widget.Toast;

final class Audio542521TrackInfoErrorRunnable implements Runnable {
	
	final Audio542521 this$0; 

	Audio542521TrackInfoErrorRunnable(Audio542521 web) {
    this$0 = web;
}

	@Override
	public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
