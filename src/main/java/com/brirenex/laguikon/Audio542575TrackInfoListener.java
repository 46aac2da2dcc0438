/*
 * Completes a track-info fetch for one item on Audio542575. It clears trackInfoTask and takes
 * artist, album and year from the result, or leaves them blank when it is null. The title and
 * description come from the item, Shoutcast is blank, and the scroll offset resets to 0.
 */
package com.brirenex.laguikon;

/**
 * Fills the activity's track info fields from the result and shows dialog 2.
 */
final class Audio542575TrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first so it does not stay on screen behind the info dialog.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        
        audio.trackInfoTitle = item.title;
        
        // A null result still shows the dialog, with only the title and file name filled in.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
            
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // gettingTrackInfo is cleared after the fields and showingTrackInfo, whereas the empty
        // runnable clears it first.
        audio.gettingTrackInfo = null;
        audio.showDialog(2);
    }

    final AudioItem item;
    final Audio542575 audio;

    Audio542575TrackInfoListener(Audio542575 audio, AudioItem audioitem)
    {
        super();
        this.audio = audio;
        item = audioitem;
    }
}
