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
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        
        this$0.trackInfoTitle = item.title;
        
        // A null result still shows the dialog, with only the title and file name filled in.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
            
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.gettingTrackInfo = null;
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audio542575 this$0;

    Audio542575TrackInfoListener(Audio542575 audio, AudioItem audioitem)
    {
        super();
        this$0 = audio;
        item = audioitem;
    }
}
