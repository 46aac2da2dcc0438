/*
 * Passes a metadata result for its item to Audio542522.showTrackInfo. On error, it keeps the
 * message in lastBadHtml only for codes -3 and -1 and drops all other codes.
 */
package com.brirenex.laguikon;

final class TrackMetadataListener implements TrackInfoTask.ResultListener {
	
	final AudioItem item;
	final Audio542522 audio;
	
	TrackMetadataListener(final Audio542522 audio, final AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo result) {
		audio.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String message, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = message;
		}
	}
	
}
