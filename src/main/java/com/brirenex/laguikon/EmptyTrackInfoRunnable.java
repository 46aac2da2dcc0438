package com.brirenex.laguikon;

/**
 * Shows the info dialog with only the title and path known from the item, with no lookup result.
 */
final class EmptyTrackInfoRunnable implements Runnable
{
    final Audio542523 owner;
    final AudioItem item;
    
    EmptyTrackInfoRunnable( Audio542523 owner, AudioItem item )
    {
       this.owner = owner;
       this.item = item;
    }

    @Override
    public final void run()
    {
       // Dialog 3 is the "getting track info" dialog.
       owner.removeDialog(3);
       owner.trackInfoTask = null;
       
       // Just show what we know about the track.
       owner.trackInfoItem = null;
       
       owner.trackInfoTitle = item.title;
       owner.trackInfoArtist = "";
       owner.trackInfoAlbum = "";
       owner.trackInfoYear = "";
       owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = item.description;

       owner.trackInfoScrollY = 0;

       owner.showingTrackInfo = true;
       // Dialog 2 is the track info dialog.
       owner.showDialog(2);
    }
}
