/*
 * Playback service: onStartCommand maps intent actions to play, pause, stop, next and previous.
 * Each track gets a fresh MediaPlayer, prepared asynchronously from an asset, a downloaded cache
 * file or the URI itself. State, track, now-playing text, seek and error changes go out as local
 * broadcasts. A PLAY that names a playlist the service lacks records the id and index, fires the
 * supplied load intent and waits. The static adopt hook then starts playback when that list
 * arrives, and otherwise swaps in refreshed copies of the current list.
 */
package com.brirenex.laguikon;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Plays a playlist's tracks (assets, files, urls, live streams) with MediaPlayer, driven by intents. */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.brirenex.laguikon.audio.action.";
    private static final String EXTRA = "com.brirenex.laguikon.extra.";
    private static final String BROADCAST = "com.brirenex.laguikon.broadcast.";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy. While it is null, the static hooks do nothing.
     */
    private static volatile AudioService instance;
    /**
     * volatile because adopt's refresh path writes it from the caller's thread, while playback
     * reads it on the main thread.
     */
    volatile Playlist playlist;
    /** Track to play when the playlist a PLAY intent named arrives (see setAutoStart). */
    public int startIndex;
    /**
     * adopt reads autoStart and pendingPlaylistId from any thread, hence volatile.
     */
    private volatile boolean autoStart;
    private volatile String pendingPlaylistId;
    /**
     * Main-looper handler, so a deferred start runs on the same thread as the lifecycle and player
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText;
    /**
     * Copied unchanged into every STATE_CHANGED broadcast.
     */
    private int playerType;
    /** The offline cache: a remote track whose copy it has downloaded plays from that file. */
    private AudioCacheService cache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its reference to AudioCacheService. Until
            // the connection is made, cache is null and remote tracks play from their URI.
            cache = binder != null ? (AudioCacheService) ((ServiceBinder) binder).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /** A playlist manager loaded a playlist: a running service adopts it when it is the list it plays. */
    public static void onPlaylistLoaded(Playlist playlist) {
        adopt(playlist);
    }

    /** A playlist manager expanded a playlist: as onPlaylistLoaded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        adopt(playlist);
    }

    /** Takes the new version of the same list, keeping the current track and the playback state; starts a pending play. */
    private static void adopt(final Playlist newer) {
        final AudioService service = instance;
        // Deferred start: taken only while a PLAY is waiting and the ids match. For example, PLAY
        // with id p1 and TRACK_INDEX 3 sets pendingPlaylistId to p1 and startIndex to 3, and
        // loading p1 then plays track 3.
        if (service != null && newer != null && service.autoStart && newer.id != null && newer.id.equals(service.pendingPlaylistId)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread, because setAutoStart(false) or an earlier
                    // posted start may have run since this was posted. The flag is cleared first,
                    // so any later posted start does nothing.
                    if (!service.autoStart) return;
                    service.autoStart = false;
                    service.playlist = newer;
                    service.playTrack(service.startIndex);
                }
            });
            return;
        }
        Playlist old = service != null ? service.playlist : null;
        // The refresh path needs a running service whose list is the same list by isSameAs but a
        // different object.
        if (newer == null || old == null || old == newer || !old.isSameAs(newer)) return;
        AudioItem current = old.getCurrentItem();
        // The current item is looked up in the new list with indexOf; if it is not found, -1 is
        // passed.
        newer.setCurrentIndex(current != null ? newer.indexOf(current) : -1);
        // The MediaPlayer is untouched; only the list object and its bookkeeping change.
        newer.playbackState = old.playbackState;
        service.playlist = newer;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O, and this one must exist before setState
        // posts the foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Binding creates the cache service if needed. cache is filled later, when the connection
        // callback arrives.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so adopt no longer sees this instance while it shuts down.
        instance = null;
        unbindService(cacheConnection);
        release();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through without doing anything.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // Pause is ignored unless the state is Playing, for example while a track is still
            // Preparing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // The new current index is played only when advance or previous reports a move;
            // otherwise nothing changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) playTrack(playlist.getCurrentIndex());
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) playTrack(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted until a new
        // intent arrives.
        return START_NOT_STICKY;
    }

    /** PLAY: the track at TRACK_INDEX; a paused track resumes; a list the service lacks is loaded first. */
    private void play(Intent intent) {
        // Recorded for the STATE_CHANGED broadcasts even when playback is deferred.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
        // A negative index is clamped to 0.
        int index = Math.max(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0), 0);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A named list that is missing or differs from the current one defers playback to adopt
        // rather than playing the old list.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            startIndex = index;
            pendingPlaylistId = id;
            autoStart = true;
            setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
            // Without a load intent nothing is sent, and the deferred start waits until some other
            // load of that list reaches adopt.
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            try {
                if (load != null) load.send();
            } catch (PendingIntent.CanceledException e) {
                fail(e.toString());
            }
        } else if (state == PlaybackState.Paused && playlist != null && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            // Resumes only when paused on the same track, by source and URI, as the requested
            // index; any other case restarts through playTrack.
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        // With no list or an invalid index nothing changes, not even the state.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        // The old player is released before anything else, so two players never exist at once.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        setNowPlayingText(currentItem.title);
        // TRACK_CHANGED is sent even when the track then turns out to be unplayable.
        Intent changed = new Intent(BROADCAST + "TRACK_CHANGED");
        broadcaster.sendBroadcast(changed.putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYLIST_ID", playlist.id));
        if (!playlist.canPlayAt(index)) {
            fail(getString(R.string.error_playing_track, currentItem.title));
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // An asset URI is relative to the playlist folder when one is set: folder music
                // with uri a.mp3 opens music/a.mp3.
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed as soon as setDataSource returns.
                afd.close();
            } else if (cache != null && cache.isDownloaded(currentItem.uri)) {
                // For a non-asset track, a downloaded copy is used in place of the network.
                player.setDataSource(cache.getItemPath(currentItem.uri));
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing is broadcast before prepareAsync; onPrepared then moves the state to
            // Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers setDataSource's IllegalArgumentException, SecurityException
            // and IllegalStateException, alongside IO failures.
            fail(getString(R.string.error_playing_track, currentItem.title));
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // stopSelf ends the service; a later start intent creates it again.
        stopSelf();
    }

    /** The track cannot be played: playback stops and ERROR carries the message. */
    private void fail(String message) {
        release();
        setState(PlaybackState.Stopped);
        broadcaster.sendBroadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        // Playing posts the ongoing notification with the now-playing text and makes the service
        // foreground. Paused leaves the foreground but keeps the notification. Stopped removes it.
        // Preparing leaves the notification as it is.
        state = newState;
        if (playlist != null) playlist.playbackState = newState;
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_play).setContentTitle(nowPlayingText)
                    .setContentText(getString(R.string.app_name)).setOngoing(true).setShowWhen(false).build());
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name());
        broadcaster.sendBroadcast(intent.putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcaster.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A prepared player starts at once; there is no prepared-but-paused state.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** End of track: the next one as the repeat mode says (ONE_TRACK: the same), else stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_COMPLETED lets the playlist apply its repeat and shuffle rules; when it reports no
        // next track, the service stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track, currentItem.title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // The position is read only after the seek has finished.
        broadcaster.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    /** Cleared (false) by the screens when they hand the service their own list: no pending start then. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A prepared track (playing or paused): position, duration and seek apply. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the list without touching the player or a deferred start.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Position in ms, -1 without a prepared track. */
    public int getPosition() {
        // Guarded by hasTrack, so the player is asked only when it exists and is prepared.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 without a prepared track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // A seek without a prepared track is dropped; a finished seek is reported by
        // onSeekComplete.
        if (hasTrack()) player.seekTo(millis);
    }
}
