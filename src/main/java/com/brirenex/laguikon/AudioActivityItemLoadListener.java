/*
 * Hands a track info result for one item to Audio542581 for display; on an error whose code is -3
 * or -1 it keeps the returned HTML in lastBadHtml, and other errors are ignored.
 */
package com.brirenex.laguikon;

final class AudioActivityItemLoadListener implements
  TrackInfoTask.ResultListener {
    final Audio542581 audio;
    final AudioItem item;

    AudioActivityItemLoadListener(Audio542581 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onResult(ShoutcastInfo result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public void onError(String html, int code) {
        if (code == -3 || code == -1) {
            audio.lastBadHtml = html;
        }
    }
}
