/*
 * Forwards TrackInfoTask results for one AudioItem to Audio542574.showTrackInfo, and keeps an
 * error message in lastBadHtml for two codes only.
 */
package com.brirenex.laguikon;

		final class Audio542574StreamInfoListener
				implements TrackInfoTask.ResultListener {
			Audio542574StreamInfoListener(final Audio542574 thisAudio, final AudioItem audioItem) {
				this.owner = thisAudio;
				this.item = audioItem;
			}

			@Override
			public final void onResult(ShoutcastInfo result) {
				// The result is passed on unchanged, with the item fixed when the listener was
				// built.
				owner.showTrackInfo(this.item, result);
			}

			@Override
			public final void onError(String errorMessage, int errorCode) {
				// Only error codes -3 and -1 keep the message in lastBadHtml; other errors are
				// dropped.
				if ((-3 == errorCode) || (-1 == errorCode)) {
					owner.lastBadHtml = errorMessage;
				}
			}
			
			final Audio542574 owner;
			final AudioItem item;
		};
