package com.brirenex.laguikon;

final class Audio542530$16
    implements MetadataTask.ResultListener
{

    Audio542530$16(Audio542530 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 change the shown message; other status codes are dropped.
        if(code == -3 || code == -1)
            audio.statusMessage = message;
    }

    public final void onResult(TrackResult trackresult)
    {
        // The result is handed back with the item this listener was built for, so it stays tied to
        // the item that was requested.
        Audio542530.access$3300(audio, item, trackresult);
    }

    final Audio542530 audio;
    final AudioItem item;
}
