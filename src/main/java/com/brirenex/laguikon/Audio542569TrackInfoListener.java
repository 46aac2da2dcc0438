/*
 * Fills Audio542569's track-info fields from a fetched TrackInfo for one item and shows dialog 2.
 * It clears metadataTask and takes artist, album and year from the result, and the title and
 * description from the item. Shoutcast is blank and the scroll offset is reset.
 */
package com.brirenex.laguikon;

final class Audio542569TrackInfoListener implements TrackInfoListener {

  final Audio542569 audio;
  final AudioItem item;
  Audio542569TrackInfoListener(Audio542569 audio, AudioItem audioitem) {
    super();
    this.audio = audio;
    this.item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Closes dialog 3 before opening dialog 2 with the results.
    audio.removeDialog(3);
    audio.metadataTask = null;
    audio.trackInfoTitle = item.title;
    if (info != null) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    } else {
      // Missing info is shown as empty fields rather than leaving values from an earlier item.
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    // trackInfoItem is cleared after the fields, whereas the empty runnable clears it before them.
    audio.trackInfoItem = null;
    // Shown last, after all fields are set, so the dialog reads complete values.
    audio.showDialog(2);
  }
}
