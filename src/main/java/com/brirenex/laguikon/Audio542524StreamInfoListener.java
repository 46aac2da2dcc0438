/*
 * Links one stream metadata request to its item. A result goes with the item to
 * showTrackInfoDialog.
 */
package com.brirenex.laguikon;

final class Audio542524StreamInfoListener implements TrackInfoTask.ResultListener {

    final Audio542524 audio;
    final AudioItem item$metaResultListener;

    Audio542524StreamInfoListener(Audio542524 audioplayer, AudioItem audioitem) {
        this.audio = audioplayer;
        item$metaResultListener = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo trackresult) {
        // The item stored at construction is passed, so the result is shown for the item that was
        // asked about.
        audio.showTrackInfoDialog(item$metaResultListener, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the string in lastBadHtml. Any other error is ignored here.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }
}
