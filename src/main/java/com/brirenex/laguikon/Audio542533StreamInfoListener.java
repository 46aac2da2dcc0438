/*
 * Binds one item to a metadata lookup for the Audio542533 screen. A ShoutcastInfo result is handed
 * to showTrackInfo for that item. An error with a kept code stores the response text in the
 * screen's lastBadHtml.
 */
package com.brirenex.laguikon;

/**
 * Metadata callback for one item; results are forwarded to the activity for that item.
 */
final class Audio542533StreamInfoListener implements TrackInfoTask.ResultListener {
    final Audio542533 audio;
    final AudioItem item;

    Audio542533StreamInfoListener(Audio542533 audio,AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String response, int code) {
        // Only error codes -3 and -1 keep the response text; other errors are dropped.
        if ((code == -3) || (code == -1))
            this.audio.lastBadHtml = response;
    }
}
