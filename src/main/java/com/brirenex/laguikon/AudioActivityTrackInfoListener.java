/*
 * Receives track info for one item and fills Audio542581's track info fields from it, using empty
 * strings for artist, album and year when the info is null. Title and description always come from
 * the item, the shoutcast text is blank and scrolling restarts at the top. The pending task and
 * item are cleared before dialog 2 is shown.
 */
package com.brirenex.laguikon;

final class AudioActivityTrackInfoListener implements
  TrackInfoListener {
    final Audio542581 audio;
    final AudioItem item;

    AudioActivityTrackInfoListener(Audio542581 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist ;
            audio.trackInfoAlbum = trackInfo.album;

            audio.trackInfoYear = trackInfo.year;

        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
