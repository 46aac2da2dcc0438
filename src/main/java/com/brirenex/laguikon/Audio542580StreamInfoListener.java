/*
 * Result listener for the Audio542580 host, bound to one item. A success forwards the
 * ShoutcastInfo with that item to showTrackInfo. An error stores the passed string only for codes
 * -3 and -1; any other code is ignored.
 */
package com.brirenex.laguikon;

final class Audio542580StreamInfoListener implements TrackInfoTask.ResultListener {
    final Audio542580 audio;
    final AudioItem item;

    Audio542580StreamInfoListener(Audio542580 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        // Shows the Shoutcast info for the item that was captured when this listener was created.
        this.audio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int error) {
        // Remember the URL that failed for these error codes.
        if (error == -3 || error == -1)
            this.audio.lastFailedUrl = url;
    }
}
