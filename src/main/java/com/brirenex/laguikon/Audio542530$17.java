package com.brirenex.laguikon;

final class Audio542530$17
    implements TrackInfoListener
{

    Audio542530$17(Audio542530 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The dialog with id 3 is closed before the results are shown in dialog 2.
        audio.removeDialog(3);
        Audio542530.access$5300(audio);
        audio.trackTitle = item.title;
        if(trackinfo != null)
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackGenre = trackinfo.genre;
        } else
        {
            // Empty strings and not null, so the dialog's fields have a value even when no track
            // info came back.
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackPath = item.path;
        Audio542530.access$5100(audio);
        // Set before showDialog(2), so the dialog is built from data already marked ready.
        audio.trackInfoReady = true;
        Audio542530.access$5500(audio);
        audio.showDialog(2);
    }

    final Audio542530 audio;
    final AudioItem item;
}
