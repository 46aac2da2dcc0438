/*
 * Runnable for Audio542569 that shows dialog 2 for an item with no track info, after closing
 * dialog 3 and clearing metadataTask and trackInfoItem.
 */
package com.brirenex.laguikon;

final class Audio542569EmptyTrackInfoRunnable implements Runnable {

  final Audio542569 audio;
  final AudioItem item;
  Audio542569EmptyTrackInfoRunnable(Audio542569 audio, AudioItem audioitem) {
    super();
    this.audio = audio;
    this.item = audioitem;
  }

  @Override
  public final void run() {
    // Shows only the item's own title and description, clearing any earlier track info.
    audio.removeDialog(3);
    audio.metadataTask = null;
    audio.trackInfoItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    // Shoutcast, like artist, album and year, is left as an empty string here.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // The scroll offset restarts at 0.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
