/*
 * Passes a fetched ShoutcastInfo to owner.showTrackInfo for the item. On error it only keeps the
 * returned HTML in owner.lastBadHtml, and only for error codes -3 and -1.
 */
package com.brirenex.laguikon;

final class TrackInfoDownloadListener implements TrackInfoTask.ResultListener {
	
	final Audio542573 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Audio542573 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcast) {
		this.owner.showTrackInfo(this.item, shoutcast);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			this.owner.lastBadHtml = html;
		}
	}
}
