/*
 * Connects TrackInfoTask to Audio542565 for one AudioItem. Results go to showTrackInfo with that
 * item, and errors may leave their HTML in lastBadHtml.
 */
package com.brirenex.laguikon;

final class Audio542565StreamInfoListener implements TrackInfoTask.ResultListener {
    final Audio542565 outer;
    final AudioItem item;

    Audio542565StreamInfoListener(final Audio542565 activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final ShoutcastInfo result) {
        // The result is forwarded unchanged, null included.
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 keep the HTML. Other error codes are ignored.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
