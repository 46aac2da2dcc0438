/*
 * Runs when one item's tag lookup ends. It writes the item and the result, which may be null, into
 * Audio542527's track info fields before dialog 2 opens.
 */
package com.brirenex.laguikon;

/**
 * Fills and shows the track info dialog from the fetched metadata.
 */
final class Audio542527TrackInfoListener implements TrackInfoListener
{   
	final Audio542527 outer;
	final AudioItem item;
	
   	Audio542527TrackInfoListener(Audio542527 o, AudioItem item){
   		outer = o;
   		this.item = item;   		
   	}
   	
	@Override
	public final void onTrackInfo(TrackInfo metadata){
		// Dialog 3 is closed before dialog 2 opens.
		outer.removeDialog(3);

		// The finished task is released before the fields change.
		outer.trackInfoTask = null;

		outer.trackInfoTitle= item.title; 
		// A null metadata clears artist, album and year, so values from an earlier track are not
		// shown.
		if (metadata!=null){
			outer.trackInfoArtist= metadata.artist;
			outer.trackInfoAlbum= metadata.album;
			outer.trackInfoYear= metadata.year;
		}else{
			outer.trackInfoArtist= "";
			outer.trackInfoAlbum= "";
			outer.trackInfoYear= "";
		}
		// Always blanked, because tag data carries no shoutcast text.
		outer.trackInfoShoutcast= "";
		outer.trackInfoDescription= item.description;
		
		// The scroll position is reset before the dialog opens.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo= true;// before showDialog
		// Cleared last, after showingTrackInfo, right before dialog 2 opens.
		outer.pendingTrackItem = null;
		
		outer.showDialog(2);
	}
}
