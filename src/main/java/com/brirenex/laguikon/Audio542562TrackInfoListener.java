package com.brirenex.laguikon;

final class Audio542562TrackInfoListener implements TrackInfoListener {

    final Audio542562 this$0;
    final AudioItem val$a;

    Audio542562TrackInfoListener(Audio542562 audio, AudioItem audioItem) {
        this$0 = audio;
        val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Closes dialog 3 before filling the fields and opening dialog 2 with them.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$a.title;
        // A null result still shows the dialog, with title and description from the item and empty
        // artist, album and year.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        // Set only after the fields are filled, so the flag never marks half-set track info.
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }
}
