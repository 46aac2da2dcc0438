/*
 * Passes a stream metadata result, paired with the item given at construction, to
 * Audio542521.showTrackInfo. An error shows nothing.
 */
package com.brirenex.laguikon;

/**
 * Listener for one metadata request, tied to the item it was created for.
 */
final class Audio542521StreamInfoListener implements TrackInfoTask.ResultListener {
    
    final Audio542521 audio; 
    
    Audio542521StreamInfoListener(Audio542521 web, AudioItem audioitem) {
        audio = web;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo trackresult) {
        // The stored item is passed rather than one read back from the activity, so the result
        // stays with the item that was requested.
        audio.showTrackInfo(item, trackresult);
    }

    final AudioItem item;

	@Override
	public final void onError(String url, int result) {
		// The result codes -3 and -1 mark the source as bad.
		if (result == -3 || result == -1) {
			audio.lastBadHtml = url;
		}
	}
}
