package com.brirenex.laguikon;

final class Audio542530$18
    implements Runnable
{

    Audio542530$18(Audio542530 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    public final void run()
    {
        // This path leaves artist, album and genre empty but still opens dialog 2 with the title
        // and path.
        audio.removeDialog(3);
        Audio542530.access$5300(audio);
        // Here access$5500 runs before the track fields are set; the TrackInfoListener calls it
        // after setting them.
        Audio542530.access$5500(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackPath = item.path;
        Audio542530.access$5100(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }

    final Audio542530 audio;
    final AudioItem item;
}
