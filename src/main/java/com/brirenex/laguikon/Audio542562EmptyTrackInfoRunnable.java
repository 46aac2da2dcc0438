package com.brirenex.laguikon;

final class Audio542562EmptyTrackInfoRunnable implements Runnable {

    final Audio542562 this$0;
    final AudioItem val$a;

    Audio542562EmptyTrackInfoRunnable(Audio542562 audio, AudioItem audioItem) {
        this$0 = audio;
        val$a = audioItem;
    }

    @Override
    public final void run() {
        // Same outcome as a null track info result: only the item's own title and description are
        // shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
