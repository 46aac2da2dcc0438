package com.brirenex.laguikon;

final class Audio542557TrackInfoListener implements TrackInfoListener
{
    final Audio542557 this$0;
    final AudioItem val$item;

    Audio542557TrackInfoListener(Audio542557 owner, AudioItem item) {
        this.this$0 = owner;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before dialog 2 is shown so both are never open at once.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with empty artist, album and year, instead of
        // failing.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared so a value from an earlier track is not shown.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.infoScrollY = 0;
        // Set before showDialog so code that builds dialog 2 sees the track-info mode.
        this$0.showingTrackInfo = true;
        this$0.trackInfoItem = null;
        this$0.showDialog(2);
    }
}
