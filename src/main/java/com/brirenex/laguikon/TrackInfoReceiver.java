package com.brirenex.laguikon;

/**
 * Fills the owner's track info fields from a lookup result and swaps the progress dialog for the
 * info dialog.
 */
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
       Audio542523.clearTrackInfoRequest(owner);
       
       owner.infoTitle = item.title;
       if (result != null) {
           owner.infoArtist = result.artist;
           owner.infoAlbum = result.album;
           owner.infoYear = result.year;
       } else {
           // A null result still shows the dialog, with title and path but empty artist, album and
           // year.
           owner.infoArtist = "";
           owner.infoAlbum = "";
           owner.infoYear = "";
       }
       owner.infoComment = "";
       
       owner.infoPath = item.path;
       

       Audio542523.updateTrackInfoDialog(owner);

       owner.showingTrackInfo = true;
       
       // This runs after the fields are set and the dialog is updated. EmptyTrackInfoRunnable
       // calls it before setting its fields.
       Audio542523.resetTrackInfo(owner);
       // Dialog 2 is the track info dialog.
       owner.showDialog(2);
    }
}
