package com.brirenex.laguikon;

final class Audio542564$18
  implements Runnable
{
  final Audio542564 audio;
  final AudioItem item;
  
  Audio542564$18(Audio542564 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Fallback that shows only the title and path, with every other field emptied.
    this.audio.removeDialog(3);
    Audio542564.access$5300(this.audio);
    Audio542564.access$5500(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoComment = "";
    this.audio.infoPath = this.item.path;
    Audio542564.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
