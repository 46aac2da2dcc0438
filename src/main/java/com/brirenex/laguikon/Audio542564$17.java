package com.brirenex.laguikon;

final class Audio542564$17
  implements TrackInfoListener
{
  final Audio542564 audio;
  final AudioItem item;
  
  Audio542564$17(Audio542564 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Closes dialog 3 before filling the fields and opening dialog 2.
    this.audio.removeDialog(3);
    Audio542564.access$5300(this.audio);
    this.audio.infoTitle = this.item.title;
    // Null track info clears the artist, album and genre fields instead of keeping values from an
    // earlier track.
    if (trackInfo != null)
    {
      this.audio.infoArtist = trackInfo.artist;
      this.audio.infoAlbum = trackInfo.album;
      this.audio.infoGenre = trackInfo.genre;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
    }
    this.audio.infoComment = "";
    this.audio.infoPath = this.item.path;
    Audio542564.access$5100(this.audio);
    // Set before showDialog so the dialog opens in track-info mode.
    this.audio.showingTrackInfo = true;
    Audio542564.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
