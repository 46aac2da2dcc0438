/*
 * Shows a fixed list of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, keeping the control bar in step with the service's local broadcasts: play and
 * pause buttons, seek bar, elapsed and total time, title, and shuffle and repeat indicators.
 * onStart binds the player and cache services and registers three local receivers, and onStop
 * undoes each of these. The playlist is either built straight from resource arrays or, when
 * expandable, loaded, expanded and saved by a separate playlist-manager service that reports back
 * by broadcast. The activity then hands the list to the player when the player holds no playlist
 * or the same one. Shuffle and repeat choices live in shared preferences and are copied into both
 * the local and the service playlists. Row context menus open track info dialogs, share text,
 * manage cached downloads, and set a track as ringtone, notification or alarm sound after
 * write-settings and storage permission steps.
 */
package com.brirenex.laguikon;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenex.laguikon.Playlist.RepeatMode;
import com.brirenex.laguikon.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio542525 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recycler;
    /**
     * The playlist shown in the list and handed to the service. onServiceConnected replaces it
     * with the service's own instance when both describe the same list, and the playlist-manager
     * broadcasts replace it with the loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stopped or
     * refreshed screen may overwrite the title.
     */
    private String statusText;

    /**
     * Cancelled and cleared in onStop so a running cache reconciliation stops at its next loop
     * check.
     */
    private CacheSyncTask syncTask;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the live view
     * and onPrepareDialog restores it, so a rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * These text fields are the content of dialog 2. onPrepareDialog copies them into its views,
     * and they are saved and restored with the instance state so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. It is null until that dialog has been
     * created once.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is open. Its OK button and its cancel both clear it, and onCreate forces
     * a fresh playlist load (max age 0) when it was true.
     */
    boolean showingTrackInfo;
    /**
     * Background fetch that feeds dialog 3. Cancelling dialog 3 and onDestroy both cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose details are being fetched. A non-null value saved with the instance state tells
     * onCreate a fetch was interrupted, and onPrepareDialog for dialog 3 reads it to choose the
     * fetch.
     */
    AudioItem pendingItem;
    /**
     * URI compared by differsFromLastHtml. When a live item's URI equals it, no stream fetch runs
     * and the info dialog opens with empty stream info. Being volatile, a write from any thread is
     * seen by later reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the tracks must be expanded by the playlist manager instead of being built
     * directly. It gates saving in onStop and reloading or re-expanding in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Refresh item of the options menu. It stays null before the menu exists or when refresh was
     * removed; in that case startProgress records a flag instead of showing the spinner.
     */
    private MenuItem refreshItem;
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 until onCreate looks up the app name resource. The share texts use it for the fallback
     * label.
     */
    int appNameResId = -1;
    private static boolean enabled = true;
    /**
     * When true, track 0 is played once the service and the playlist are both ready.
     * onServiceConnected and refreshPlaylistView consume it.
     */
    private boolean playFirstPending;
    /**
     * Keeps the refresh item in the options menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set when startProgress ran before the menu existed. onCreateOptionsMenu then starts the
     * spinner, and the flag survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Set-as request waiting on a permission step: type 1 ringtone, 2 notification sound, 3 alarm
     * sound, plus the playlist index. -1 in either field means nothing is pending, and every
     * outcome resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheBinding cacheBinding;
    private boolean cacheBound;
    private boolean playerBound = false;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * All bits set except bit 29. Both colours are replaced by applyColors, which onCreate calls
     * with -1 before any indicator is drawn.
     */
    private int activeColor = (-1) ^ (1 << 29);
    private int inactiveColor = (-1) ^ (1 << 29);
    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;

    /**
     * Switches for the context menu entries and the share action; each entry is added and handled
     * only while its switch is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Phase of the pause blink: when true the next tick shows the time view, when false it hides
     * it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on its thread, so posted runnables run on the UI thread. That lets
     * background callbacks change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Last toolbar swatch colour painted onto the control bar.
     */
    private int toolbarColor;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none. It is consumed
     * once, either by onServiceConnected or by refreshPlaylistView, whichever finds both service
     * and playlist ready first.
     */
    private int autoPlayTrack = -1;

    /**
     * Player binding. On connect it takes the service from the binder, refreshes the seek bar,
     * then reconciles playlists and runs any pending auto-play. Disconnect only clears the bound
     * flag, so audioService keeps its last reference until onDestroy.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder's reference may yield null, so every later step checks audioService
            // before use.
            audioService = (AudioService) binder.serviceRef.get();
            playerBound = true;

            updateSeekBar();

            if (audioService != null) {
                // After rebinding while our playlist is paused, the elapsed time resumes blinking
                // just as a Paused broadcast would make it.
                if ((isPlayingCurrent())
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given ours at index 0 without
                // auto-starting, so binding alone never starts playback.
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(currentPlaylist)) {
                    // use service's track info
                    playlist = currentPlaylist;
                    // Taking the service's instance makes the rows show the service's current
                    // track and state; the adapter must switch too or it would keep drawing the
                    // old object.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // An explicit auto-play track wins over playFirstPending. Both are cleared so
                // neither runs twice, for example when refreshPlaylistView runs afterwards.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // The indicators read the stored preferences, so they may differ from what the service
            // had before.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; onStart will bind again because playerBound is false.
            playerBound = false;
        }
    };

    /**
     * Cache binding. On connect it points the cache service at its data file and folds the
     * activity-named file into it. Disconnect clears the bound flag and the binding holder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The current file is set before the merge call; the two file names are the ones the
            // calls carry, nothing else here depends on them.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio542525_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. Example: blinkOn false hides
     * the view and becomes true, and the next tick shows it again. stopBlink restores VISIBLE so a
     * paused-then-played track never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second. It reposts itself only while the service reports playing,
     * so pausing or stopping ends the chain. It also stops when onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                int position = audioService.getPosition();
                // A position of -1 means none is known; the time shows 0:00 instead of a formatted
                // negative value.
                if (position == -1) {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Handles player broadcasts. Every action is ignored unless the service holds this screen's
     * playlist, so events from another playlist never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
                intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the state extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        // Playing refreshes the seek bar, which also restarts the one-second poll,
                        // and shows the pause button with a steady time display.
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    // Stopped clears the title unless it already shows the no_track text, so a
                    // stopped screen is left blank rather than naming the last track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing names the coming track and shows the pause button before audio
                    // starts, with the time reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Rows draw per-track playback state, so any state change redraws the whole list.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    return;
                }
                // The seek position is in milliseconds, the unit formatTime takes.
                int seekPosition = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                setCurrentTime(formatTime(seekPosition));
            }
            else if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
                // An empty or missing title shows no_track. A real title is blanked while the
                // service is stopped and the screen isn't showing no_track, which keeps a stopped
                // screen empty.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title in place.
                String error = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receives ringtone-set results and errors registered in onStart; both are ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // results of setting a ringtone need no handling here
        }
    }

    /**
     * Background reconciliation of cache records with the playlist and the player. For each cached
     * track it clears or sets the stored flag by whether the file exists, resets downloaded
     * records whose file is gone, resumes queued downloads, resets stale playing states, and marks
     * the current track. The task returns whether anything changed, and onPostExecute then redraws
     * the list. It reads activity fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Screen whose playlist and services are read; it must be set before execute or the first
         * access fails.
         */
        Audio542525 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change mid-run applies next time.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    // When the service plays another playlist, the current track is the empty
                    // item, so no row matches as current.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (isCurrent) {
                        currentTrack = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentTrack = AudioItem.empty();
                    }
                    int numTracks = activity.playlist.size();
                    // The loop checks isCancelled on every track so onStop's cancel ends the run
                    // early.
                    for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isItemCurrent = AudioItem.areSame(track, currentTrack);
                            if (activity.cacheService.isItemInCache(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.pinned) {
                                    // A flagged record loses its flag when caching is off or its
                                    // file no longer exists on disk.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(item.filename))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(item.filename)) {
                                        activity.cacheService.setItemFlag(uri, true); // flag as stored
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued downloads restart only when auto-download is allowed, and
                                // only for remote tracks that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // resume a queued download
                                    if (track.isRemote() && !track.source.isLive()) {
                                        activity.cacheService.requestDownload(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isItemCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Nothing is written when it is
                            // stopped.
                            if (isCurrent && isItemCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int numTracks = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isItemInCache(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(item.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(item.filename)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            // A cancelled run or an unchanged cache leaves the list alone.
            if (!isCancelled() && result && this.activity.recycler != null) {
                RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles playlist-manager results: load, load failure, expansion and errors. PLAYLIST_SAVED
     * is registered but has no branch, so it is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.laguikon.Audio542525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old one. It is also true when the service holds none, and false without
                // a service.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Stored shuffle and repeat choices overwrite whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatPref();
                Playlist.ShuffleMode shufflePref = getShufflePref();
                Playlist receivedPlaylist = Audio542525_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shufflePref;
                    // syncPlaylist may already hand the list to the service; the explicit handover
                    // below covers the same-playlist case.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded list is written back through the manager right away.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null)
                            && (isPlayingCurrent())
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.brirenex.laguikon.Audio542525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding from resources; that result arrives later
                // as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.brirenex.laguikon.Audio542525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load but without a save, since expandPlaylist already asks the
                // manager to save after expanding. The spinner stops even when no playlist came
                // back.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatPref();
                Playlist.ShuffleMode shuffleMode = getShufflePref();
                Playlist receivedPlaylist = Audio542525_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopProgress();
            }
            else if ("com.brirenex.laguikon.Audio542525.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect: it ends the spinner started by
                // expandPlaylist. An unknown status name makes valueOf throw.
                String statusString = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int triggerColor, int titleTextColor) {
        // -1 means no swatch colour. The control bar background is only painted for a real colour,
        // while the text colours are reapplied in both cases, falling back to the theme.
        if (triggerColor != -1) {
            toolbarColor = triggerColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(titleTextColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542525_activity_title);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The playlist is published as the manager's current playlist before the service starts, so it
     * is in place when the SAVE intent is handled.
     */
    private void savePlaylist() {
        Intent intent;
        intent = new Intent("com.brirenex.laguikon.Audio542525.PlaylistManager.action.SAVE", null, this,
                Audio542525_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542525_playlist.json");
        Audio542525_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skips the save when the manager is already saving, so two saves are not queued.
        if (playlistExpandable && !Audio542525_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // The pending flag is reset with the bound flag so the next onStart binds again.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerConnection_pending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next lookups fetch them again. A null seekBar also ends
        // the progress poll at its next tick.
        trackTitleView = null;
        seekBar = null;
        stopBlink();

        stopProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542525_activity_title);

        // The stub is inflated with NO_ID so the inflated layout keeps the id it declares. A null
        // result hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }
        // Looked up without a null check, so the layout must contain a stop view.
        findViewById(R.id.stop).setOnClickListener(this);
        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }
        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }
        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        // The recycler is used without checks throughout, so the layout must provide it.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ActivityStringHelper.getAppNameResId(this);
        }

        boolean retainedTrackInfoDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A saved pending item means an info fetch was cut off; that also forces a fresh
                // playlist load below.
                retainedTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a first creation reads the auto-play extra, so a rotation does not replay the
        // track.
        if (((intent != null && savedInstanceState == null))) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file with a
        // max age of 86,400,000 ms (24×60×60×1000, one day), or 0 if a track info dialog was open
        // or being fetched. Otherwise the list is built directly from the resource arrays.
        if (!Audio542525_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542525_track_types,
                    R.array.Audio542525_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L;
                if (showingTrackInfo || retainedTrackInfoDialog) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The key must equal the one used in expandPlaylist.
                expander.key = "Audio542525/playlist_6";
                Playlist.PlaylistExpander withTracks = expander.withTracks(this,
                        R.array.Audio542525_track_files,
                        R.array.Audio542525_track_titles,
                        R.array.Audio542525_track_descriptions,
                        R.array.Audio542525_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShufflePref();
                withTracks.repeatMode = getRepeatPref();
                withTracks.id = getClass().getName();
                this.playlist = withTracks.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is still loading, the flags are recomputed only on a first
            // creation; a recreation keeps the restored ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio542525_track_types,
                        R.array.Audio542525_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running across recreation shows the spinner again.
            if (Audio542525_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text colour.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialog ids: 2 is the track info dialog and 3 the fetch progress. Other ids go to
        // the superclass.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear the flag so a later recreation does not
                                // treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup runs only when a fetch is running; the dialog then goes, and the
                        // next showDialog(3) rebuilds it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * May be called from a fetch listener off the UI thread, so the dialog swap is posted to the
     * handler. The fetch state is cleared at once so a cancel afterwards finds nothing to stop.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog opens, and the scroll
                    // is reset so a new item starts at the top.
                    removeDialog(3); // get track info
                    showTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // track info dialog
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    private void applyColors(int titleTextColor) {
        // With -1 the theme's toolbar text colour becomes the active colour. If the theme
        // attribute doesn't resolve, the active colour stays as it was.
        if (titleTextColor == -1) {
            // no color given, use the text color of the toolbar theme
            int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                titleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, styleId));
                activeColor = titleTextColor;
            }
        }
        else {
            activeColor = titleTextColor;
        }

        // The inactive colour is derived from the active one by the theme, and equals it when no
        // theme resolves.
        inactiveColor = activeColor;
        int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, styleId), activeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(activeColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            // Shuffle and repeat start in the inactive colour; updateModeIndicators recolours them
            // once the modes are known.
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(activeColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is either removed or pinned as an always-visible action with its own icon.
        if (!shareAsAction) {
            menu.removeItem(R.id.share);
        }
        else {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // The refresh item exists only when needed. A spinner requested before the menu existed
        // starts now that the item is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                // Each time the menu opens, the radio entry matching the stored preference is
                // checked. SEQUENTIAL maps to off and anything else to on.
                MenuItem item = subMenu.findItem(getShufflePref() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode current = getRepeatPref();
                // OFF and any unlisted mode check the off entry.
                int selectedId = R.id.repeat_mode_off;
                switch (current) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true means handled. Shuffle entries and unhandled ids return the superclass's result
        // instead, as do repeat entries when there is no playlist.
        boolean flag = true;
        switch (item.getItemId()) {
            case R.id.share:
                String label = "";
                // The share text prefers the service's now-playing text plus the URI of a remote
                // track. It falls back to the local current item, then to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    label = getNowPlayingText(playlist.getCurrentItem());
                }
                if (label.length() == 0) {
                    label = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                flag = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                flag = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else {
                    flag = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else {
                    flag = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else {
                    flag = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so restoreListIndex can
                // return to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                flag = false;
                break;
        }
        return flag || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service and asks for its current index,
                // or 0 without a playlist. It therefore switches the service to this list even if
                // another was playing.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Prev and next go to the service only when it holds this playlist. Otherwise they
            // move the local cursor and redraw, and with no playlist they toast.
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            if (getShufflePref() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its own toast.
            switch (getRepeatPref()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Assumes telephony when no TelephonyManager is returned; otherwise true unless the phone type
     * is NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean radioAccess = true;
        if (telephonyManager != null) {
            radioAccess = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return radioAccess;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Group ids name the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and the
     * item id carries the playlist index, which onContextItemSelected reads back. Invalid indexes
     * get no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is offered only on devices with a phone radio.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index; -1 means the entry is not a row action.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent = null;
        AudioItem audioItem;
        switch (groupId) {
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // Setting a sound needs the write-settings grant; without it the request is
                    // stored and resumed from onActivityResult.
                    if (canWriteSettings()) {
                        setAs(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAs(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAs(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String label = getNowPlayingText(audioItem);
                            if (label.length() == 0) {
                                label = getString(R.string.listening_to, ActivityStringHelper
                                        .getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, label);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: // Show info dialog
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // onPrepareDialog for dialog 3 reads pendingItem to start the fetch, so it
                        // must be set before showDialog.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-and-play applies only to remote, non-live tracks. It builds a PLAY intent
            // for AudioService carrying index, playlist id, manager prefix and optional title,
            // plus a pending intent to reload the saved playlist. The cache service fires it when
            // the download ends.
            case 11: // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        // Request codes come from IdGenerator, so each pending intent stays
                        // distinct instead of matching an earlier one with the same code.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this,
                                AudioService.class);
                        autoPlayIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                        autoPlayIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", playlist.id);
                        autoPlayIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio542525_PlaylistManager.getPrefix());
                        if ((title != null && !title.isEmpty())) {
                            autoPlayIntent.putExtra("com.brirenex.laguikon.extra.TITLE", title);
                        }
                        Intent actionIntent = Audio542525_PlaylistManager.createLoadIntent(this,
                                "Audio542525_playlist.json");
                        autoPlayIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), actionIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent
                                .getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // With a bound cache service the download is handed over directly;
                            // otherwise the service is started with a DOWNLOAD intent carrying the
                            // same pending intent.
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true, autoPlayPendingIntent);
                            }
                            else {
                                // start service and delegate
                                Intent stringIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                stringIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
                                stringIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                                stringIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(stringIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if ((audioItem != null)) {
                        if (audioItem.isRemote()) {
                            if (!audioItem.source.isLive()) {
                                Intent serviceIntent;
                                // A plain download skips live streams and local tracks, and starts
                                // the cache service itself when it isn't bound.
                                if (cacheService == null) {
                                    Intent stringIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    stringIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
                                    stringIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                                    serviceIntent = stringIntent;
                                    startService(serviceIntent);
                                }
                                else {
                                    cacheService.requestDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                }
                break;
            case 19: // Delete cached file
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if ((audioItem != null)) {
                        // Deletion also starts the cache service when unbound, so it works before
                        // the binding completes.
                        if (cacheService == null) {
                            Intent stringIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            stringIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
                            intent = stringIntent;
                            startService(intent);
                        }
                        else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if ((audioItem != null)) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // Play
            // Play and resume both restart through playTrack at the chosen index.
            case 15: // Resume
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                if ((audioService != null)) {
                    if (playlist != null) {
                        boolean samePlaylist = playlist
                                .isSameAs(audioService.getPlaylist());
                        // Pause and stop act only when the service holds this playlist and the
                        // position can be played.
                        if (samePlaylist && playlist.canPlayAt(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            case 17: // Stop
                if ((audioService != null)) {
                    if (playlist != null) {
                        boolean samePlaylist = playlist
                                .isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.canPlayAt(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            // Resets the stored progress to 0. When the track belongs to the service's playlist
            // the player also seeks to the start. The list redraws only when something was reset.
            case 18: // Mark as played
                if ((audioService != null)) {
                    if (playlist != null) {
                        boolean active = false;
                        boolean samePlaylist = playlist
                                .isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.canPlayAt(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            active = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                                active = true;
                            }
                        }
                        if (active) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, which the adapter may report for no row, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds "title (album, artist, year)" leaving out empty parts, and appends the URI for remote
     * tracks. Example: title "Song", artist "Band", year "1999", no album, local gives "Song
     * (Band, 1999)". Without a title only the URI is used, and a null item gives an empty text.
     * The result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumTitle = item.album;
                String artistName = item.artist;
                String yearStamp = item.year;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = yearStamp != null && yearStamp.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasAlbum) {
                        nowPlayingText += albumTitle;
                        if (hasArtist) {
                            nowPlayingText += ", " + artistName;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + yearStamp;
                        }
                    }
                    else {
                        if (hasArtist) {
                            nowPlayingText += artistName;
                            if (hasYear) {
                                nowPlayingText += ", " + yearStamp;
                            }
                        }
                        else {
                            if (hasYear) {
                                nowPlayingText += yearStamp;
                            }
                        }
                    }
                    nowPlayingText += ")";
                }
                else {
                    nowPlayingText = title;
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when no title view exists yet, so it can be saved and
        // compared later.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    private void setCurrentTime(String formatTime) {
        // The view is found lazily and cached; onStop doesn't clear this one.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formatTime);
        }
    }

    private void setTotalTime(String formatTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formatTime);
        }
    }

    /**
     * Resets the seek bar and the elapsed time display to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            // The timer is stopped and the view shown again only once the time view is known.
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file present at the path the
     * service builds for it.
     */
    private boolean isCachedFileAvailable(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();
    }

    /**
     * Stores the request, then asks the user. OK opens the system write-settings screen for this
     * package with request code 50. Cancel, dismissal or any other button clears the pending
     * request.
     */
    private void requestWriteSettings(int type, int playlistIndex) {
        pendingType = type;
        pendingIndex = playlistIndex;
        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brirenex.laguikon"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    private void showMessageDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons; its which argument tells them apart.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen a granted write permission resumes the stored
        // request; a refusal drops it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setAs(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the set-as types, since setAs passes the type as the request
        // code. Each maps to its RingtoneManager type.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so a later result can't replay it.
        pendingType = -1;
        pendingIndex = -1;
    }

    private boolean canWriteSettings() { // enables setting ringtone
        boolean result = true;
        // Before API 23 the write-settings permission is granted at install, so only newer
        // versions are checked.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void setAs(final int type, final int playlistIndex) {
        pendingType = type;
        pendingIndex = playlistIndex;
        // External storage write permission is needed first. Without it the system prompt comes
        // straight away, or after an explanation dialog when the platform says a rationale should
        // be shown.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // prompt user for permission
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type); // result will come back in onRequestPermissionsResult
            }
            else {
                showMessageDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio542525.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType); // result will come back in onRequestPermissionsResult
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            }
        }
        else {
            // With permission granted the sound is set at once and the pending request cleared.
            switch (type) {
                case 1:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private String getTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are valid; setRingtone's callers pass only
                // those.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setRingtone(int playlistIndex, int type) {
        // Checks in order: mounted external storage, a playlist, a valid index, a non-live track,
        // and a phone radio for ringtones. Each failure toasts and stops. The work itself is done
        // by SetRingtoneService with the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.getItem(playlistIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The local cursor moves even when nothing can be played, so the list highlights the
            // chosen row.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = ((PlaylistAdapter) recycler.getAdapter());
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            // The service gets this playlist and a play intent for the index; the same intent is
            // used to bind when not yet bound.
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view lets updateSeekBar replace the title with the new
            // track's text.
            trackTitleView = null;
            if (!playerBound) {
                playerConnection_pending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Absence of the key is how onCreate knows no fetch was running.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each pause records the list position, playback state and current track in the activity's
        // preferences.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its listener doesn't touch the destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, a manager status of EXPANDED triggers a fresh expansion, while
        // SAVED reloads the saved file with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio542525_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    /**
     * Set when a bind has been requested and cleared in onStop. It stops onStart or playTrack from
     * binding twice before the connection arrives.
     */
    private boolean playerConnection_pending = false;

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent so the service exists without playback starting.
        if (!playerBound && !playerConnection_pending) {
            playerConnection_pending = true;
            Intent binderIntent = new Intent("com.brirenex.laguikon.audio.action.START", null, this,
                    AudioService.class);
            binderIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
            bindService(binderIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            // TRACK_CHANGED is registered but the receiver has no branch for it, so it is ignored.
            intentFilter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.laguikon.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager
                        .registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager
                        .registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.brirenex.laguikon.Audio542525.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirenex.laguikon.Audio542525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirenex.laguikon.Audio542525.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirenex.laguikon.Audio542525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirenex.laguikon.Audio542525.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager
                        .registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Before the service connects this shows the no-track state; onServiceConnected refreshes
        // it again.
        updateSeekBar();
    }

    /**
     * With the menu item known the spinner shows at once; otherwise the flag makes
     * onCreateOptionsMenu start it.
     */
    private void startProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            // need to update options menu
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and the deferred request alike.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Always looks the seek bar up again, since onStop clears it. It is enabled only when the
     * service holds this playlist. Then the maximum becomes the duration, the title is set when
     * none is shown, the times are filled in, and polling starts if playing. Otherwise everything
     * resets to the no-track state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null)) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title already shown for a track is kept; only a missing view, no status,
                    // or the no_track text is replaced.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from the service means no position or duration, shown as 0:00.
                    int progress = audioService.getPosition();
                    if (progress == -1) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTime(formatTime(progress));
                    }
                    progress = audioService.getDuration();
                    if (progress == -1) {
                        setTotalTime("0:00");
                    }
                    else {
                        setTotalTime(formatTime(progress));
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // User drags update the time at once but seek the player only while it holds this
                // playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrent()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Not used
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Not used
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayButtons(boolean visible) {
        // The pause button shows only when playing and the service holds this playlist; otherwise
        // play shows.
        visible = visible && isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds the same playlist, whatever its playback state.
     */
    private boolean isPlayingCurrent() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Publishes a playlist built from the expander settings, then sends the resource array ids and
     * the file name with save-after-expanding set. The spinner runs until PLAYLIST_EXPANDED or
     * ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.brirenex.laguikon.Audio542525.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio542525_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio542525/playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShufflePref();
        expander.repeatMode = getRepeatPref();
        expander.id = getClass().getName();
        Audio542525_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542525_track_files);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542525_track_titles);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio542525_track_descriptions);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio542525_track_types);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542525_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void loadPlaylist(long millisecs) {
        Intent intent;
        intent = new Intent("com.brirenex.laguikon.Audio542525.PlaylistManager.action.LOAD", null, this,
                Audio542525_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542525_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShufflePref());
        updateRepeatIndicator(getRepeatPref());
    }

    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        // The adapter is created once and later only handed the new playlist, which keeps the
        // recycler's state.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542525));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListIndex();
        if (playlist != null) {
            if (audioService != null) {
                // A pending track plays only when the service is stopped, or paused on another
                // playlist. The request is dropped even when not played, so a later refresh can't
                // start it.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist
                            .isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused()
                                && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else {
                    if (playFirstPending) {
                        boolean samePlaylist = playlist
                                .isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped()
                                || (audioService.isPaused()
                                && !samePlaylist)) {
                            playTrack(0);
                        }
                    }
                    else {
                        // With nothing pending the method ends here and leaves playFirstPending
                        // untouched.
                        return;
                    }
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Hands the received playlist to the service while keeping the service's current track. If the
     * service's list is the same but its index no longer points at the playing item, the item is
     * searched for in the received list, first as an item, then by URI. Example: the service index
     * is 3 but the playing item is found at 5, so the received list's current index becomes 5.
     */
    private void syncPlaylist(Playlist receivedPlaylist) {
        if (audioService != null) {
            if (receivedPlaylist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null) {
                    Playlist.prepare();
                    // The receivers assign the received list to playlist before calling, so this
                    // compares the service's list with it. When they match, the index step is
                    // skipped.
                    if (!currentPlaylist.matches(playlist)) {
                        if (currentPlaylist.isSameAs(receivedPlaylist)) {
                            int newIndex = currentPlaylist.getCurrentIndex();
                            if ((newIndex == -1)
                                    || !AudioItem.areSame(
                                    currentPlaylist.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                                AudioItem currentItem = audioService.getCurrentItem();
                                if (currentItem != null) {
                                    newIndex = receivedPlaylist.indexOf(currentItem);
                                    if (newIndex == -1) {
                                        newIndex = receivedPlaylist.indexOf(currentItem.uri);
                                    }
                                }
                                else {
                                    newIndex = -1;
                                }
                            }
                            if (receivedPlaylist.isValidIndex(newIndex)) {
                                receivedPlaylist.setCurrentIndex(newIndex);
                            }
                        }
                        else {
                            // A different playlist in the service is left alone and not replaced.
                            return;
                        }
                    }
                    // The received list takes the service's playback state so rows show it.
                    receivedPlaylist.playbackState = audioService.getState();
                }
                audioService.setPlaylist(receivedPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                // SHUFFLE only recolours the current drawable; the other cases reset the shuffle
                // icon in the inactive colour.
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The later SRC_IN filter replaces this one, so ALL_TRACKS ends in the active
                    // colour like ONE_TRACK but with the plain repeat icon.
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles the local list every time, not just on the first switch.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from ours, so a
                // shared instance just shuffled above isn't shuffled twice.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShufflePref reads the new mode right away.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            // The service, the local playlist, the indicator and the stored preference all take
            // the new mode.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode getRepeatPref() {
        // The preference defaults to OFF, so the playlist and service fallbacks apply only when no
        // preferences are returned.
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShufflePref() {
        // Same chain as the repeat mode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding both modes, separate from the activity's own
        // preferences used for list state.
        return getSharedPreferences("com.brirenex.laguikon.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatPref() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // An unrecognised stored name makes valueOf throw IllegalArgumentException.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills its fields. Each optional section, with its heading and line, shows only
        // when its text is non-empty, and is hidden otherwise because the view is reused between
        // items.
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headingView, lineView; // use same variable for several heading/line pairs

                    boolean hasInfo;

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    hasInfo = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasInfo) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else { // reset in case this is a reused view
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    hasInfo = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasInfo) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    hasInfo = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasInfo) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    hasInfo = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasInfo) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    hasInfo = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasInfo) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the text has been laid out,
                                // restoring the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Dialog 3 starts the fetch. A live item fetches stream info unless its URI equals
            // lastBadHtml. Other items read tags from an asset descriptor or a file in the
            // background, and the callback fills the fields and swaps dialog 3 for dialog 2.
            case 3: // Show track info
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;
                    if (audioItem.source.isLive()) {
                        if (differsFromLastHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            TrackInfoLoader task = new TrackInfoLoader(new Audio542525StreamInfoListener(this, audioItem));
                            infoTask = task;
                            task.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = audioItem;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                infoTask = null;
                                pendingItem = null;
                                // The fetched title wins; an empty one falls back to the item's
                                // own title.
                                trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                                trackInfoAlbum = info.album;
                                trackInfoArtist = info.artist;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                removeDialog(3);
                                showDialog(2);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // An asset path is prefixed by a non-empty folder: folder "music"
                                // and uri "a.mp3" open "music/a.mp3".
                                if (folder != null) {
                                    if (!"".equals(folder)) {
                                        uri = folder + "/" + uri;
                                    }
                                }
                                task.execute(getAssets().openFd(uri));
                            }
                            catch (IOException e1) {
                                // If the asset can't be opened, the dialog shows the item's own
                                // fields. It is posted so it runs after this prepare call returns.
                                e1.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showTrackInfoDialog(audioItem, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileInfoTask task = new FileInfoTask(callback);
                            infoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                }
                else {
                    // Without a pending item an empty info dialog opens instead of a spinner that
                    // would never close.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                showTrackInfoDialog(AudioItem.empty(), null);
                            }
                        });
                    }
                }
                break;
        }
    }

    private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;

        // ShoutcastInfo.empty() is compared by reference. With real stream info the title gains a
        // blank line and the song title, and the stream text lists status, current and unique
        // listeners, peak, maximum and bitrate, one per line.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = (item.title + separator) + separator + shoutcastInfo.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            shoutcastText = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator;

            shoutcastText += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                    shoutcastInfo.uniqueListeners) + separator;
            shoutcastText += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator;
            shoutcastText += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator;
            shoutcastText += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Stream items never show tag sections; only the title, stream text and description
        // remain.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean differsFromLastHtml(String uri) {
        // A null URI counts as not different, so no fetch starts for it.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                // One toast is reused and only its text updated, so quick mode toggles replace the
                // message instead of stacking.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, when none is fully visible, becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // Playback state and current track are stored next to the scroll position,
                        // in the activity's own preferences.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top of the list when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
}
