/*
 * Relays TrackInfoTask results for one AudioItem to Audio542562.showTrackInfo; on error it may
 * store the response in lastBadHtml.
 */
package com.brirenex.laguikon;

final class Audio542562StreamInfoListener implements TrackInfoTask.ResultListener {

    final Audio542562 audio;
    final AudioItem item;

    Audio542562StreamInfoListener(Audio542562 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onError(String response, int i) {
        // Only codes -3 and -1 keep the response body; other errors are ignored.
        if (i == -3 || i == -1) {
            audio.lastBadHtml = response;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        // Passes the result as given, null included, with the item captured at construction.
        audio.showTrackInfo(item, shoutcastinfo);
    }
}
