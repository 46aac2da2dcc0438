/*
 * Any ShoutcastInfo result, null included, is passed to the owner's showTrackInfo with the item
 * fixed at construction. An error only updates lastBadHtml, so no dialog is closed and no message
 * is shown here.
 */
package com.brirenex.laguikon;

/**
 * Receives the outcome of a track info download for one item.
 */
final class Audio542555StreamInfoListener implements TrackInfoTask.ResultListener {
	
	final Audio542555 audio;
	
	final AudioItem item;

	Audio542555StreamInfoListener(Audio542555 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String error, int responseCode) {
		// Only response codes -1 and -3 store the error text; any other code is ignored.
		switch (responseCode) {
		case -1:
		case -3:
			this.audio.lastBadHtml = error;
			return;
		}
	}
}
