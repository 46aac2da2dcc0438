package com.brirenex.laguikon;

final class Audio542521$18 implements Runnable {
    
    final Audio542521 this$0; 
    
    Audio542521$18(Audio542521 web, AudioItem audioitem) {
        this$0 = web;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio542521.access$5300(this$0);
        Audio542521.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio542521.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
    final AudioItem item;
}
