/*
 * Copies the tag result for one item into Audio542521's track info fields and opens dialog 2.
 */
package com.brirenex.laguikon;

final class Audio542521TrackInfoListener implements TrackInfoListener {
    
    final Audio542521 audio;
    
    Audio542521TrackInfoListener(Audio542521 web, AudioItem audioitem) {
        audio = web;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // The finished task is released before any field changes.
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast text is always blanked, since a tag result carries none.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // gettingTrackInfoItem is cleared only after every field holds the new item's values, just
        // before the dialog opens.
        audio.gettingTrackInfoItem = null;
        audio.showDialog(2);
    }

    final AudioItem item;
}
