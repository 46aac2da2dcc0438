/*
 * Turns tag data read for one item into the activity's track info fields and opens dialog 2 with
 * them.
 */
package com.brirenex.laguikon;

final class Audio542518TrackInfoListener
  implements TrackInfoListener
{
  final Audio542518 audio;
  final AudioItem item;

  Audio542518TrackInfoListener(Audio542518 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Replaces dialog 3 with track info dialog 2; a null info still shows the dialog with title and
   * description and empty artist, album and year.
   */
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    audio.removeDialog(3);
    // Cleared before the fields are set, so the activity no longer holds the task that just
    // finished.
    audio.metadataTask = null;
    audio.trackInfoTitle = item.title;
    if (info != null)
    {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // Shoutcast field is cleared because this path has no stream metadata.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Each new item opens at the top of the dialog rather than at the last scroll position.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.pendingTrackItem = null;
    // Every field, including showingTrackInfo and the cleared pendingTrackItem, is set before this
    // call, so all of them hold the new item's values when dialog 2 is shown.
    audio.showDialog(2);
  }
}
