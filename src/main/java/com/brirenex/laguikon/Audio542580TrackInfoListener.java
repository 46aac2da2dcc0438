package com.brirenex.laguikon;

final class Audio542580TrackInfoListener implements TrackInfoListener {
    final Audio542580 this$0;
    final AudioItem val$item;

    Audio542580TrackInfoListener(Audio542580 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the pending load cancelled before dialog 2 is shown, so the two
        // never appear together.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Item-based info has no Shoutcast text, so that field is always cleared here.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingInfoItem = null;
        this.this$0.showDialog(2);
    }
}
