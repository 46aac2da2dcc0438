/*
 * Hands a stream metadata result, paired with the item given at construction, to
 * showTrackInfoDialog. No dialog or toast comes from an error.
 */
package com.brirenex.laguikon;

/**
 * Listener for metadata of one audio item.
 */
final class Audio542527StreamInfoListener implements TrackInfoTask.ResultListener
{   
	final Audio542527 outer;
	final AudioItem item;
   	
   	Audio542527StreamInfoListener(Audio542527 o, AudioItem item){
   		outer = o;
   		this.item = item;   		
   	}
   	
	@Override
	public final void onResult(ShoutcastInfo result){
		// The stored item is passed, so the shown info belongs to the requested item.
		outer.showTrackInfoDialog(item, result);
	}
	@Override
	public final void onError(String html, int error){
		// Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
		if (error == -3 || error == -1){
			outer.lastBadHtml = html;
		}
	}
}
