/*
 * Passes a track info task's callbacks on to the owner: a result goes to showShoutcastInfo
 * together with the item, and an error may record the failed command.
 */
package com.brirenex.laguikon;

final class TrackResultListener implements TrackInfoTask.ResultListener
{
    final Audio542523 owner;
    final AudioItem item;
    
    TrackResultListener( Audio542523 owner, AudioItem item )
    {
       this.owner = owner;
       this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo tr)
    {
       owner.showShoutcastInfo(item, tr);
    }

    @Override
    public final void onError(final String originalCmd, final int statusCode)
    {
       // Remember the command only for these two status codes.
       if ( statusCode == -3
             || statusCode == -1 )
       {
          // Any other status code leaves lastBadHtml unchanged.
          owner.lastBadHtml = originalCmd;
       }
    }
}
