/*
 * Bridges TrackInfoTask results for one AudioItem to Audio542561. A result goes to showTrackInfo
 * with the stored item, and an error may leave its HTML in lastBadHtml.
 */
package com.brirenex.laguikon;

/**
 * Receives metadata results for one AudioItem on behalf of the outer activity.
 */
final class Audio542561StreamInfoListener implements TrackInfoTask.ResultListener {
	final Audio542561 outer;
	final AudioItem item;

	Audio542561StreamInfoListener(final Audio542561 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo trackResult) {
		// Uses the item fixed at construction, not one taken from the result.
		outer.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(final String html, final int error) {
		// Only codes -3 and -1 keep the returned HTML; all other codes are ignored.
		switch (error) {
			case -3:
			case -1:
				outer.lastBadHtml = html;
		}
	}
}
