/*
 * Applies a finished track-info fetch for one item to Audio542564. It clears infoTask and takes
 * the title and description from the item. Artist, album and year come from the result, or are
 * blank when it is null. Shoutcast is blanked and dialog 2 is shown.
 */
package com.brirenex.laguikon;

final class Audio542564TrackInfoListener
  implements TrackInfoListener
{
  final Audio542564 audio;
  final AudioItem item;
  
  Audio542564TrackInfoListener(Audio542564 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Closes dialog 3 before filling the fields and opening dialog 2.
    this.audio.removeDialog(3);
    this.audio.infoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // Null track info clears the artist, album and genre fields instead of keeping values from an
    // earlier track.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The scroll offset restarts at 0 for this item.
    this.audio.trackInfoScrollY = 0;
    // Set before showDialog so the dialog opens in track-info mode.
    this.audio.showingTrackInfo = true;
    // gettingTrackInfo is cleared after the fields, while the empty runnable clears it before
    // them.
    this.audio.gettingTrackInfo = null;
    this.audio.showDialog(2);
  }
}
