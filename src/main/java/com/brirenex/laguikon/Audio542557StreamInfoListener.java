/*
 * Bridges a stream info lookup back to the owning Audio542557. A result, null included, goes to
 * showTrackInfo with the item given at construction. An error can only record its string in
 * lastBadUrl and shows nothing.
 */
package com.brirenex.laguikon;

final class Audio542557StreamInfoListener implements TrackInfoTask.ResultListener
{
    final Audio542557 audio;
    final AudioItem item;

    Audio542557StreamInfoListener(Audio542557 owner, AudioItem item) {
        this.audio = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo trackresult)
    {
        audio.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the URL; other errors are ignored.
        if(i == -3 || i == -1)
            audio.lastBadUrl = s;
    }
}
