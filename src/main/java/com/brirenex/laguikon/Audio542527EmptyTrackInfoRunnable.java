/*
 * Closes dialog 3, clears trackInfoTask and pendingTrackItem, copies the item's title and
 * description into Audio542527, blanks the other fields and opens dialog 2 at scroll 0.
 */
package com.brirenex.laguikon;

/**
 * Shows the track info dialog with only title and description when no metadata is available.
 */
final class Audio542527EmptyTrackInfoRunnable implements Runnable
{   
	final Audio542527 outer;
	/**
	 * Only the title and description of this item are read.
	 */
	final AudioItem item;
	
   	Audio542527EmptyTrackInfoRunnable(Audio542527 o, AudioItem item){
   		outer = o;
   		this.item = item;   		
   	}
   	
	@Override
	public final void run(){
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		// The pending item is cleared before the fields are set, where the metadata path does it
		// after.
		outer.pendingTrackItem = null;
		
		outer.trackInfoTitle= item.title;
		outer.trackInfoArtist= "";
		outer.trackInfoAlbum= "";
		outer.trackInfoYear= "";
		outer.trackInfoShoutcast= "";
		outer.trackInfoDescription= item.description;

		// Scroll 0 opens the dialog at the top for each item.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo= true;// before showDialog
		
		outer.showDialog(2);
	}
}
