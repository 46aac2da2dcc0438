/*
 * Runs one audio playlist screen. It builds the playlist from resource arrays or gets it through
 * the playlist manager service, shows it in a list, and binds to AudioService for playback and to
 * AudioCacheService for downloads. Taps on buttons, rows and context-menu entries become intents
 * or direct calls to those services. Service state comes back as local broadcasts, which the inner
 * receivers turn into seek-bar, title and play/pause updates. When the service holds a playlist
 * that isSameAs the activity's, transport commands go to the service; otherwise they only move the
 * local cursor. Bindings and receivers are set up in onStart and torn down in onStop, while
 * shuffle and repeat modes persist in shared preferences.
 */
package com.brirenex.laguikon;

import android.content.pm.PackageManager;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

import java.io.File;
import java.io.IOException;

/**
 * One instance serves as the list's item-click and context-menu listener and as the click listener
 * for every transport and mode button that onCreate wires up. Most work is handed off: playback to
 * the bound audio service, downloads and cache records to the bound cache service, and playlist
 * loading, expanding and saving to the playlist manager service, whose replies arrive as local
 * broadcasts.
 */
public class Audio542577 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Contents of the track-info dialog (id 2). showTrackInfo fills these, onPrepareDialog copies
     * them into the dialog view, and onSaveInstanceState with onCreate carries them across
     * recreation, so a rotated dialog keeps the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is set before showDialog(3) and cleared when a result
     * or failure arrives. A non-null value restored in onCreate makes a non-loading start request
     * the playlist with a zero age limit.
     */
    AudioItem pendingItem;
    /**
     * Running info loader, kept so that cancelling the progress dialog and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri that isNewHtml treats as already seen: a live item with this uri skips the network load
     * and goes straight to showTrackInfo with empty stream info. It is volatile so a write on one
     * thread is visible to reads on others, and it is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not yet resolved; onCreate looks the id up once, and both share paths pass it to
     * ActivityStringHelper.getAppName for the fallback "listening to" line.
     */
    int appNameResId = -1;
    /**
     * True while dialog 2 should be visible. The dialog's OK button and cancel clear it, the
     * bundle saves it, and onPrepareDialog checks it before filling the view.
     */
    boolean showingTrackInfo;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Playlist shown by the adapter. It can be the very object the audio service holds, because
     * onServiceConnected adopts the service's instance when isSameAs matches, so a current-index
     * change made here is then seen by both.
     */
    private Playlist playlist;
    /**
     * Taken from the binder on connect and nulled in onDestroy. Uses are guarded by null checks or
     * by isPlayingCurrent, since taps and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * True while the audio service is bound; onStop unbinds only when it is set.
     */
    private boolean serviceBound = false;
    /**
     * Each receiver is created and registered in onStart only while null, then unregistered and
     * nulled in onStop, so registration matches the visible lifetime.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set when a non-configuration instance is retained and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text given to setTrackTitle. It is saved in the bundle and compared with the no_track
     * string to decide whether the service's title may replace it.
     */
    private String statusText;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheBinding pendingConnection;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    /**
     * Single toast reused by showToast, so quick mode changes replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Background for the music controls, taken from the toolbar swatch when one is reported.
     */
    private int toolbarColor;
    /**
     * Tint for play, pause, prev, next and the time and title labels. The initial value is
     * replaced once onCreate calls applyThemeColors, and inactiveColor tints the shuffle and
     * repeat indicators when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private View trackInfoView;
    /**
     * Feature switches for the row context menu; each one gates both adding its entry in
     * onCreateItemContextMenu and acting on it in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * True puts the share action in the toolbar when there is room; false removes it from the
     * menu.
     */
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink tick applies; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so the runnables posted to it (track-info results and errors) run
     * on the thread that built the activity.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * When set, track 0 starts as soon as both the playlist and the service are ready; onCreate
     * resets it to false.
     */
    private boolean playFirstOnConnect;
    /**
     * Set when a bind is issued and cleared by onStop, so onStart does not issue a second bind
     * while the first is still connecting.
     */
    private boolean bindRequested = false;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected and refreshAdapter first sees both the playlist and the service consumes
     * it once.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track arrays require the playlist manager to expand the playlist rather than
     * building it in place. It enables the refresh action, the re-sync in onRestart and the save
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Refresh menu item, held only while needRefresh is true; it is null otherwise and before the
     * menu exists.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the refresh item existed; onCreateOptionsMenu starts
     * the spinner when it builds the item.
     */
    private boolean startProgressWhenReady;
    private boolean needRefresh;
    /**
     * View references are looked up lazily by the setters. onStop nulls seekBar and titleView, so
     * they are looked up again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Pending system-sound request (1 ringtone, 2 notification, 3 alarm, the same numbers as the
     * context-menu groups) and its row, kept while a permission dialog or the settings screen is
     * open. -1 in either field means nothing is pending.
     */
    private int permissionRequest = -1;
    private int permissionItem = -1;
    /**
     * Connection to the audio service. On connect it refreshes the controls, reconciles the two
     * playlists, then runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so this pass
            // reflects the activity's own playlist as it stood on connect.
            refreshPlaybackUi();
            // A paused current track restarts the blinking time label, which onStop had stopped.
            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciliation: if the service already holds a non-empty playlist that isSameAs
            // ours, the activity switches to the service's instance so both share one current
            // index. If the service holds nothing or an empty list, ours is pushed to it. A
            // different non-empty service playlist is left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // As elsewhere in this class, handing over or keeping a playlist also
                        // resets startIndex to 0 and turns autoStart off.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A launch-time track index wins over playFirstOnConnect, and both are cleared
                // after one use so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // The indicators are redrawn after the service is set, since the mode getters can fall
            // back to it.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes and audioService keeps its value, so onStop will not unbind a
            // connection that is already gone.
            serviceBound = false;
        }
    };
    /**
     * Connection to the download cache service; while it is bound, download, cancel, delete and
     * progress requests call it directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Points the service at the shared "audio_cache.dat" file, then asks it to merge and
            // delete this screen's own "Audio542577_cache.dat".
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio542577_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingConnection = null;
        }
    };
    // Toggles the current-time label on each tick while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the label and the next shows
                // it; a paused time of 1:23 alternates hidden, shown, hidden until stopBlinking
                // forces it visible.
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
     * Polls the service once a second while it plays. Each run sets the seek bar and time label,
     * then reposts itself only if isPlaying is still true, so the loop ends by itself on pause or
     * stop; refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // With seekBar nulled by onStop, a pending run does nothing and does not repost,
                // which also ends the loop.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position: the bar still receives -1, but the
                    // label shows "0:00" instead of a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int index) {
        // A negative index (no adapter position) is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An out-of-range position gets no entries and no header at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; otherwise the generic
                // header title is used.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; setSoundAs checks this again for
            // ringtones.
            if (ringtoneEnabled && hasCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Same string that onCreate sets as the toolbar title.
        return getString(R.string.Audio542577_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared parentChecker decides, under the "material" key.
        boolean isReachable = parentChecker.isReachable(this, "material");
        return isReachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the system write-settings screen opened by
        // requestWriteSettings. If access is now granted and a request is still pending, the flow
        // moves on to the storage-permission step; otherwise the pending request is dropped. Only
        // canWriteSettings decides, not resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequest != -1) && (permissionItem != -1)) {
                    setSoundWithPermission(permissionRequest, permissionItem);
                }
            } else {
                permissionRequest = -1;
                permissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Handles every button that onCreate registers; any other id falls through with no effect.
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play hands the activity's playlist to the service first, then starts it at the
            // playlist's current index, or at 0 when there is no playlist. With no service, the
            // tap does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                } else {
                    index = 0;
                }
                play.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);
                play.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                startService(play);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // When the service is on this playlist, the command goes to it; otherwise only the
            // local cursor moves and the list is redrawn so the highlighted row follows, without
            // starting playback.
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any non-SEQUENTIAL mode counts as on and
            // switches to SEQUENTIAL. The toast confirms the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF: two taps from OFF leave
            // ALL_TRACKS, and a third returns to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position that onCreateItemContextMenu stored; -1 marks items
        // not built there, and those go to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean result = true;
        // The group id selects the action. A break with result still true consumes the event even
        // when the action was skipped by a guard.
        switch (item.getGroupId()) {
            case 1: {
                if (!ringtoneEnabled) {
                    break;
                }
                // Setting a system sound needs write-settings access first and storage permission
                // second, the latter checked in setSoundWithPermission; without access, the
                // request is parked and the settings screen is offered.
                if (canWriteSettings()) {
                    setSoundWithPermission(1, position);
                    break;
                } else {
                    requestWriteSettings(1, position);
                    break;
                }
            }
            case 2: {
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundWithPermission(2, position);
                    break;
                } else {
                    requestWriteSettings(2, position);
                    break;
                }
            }
            case 3: {
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundWithPermission(3, position);
                    break;
                } else {
                    requestWriteSettings(3, position);
                    break;
                }
            }
            case 4: {
                if (!shareEnabled) {
                    break;
                }
                // Shares one text line for the row: getNowPlayingText, or a "listening to" line
                // with the app name if that came back empty. A missing playlist or item shows a
                // long toast instead of the share chooser.
                int errorId = -1;
                String message = "";
                Intent share = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        message = getNowPlayingText(audioItem);
                        if (message.length() == 0) {
                            String appName = ActivityStringHelper.getAppName(this, appNameResId);
                            message = getString(R.string.listening_to, appName);
                        }
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        errorId = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    errorId = R.string.error_no_playlist;
                }
                if (errorId != -1) {
                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                } else if (share != null) {
                    startActivity(share);
                }
                break;
            }
            case 6: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }
                // Remembers the item and shows progress dialog 3; onPrepareDialog starts the
                // actual info load from pendingItem.
                pendingItem = audioItem;
                showDialog(3);
                break;
            }
            // Download-then-play: the cache service gets a PendingIntent that plays this position
            // from this playlist once it fires. Non-downloadable items and live items are skipped.
            case 11: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }
                if (!audioItem.isDownloadable()) {
                    break;
                }
                if (audioItem.source.isLive()) {
                    break;
                }
                String uri = audioItem.uri;
                String title = audioItem.title;
                // Fresh request codes keep this PendingIntent and the load one apart from earlier
                // ones, since PendingIntent matching ignores extras.
                int id = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                Intent play = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this, AudioService.class);
                play.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", position);
                play.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    play.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                play.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX", Audio542577_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    play.putExtra("com.brirenex.laguikon.extra.TITLE", title);
                }
                // The play intent also carries a PendingIntent that loads
                // "Audio542577_playlist.json" through the playlist manager, alongside the playlist
                // id and the manager's action prefix.
                Intent load = Audio542577_PlaylistManager.createLoadIntent(this, "Audio542577_playlist.json");
                int requestCode = IdGenerator.next();
                PendingIntent loadIntent = PendingIntent.getService(this, requestCode, load, 0);
                play.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                PendingIntent pending = PendingIntent.getService(this, id, play, 0);
                // A null PendingIntent queues nothing and shows an error toast.
                if (pending != null) {
                    // A direct call while the cache service is bound; otherwise the same request
                    // goes out as a DOWNLOAD intent that starts the service.
                    if (cacheService != null) {
                        cacheService.downloadItem(uri, false, true, pending);
                    } else {
                        Intent download = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.brirenex.laguikon.extra.FROM_URI", uri);
                        download.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                        download.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", pending);
                        startService(download);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Download only: the same guards as above, with AUTOPLAY false and no play intent
            // attached.
            case 12: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }
                if (!audioItem.isDownloadable()) {
                    break;
                }
                if (audioItem.source.isLive()) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.requestDownload(audioItem.uri);
                } else {
                    Intent download = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
                    download.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                    startService(download);
                }
                break;
            }
            // Cancelling needs a bound cache service; unlike download and delete, there is no
            // intent fallback.
            case 13: {
                if (playlist == null) {
                    break;
                }
                if (cacheService == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }
                cacheService.cancelDownload(audioItem.uri);
                break;
            }
            // Groups 14 and 15 both simply play the row.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause (16) and stop (17) act only when the service is on this playlist and canPlayAt
            // accepts the position. The position is not sent, so the service pauses or stops
            // whatever it is playing.
            case 16: {
                if (audioService == null) {
                    break;
                }
                if ((playlist == null) || !playlist.isSameAs(audioService.getPlaylist())) {
                    break;
                }
                if (!playlist.canPlayAt(position)) {
                    break;
                }
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);
                break;
            }
            case 17: {
                if (audioService == null) {
                    break;
                }
                if ((playlist == null) || !playlist.isSameAs(audioService.getPlaylist())) {
                    break;
                }
                if (!playlist.canPlayAt(position)) {
                    break;
                }
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
                break;
            }
            // Restart from the start: on the current playlist the service seeks to 0 and the
            // cached progress is zeroed; otherwise only the cached progress is zeroed, which needs
            // the cache service. The list redraws only if something changed.
            case 18: {
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                boolean dataChanged = false;
                boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayAt(position);
                if (currentTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        String uri = playlist.getUri(position);
                        cacheService.setProgress2(uri, 0);
                    }
                    dataChanged = true;
                } else if (cacheService != null) {
                    String uri = playlist.getUri(position);
                    cacheService.setProgress2(uri, 0);
                    dataChanged = true;
                }
                if (dataChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Removes the cached copy directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.deleteItem(audioItem.uri);
                } else {
                    Intent delete = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    delete.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
                    startService(delete);
                }
                break;
            }
            // Any other group is left to the base class, which decides the return value.
            default: {
                result = super.onContextItemSelected(item);
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542577_activity_title);
        // Inflates the controls into the stub; setInflatedId(-1) keeps whatever id the inflated
        // layout's root already has instead of assigning a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached for updatePlayPauseButtons, and this activity is each button's
        // click listener.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        findViewById(R.id.stop).setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed-size hint: changes to row content do not resize the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once; the share fallbacks use it later.
        if (appNameResId == -1) {
            appNameResId = ActivityStringHelper.getAppNameResId(this);
        }
        boolean updateListAfterExpand = false;
        // Restores dialog state and the refresh flags. updateListAfterExpand records that an info
        // dialog was open or pending, which later forces a zero-age reload.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            updateListAfterExpand = showingTrackInfo;
            // Keys here must match onSaveInstanceState exactly, including "LastBad7Html".
            String lastHtml = savedInstanceState.getString("LastBad7Html");
            lastBadHtml = lastHtml;
            AudioItem trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingItem = trackInfoItem;
            if (pendingItem != null) {
                updateListAfterExpand = true;
            }
            String title = savedInstanceState.getString("TrackInfoTitle");
            trackInfoTitle = title;
            String album = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoAlbum = album;
            String artist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoArtist = artist;
            String year = savedInstanceState.getString("TrackInfoYear");
            trackInfoYear = year;
            String shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoShoutcast = shoutcast;
            String description = savedInstanceState.getString("TrackInfoDescription");
            trackInfoDescription = description;
            int scollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackInfoScrollY = scollY;
            // The saved title is reapplied at once so the label is not blank before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            boolean needProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            startProgressWhenReady = needProgress;
            boolean refresh = savedInstanceState.getBoolean("NeedRefreshAction");
            needRefresh = refresh;
            boolean expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            playlistExpandable = expandable;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not auto-play
        // a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // If the manager is already loading, no new request is sent, and the result arrives
        // through PlaylistManagerReceiver; the spinner starts only if the manager reports it is
        // expanding.
        boolean isLoading = Audio542577_PlaylistManager.isLoading(this);
        if (isLoading) {
            if (savedInstanceState == null) {
                // On a fresh start, expandability decides whether the refresh action is shown;
                // after recreation, the restored flags are kept.
                boolean hasTracks = Playlist.isExpandable(this, R.array.Audio542577_track_types, R.array.Audio542577_track_files);
                playlistExpandable = hasTracks;
                needRefresh = hasTracks;
            }
            boolean expanding = Audio542577_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshing();
            }
        } else {
            boolean hasTracks = Playlist.isExpandable(this, R.array.Audio542577_track_types, R.array.Audio542577_track_files);
            playlistExpandable = hasTracks;
            if (playlistExpandable) {
                needRefresh = true;
                // A saved playlist up to one day old (86,400,000 ms) is normally accepted; with an
                // info dialog open or pending, 0 is passed as the maximum age.
                long maxAge = showingTrackInfo || updateListAfterExpand ? 0L : 86400000L;
                refreshPlaylist(maxAge);
            } else {
                // A non-expandable playlist comes straight from the track arrays, with the stored
                // shuffle and repeat modes and the class name as id, so no broadcast is needed;
                // refreshAdapter then shows it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio542577/playlist_28";
                // Uses the same key and id as expandPlaylist, so both paths describe the same
                // playlist.
                expander = expander.withTracks(this, R.array.Audio542577_track_files, R.array.Audio542577_track_titles, R.array.Audio542577_track_descriptions, R.array.Audio542577_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        setVolumeControlStream(3);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the colour from the toolbar theme.
        int primaryColor = -1;
        applyThemeColors(primaryColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info from the trackInfo fields; dialog 3 is the indeterminate
        // progress shown while that info loads.
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields
                // and its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                android.support.v7.app.AlertDialog alertDialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                dialog = alertDialog;
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                String msg = getString(R.string.getting_track_info);
                pd.setMessage(msg);
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the loader and removes the dialog, so the
                // next request builds a fresh one; with no task running, the dialog only closes.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item becomes an action with the share icon when there is room.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Handled items set result to true; the shuffle items set it to false, so they are also
        // offered to the base class.
        boolean result = false;
        switch (id) {
            // This action always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.refresh: {
                // Saves the list position before reloading, so refreshAdapter can restore it.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            // Prefers the service's now-playing text unless it is the no_track text, and appends
            // the stream uri for remote items. Otherwise it describes the playlist's current item,
            // and failing both it names the app. A remote title "News" with uri u gives the
            // listening_to line for "News", then a space and u.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = getNowPlayingText(audioItem);
                }
                if (message.length() == 0) {
                    String appName = ActivityStringHelper.getAppName(this, appNameResId);
                    message = getString(R.string.listening_to, appName);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                result = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }
        }
        // Returns true if the item was handled here or by the base class.
        boolean value;
        if (!result) {
            if (!super.onOptionsItemSelected(item)) {
                value = false;
            } else {
                value = true;
            }
        } else {
            value = true;
        }
        return value;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so coming back restores the scroll.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The view is filled only while the dialog should be showing. Each optional section hides
        // its heading, divider and text together when its value is null or empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = trackInfoTitle;
                    // An empty or null title shows the track_has_no_title text instead.
                    if ((title == null) || (title.length() <= 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, so it runs after the
                        // description text set above has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem pendingAudioItem = pendingItem;
            if (pendingAudioItem != null) {
                // A live uri equal to lastBadHtml skips the network load and shows the dialog with
                // empty stream info at once.
                if (pendingAudioItem.source.isLive()) {
                    if (isNewHtml(pendingAudioItem.uri)) {
                        pendingItem = pendingAudioItem;
                        AudioTrackLoadListener listener = new AudioTrackLoadListener(this, pendingAudioItem);
                        TrackInfoLoader task = new TrackInfoLoader(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{pendingAudioItem.uri});
                    } else {
                        showTrackInfo(pendingAudioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = pendingAudioItem;
                    AudioInfoCallback callback = new AudioInfoCallback(this, pendingAudioItem);
                    if (pendingAudioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = pendingAudioItem.uri;
                            // Asset paths are resolved relative to the playlist folder when it is
                            // non-empty. For example, folder "music" and uri "a.mp3" open
                            // "music/a.mp3", while a null or "" folder, or no playlist yet, opens
                            // "a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath;
                            if ((folder != null) && !"".equals(folder)) {
                                assetPath = folder + "/" + uri;
                            } else {
                                assetPath = uri;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the load and posts
                            // AudioInfoResetRunnable for the item instead of starting a task.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AudioInfoResetRunnable(this, pendingAudioItem));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{pendingAudioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubItem != null) {
            SubMenu subMenu = shuffleSubItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_on;
                } else {
                    shuffleItemId = R.id.shuffle_mode_off;
                }
                MenuItem newItem = subMenu.findItem(shuffleItemId);
                if (newItem != null) {
                    newItem.setChecked(true);
                }
            }
        }
        MenuItem repeatSubItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubItem != null) {
            SubMenu subMenu = repeatSubItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem newItem = subMenu.findItem(repeatItemId);
                if (newItem != null) {
                    newItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(permissionItem, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(permissionItem, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(permissionItem, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending state is cleared after every result, granted or not.
        permissionRequest = -1;
        permissionItem = -1;
    }

    @Override
    protected void onRestart() {
        // Coming back to an expandable playlist re-syncs it: EXPANDED status expands again, SAVED
        // reloads with the one-day limit, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio542577_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being retained; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows; otherwise no offset is
        // stored, and onCreate defaults it to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        String action;
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            // The START action binds to the audio service and creates it if needed.
            action = "com.brirenex.laguikon.audio.action.START";
            Intent start = new Intent(action, null, this, AudioService.class);
            start.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
            bindService(start, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Audio service broadcasts (state, now-playing text, position, track change and
            // error), handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.laguikon.broadcast.ERROR");
            intentFilter.addCategory(("android.intent.category.DEFAULT"));
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService, handled by SetRingtoneReceiver.
            IntentFilter intentFilter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
            intentFilter.addCategory(("android.intent.category.DEFAULT"));
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist manager replies, handled by PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.brirenex.laguikon.Audio542577.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirenex.laguikon.Audio542577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirenex.laguikon.Audio542577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirenex.laguikon.Audio542577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirenex.laguikon.Audio542577.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(("android.intent.category.DEFAULT"));
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Until the service connects this shows the no-track state; onServiceConnected calls it
        // again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean busy = Audio542577_PlaylistManager.isSaving(this);
            if (!busy) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // bindRequested is reset along with the binding, so the next onStart binds again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling these forces fresh lookups later and stops a pending progressUpdater from
        // reposting.
        titleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private String getNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" with empty parts left out, appends the uri for
        // remote items, and wraps the result in the listening_to string. Title "Song", artist
        // "Ann", no album and year "1999" give "Song (Ann, 1999)". With no title the uri alone is
        // used, and with neither an empty string is formatted.
        String titleString = "";
        AudioItem audioItem = item;
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = false;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items also get their uri after a space, so the shared text carries the
                // stream address.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                titleString = title;
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    titleString = audioItem.uri;
                }
            }
        }
        String str = getString(R.string.listening_to, titleString);
        return str;
    }

    private void setSoundWithPermission(int request, int id) {
        // Second permission step: it records the request, then needs storage write permission. If
        // that is already granted, it sets the sound and clears the pending state. If not, it
        // shows a rationale dialog when the system suggests one, or asks directly;
        // onRequestPermissionsResult finishes the job.
        permissionRequest = request;
        permissionItem = id;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is the dialog's positive (OK) button and -2 its negative (cancel)
                        // button. OK requests the permission with the pending request as request
                        // code, and anything else drops the request.
                        switch (which) {
                            case -2: {
                                permissionRequest = -1;
                                permissionItem = -1;
                                break;
                            }
                            case -1: {
                                String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                                ActivityCompat.requestPermissions(Audio542577.this, permissions, permissionRequest);
                                break;
                            }
                            default: {
                                permissionRequest = -1;
                                permissionItem = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionItem = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                ActivityCompat.requestPermissions(this, permissions, request);
            }
        } else {
            // Types passed on: ringtone 1, notification 2, alarm 4.
            switch (request) {
                case 1: {
                    setSoundAs(id, 1);
                    break;
                }
                case 2: {
                    setSoundAs(id, 2);
                    break;
                }
                case 3: {
                    setSoundAs(id, 4);
                    break;
                }
                default:
                    break;
            }
            permissionRequest = -1;
            permissionItem = -1;
        }
    }

    private void refreshPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as
        // MAX_AGE_MILLISECS; PlaylistManagerReceiver handles the replies.
        Intent load = new Intent("com.brirenex.laguikon.Audio542577.PlaylistManager.action.LOAD", null, this, Audio542577_PlaylistManager.class);
        load.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542577_playlist.json");
        load.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    /**
     * Static entry point that hands a finished info lookup to the given activity.
     */
    static void deliverTrackInfo(Audio542577 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the pending load at once, then posts the UI work to the handler: remove the
        // progress dialog, fill the trackInfo fields and show dialog 2.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast;
                    // An identity match with ShoutcastInfo.empty() marks a lookup without stream
                    // data, and then only the item's title and description are shown.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String newline = System.getProperty("line.separator");
                        // A stream song title goes below the item title after a blank line, so
                        // "Radio" and "Tune" show as "Radio", an empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int online = R.string.metadata_status_offline;
                        // Any nonzero online value counts as online.
                        if (info.online != 0) {
                            online = R.string.metadata_status_online;
                        }
                        shoutcast = getString(online) + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + getString(R.string.metadata_max_listeners, info.maxListeners) + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Tints the shuffle indicator with the active colour when shuffle is on and the inactive
        // colour otherwise.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Applies the mode to both the activity's playlist and the service's, reshuffling when it
        // is turned on. It then updates the icon and stores the mode under "PLAYLIST_MODE", which
        // getShuffleMode reads.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // If the service's order already matches the activity's, its playlist is not shuffled
            // again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before the toast
                // shows.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Uses the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise, tinted
        // active for ONE_TRACK and ALL_TRACKS and inactive for OFF.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Follows the same pattern as setShuffleMode, without any reshuffle; the mode is stored
        // under "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name, and an existing file at the path
        // the service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    private boolean isNewHtml(String html) {
        boolean result;
        // True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
        if ((html != null) && (!html.equals(lastBadHtml))) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by its which argument.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Shows pause and hides play only when playing is true and the service is on this
        // playlist; otherwise play is shown. showPlay is true when the pause button should be the
        // visible one.
        boolean showPlay;
        if ((playing) && (isPlayingCurrent())) {
            showPlay = true;
        } else {
            showPlay = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            ImageButton imageButton = playButton;
            int visibility = View.VISIBLE;
            if (showPlay) {
                visibility = View.GONE;
            }
            imageButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            ImageButton imageButton = pauseButton;
            int visibility = View.GONE;
            if (showPlay) {
                visibility = View.VISIBLE;
            }
            imageButton.setVisibility(visibility);
        }
    }

    private void requestWriteSettings(int request, int id) {
        // First permission step for setting a system sound: it confirms with the user, then opens
        // the system write-settings screen for this package with request code 50, and
        // onActivityResult resumes from there.
        permissionRequest = request;
        permissionItem = id;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2: {
                        permissionRequest = -1;
                        permissionItem = -1;
                        break;
                    }
                    case -1: {
                        String action = "android.settings.action.MANAGE_WRITE_SETTINGS";
                        Intent settings = new Intent(action);
                        settings.setData(Uri.parse("package:com.brirenex.laguikon"));
                        int requestCode = 50;
                        startActivityForResult(settings, requestCode);
                        break;
                    }
                    default: {
                        permissionRequest = -1;
                        permissionItem = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                permissionItem = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    private void mergeFromExpanded(Playlist expandedPlaylist) {
        // Hands a freshly loaded or expanded playlist to the service without losing its place. If
        // the service holds no playlist, the new one is installed as is. If the service's playlist
        // neither matches the activity's nor isSameAs the new one, nothing changes. Otherwise the
        // current index is recovered (the service's own index if it still points at the playing
        // item, else the playing item's position found by item, then by uri), and the service's
        // playback state is copied before installing.
        if (audioService != null && expandedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(expandedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = expandedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = expandedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (expandedPlaylist.isValidIndex(index)) {
                        expandedPlaylist.setCurrentIndex(index);
                    }
                }
                expandedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(expandedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Ignores empty messages; the toast is created once and only its text changes after that.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int primaryColor) {
        // Derives two tints. Active comes from primaryColor, or from the toolbar theme's text
        // colour when it is -1; with no toolbar theme, the previous value is kept. Inactive comes
        // from the theme's inactive colour for that active colour, or equals it. Active tints the
        // transport buttons and labels, inactive the mode indicators.
        if (primaryColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, themeResId));
                activeColor = primaryColor;
            }
        } else {
            activeColor = primaryColor;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, themeResId), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    private void setSoundAs(int id, int type) {
        // Final step for a ringtone (1), notification (2) or alarm (4). It needs mounted external
        // storage, a valid row and a non-live item, and ringtones also need a phone radio. The
        // item, the playlist folder and the type go to SetRingtoneService.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(id)) {
                    audioItem = playlist.getItem(id);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        String name = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, name);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasCellular = hasCellular();
                        if ((!hasCellular) && (type == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent set = new Intent(this, SetRingtoneService.class);
                            set.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", audioItem);
                            set.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            set.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(set);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String name = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void playTrack(int index) {
        // Makes index current, then, if the adapter has an item there and the service exists,
        // hands over the playlist and sends play for that index. If the service is not yet bound,
        // it binds with the same intent and returns, leaving the UI refresh to the connect
        // callback.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);
            startService(play);
            // Nulling titleView makes refreshPlaybackUi take the service's title and makes
            // setTrackTitle look the label up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(play, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        // Maps 1, 2 and 4 to the ringtone, notification and alarm names; any other value, 3
        // included, throws IllegalArgumentException.
        int typeNameResId;
        switch (type) {
            case 1: {
                typeNameResId = R.string.ringtone;
                break;
            }
            case 2: {
                typeNameResId = R.string.notification_sound;
                break;
            }
            case 4: {
                typeNameResId = R.string.alarm_sound;
                break;
            }
            default: {
                String message = "Invalid type: " + type;
                throw new IllegalArgumentException(message);
            }
        }
        String typeName = getString(typeNameResId);
        return typeName;
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText even when the label cannot be found.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager to expand the playlist from the track arrays and save it to
        // the playlist file afterwards. A default playlist with the stored modes is handed over
        // first through setCurrentPlaylist, and the spinner runs until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status arrives.
        Intent expand = new Intent("com.brirenex.laguikon.Audio542577.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542577_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio542577/playlist_28";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist defaultPlaylist = expander.build();
        Audio542577_PlaylistManager.setCurrentPlaylist(defaultPlaylist);
        expand.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542577_track_files);
        expand.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542577_track_titles);
        expand.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542577_track_descriptions);
        expand.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542577_track_types);
        expand.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542577_playlist.json");
        expand.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        startRefreshing();
    }

    private void refreshAdapter() {
        // Creates the adapter on the first call and only swaps its playlist after that, then
        // restores the saved scroll position and consumes a pending auto-play. Auto-play starts
        // only if the service is stopped, or paused on another playlist, so it never interrupts a
        // track the service is playing; autoPlayTrack is cleared either way.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            Playlist currentPlaylist = playlist;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio542577));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                Playlist currentPlaylist = playlist;
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist avPlaylist = audioService.getPlaylist();
                boolean isPlaying = playlist.isSameAs(avPlaylist);
                // playing holds isStopped, so the condition reads: stopped, or paused on a
                // different playlist.
                boolean playing = audioService.isStopped();
                boolean paused = audioService.isPaused();
                if ((playing) || ((paused) && (!isPlaying))) {
                    int trackIndex = autoPlayTrack;
                    playTrack(trackIndex);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                Playlist avPlaylist = audioService.getPlaylist();
                boolean isPlaying = playlist.isSameAs(avPlaylist);
                boolean playing = audioService.isStopped();
                boolean paused = audioService.isPaused();
                if ((playing) || ((paused) && (!isPlaying))) {
                    playTrack(0);
                }
            } else {
                // With neither an auto-play index nor playFirstOnConnect pending, nothing else is
                // touched.
                return;
            }
            playFirstOnConnect = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file for the shuffle and repeat modes, separate from the
        // getPreferences file used for scroll and player state.
        SharedPreferences sharedPreferences = getSharedPreferences("com.brirenex.laguikon.AudioActivity", Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Returns the stored mode. The playlist, service or OFF fallback runs only when getPrefs
        // returns null, because the stored lookup supplies a default name.
        Playlist.RepeatMode repeatMode;
        Playlist.RepeatMode storedMode = getStoredRepeatMode();
        if (storedMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
            storedMode = repeatMode;
        }
        return storedMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        Playlist.ShuffleMode storedMode = getStoredShuffleMode();
        if (storedMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            storedMode = shuffleMode;
        }
        return storedMode;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        // A missing key yields OFF, while a stored name that is no RepeatMode constant makes
        // valueOf throw IllegalArgumentException.
        Playlist.RepeatMode storedMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            storedMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return storedMode;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        // A missing key yields SEQUENTIAL, and an unknown stored name makes valueOf throw.
        Playlist.ShuffleMode storedMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            storedMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return storedMode;
    }

    private void restoreScrollPosition() {
        // Scrolls to the row that saveScrollPosition stored, or to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int defaultIndex = 0;
            int listIndex = preferences.getInt("listIndex", defaultIndex);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        // Stores the first fully visible row, with -1 (no such row) stored as 0, plus the
        // playlist's playback-state name and current index under "playerState" and "currentTrack".
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String stateKey = "playerState";
                    String trackKey = "currentTrack";
                    String listKey = "listIndex";
                    editor.putInt(listKey, listIndex);
                    if (playlist != null) {
                        String stateName = playlist.playbackState.name();
                        editor.putString(stateKey, stateName);
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt(trackKey, currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        // Zeroes the bar and the label; used when the service reports Stopped.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * "Current" means the service's playlist matches this activity's playlist by Playlist.isSameAs.
     * Most transport commands and all service broadcasts are gated on this.
     */
    private boolean isPlayingCurrent() {
        boolean result;
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    private boolean canWriteSettings() {
        // Write-settings access is a runtime grant from API 23 onward, and older versions always
        // allow it.
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasCellular() {
        // Only a manager reporting PHONE_TYPE_NONE means there is no radio; a missing manager
        // counts as having one.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;
        if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            result = false;
        }
        return result;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void startRefreshing() {
        // If the refresh item exists, its action view becomes the progress layout; otherwise
        // startProgressWhenReady is set so onCreateOptionsMenu starts the spinner later. The flag
        // ends false once the spinner is really shown.
        boolean refreshNow;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshNow = false;
        } else {
            refreshNow = true;
        }
        startProgressWhenReady = refreshNow;
    }

    private void stopRefreshing() {
        // Restores the refresh item and clears any deferred start.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // Brings the controls in line with the service. On the current playlist it enables the
        // bar, sets its max to the duration, shows position and times, takes the service title
        // where allowed, starts progressUpdater while playing, and attaches a seek listener.
        // Otherwise it disables and zeroes everything, shows no_track, stops blinking and redraws
        // the list.
        String serviceTitle;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrent())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int durationMillis = audioService.getDuration();
                    seekBar.setMax(durationMillis);
                    boolean hasText = titleView == null;
                    // The service title replaces ours when titleView has not been looked up yet,
                    // when nothing was set, or when ours is the no_track text; otherwise a message
                    // set by a broadcast is kept.
                    if ((hasText) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        serviceTitle = audioService.getNowPlayingText();
                        setTrackTitle(serviceTitle);
                    }
                    int position = audioService.getPosition();
                    String timeString;
                    // Position -1 means unknown, so the bar and label show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only on the current playlist, though the label follows
                // the thumb either way. Each refresh replaces the previous listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTime(timeString);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String timeString = "0:00";
                setCurrentTime(timeString);
                setTotalTime(timeString);
                serviceTitle = getString(R.string.no_track);
                setTrackTitle(serviceTitle);
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // Hands the playlist to the manager through its static setCurrentPlaylist, then asks it to
        // write the playlist file.
        Intent save = new Intent("com.brirenex.laguikon.Audio542577.PlaylistManager.action.SAVE", null, this, Audio542577_PlaylistManager.class);
        save.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542577_playlist.json");
        Audio542577_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    private void updateModeIcons() {
        // Redraws both indicators from the effective modes.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void stopBlinking() {
        // Does nothing until the time label has been looked up; then it stops the timer and leaves
        // the label visible in case a tick hid it.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String setAction = "com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET";
            if (!setAction.equals(action)) {
                "com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's replies. A loaded or expanded playlist replaces the
     * activity's, takes the stored modes, and is merged into the service. A not-loaded reply
     * starts an expansion, and among errors only ERROR_EXPANDING is acted on, by stopping the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String loadAction = "com.brirenex.laguikon.Audio542577.PlaylistManager.broadcast.PLAYLIST_LOADED";
            if (loadAction.equals(action)) {
                // Computed before the field is replaced: the service is updated only if it had no
                // playlist or one isSameAs the old one, so a different playlist the service is
                // playing is left alone.
                boolean updateService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                // The modes are read before the swap, so any fallback sees the old playlist; then
                // they are copied onto the new one.
                Playlist.RepeatMode storedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode storedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio542577_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = storedRepeatMode;
                    playlist.shuffleMode = storedShuffleMode;
                    mergeFromExpanded(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // A freshly loaded playlist is written back at once.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            String notLoadedAction = "com.brirenex.laguikon.Audio542577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            // No usable saved copy, so the playlist is built by expansion instead.
            if (notLoadedAction.equals(action)) {
                expandPlaylist();
                return;
            }
            String expandedAction = "com.brirenex.laguikon.Audio542577.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            if (expandedAction.equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode storedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode storedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio542577_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = storedRepeatMode;
                    playlist.shuffleMode = storedShuffleMode;
                    mergeFromExpanded(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshing();
                return;
            }
            String savedAction = "com.brirenex.laguikon.Audio542577.PlaylistManager.broadcast.PLAYLIST_SAVED";
            if (savedAction.equals(action)) {
                return;
            }
            String errorAction = "com.brirenex.laguikon.Audio542577.PlaylistManager.broadcast.ERROR";
            if (errorAction.equals(action)) {
                String statusString = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Statuses other than ERROR_EXPANDING are ignored, and an unknown status name
                    // makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshing();
                            break;
                        }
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is on this playlist, then dispatches on the
         * action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentTrack = isPlayingCurrent();
            if (!currentTrack) {
                return;
            }
            String stateBroadcast = "com.brirenex.laguikon.broadcast.STATE_CHANGED";
            if (stateBroadcast.equals(action)) {
                String stateName = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
                intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on an unknown
                // or missing name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's title, switches to the pause button, stops
                    // blinking and resets the time to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String time = "0:00";
                        setCurrentTime(time);
                        break;
                    }
                    // Stopped also blanks a real title to "", but leaves the no_track text in
                    // place.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing resynchronises all controls, which restarts progressUpdater.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts the blinking time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows, so their per-row state stays current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String positionBroadcast = "com.brirenex.laguikon.broadcast.POSITION_CHANGED";
                if (positionBroadcast.equals(action)) {
                    if (seekBar != null) {
                        int defaultPosition = 0;
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", defaultPosition);
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setCurrentTime(timeString);
                    }
                } else {
                    String nowPlayingBroadcast = "com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED";
                    if (nowPlayingBroadcast.equals(action)) {
                        // Empty text becomes no_track, while non-empty text is blanked when the
                        // service is stopped and a real title is showing.
                        String nowPlaying = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
                        int noTrackRes = R.string.no_track;
                        if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                            nowPlaying = getString(noTrackRes);
                        } else if (audioService != null) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            boolean isStopped = ((playbackState == AudioService.PlaybackState.Stopped));
                            if ((isStopped) && (statusText != null) && (!statusText.equals(getString(noTrackRes)))) {
                                nowPlaying = "";
                            }
                        }
                        setTrackTitle(nowPlaying);
                    } else {
                        String trackBroadcast = "com.brirenex.laguikon.broadcast.TRACK_CHANGED";
                        // TRACK_CHANGED falls through with no change, and ERROR shows its message
                        // in the title label.
                        if (!trackBroadcast.equals(action)) {
                            String errorBroadcast = "com.brirenex.laguikon.broadcast.ERROR";
                            if (errorBroadcast.equals(action)) {
                                String errorMessage = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
                                if (errorMessage != null) {
                                    setTrackTitle(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the playlist. It clears flags whose files
     * are gone or whose caching is off, flags downloaded items whose files exist or resets them to
     * NONE, queues auto-downloads, marks stale playing or streaming rows STOPPED, and records the
     * current item's live state. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio542577 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Stops early once cancelled; onStop cancels the task through cacheTask.
                    for (int index = 0; (index < count) && (!isCancelled()); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = AudioItem.areSame(audioItem, currentItem);
                            if (activity.cacheService.isItemInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A flagged item loses the flag when caching is off or its file is
                                // gone.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.filename))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // state is the value read before the updates above, so an item
                                // just reset to NONE is still judged by its old state.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentItem)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item on this playlist is set to STOPPED.
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The playing item gets STREAMING, PLAYING or PAUSED from the service;
                            // any other service state leaves its record unchanged.
                            if ((isCurrent) && (isCurrentItem)) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, playState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the flag and DOWNLOADED checks run, with the
                    // same outcomes as above.
                    int count = activity.playlist.size();
                    for (int index = 0; (index < count) && (!isCancelled()); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isItemInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ((adapter != null)) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

/**
 * Posted when dialog 3 opens without a pending item: removes the progress dialog and shows a long
 * unable_to_get_track_info toast.
 */
static final class TrackInfoErrorRunnable implements Runnable
{
    final Audio542577 activity;

    TrackInfoErrorRunnable(Audio542577 audio542577)
    {
        activity = audio542577;
    }

    @Override
    public final void run()
    {
        Audio542577 audio542577 = activity;
        audio542577.removeDialog(3);
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
}
