package com.brirenex.laguikon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The playback service. Playback comes with issue 3; here only the playlist managers' hooks. */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static volatile AudioService instance;
    volatile Playlist playlist;

    /** A playlist manager loaded a playlist: a running service adopts it when it is the list it plays. */
    public static void onPlaylistLoaded(Playlist playlist) {
        adopt(playlist);
    }

    /** A playlist manager expanded a playlist: as onPlaylistLoaded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        adopt(playlist);
    }

    /** Takes the new version of the same list, keeping the current track and the playback state. */
    private static void adopt(Playlist newer) {
        AudioService service = instance;
        Playlist old = service != null ? service.playlist : null;
        if (newer == null || old == null || old == newer || !old.isSameAs(newer)) return;
        AudioItem current = old.getCurrentItem();
        newer.setCurrentIndex(current != null ? newer.indexOf(current) : -1);
        newer.playbackState = old.playbackState;
        service.playlist = newer;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
