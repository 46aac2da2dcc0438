/*
 * Closes dialog 3 on the owner, clears its current task and pending item, fills the info fields
 * from the item's title and description with the others blank, resets the scroll and shows dialog
 * 2.
 */
package com.brirenex.laguikon;

final class TrackInfoFailureRunnable implements Runnable
{
    final Audio542571 owner;
    final AudioItem item;

    TrackInfoFailureRunnable(Audio542571 audio542571, AudioItem audioitem)
    {
        owner = audio542571;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.pendingItem = null;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
