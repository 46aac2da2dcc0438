package com.brirenex.laguikon;

final class Audio542580StreamInfoListener implements TrackInfoTask.ResultListener {
    final Audio542580 this$0;
    final AudioItem val$item;

    Audio542580StreamInfoListener(Audio542580 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        // Shows the Shoutcast info for the item that was captured when this listener was created.
        this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int error) {
        // Remember the URL that failed for these error codes.
        if (error == -3 || error == -1)
            this.this$0.lastFailedUrl = url;
    }
}
