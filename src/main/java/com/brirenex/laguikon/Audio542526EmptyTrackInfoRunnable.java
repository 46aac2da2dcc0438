/*
 * Shows an item that has no tags. It closes dialog 3, clears pendingInfoTask and pendingTrackItem,
 * copies title and description from the item, blanks artist, album, year and shoutcast, and opens
 * dialog 2.
 */
package com.brirenex.laguikon;

final class Audio542526EmptyTrackInfoRunnable
  implements Runnable
{
  final Audio542526 activity;
  final AudioItem item;

  Audio542526EmptyTrackInfoRunnable(Audio542526 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.pendingInfoTask = null;
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Scroll 0 starts the dialog at the top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
