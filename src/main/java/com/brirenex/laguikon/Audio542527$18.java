package com.brirenex.laguikon;

/**
 * Shows the track info dialog with only title and description when no metadata is available.
 */
final class Audio542527$18 implements Runnable
{   
	final Audio542527 outer;
	final AudioItem item;
	
   	Audio542527$18(Audio542527 o, AudioItem item){
   		outer = o;
   		this.item = item;   		
   	}
   	
	@Override
	public final void run(){
		outer.removeDialog(3);
		outer.stopPbViews();
		// Playback resumes before the dialog opens, where the metadata path does it after setting
		// the fields.
		outer.playSoundAsyncIfReady();
		
		outer.trackInfoTitle= item.title;
		outer.trackInfoArtist= "";
		outer.trackInfoAlbum= "";
		outer.trackInfoYear= "";
		outer.trackInfoShoutcast= "";
		outer.trackInfoDescription= item.description;

		outer.saveTrackInfo();
		outer.showingTrackInfo= true;// before showDialog
		
		outer.showDialog(2);
	}
}
