/*
 * Used when the lookup fails. It touches neither trackInfoTask nor pendingTrackItem, only dialog 3
 * and the toast.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a toast that track info could not be loaded.
 */
final class Audio542527TrackInfoErrorRunnable implements Runnable
{   
	final Audio542527 outer;
	
   	Audio542527TrackInfoErrorRunnable(Audio542527 o){
   		outer = o;
   	}
   	
	@Override
	public final void run(){
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
