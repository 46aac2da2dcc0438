/*
 * Turns the metadata lookup result for one item into the owning Audio542551's track-info dialog
 * (id 2). Every field on the owner is written first. Then updateTrackInfoFields runs, the showing
 * flag is set and prepareTrackInfoDialog runs, and showDialog(2) is the last call, so the dialog
 * is built from a complete set of values.
 */
package com.brirenex.laguikon;

final class Audio542551TrackInfoListener
  implements TrackInfoListener
{
  final Audio542551 audio;
  final AudioItem item;

  Audio542551TrackInfoListener(Audio542551 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is closed before dialog 2 is built, so the two never show at once.
    this.audio.removeDialog(3);
    Audio542551.resetTrackInfo(this.audio);
    // The title always comes from the item; artist, album and year come from the lookup when it
    // returned something.
    this.audio.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackArtist = trackInfo.artist;
      this.audio.trackAlbum = trackInfo.album;
      this.audio.trackYear = trackInfo.year;
    }
    else
    {
      // With no track info, the fields are blanked so values from an earlier track do not show.
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    // No TrackInfo value is used for the shoutcast field, so it is blank on both the result and
    // the no-result path.
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    Audio542551.updateTrackInfoFields(this.audio);
    this.audio.showingTrackInfo = true;
    // The dialog is prepared after the fields and the flag are set, so it shows the new values.
    Audio542551.prepareTrackInfoDialog(this.audio);
    this.audio.showDialog(2);
  }
}
