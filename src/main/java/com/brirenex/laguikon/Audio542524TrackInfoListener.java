package com.brirenex.laguikon;

final class Audio542524TrackInfoListener implements TrackInfoListener {

    final Audio542524 this$0;
    final AudioItem item$metaResultListener;

    Audio542524TrackInfoListener(Audio542524 audioplayer, AudioItem audioitem) {
        this.this$0 = audioplayer;
        item$metaResultListener = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Closes dialog 3 first, so dialog 2 opens with this item's details.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = item$metaResultListener.title;
        // A null result leaves artist, album and year empty, while title and description still
        // come from the item.
        if(trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item$metaResultListener.description;
        this$0.trackInfoScrollY = 0;
        // albums is set before resetTrackInfoState, which is the reverse of the Runnable that
        // shows an item without track info.
        this$0.showingTrackInfo = true;
        this$0.pendingTrackInfoItem = null;
        this$0.showDialog(2);
    }
}
