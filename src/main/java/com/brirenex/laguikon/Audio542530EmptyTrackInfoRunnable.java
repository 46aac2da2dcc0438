/*
 * Opens dialog 2 for an item that has no tags. It closes dialog 3, clears trackInfoTask and
 * gettingTrackInfo, copies the item's title and description, and blanks shoutcast along with
 * artist, album and year, with the scroll at the top.
 */
package com.brirenex.laguikon;

final class Audio542530EmptyTrackInfoRunnable
    implements Runnable
{

    Audio542530EmptyTrackInfoRunnable(Audio542530 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    public final void run()
    {
        // This path leaves artist, album and year empty but still opens dialog 2 with the title
        // and description.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Here gettingTrackInfo is cleared before the track fields are set; the TrackInfoListener
        // clears it after setting them.
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    /**
     * The activity whose fields are filled and whose dialogs are switched.
     */
    final Audio542530 audio;
    final AudioItem item;
}
