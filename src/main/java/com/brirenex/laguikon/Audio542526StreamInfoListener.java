/*
 * Pairs one stream metadata request with its item. Results go with the item to
 * showTrackInfoDialog.
 */
package com.brirenex.laguikon;

final class Audio542526StreamInfoListener
  implements TrackInfoTask.ResultListener
{
  final Audio542526 activity;
  final AudioItem item;

  Audio542526StreamInfoListener(Audio542526 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo result)
  {
    // The item stored at construction is passed, keeping the result tied to the requested item.
    this.activity.showTrackInfoDialog(this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message; all other status codes are ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = message;
  }
}
