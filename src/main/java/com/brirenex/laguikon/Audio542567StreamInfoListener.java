/*
 * Passes TrackInfoTask results for one AudioItem to Audio542567.showTrackInfo; an error may leave
 * its HTML in lastHtml.
 */
package com.brirenex.laguikon;

final class Audio542567StreamInfoListener implements
		TrackInfoTask.ResultListener {
	final Audio542567 outer;
	final AudioItem item;

	Audio542567StreamInfoListener(final Audio542567 aThis, final AudioItem audioItem) {
		this.outer = aThis;
		this.item = audioItem;
	}

    @Override
	public final void onResult(final ShoutcastInfo result) {
		// Forwards the result unchanged, with the item stored at construction.
		outer.showTrackInfo(item, result);
	}

    @Override
	public final void onError(final String sHtml, final int errorCode) {
		// Only these two error codes keep the returned HTML on the outer object. Any other code is
		// dropped.
		if (errorCode == -3
				|| errorCode == -1) {
			outer.lastHtml = sHtml;
		}
	}

}
