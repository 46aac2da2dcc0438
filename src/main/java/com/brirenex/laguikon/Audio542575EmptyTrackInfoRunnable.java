/*
 * Runnable for Audio542575, run when no track info is available. It closes dialog 3, clears
 * trackInfoTask and gettingTrackInfo, then shows dialog 2 with only the item's title and
 * description.
 */
package com.brirenex.laguikon;

/**
 * Shows the info dialog with only the title and file name when no other details are available.
 */
final class Audio542575EmptyTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Runs before the fields are filled, unlike in Audio542575TrackInfoListener.
        audio.gettingTrackInfo = null;
        
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset restarts at 0 so the dialog does not reuse the previous item's
        // position.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final AudioItem item;
    final Audio542575 audio;

    Audio542575EmptyTrackInfoRunnable(Audio542575 audio, AudioItem audioitem)
    {
        super();
        this.audio = audio;
        item = audioitem;
    }
}
