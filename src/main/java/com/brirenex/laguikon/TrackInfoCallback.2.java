package com.brirenex.laguikon;

/**
 * Fills the owner's track-info fields for one item and then shows dialog 2. A null trackInfo shows
 * the title and description with blank artist, album and year.
 */
final class TrackInfoCallback implements TrackInfoListener
{
    final Audio542571 owner;
    final AudioItem item;

    TrackInfoCallback(Audio542571 audio542571, AudioItem audioitem)
    {
        owner = audio542571;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo)
    {
        // Dialog 3 is closed first, and the fields are cleared before they are filled again, so
        // nothing is left over from the last track.
        owner.removeDialog(3);
        Audio542571.clearTrackInfo(owner);
        owner.infoTitle = item.title;
        if (trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // The views are bound only after every field is set, and the dialog is shown last.
        Audio542571.bindTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio542571.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
