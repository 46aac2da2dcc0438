/*
 * Turns the tag result for one item into Audio542524's track info fields, then opens dialog 2 with
 * them.
 */
package com.brirenex.laguikon;

final class Audio542524TrackInfoListener implements TrackInfoListener {

    final Audio542524 audio;
    final AudioItem item$metaResultListener;

    Audio542524TrackInfoListener(Audio542524 audioplayer, AudioItem audioitem) {
        this.audio = audioplayer;
        item$metaResultListener = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Closes dialog 3 first, so dialog 2 opens with this item's details.
        audio.removeDialog(3);
        // The finished task is released before any field is written.
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item$metaResultListener.title;
        // A null result leaves artist, album and year empty, while title and description still
        // come from the item.
        if(trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always blanked, because a tag result has no shoutcast field to copy.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item$metaResultListener.description;
        // Scroll 0 opens the dialog at its top for every new item.
        audio.trackInfoScrollY = 0;
        // albums is set before resetTrackInfoState, which is the reverse of the Runnable that
        // shows an item without track info.
        audio.showingTrackInfo = true;
        // Cleared last, after the fields hold this item's values and right before dialog 2 is
        // shown.
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }
}
