/*
 * Takes the result of a track info lookup, fills the owner's track info fields from that result
 * and from the item, then swaps dialog 3 for dialog 2 to show them.
 */
package com.brirenex.laguikon;

final class TrackInfoReceiver implements TrackInfoListener
{
    final Audio542523 owner;
    final AudioItem item;
    
    TrackInfoReceiver( Audio542523 owner, AudioItem item )
    {
       this.owner = owner;
       this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result)
    {
       // Dialog 3 is the "getting track info" dialog.
       owner.removeDialog(3);
       owner.trackInfoTask = null;
       
       owner.trackInfoTitle = item.title;
       // A null result sets artist, album and year to empty strings rather than null, while title
       // and description always come from the item.
       if (result != null) {
           owner.trackInfoArtist = result.artist;
           owner.trackInfoAlbum = result.album;
           owner.trackInfoYear = result.year;
       } else {
           owner.trackInfoArtist = "";
           owner.trackInfoAlbum = "";
           owner.trackInfoYear = "";
       }
       owner.trackInfoShoutcast = "";
       
       owner.trackInfoDescription = item.description;
       

       // Resetting the scroll makes the newly shown dialog open at the top.
       owner.trackInfoScrollY = 0;

       owner.showingTrackInfo = true;
       
       owner.trackInfoItem = null;
       // Dialog 2 is the track info dialog.
       owner.showDialog(2);
    }
}
