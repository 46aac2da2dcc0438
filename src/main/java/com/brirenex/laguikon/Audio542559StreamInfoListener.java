/*
 * Passes a lookup result for one AudioItem to the activity's static handleTrackResult, and on
 * error keeps the failed query on the activity for two codes only.
 */
package com.brirenex.laguikon;

final class Audio542559StreamInfoListener implements TrackInfoTask.ResultListener {
    final com.brirenex.laguikon.Audio542559 audio;
    final com.brirenex.laguikon.AudioItem item;

    Audio542559StreamInfoListener(com.brirenex.laguikon.Audio542559 audio, com.brirenex.laguikon.AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        // The result is passed through unchecked, so a null result reaches handleTrackResult as
        // null.
        com.brirenex.laguikon.Audio542559.handleTrackResult(this.audio, this.item, result);
    }

    @Override
    public final void onError(String query, int error) {
        switch (error) {
            // Only errors -3 and -1 record the query; all other error codes are ignored.
            case -3:
            case -1:
                this.audio.lastQuery = query;
                break;
        }
    }

}
