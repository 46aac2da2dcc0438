package com.brirenex.laguikon;

final class Audio542524EmptyTrackInfoRunnable
implements Runnable {

    final Audio542524 this$0;
    final AudioItem item$metaResultListener;

    Audio542524EmptyTrackInfoRunnable(Audio542524 audioplayer, AudioItem audioitem) {
        this.this$0 = audioplayer;
        item$metaResultListener = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        // Fills in only the item's own title and description, leaving every other field empty.
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = item$metaResultListener.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item$metaResultListener.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
