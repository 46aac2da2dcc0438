package com.brirenex.laguikon;

final class Audio542521EmptyTrackInfoRunnable implements Runnable {
    
    final Audio542521 this$0; 
    
    Audio542521EmptyTrackInfoRunnable(Audio542521 web, AudioItem audioitem) {
        this$0 = web;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.gettingTrackInfoItem = null;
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
}
