/*
 * Runnable for Audio542564 that shows dialog 2 for an item when no track info exists, after
 * closing dialog 3 and clearing infoTask and gettingTrackInfo.
 */
package com.brirenex.laguikon;

final class Audio542564EmptyTrackInfoRunnable
  implements Runnable
{
  final Audio542564 audio;
  final AudioItem item;
  
  Audio542564EmptyTrackInfoRunnable(Audio542564 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Fallback that shows only the title and path, with every other field emptied.
    this.audio.removeDialog(3);
    this.audio.infoTask = null;
    this.audio.gettingTrackInfo = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    // Alongside the title, the item's description is the only value carried into the dialog.
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
