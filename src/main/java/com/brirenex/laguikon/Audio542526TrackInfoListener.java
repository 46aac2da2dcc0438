/*
 * Moves the activity from dialog 3 to dialog 2. It fills the track info fields from the item and
 * from the tag result, which may be null.
 */
package com.brirenex.laguikon;

final class Audio542526TrackInfoListener
  implements TrackInfoListener
{
  final Audio542526 activity;
  final AudioItem item;

  Audio542526TrackInfoListener(Audio542526 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Closes dialog 3 and stops the lookup before the result is shown in dialog 2.
    this.activity.removeDialog(3);
    this.activity.pendingInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // With no track info, the fields are set to empty strings instead of null so the display
      // code receives strings.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Always cleared, since a track info result supplies no value for it.
    this.activity.trackInfoShoutcast = "";
    // Title and description always come from the item, not from the tag result.
    this.activity.trackInfoDescription = this.item.description;
    // Scroll 0 opens each item at the top.
    this.activity.trackInfoScrollY = 0;
    // showingTrackInfo and the cleared pendingTrackItem are set last, right before dialog 2 opens.
    this.activity.showingTrackInfo = true;
    this.activity.pendingTrackItem = null;
    this.activity.showDialog(2);
  }
}
