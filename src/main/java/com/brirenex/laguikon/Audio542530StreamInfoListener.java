/*
 * Links one stream metadata request to its item. A result is passed with the item to
 * showTrackInfo, and an error can only set lastBadHtml.
 */
package com.brirenex.laguikon;

final class Audio542530StreamInfoListener
    implements TrackInfoTask.ResultListener
{

    Audio542530StreamInfoListener(Audio542530 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    /**
     * No dialog or toast comes from this path.
     */
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the url as lastBadHtml; other status codes are dropped.
        if(code == -3 || code == -1)
            audio.lastBadHtml = message;
    }

    public final void onResult(ShoutcastInfo trackresult)
    {
        // The result is handed back with the item this listener was built for, so it stays tied to
        // the item that was requested.
        audio.showTrackInfo(item, trackresult);
    }

    final Audio542530 audio;
    final AudioItem item;
}
