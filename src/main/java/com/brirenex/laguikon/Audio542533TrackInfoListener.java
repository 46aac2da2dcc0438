/*
 * Receives a file or asset metadata result for one item and fills the Audio542533 screen's
 * trackInfo fields. Title and description always come from the item, and artist, album and year
 * come from the TrackInfo when present. It then clears the task, resets the scroll and opens
 * dialog 2.
 */
package com.brirenex.laguikon;

final class Audio542533TrackInfoListener implements TrackInfoListener {
    final Audio542533 audio;
    final AudioItem item;

    Audio542533TrackInfoListener(Audio542533 audio,AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog. The artist, album and year sections are then
        // empty, so onPrepareDialog-style filling hides them.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
	}else{
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            
	}
        // No shoutcast field is filled here, so it is always cleared.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingTrackItem = null;
        this.audio.showDialog(2);
    }
}
