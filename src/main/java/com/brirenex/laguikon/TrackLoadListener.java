/*
 * Handles TrackInfoTask callbacks for one item: a ShoutcastInfo result goes with that item to the
 * owner's showTrackInfo, while an error only stores the HTML in lastBadHtml for codes -3 and -1,
 * doing nothing otherwise.
 */
package com.brirenex.laguikon;

import com.brirenex.laguikon.TrackInfoTask.ResultListener;

final class TrackLoadListener implements ResultListener {
    final Audio542571 owner;
    final AudioItem item;

    TrackLoadListener(Audio542571 audio542571, AudioItem audioitem) {
        owner = audio542571;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Keep the raw response for these two error codes
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(final ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }
}
