/*
 * Copies a TrackInfo for one captured item into the Audio542580 host's fields and shows dialog 2.
 * Title and description always come from the item. Artist, album and year come from the info, or
 * become empty strings when the info is null.
 */
package com.brirenex.laguikon;

final class Audio542580TrackInfoListener implements TrackInfoListener {
    final Audio542580 audio;
    final AudioItem item;

    Audio542580TrackInfoListener(Audio542580 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the pending load cancelled before dialog 2 is shown, so the two
        // never appear together.
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Item-based info has no Shoutcast text, so that field is always cleared here.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll offset is reset to 0 for the new content.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // The pending item is cleared only now, after every field is set and just before the
        // dialog opens.
        this.audio.pendingInfoItem = null;
        this.audio.showDialog(2);
    }
}
