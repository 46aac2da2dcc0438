package com.brirenex.laguikon;

final class Audio542567$16 implements
		TrackResultFetcher.ResultListener {
	final Audio542567 outer;
	final AudioItem item;

	Audio542567$16(final Audio542567 aThis, final AudioItem audioItem) {
		this.outer = aThis;
		this.item = audioItem;
	}

    @Override
	public final void onResult(final TrackResult result) {
		Audio542567.access$3300(outer, item, result);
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
