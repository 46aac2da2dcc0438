package com.brirenex.laguikon;

final class Audio542562StreamInfoListener implements TrackInfoTask.ResultListener {

    final Audio542562 this$0;
    final AudioItem val$a;

    Audio542562StreamInfoListener(Audio542562 audio, AudioItem audioItem) {
        this$0 = audio;
        val$a = audioItem;
    }

    @Override
    public final void onError(String response, int i) {
        // Only codes -3 and -1 keep the response body; other errors are ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = response;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        this$0.showTrackInfo(val$a, shoutcastinfo);
    }
}
