/*
 * Ties one stream metadata request to its item. A result goes with that item to the activity's
 * showTrackInfo, and an error at most updates lastBadHtml, with no dialog or toast.
 */
package com.brirenex.laguikon;

/**
 * Forwards track info downloads for one item to the activity.
 */
final class Audio542518StreamInfoListener implements TrackInfoTask.ResultListener {
	final AudioItem item;
	final Audio542518 audio;

	Audio542518StreamInfoListener(Audio542518 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		this.audio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String status, int statusCode) {
		// Only status codes -3 and -1 keep the status text; other codes are ignored.
		if ((statusCode == -3) || (statusCode == -1))
			this.audio.lastBadHtml = status;
	}
}
