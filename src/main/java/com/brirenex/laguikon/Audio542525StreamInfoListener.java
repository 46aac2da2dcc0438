/*
 * Keeps one item together with its stream metadata request. A result and that item go to
 * showTrackInfoDialog.
 */
package com.brirenex.laguikon;

/**
 * Callback for the metadata task - shows the track info for the item, or
 * keeps the error message for some error codes.
*/
final class Audio542525StreamInfoListener implements TrackInfoTask.ResultListener {

	final Audio542525 activity;
    final AudioItem result;

    Audio542525StreamInfoListener(Audio542525 activity, AudioItem result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onResult(ShoutcastInfo trackResult) {
       // The item saved at construction is passed along, so the shown info belongs to the item
       // that was requested.
       activity.showTrackInfoDialog(result, trackResult);
	}

    @Override
    public final void onError(String mesg, int status) {
        // Only error codes -3 and -1 keep the message; other errors are ignored.
        if (status == -3 || status == -1) {
            activity.lastBadHtml = mesg;
        }
    }

}
