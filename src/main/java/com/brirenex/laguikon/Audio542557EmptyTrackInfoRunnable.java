package com.brirenex.laguikon;

final class Audio542557EmptyTrackInfoRunnable
    implements Runnable
{
    final Audio542557 this$0;
    final AudioItem val$item;

    Audio542557EmptyTrackInfoRunnable(Audio542557 owner, AudioItem item) {
        this.this$0 = owner;
        this.val$item = item;
    }

    /**
     * Shows the track-info dialog with only the item's own title and description, all fetched
     * fields blank.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.infoScrollY = 0;
        // Raised before showDialog(2) so the dialog is built in track-info mode.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
