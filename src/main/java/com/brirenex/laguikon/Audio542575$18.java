package com.brirenex.laguikon;

/**
 * Shows the info dialog with only the title and file name when no other details are available.
 */
final class Audio542575$18
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        // Runs before the fields are filled, unlike in Audio542575$17.
        this$0.prepareTrackInfoDialog();
        
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoFile = item.fileName;
        this$0.fillTrackInfoDisplay();
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audio542575 this$0;

    Audio542575$18(Audio542575 audio, AudioItem audioitem)
    {
        super();
        this$0 = audio;
        item = audioitem;
    }
}
