/*
 * Copies a TrackInfo lookup result for one item into the owning Audio542557's trackInfo fields and
 * opens dialog 2. infoTask is cleared as soon as the result arrives. trackInfoItem is cleared only
 * after every field and the showing flag are written, right before showDialog(2).
 */
package com.brirenex.laguikon;

final class Audio542557TrackInfoListener implements TrackInfoListener
{
    final Audio542557 audio;
    final AudioItem item;

    Audio542557TrackInfoListener(Audio542557 owner, AudioItem item) {
        this.audio = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before dialog 2 is shown so both are never open at once.
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year, instead of
        // failing.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared so a value from an earlier track is not shown.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Each dialog opens scrolled to the top of the description.
        audio.infoScrollY = 0;
        // Set before showDialog so code that builds dialog 2 sees the track-info mode.
        audio.showingTrackInfo = true;
        // The item reference is dropped last, once the dialog state is complete.
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }
}
