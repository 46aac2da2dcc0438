/*
 * Gets the outcome of a TrackInfoTask lookup for one item: a result is passed with that item to
 * the activity's showTrackInfo.
 */
package com.brirenex.laguikon;

final class AudioTrackLoadListener implements TrackInfoTask.ResultListener
{
    final Audio542577 activity;
    final AudioItem trackFile;

    AudioTrackLoadListener(Audio542577 audio542577, AudioItem audioitem)
    {
        activity = audio542577;
        trackFile = audioitem;
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml.
        if(errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = html;
    }

    @Override
    public final void onResult(ShoutcastInfo trackresult)
    {
        activity.showTrackInfo(trackFile, trackresult);
    }
}
