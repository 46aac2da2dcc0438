package com.brirenex.laguikon;

/**
 * Fills the activity's track info fields from the result and shows dialog 2.
 */
final class Audio542575$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first so it does not stay on screen behind the info dialog.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        
        this$0.infoTitle = item.title;
        
        // A null result still shows the dialog, with only the title and file name filled in.
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
            
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoFile = item.fileName;
        this$0.fillTrackInfoDisplay();
        this$0.trackInfoReady = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audio542575 this$0;

    Audio542575$17(Audio542575 audio, AudioItem audioitem)
    {
        super();
        this$0 = audio;
        item = audioitem;
    }
}
