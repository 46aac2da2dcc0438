/*
 * Handles a failed lookup by closing dialog 3 and showing a long toast. infoTask and pendingItem
 * are left unchanged.
 */
package com.brirenex.laguikon;

import android.widget.Toast;

/**
 * Closes the wait dialog and tells the user that the track info could not be retrieved.
*/
final class Audio542525TrackInfoErrorRunnable implements Runnable {

	final Audio542525 activity;

    Audio542525TrackInfoErrorRunnable(Audio542525 activity) {
        this.activity = activity;
    }

    @Override
    public final  void run() {
        // Removing dialog 3 first keeps the wait dialog from staying on screen behind the toast.
        activity.removeDialog(3);
        // The toast is the only feedback, and no dialog is opened on failure.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
