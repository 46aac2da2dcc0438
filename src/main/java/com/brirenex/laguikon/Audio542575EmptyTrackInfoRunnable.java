package com.brirenex.laguikon;

/**
 * Shows the info dialog with only the title and file name when no other details are available.
 */
final class Audio542575EmptyTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        // Runs before the fields are filled, unlike in Audio542575TrackInfoListener.
        this$0.gettingTrackInfo = null;
        
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audio542575 this$0;

    Audio542575EmptyTrackInfoRunnable(Audio542575 audio, AudioItem audioitem)
    {
        super();
        this$0 = audio;
        item = audioitem;
    }
}
