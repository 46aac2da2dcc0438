/*
 * Receives the fetched TrackInfo for one item and writes it into Audio542565's track-info fields.
 * Artist, album and year come from the result, and the title and description from the item.
 * Shoutcast is left blank and the scroll offset is set to zero. showingTrackInfo is set and
 * pendingTrackInfo cleared before dialog 2 is shown.
 */
package com.brirenex.laguikon;

final class Audio542565TrackInfoListener implements TrackInfoListener {
    final Audio542565 outer;
    final AudioItem item;

    Audio542565TrackInfoListener(final Audio542565 activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Closes dialog 3 first, then fills the track info fields, then builds the text before
        // showing dialog 2.
        this.outer.removeDialog(3);
        // Drops the finished task reference before the fields are written.
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
    // With no track info, artist, album and year are set to empty strings instead of null, so
    // createTrackInfoText() still gets values.
    if (trackInfo != null) {
        this.outer.trackInfoArtist = trackInfo.artist;
        this.outer.trackInfoAlbum = trackInfo.album;
        this.outer.trackInfoYear = trackInfo.year;
    } else {
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
    }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // pendingTrackInfo is cleared here after the fields, but before them in the empty
        // runnable.
        this.outer.pendingTrackInfo = null;
        this.outer.showDialog(2);
    }
}
