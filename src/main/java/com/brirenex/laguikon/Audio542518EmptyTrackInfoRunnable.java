/*
 * Shows an item that has no tags to read. It closes dialog 3, drops metadataTask and
 * pendingTrackItem, keeps only the item's title and description, blanks the other fields and opens
 * dialog 2.
 */
package com.brirenex.laguikon;

final class Audio542518EmptyTrackInfoRunnable
  implements Runnable
{
  final Audio542518 audio;
  final AudioItem item;

  Audio542518EmptyTrackInfoRunnable(Audio542518 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.metadataTask = null;
    audio.pendingTrackItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
