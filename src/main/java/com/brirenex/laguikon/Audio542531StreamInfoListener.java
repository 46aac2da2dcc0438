/*
 * Bound to one item at construction, so a result reaches showTrackInfo with the item that was
 * requested. No dialog or toast comes from an error.
 */
package com.brirenex.laguikon;

/**
 * Passes the metadata result of one track item to the activity; on error it only keeps the
 * response text.
 */
final class Audio542531StreamInfoListener implements TrackInfoTask.ResultListener {
    final Audio542531 audio;
    final AudioItem item;

    Audio542531StreamInfoListener(final Audio542531 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo trackResult) {
        // The stored item, not any later one, goes with the result.
        audio.showTrackInfo(item, trackResult);

    }

    @Override
    public final void onError(String s, int code) {
        // Only error codes -3 and -1 keep the text in lastBadHtml; other error codes are ignored.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = s;
        }
    }
}
