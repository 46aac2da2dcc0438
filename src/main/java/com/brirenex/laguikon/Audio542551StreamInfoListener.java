package com.brirenex.laguikon;

final class Audio542551StreamInfoListener
  implements TrackInfoTask.ResultListener
{
  final Audio542551 audio;
  final AudioItem item;

  Audio542551StreamInfoListener(Audio542551 paramAudio542551, AudioItem paramAudioItem)
  {
    this.audio = paramAudio542551;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    Audio542551.showTrackInfo(this.audio, this.item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the response text; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.lastBadHtml = paramString;
  }
}
