/*
 * Runs when one item's tag lookup ends. Title and description come from the item, and artist,
 * album and year come from the result when there is one.
 */
package com.brirenex.laguikon;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 after removing dialog 3.
 */
final class Audio542531TrackInfoListener implements TrackInfoListener {
    final Audio542531 audio;
    final AudioItem item;

    Audio542531TrackInfoListener(final Audio542531 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        // The finished task is released before any field is written.
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            // A null result clears artist, album and year, so values from the previous track do
            // not show.
            audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
        }
        // Always blanked, because tag data has no shoutcast text.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Cleared last, once showingTrackInfo and the fields are set, right before dialog 2 opens.
        audio.trackInfoItem = null;
        audio.showDialog(2);

    }
}
