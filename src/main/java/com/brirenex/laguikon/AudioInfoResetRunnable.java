/*
 * Opens the track info dialog for one AudioItem with no looked-up data: it removes dialog 3,
 * blanks artist, album, year and shoutcast, fills title and description from the item and shows
 * dialog 2.
 */
package com.brirenex.laguikon;

final class AudioInfoResetRunnable implements Runnable
{
    final Audio542577 activity;
    final AudioItem trackFile;

    AudioInfoResetRunnable(Audio542577 audio542577, AudioItem audioitem)
    {
        activity = audio542577;
        trackFile = audioitem;
    }

    @Override
    public final void run()
    {
        Audio542577 audio542577 = activity;
        audio542577.removeDialog(3);
        audio542577.trackInfoTask = null;
        // Here pendingItem is cleared before the fields are set, whereas AudioInfoCallback clears it
        // just before showing the dialog.
        audio542577.pendingItem = null;
        audio542577.trackInfoTitle = trackFile.title;
        audio542577.trackInfoArtist = "";
        audio542577.trackInfoAlbum = "";
        audio542577.trackInfoYear = "";
        audio542577.trackInfoShoutcast = "";
        audio542577.trackInfoDescription = trackFile.description;
        audio542577.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog, as in AudioInfoCallback.
        audio542577.showingTrackInfo = true;
        audio542577.showDialog(2);
    }
}
