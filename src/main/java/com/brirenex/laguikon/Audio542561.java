/*
 * Runs one audio playlist screen: a scrolling track list with play, pause, stop, previous, next,
 * shuffle and repeat controls, driving a bound AudioService and a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio542561_PlaylistManager, whose result comes back as a local broadcast to
 * PlaylistManagerReceiver. Playback changes reach the screen through AudioServiceReceiver, and the
 * list rows are redrawn by notifying the PlaylistAdapter. onStart binds the services and registers
 * the receivers, and onStop undoes all of it. The playlist and audioService fields are the shared
 * state, and most handlers first check that the service is playing this same playlist. Two request
 * flows run alongside: a track info flow (progress dialog 3, then info dialog 2) and a ringtone
 * flow that passes through the write-settings and storage permissions.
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
import android.content.res.AssetFileDescriptor;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the player buttons, and as the adapter's row click and
 * context menu listener, which refreshList passes in when it creates the PlaylistAdapter.
 */
public class Audio542561 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Holds the last toolbar swatch color, set by onToolbarSwatchReady only when that color is not
     * -1, and used as the background of the controls bar.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved across recreation, and several handlers compare it with the no_track string to decide
     * whether the title may be replaced or cleared.
     */
    private String statusText;
    /**
     * Set when the service connection reports a binder and set back to null in onDestroy, so every
     * use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection2 while bound. When it is null, the download and delete menu actions
     * send command intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop. Its loop checks isCancelled for each item, so cancelling
     * stops it early.
     */
    private CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. It is captured in
     * onSaveInstanceState, applied after the description is filled, and reset to 0 for each new
     * info lookup.
     */
    int trackInfoScrollY;

    /**
     * These six strings are the contents of track info dialog 2. setTrackInfo and
     * showFileTrackInfo fill them, onPrepareDialog shows them, and they survive recreation through
     * the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. A non-null value
     * restored in onCreate counts as the info flow still running, and every completion or cancel
     * path clears it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup. Cancelling the progress dialog cancels it, and so does onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Marked volatile because it is read on the UI thread while being restored from saved state.
     * isNewBadHtml compares a live item's uri with it to decide whether to query the stream for
     * info.
     */
    volatile String lastBadHtml;

    /**
     * True when the track list comes from Audio542561_PlaylistManager rather than being built in
     * place. It decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate. When true, the first chance with a bound service and a playlist
     * plays track 0 and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * The display rotation read at the end of onCreate, or -1 when no display was available.
     */
    private int lastRotation = -1;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, read only on a fresh start.
     * -1 means none. It is cleared once refreshList or the service connection has acted on it.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action of the options menu. It stays null until the menu exists, or when the
     * menu drops that action, so showRefreshItem must handle it being absent.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu shows the spinner once the item is found, and the flag survives
     * recreation.
     */
    private boolean progressWhenReady;

    /**
     * Whether the options menu keeps the refresh action. It is true only for expandable playlists
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 is meant to be visible. The dialog's OK button and cancel both
     * reset it.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows and edits. When the bound service already plays an equal
     * playlist, the service's instance replaces it so both share one current index and state.
     */
    private Playlist playlist;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from the three storage permission codes, which are 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheConnection;
    /**
     * The seek bar and the views below it are looked up lazily and cached. onStop drops seekBar
     * and titleView so they are looked up again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves the app name string id, which is used in the share text fallback.
     */
    int appNameResId = -1;

    /**
     * The pending ringtone request: its permission request code and the playlist index it applies
     * to. -1 in both means nothing is pending. Both are kept across the settings screen and the
     * confirm dialogs, and every outcome resets them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionRequestCode = -1;
    /**
     * serviceBound is true only between onServiceConnected and unbinding. serviceStarted is true
     * from the moment a bind is requested, so onStart does not bind twice while a connection is
     * still on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Feature switches that decide which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected carries out.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInToolbar = true;
    /**
     * True while AudioCacheService is bound through cacheConnection2. onStart checks it before
     * binding again.
     */
    private boolean cacheBound;
    /**
     * The blink phase of the current time label. The blink runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the thread that builds it, so runnables posted from the
     * background info callbacks touch dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode toggles replace the text instead of stacking
     * toasts.
     */
    private Toast toast = null;
    /**
     * Starting tints, which applyTheme overwrites from the toolbar theme or the swatch text color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * True only when both the service and the playlist exist and the service's playlist counts as
     * the same as this one by isSameAs. Most UI updates pass through this check, so playback from
     * another screen's playlist never drives these controls.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Syncs the controls with the service. When the service is absent or plays another playlist,
     * the controls are reset to an idle zero state. Otherwise the seek bar range and position, the
     * time labels and the title come from the service, the once-a-second progress loop starts
     * while playing, and a seek listener is installed.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The seek bar is looked up again on each call, and without it nothing is updated, for
        // example when the controls stub did not inflate.
        if (seekBar == null)
            return;
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTimeLabel();
            // The rows are redrawn too, so a playing or paused mark left on a row clears.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when none is shown yet or it is the no_track
                // placeholder. Because playTrack nulls titleView, that call always takes the
                // now-playing text, while a message set by a broadcast stays in other cases.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // The service reports -1 for an unknown position, which shows as 0:00 with the bar
                // at zero.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                // The duration is in the same units as the seek bar maximum set above, so the
                // total label and the bar end agree.
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts progressUpdater, which then posts itself again every 1000 ms for as
                    // long as the service reports playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on every refresh. Only drags made by the user
            // count, and they seek the service only while it plays this playlist, otherwise just
            // the current time label follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    /**
     * Looks the label up on first use and ignores the call when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);        
    }
    
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }
    
    /**
     * Records statusText before touching the view, so the saved state and the placeholder
     * comparisons see the new text even when no title view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }
    
    /**
     * The pause button shows only when the service is playing this playlist, and the play button
     * shows in every other case. For example, when another playlist is playing, isPlaying is true
     * but play stays false, so the play button remains visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean play = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (play)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (play)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Reconciles the cache records of every playlist item with the files on disk and with what the
     * service is playing, on a background thread. owner must be set before execute. The result is
     * a Boolean that is true when any record changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio542561 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = owner.playlist;
            if (playlist != null &&
                owner.cacheService != null) {
                // Both cache settings are read once per run and hold for every item in it.
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownload();
                if (owner.audioService != null) {
                    // Decides once whether the service is on this playlist. If it is not, the
                    // empty item is compared against instead of the service's current item.
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int i = 0;
                    int count = owner.playlist.size();
                    // Stops between items once cancelled, which is what onStop's cancel(true)
                    // relies on.
                    while (i < count && !isCancelled()) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = AudioItem.areSame(item, currentItem);
                            boolean fileExists = false;
                            if (owner.cacheService.isItemInCache(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A pinned record stays pinned only while caching is enabled and
                                // its file, resolved through getItemPath, exists with a non-empty
                                // name. Otherwise the pin flag is cleared. Turning caching off
                                // therefore unpins every pinned item on the next run.
                                if (cacheItem.pinned) {
                                    // pinned items are kept in cache
                                    fileExists = keepFiles &&
                                        owner.cacheService != null &&
                                        cacheItem.filename != null &&
                                        cacheItem.filename.length() > 0 &&
                                        new File(owner.cacheService.getItemPath(cacheItem.filename)).exists();
                                    if (!fileExists) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = keepFiles &&
                                        owner.cacheService != null &&
                                        cacheItem.filename != null &&
                                        cacheItem.filename.length() > 0 &&
                                        new File(owner.cacheService.getItemPath(cacheItem.filename)).exists();
                                    if (fileExists) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records are requested again only with auto-download on,
                                // and only for items that are downloadable and not live streams.
                                if (downloadQueued &&
                                    state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                        !item.source.isLive()) {
                                        owner.cacheService.requestDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other service state the
                            // record is left as it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
                else {
                    // Without a service, only the files are checked. Playback states are not
                    // touched because there is nothing to compare them with.
                    int i = 0;
                    int count = owner.playlist.size();
                    while (i < count && !isCancelled()) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean fileExists = false;
                            if (owner.cacheService.isItemInCache(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // pinned items are kept in cache
                                    fileExists = keepFiles &&
                                        owner.cacheService != null &&
                                        cacheItem.filename != null &&
                                        cacheItem.filename.length() > 0 &&
                                        new File(owner.cacheService.getItemPath(cacheItem.filename)).exists();
                                    if (!fileExists) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = keepFiles &&
                                        owner.cacheService != null &&
                                        cacheItem.filename != null &&
                                        cacheItem.filename.length() > 0 &&
                                        new File(owner.cacheService.getItemPath(cacheItem.filename)).exists();
                                    if (fileExists) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The refresh is skipped when the task was cancelled or nothing changed, and when the
            // list view is gone.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
     * current playlist with the stored shuffle and repeat modes. LOADED also saves the list and
     * refreshes the player. NOT_LOADED starts an expansion. EXPANDED and the ERROR_EXPANDING
     * status stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.laguikon.Audio542561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // playlist. It is true when the service has no playlist or plays the old one, and
                // in that case the new list is handed to the service below.
                boolean bindPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(Audio542561.this.playlist));
                // The stored modes are carried onto the new playlist, so loading a list never
                // resets the user's shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio542561_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio542561.this.playlist = playlist;
                    Audio542561.this.playlist.repeatMode = repeatMode;
                    Audio542561.this.playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(Audio542561.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager right away.
                    savePlaylist();
                    if (bindPlaylist) {
                        audioService.setPlaylist(Audio542561.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // If the service is paused on this playlist, the time label starts blinking
                    // again as it does after a pause broadcast.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.brirenex.laguikon.Audio542561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing usable was loaded, the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.brirenex.laguikon.Audio542561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean bindPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(Audio542561.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio542561_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio542561.this.playlist = playlist;
                    Audio542561.this.playlist.repeatMode = repeatMode;
                    Audio542561.this.playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(Audio542561.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (bindPlaylist) {
                        audioService.setPlaylist(Audio542561.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is stopped even when the manager has no playlist to hand over.
                hideRefreshItem();
            }
            else if ("com.brirenex.laguikon.Audio542561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            }
            else if ("com.brirenex.laguikon.Audio542561.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries a PlaylistStatus constant name, and valueOf throws
                // IllegalArgumentException for any other string.
                String error = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        private void applyLoadedPlaylist(Playlist newPlaylist) {
            // hands the freshly loaded playlist to the audio service, keeping
            // the current track index when the service plays the same tracks
            if (audioService == null ||
                newPlaylist == null) {
                return;
            }
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Both callers assign newPlaylist to the field first, so this compares the
                // service's list with the new one. When they match, only the playback state is
                // copied. When they differ and are not the same playlist by isSameAs, the method
                // returns without handing the list over.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when it still points at the service's current item.
                    // Otherwise the item is searched in the new list, first as an object and then
                    // by uri. For example, if the playing track moved from position 3 to 5, the
                    // index becomes 5.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // look up the currently playing track in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows drawn from it show what
                // is really playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Builds share text in the form Title (Album, Artist, Year) followed by the uri for remote
     * items, leaving out empty fields. For example, title Song, artist A, year 1999 and no album
     * give Song (A, 1999). Without a title only the uri is used, and a null item gives empty text.
     * The result is always wrapped in the listening_to string.
     */
    private String buildTrackTitle(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of album, artist or year is
                // non-empty, so a bare title gets no empty ().
                if (showAlbum || showArtist || showYear) {
                    title += " (";
                    if (showAlbum) {
                        title += album;
                        if (showArtist) {
                            title += ", ";
                            title += artist;
                        }
                        if (showYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (showArtist) {
                        title += artist;
                        if (showYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (showYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For remote items the uri is appended after any details, separated by a single
                // space.
                if (item.isRemote()) {
                    // append URL
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else {
                // no title, just the URL
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The wrapping happens even for empty text, so the caller's empty check sees the formatted
        // string.
        text = getString(R.string.listening_to, text);
        return text;
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Sets the active tint, then an inactive tint blended from the toolbar theme, and applies them
     * to the controls. A color of -1 means the active tint is read from the toolbar theme. Play,
     * pause, previous, next and the time and title texts take the active tint, while the shuffle
     * and repeat icons start with the inactive one until their indicators are updated.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            // extract color from toolbar theme
            int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // If the theme attribute is missing, activeColor keeps its previous value, which on
            // first use is the field's initial value.
            if (styleResId != 0) {
                int id = ThemeUtils.getThemeById(this, styleResId);
                color = ThemeUtils.getTextColor(id);
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }
        // The inactive tint equals the active one unless the theme lookup below succeeds.
        inactiveColor = activeColor;
        
        // get inactive color by blending current theme with active color
        int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            int id = ThemeUtils.getThemeById(this, styleResId);
            color = ThemeUtils.getInactiveColor(id, activeColor);
            inactiveColor = color;
        }
        
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }
    
    /**
     * Receives playback broadcasts from the service and ignores all of them unless the service is
     * playing this playlist, which also covers a null service. STATE_CHANGED updates the controls
     * for each state and redraws the rows. The other actions update the position, the title or an
     * error message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
                intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service is expected
                // to always send the STATE extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // On stop, the position is reset, the play button is shown and blinking stops.
                    // A real title is blanked, while the no_track placeholder stays.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTimeLabel();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A full refresh restarts the progress loop and reads the new duration.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showTimeLabel();
                        break;
                    // On pause, the current time label starts blinking until the next state change
                    // calls showTimeLabel.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // While preparing, the pause button already shows and the time is reset, so
                    // the screen looks like it is playing before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeLabel();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the current row's mark follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar range, and the label is
                    // formatted from the same value.
                    int pos = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no_track placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // when stopped, a stale title is cleared instead of updated
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // For example, if the service is stopped and the title shows a track name,
                        // new text arriving blanks the title instead of showing stale now-playing
                        // text.
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
                if (text != null) {
                    // A service error message replaces the title. A broadcast without text changes
                    // nothing.
                    setTrackTitle(text);
                }
            }            
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and, for ringtones only, that the device has a
     * phone. Any failed check shows a toast. Then it hands the item, its folder and the ringtone
     * type to SetRingtoneService, which answers with RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(int position, int type) {
        if (!isStorageMounted()) {
            // getTypeName throws for any type other than the three RingtoneManager types used
            // here, so callers must pass one of them.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs a phone. Notification and alarm sounds can be set
                // on any device.
                if (!canUseRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", type);
                startService(ringtoneIntent);
            }
            else {
                // could not get selected item
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps the three RingtoneManager types to display names used in toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542561_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    /**
     * Static, so one ParentChecker is shared by every instance of this activity.
     */
    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the material argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices such as RecyclerView.NO_POSITION are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Marks the index as current in this playlist, then plays the adapter's item at that index
     * through the service with the index in TRACK_INDEX. Nothing is sent when the adapter has no
     * such item or no service is bound. If the service is not bound, the same intent is used to
     * bind it, and onServiceConnected refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set before the service check, so the row becomes current even when
            // nothing can be played yet.
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        // Auto start is switched off before the explicit play command is sent.
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing titleView makes updatePlayerUi take the service's now-playing text instead of
        // keeping the old title.
        titleView = null;
        if (serviceBound) {
            updatePlayerUi();
        }
        else {
            serviceStarted = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Moves the seek bar and the time label to the service position and posts itself again after
     * 1000 ms while the service is playing. The loop ends once playback stops or once onStop
     * clears seekBar. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * On connect, takes the service from the binder, refreshes the controls and resumes blinking
     * if paused on this playlist. It then reconciles playlists: an empty service gets this one,
     * and a service already playing an equal list lends its instance to this screen and the
     * adapter. Finally it runs any pending autoplay and redraws the shuffle and repeat indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist aPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's list without
                // starting playback.
                if (aPlaylist == null || aPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(aPlaylist)) {
                    // use the playlist being played
                    playlist = aPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(aPlaylist);
                    }
                }
                // A requested track index wins over the plain autoplay flag, and both are cleared.
                // Unlike refreshList, this plays without checking whether the service is stopped.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is reset here. serviceStarted stays set until onStop.
            serviceBound = false;
        }
    };

    /**
     * Tracks the cache service binding. On connect, the service is stored, marked bound and given
     * two cache file names through setCurrentFile and mergeAndDelete. Both calls run on every
     * connection, which happens each time the activity starts.
     */
    private ServiceConnection cacheConnection2 = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio542561_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Context menu items carry the playlist index as their item id and the action as their group
     * id, matching the entries built by onCreateItemContextMenu and the adapter. Ringtone,
     * notification and alarm requests go through write-settings, then storage permission, before
     * setRingtone. Anything not handled here goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        // An item id of -1 carries no playlist index and is passed straight to the superclass.
        if (index != -1) {
            AudioItem audioItem = null;
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // Below Android M canWriteSettings is always true, so these requests go
                        // straight to the storage permission check.
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                        }
                    }
                    break;
                case 2: // notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                        }
                    }
                    break;
                case 3: // alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
                        }
                    }
                    break;
                case 4: // share
                    // Shares the chosen row's track text, falling back to the app name when the
                    // built text is empty.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildTrackTitle(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                // could not get selected item
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Progress dialog 3 reads this item in onPrepareDialog to start the
                            // lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.source.isLive()) {
                            // Separate codes from IdGenerator keep the play and load pending
                            // intents distinct from each other and from earlier ones.
                            int requestCode = IdGenerator.next();
                            Playlist playlistObject = playlist;
                            String title = audioItem.title;
                            // Builds the play command that fires once the download finishes. It
                            // carries the track index, the playlist id, the manager's action
                            // prefix, the title when present, and a pending intent for the
                            // manager's load of Audio542561_playlist.json.
                            Intent intentStart = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this, AudioService.class);
                            intentStart.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);
                            intentStart.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                            if (playlistObject != null) {
                                intentStart.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", playlistObject.id);
                            }
                            String prefix = Audio542561_PlaylistManager.getActionPrefix();
                            intentStart.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if (title != null && !title.isEmpty()) {
                                intentStart.putExtra("com.brirenex.laguikon.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio542561_PlaylistManager.createLoadIntent(this, "Audio542561_playlist.json");
                            intentStart.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent start = PendingIntent.getService(this, requestCode, intentStart, 0);
                            if (start != null) {
                                // A bound cache service takes the download call directly.
                                // Otherwise an equivalent DOWNLOAD command with the autoplay
                                // intent starts the service.
                                if (cacheService != null) {
                                    cacheService.downloadItem(audioItem.uri, false, true, start);
                                }
                                else {
                                    Intent intent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                                    intent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", start);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // no autoplay
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        // Downloads without playing, under the same conditions as above:
                        // downloadable and not a live stream.
                        if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling works only while the cache service is bound, because no command
                    // intent is sent for it.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14: // play
                case 15: // play
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only when the row is the service's current track in this
                    // same playlist.
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // start from beginning
                    // Restart from the beginning. For the service's current track, the service
                    // seeks to 0 and the stored progress is reset. For any other row only the
                    // stored progress is reset, which needs the bound cache service. Rows are
                    // redrawn only if something changed.
                    if (audioService != null &&
                        playlist != null) {
                        boolean change = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                            change = true;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                                change = true;
                            }
                        }
                        if (change) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // remove cache item
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Without a bound cache service, deletion goes through a DELETE
                            // command for the item's uri.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        else {
            handled = false;
        }
        // Anything not handled, including an id of -1, is passed on to the superclass.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    /**
     * Builds the row's context menu with the action as group id and the row index as item id, as
     * onContextItemSelected expects. Nothing is added for an invalid index. Track info is offered
     * only when the item exists, and the ringtone entry only on devices with a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && canUseRingtone()) {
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

    /**
     * Handles the return from the system write-settings screen. If the permission is now granted,
     * the remembered ringtone request continues to the storage permission check. If not, the
     * pending request is dropped. The superclass always sees the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                    pendingPermissionRequestCode != -1) {
                    checkPermissionAndSetRingtone(pendingPermissionRequest, pendingPermissionRequestCode);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the controls stub, wires the buttons and the list, restores the dialog and title
     * state, reads the autoplay track on a fresh start, then obtains the playlist. If the manager
     * is idle, an expandable list is loaded from its saved file and any other list is built from
     * resources right away. If the manager is busy, only the spinner state is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542561_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking a
            // new one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        // The list view is required, since later code uses recyclerView without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ActivityStringHelper.getAppNameResId(this);
        }

        boolean showingInfo = false;
        // A pending info item restored from the bundle counts as the info dialog still being
        // shown, which changes the load age below.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored title text again in the freshly inflated view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }        
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayPending = false;
        
        // Whether the playlist manager is idle decides between starting work here and waiting for
        // the manager's broadcast.
        if (!Audio542561_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542561_track_types, R.array.Audio542561_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, with no info dialog shown or pending, the load accepts a saved file
                // up to 86400000 ms (one day) old. With the dialog shown or pending, 0 is passed
                // instead.
                boolean needExpand = !showingTrackInfo &&
                    !showingInfo;
                long millis = needExpand ? 86400000L : 0L;
                loadPlaylist(millis);
            }
            else {
                // A playlist that is not expandable is built at once from the four resource
                // arrays, with the stored modes and the class name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio542561/playlist_17";
                expander = expander.withTracks(this, R.array.Audio542561_track_files, R.array.Audio542561_track_titles, R.array.Audio542561_track_descriptions, R.array.Audio542561_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The same key, source and id are used in expandPlaylist, so both paths give
                // playlists with the same identity fields.
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, the flags are recomputed only on a fresh start, and a
            // restored bundle keeps the saved ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio542561_track_types, R.array.Audio542561_track_files);
                needRefreshAction = playlistExpandable;
            }
            // During an expansion the spinner is shown. The result arrives through
            // PlaylistManagerReceiver.
            if (Audio542561_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        
        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // With -1, the tints come from the toolbar theme. onToolbarSwatchReady applies them again
        // later with the swatch's text color.
        applyTheme(-1);
    }

    /**
     * The share action is forced into the toolbar with its own icon. The refresh action is kept
     * only when needRefreshAction is set, and a spinner requested earlier is shown now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInToolbar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2); // MenuItem.SHOW_AS_ACTION_ALWAYS
                if (item != null) {
                    item.setShowAsAction(2); // MenuItem.SHOW_AS_ACTION_ALWAYS
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Each time the menu opens, checks the shuffle and repeat submenu entries that match the
     * current modes. Any shuffle mode other than SEQUENTIAL checks the on entry, and an unknown
     * repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem item = null;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem item = null;
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId;
                switch (mode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Refresh saves the list position and expands the playlist again. Share prefers the service's
     * now-playing text and adds the uri for remote items. Without a service track, it uses this
     * playlist's current item, and it falls back to the app name. The shuffle choices return
     * unhandled so the superclass also sees them, and the repeat choices do the same when there is
     * no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                {
                    String text = "";
                    // hasTrack is checked on the service alone, so the shared text can describe a
                    // track from another screen's playlist.
                    if (audioService != null &&
                        audioService.hasTrack()
                        ) {
                        String title = audioService.getNowPlayingText();
                        if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null &&
                            audioItem.isRemote()) {
                            // append URL
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                    else if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            text = buildTrackTitle(audioItem);
                        }
                    }
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
                    }
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(sendIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                // This action always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;            
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        return
            handled ||
            super.onOptionsItemSelected(item);
    }
    
    /**
     * Seeds the manager with a playlist that has this screen's key, modes and id but no tracks. It
     * then sends an EXPAND command with the four resource array ids, the file name and a
     * save-after flag, and shows the spinner until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542561.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542561_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio542561/playlist_17";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio542561_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542561_track_files);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542561_track_titles);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542561_track_descriptions);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542561_track_types);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542561_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call and later hands it the current playlist, then restores
     * the saved scroll position. It then serves a pending autoplay, but only when the service is
     * stopped, or paused on another playlist. A service paused on this playlist is left alone, and
     * the request is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542561);             
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    // play the track if the service is stopped, or paused on another playlist
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }
    
    /**
     * The shuffle and repeat modes are stored in this named preferences file, while the list
     * position uses the per-activity preferences from getPreferences.
     */
    private android.content.SharedPreferences getPreferences2() {
        return getSharedPreferences("com.brirenex.laguikon.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * The stored mode comes first. loadShuffleMode returns SEQUENTIAL for a missing key, so the
     * playlist and service fallbacks are reached only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Same order as getShuffleMode: the stored value first, with OFF as the default for a missing
     * key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        android.content.SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            String modeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }
    
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        android.content.SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }
    
    /**
     * Scrolls to the row saved by saveListPosition, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        android.content.SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    
    /**
     * Saves the first fully visible row, using 0 when none is fully visible, along with the
     * playlist's playback state and current index. commit writes synchronously, so the values are
     * stored before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            android.content.SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }
    
    /**
     * Fills the dialogs each time they are shown. For dialog 2, each field with no text has its
     * heading, line and text hidden. For dialog 3, the lookup starts: live streams are queried by
     * uri unless the uri equals lastBadHtml, assets go through AssetInfoTask, and other files go
     * through FileInfoTask. Results are posted to the handler, which closes dialog 3 and opens
     * dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;
                    View heading;
                    View line;
                    text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title shows the track_has_no_title string, so the title line
                        // never appears blank.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // don't restore scroll position until this step
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the new description
                                // text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        String html = item.uri;
                        // For a uri equal to lastBadHtml no request is made, and the dialog opens
                        // with ShoutcastInfo.empty(), which shows no stream statistics.
                        if (isNewBadHtml(html)) {
                            pendingTrackInfoItem = item;
                            TrackInfoTask.ResultListener listener = new Audio542561StreamInfoListener(this, item);
                            TrackInfoLoader task = new TrackInfoLoader(listener);
                            infoTask = task;
                            task.execute(html);
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        // The callbacks clear the task fields at once, then post the dialog swap
                        // to the handler. On error, the item's own title and description are shown
                        // without tag metadata.
                        TrackInfoListener listener = new TrackInfoListener() {
                            public void onCancelled() {
                            }

                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showFileTrackInfo(item, info);
                                        }
                                    });
                                }
                            }

                            public void onError(Exception e) {
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showFileTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null &&
                                    !"".equals(folder)) {
                                    // A non-empty playlist folder is prepended. For example,
                                    // folder audio and uri a.mp3 open audio/a.mp3 from the assets.
                                    path = folder + "/" + path;
                                }
                                // If the asset cannot be opened, the IOException path shows the
                                // item's own fields instead of leaving the progress dialog up.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showFileTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileInfoTask task = new FileInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no pending item, for example after a restore without one, the progress
                    // dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and sends its current index, or 0 when there is no
     * playlist. Previous and next go to the service while it plays this playlist, and otherwise
     * only move the playlist's own cursor and redraw the rows. The shuffle button toggles, and the
     * repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());                
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);
                    intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so the button turns shuffle off.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dialog 2 wraps a freshly inflated info layout, kept in trackInfoView so onPrepareDialog can
     * fill it, and both OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setCancelable(true).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;
            case 3:
                {
                    ProgressDialog progress = new ProgressDialog(this);
                    dialog = progress;
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling does nothing when no lookup is running, for example when
                            // the result is already being posted.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                }                  
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri gives false.
     */
    private boolean isNewBadHtml(final String html) {
        boolean result;
        result = html != null && !html.equals(lastBadHtml);
        return result;
    }

    /**
     * For a stream with info, the title becomes the item title and the current song title,
     * separated by two line separators, and a five-line block is built: online or offline status,
     * current and unique listeners, peak listeners, maximum listeners, bitrate. The empty check
     * compares references with ShoutcastInfo.empty(). Without info, only the item title and
     * description are kept, and artist, album and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            shoutcast =
                    getString(info.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from the stream info listener off the UI thread. It clears the task fields at
     * once and posts the swap from progress dialog 3 to info dialog 2 to the handler, starting the
     * info view at the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Runs on the handler's thread after a file or asset lookup. A null info keeps only the item's
     * title and description. A tag title is used only when non-empty, and the scroll resets to the
     * top.
     */
    private void showFileTrackInfo(AudioItem item, TrackInfo info) {
        if (info != null) {
            trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
            trackInfoAlbum = info.album;
            trackInfoArtist = info.artist;
            trackInfoYear = info.year;
        }
        else {
            trackInfoTitle = item.title;
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
        }
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
    }

    @Override
    protected void onRestart() {
        // When returning to an expandable playlist, an EXPANDED status triggers another expansion,
        // and a SAVED status loads the saved file up to one day old. Any other status leaves the
        // list as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio542561_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only sets the flag. The superclass still decides what is retained.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the spinner and refresh flags and the title under the keys
     * onCreate reads. The scroll offset is captured only while dialog 2 is showing and its view
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // save scroll position
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    /**
     * Shows the spinner as the refresh item's action view. If the menu does not exist yet, it
     * records the request for onCreateOptionsMenu instead.
     */
    private void showRefreshItem() {
        boolean needProgressMenuItem = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            needProgressMenuItem = false;
        }
        progressWhenReady = needProgressMenuItem;
    }
    
    /**
     * Removes the spinner and drops any request recorded for later.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }
    
    /**
     * Binds the audio service with a START command unless it is bound or a bind is already
     * requested, binds the cache service, and registers the three receivers with
     * LocalBroadcastManager, so only broadcasts from inside the app arrive. Each receiver is
     * created only when its field is null, so a repeated start does not register it twice. Then
     * the controls are refreshed.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.brirenex.laguikon.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection2, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.Audio542561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.laguikon.Audio542561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.laguikon.Audio542561.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }
    
    /**
     * Saves an expandable playlist unless the manager is still saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters all receivers. It then drops the cached
     * views, which also ends the progress loop because it needs seekBar, and stops blinking and
     * the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio542561_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // Resetting serviceStarted lets the next onStart bind again.
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection2);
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
        titleView = null;
        seekBar = null;
        showTimeLabel();
        hideRefreshItem();
    }
    
    @Override
    public void onDestroy() {
        // An unfinished info lookup is cancelled so its callbacks do not open dialogs on a
        // destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Puts this playlist in the manager's current slot before sending SAVE. The manager answers
     * with PLAYLIST_SAVED, which needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542561.PlaylistManager.action.SAVE", null, this, Audio542561_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542561_playlist.json");
        Audio542561_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and leaves the time label visible. It does nothing until the label has been
     * looked up once.
     */
    private void showTimeLabel() {
        if (blinkTimer != null &&
            currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick sets the label's visibility from the current phase, then flips the phase,
            // so the time shows and hides on alternate ticks.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Records the request, then checks the storage permission. If it is missing, the system
     * request is made directly or after a rationale dialog, and onRequestPermissionsResult
     * finishes the work. If it is granted, the request code is mapped to a ringtone type,
     * setRingtone runs, and the pending request is cleared.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int contextMenuId) {
        pendingPermissionRequest = requestCode;
        pendingPermissionRequestCode = contextMenuId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field set above, so
                                // onRequestPermissionsResult can map it back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio542561.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionRequestCode = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionRequestCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionRequestCode = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);                
            }
        }
        else {
            switch (requestCode) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setRingtone(contextMenuId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setRingtone(contextMenuId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    setRingtone(contextMenuId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionRequestCode = -1;           
        }
    }

    /**
     * True when no telephony service is available or the phone type is anything but
     * PHONE_TYPE_NONE. A device without a phone radio reports PHONE_TYPE_NONE, which hides and
     * blocks the ringtone option.
     */
    private boolean canUseRingtone() {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            result = true;
        }
        else {
            int phoneType = telephonyManager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Records the request, then asks the user whether to open the system write-settings screen for
     * this package. onActivityResult continues the flow with REQUEST_WRITE_SETTINGS. Cancel, any
     * other button and dismissing the dialog all clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int contextMenuId) {
        pendingPermissionRequest = requestCode;
        pendingPermissionRequestCode = contextMenuId;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri uri = Uri.parse("package:com.brirenex.laguikon");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionRequestCode = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionRequestCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionRequestCode = -1;
            }
        });
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * These codes serve both as permission request codes and as the values kept in
     * pendingPermissionRequest. They are matched in checkPermissionAndSetRingtone and
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

    /**
     * A granted result sets the tone for the index remembered in pendingPermissionRequestCode.
     * Results for other codes go to the superclass. The pending request is cleared in every case,
     * including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                // An empty result array counts as a denial, so nothing is set.
                if (grantResults.length > 0 &&
                    grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 &&
                    grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 &&
                    grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionRequestCode = -1;
    }

    private boolean canWriteSettings() {
        // Before Android M the write-settings permission needs no runtime grant, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the manager to load the saved playlist file, passing the allowed file age in
     * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542561.PlaylistManager.action.LOAD", null, this, Audio542561_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542561_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, so callers tell them apart by the which argument.
     * Dismissing the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, onClickListener).
            setNegativeButton(android.R.string.cancel, onClickListener).
            setOnCancelListener(onCancelListener).
            create().
            show();
    }
    
    private void showToast(String text) {
        // Empty or null text shows no toast.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the controls bar background as it was. The text color is always
        // passed on, and -1 there means applyTheme reads the toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the mode on this playlist, shuffling it when the mode becomes SHUFFLE. It then applies
     * the mode to the service's playlist, redraws the indicator, stores the mode under
     * PLAYLIST_MODE, and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String extraMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // reshuffle the service's copy unless it already matches this playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        android.content.SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (extraMessage != null && extraMessage.length() > 0) {
            showToast(extraMessage);
        }
    }
    
    /**
     * SEQUENTIAL shows the shuffle icon with the inactive tint, while SHUFFLE keeps the current
     * drawable with the active tint. Any other mode is drawn like SEQUENTIAL and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Tells the service first, then this playlist, then redraws the indicator, stores the mode
     * under REPEAT_MODE, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String extraMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIndicator(repeatMode);
        
        android.content.SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (extraMessage != null && extraMessage.length() > 0) {
            showToast(extraMessage);
        }
    }
    
    /**
     * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
     * active tint, and ALL_TRACKS the repeat icon with the active tint applied last. Any other
     * mode is drawn like OFF and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {        
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color;
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
}
