/*
 * Ties one item to a metadata lookup for the Audio542532 screen. A ShoutcastInfo result goes to
 * showTrackInfo for that item. A failure with one of the kept codes stores the failed HTML in the
 * screen's lastBadHtml.
 */
package com.brirenex.laguikon;

/**
 * Forwards a metadata lookup result for a single item back to the enclosing screen.
 */
final class Audio542532StreamInfoListener implements TrackInfoTask.ResultListener {
	final Audio542532 outer;
	final AudioItem item;

	Audio542532StreamInfoListener(final Audio542532 audio, final AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String failedHtml, int infoErrorCode) {
		// Only error codes -3 and -1 keep the failed HTML; other errors are silently ignored.
		if (infoErrorCode == -3
				|| infoErrorCode == -1)
			outer.lastBadHtml = failedHtml;
	}
}
