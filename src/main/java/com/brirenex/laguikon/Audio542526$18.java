package com.brirenex.laguikon;

final class Audio542526$18
  implements Runnable
{
  final Audio542526 activity;
  final AudioItem item;

  Audio542526$18(Audio542526 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio542526.cancelTrackInfoLookup(this.activity);
    Audio542526.refreshControls(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio542526.updateTrackInfo(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
