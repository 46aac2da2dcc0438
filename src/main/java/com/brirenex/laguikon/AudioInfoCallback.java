/*
 * Tied to one activity and one AudioItem when built; on a lookup result, title and description
 * come from the item, while artist, album and year come from the result.
 */
package com.brirenex.laguikon;

/**
 * Fills the activity's track info fields, clears the pending lookup and shows
 * dialog 2.
 */
final class AudioInfoCallback implements TrackInfoListener
{
    final Audio542577 activity;
    final AudioItem trackFile;

    AudioInfoCallback(Audio542577 audio542577, AudioItem audioitem)
    {
        activity = audio542577;
        trackFile = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        Audio542577 audio542577 = activity;
        audio542577.removeDialog(3);
        audio542577.trackInfoTask = null;
        audio542577.trackInfoTitle = trackFile.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings.
        if(trackinfo != null)
        {
            audio542577.trackInfoArtist = trackinfo.artist;
            audio542577.trackInfoAlbum = trackinfo.album;
            audio542577.trackInfoYear = trackinfo.year;
        } else
        {
            audio542577.trackInfoArtist = "";
            audio542577.trackInfoAlbum = "";
            audio542577.trackInfoYear = "";
        }
        // The shoutcast field is always blanked on this path.
        audio542577.trackInfoShoutcast = "";
        audio542577.trackInfoDescription = trackFile.description;
        audio542577.trackInfoScrollY = 0;
        audio542577.showingTrackInfo = true;
        audio542577.pendingItem = null;
        activity.showDialog(2);
    }
}
