/*
 * Bridges TrackInfoTask to Audio542575 for one AudioItem, which is fixed at construction.
 */
package com.brirenex.laguikon;

/**
 * Metadata listener for one track, passing the result or an error text to the activity.
 */
final class Audio542575StreamInfoListener
    implements TrackInfoTask.ResultListener
{

    @Override
    public final void onResult(ShoutcastInfo trackresult)
    {
        // The result goes on unchanged, null included.
        audio.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 are stored as the track info error; other message codes are
        // ignored.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

    /**
     * Both fields are set once in the constructor and never reassigned.
     */
    final AudioItem item;
    final Audio542575 audio;

    Audio542575StreamInfoListener(Audio542575 audio, AudioItem audioitem)
    {
        super();
        this.audio = audio;
        item = audioitem;
    }
}
