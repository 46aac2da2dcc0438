package com.brirenex.laguikon;

final class Audio542526$16
  implements MetadataTask.ResultListener
{
  final Audio542526 activity;
  final AudioItem item;

  Audio542526$16(Audio542526 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    this.activity.handleTrackResult(this.item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 store the message; all other status codes are ignored.
    if ((code == -3) || (code == -1))
      this.activity.metadataErrorMessage = message;
  }
}
