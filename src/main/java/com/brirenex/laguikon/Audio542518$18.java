package com.brirenex.laguikon;

final class Audio542518$18
  implements Runnable
{
  final Audio542518 audio;
  final AudioItem item;

  Audio542518$18(Audio542518 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio542518.access$5300(audio);
    Audio542518.access$5500(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio542518.access$5100(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
