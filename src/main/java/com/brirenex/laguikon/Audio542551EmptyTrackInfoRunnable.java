/*
 * Shows dialog 2 on the owning Audio542551 for an item whose metadata could not be read. Dialog 3
 * is removed and the owner's track fields are reset. Only the item's title and description are
 * carried over; artist, album, year and shoutcast are left as empty strings.
 */
package com.brirenex.laguikon;

final class Audio542551EmptyTrackInfoRunnable
  implements Runnable
{
  final Audio542551 audio;
  final AudioItem item;

  Audio542551EmptyTrackInfoRunnable(Audio542551 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio542551.resetTrackInfo(this.audio);
    // Here the dialog is prepared before the fields are filled; updateTrackInfoFields then loads
    // the item's title and description into it.
    Audio542551.prepareTrackInfoDialog(this.audio);
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    Audio542551.updateTrackInfoFields(this.audio);
    // The flag is raised before showDialog(2), so it is already true when the dialog is created or
    // prepared.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
