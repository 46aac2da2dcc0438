/*
 * Writes one item's tag result into Audio542530's track info fields and opens dialog 2 in place of
 * dialog 3.
 */
package com.brirenex.laguikon;

final class Audio542530TrackInfoListener
    implements TrackInfoListener
{

    Audio542530TrackInfoListener(Audio542530 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The dialog with id 3 is closed before the results are shown in dialog 2.
        audio.removeDialog(3);
        // The finished task is released before any field is written.
        audio.trackInfoTask = null;
        // Title and description always come from the item, never from the tag result.
        audio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            // Empty strings and not null, so the dialog's fields have a value even when no track
            // info came back.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always blanked, because tag data has no shoutcast text.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before showDialog(2), so the dialog is built from data already marked ready.
        audio.showingTrackInfo = true;
        // Cleared last, once the fields hold the new item's values.
        audio.gettingTrackInfo = null;
        audio.showDialog(2);
    }

    final Audio542530 audio;
    final AudioItem item;
}
