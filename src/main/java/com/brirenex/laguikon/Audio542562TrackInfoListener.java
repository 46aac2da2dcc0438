/*
 * Completes a track-info fetch for one item on Audio542562. It clears trackInfoTask, takes the
 * title and description from the item, and takes artist, album and year from the result when
 * present. It then blanks Shoutcast, resets the scroll offset and shows dialog 2.
 */
package com.brirenex.laguikon;

final class Audio542562TrackInfoListener implements TrackInfoListener {

    final Audio542562 audio;
    final AudioItem item;

    Audio542562TrackInfoListener(Audio542562 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Closes dialog 3 before filling the fields and opening dialog 2 with them.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with title and description from the item and empty
        // artist, album and year.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is blank whatever the result holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set only after the fields are filled, so the flag never marks half-set track info.
        audio.showingTrackInfo = true;
        // pendingTrackItem is dropped only here, after the fields; the empty runnable drops it
        // before them.
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
