package com.brirenex.laguikon;

final class Audio542557StreamInfoListener implements TrackInfoTask.ResultListener
{
    final Audio542557 this$0;
    final AudioItem val$item;

    Audio542557StreamInfoListener(Audio542557 owner, AudioItem item) {
        this.this$0 = owner;
        this.val$item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo trackresult)
    {
        this$0.showTrackInfo(val$item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the URL; other errors are ignored.
        if(i == -3 || i == -1)
            this$0.lastBadUrl = s;
    }
}
