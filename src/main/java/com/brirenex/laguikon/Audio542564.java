/*
 * Runs a playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and forwards play, pause, stop, seek and track changes to AudioService as
 * explicit startService intents, while AudioCacheService handles downloads and cached files. Both
 * services are bound in onStart and unbound in onStop. Between those calls the UI follows playback
 * through local broadcasts from the audio service, the playlist manager and the ringtone service,
 * and reacts only while the service is playing this activity's own list. Playlists come either
 * straight from resource arrays or from Audio542564_PlaylistManager, which loads, expands and
 * saves them asynchronously and hands each result over through a static slot that it announces by
 * broadcast. Shuffle and repeat modes persist in private shared preferences. The context menu
 * offers ringtone, notification and alarm sounds behind a two-step permission flow, plus sharing,
 * cache actions and a track info dialog.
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
 * The activity passes itself to PlaylistAdapter as context, row click listener and row
 * context-menu listener, so taps on rows arrive in onItemClick and long presses arrive in
 * onCreateItemContextMenu.
 */
public class Audio542564 extends AndromoActivity
        implements
        View.OnClickListener,
        com.brirenex.laguikon.PlaylistAdapter.ItemClickListener,
        com.brirenex.laguikon.PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only from onToolbarSwatchReady when a real primary color (not -1) arrives, and then
     * applied as the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * -1 means not yet resolved; onCreate fills it once, and the share fallback text uses it to
     * insert the app name.
     */
    int appNameResId = -1;
    /**
     * Mirrors the last text given to setTrackTitle and survives recreation through the
     * "StatusText" bundle key. Several places compare it with the no_track string to decide
     * whether a newer text may overwrite the title.
     */
    private String statusText;

    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission request is pending,
     * and -1 when none is. It doubles as the runtime-permission request code.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position that the pending sound request applies to. It is reset to -1 with
     * permissionRequestCode whenever the request completes, is denied or is cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so quick shuffle or repeat toggles replace the visible message
     * instead of queuing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Placeholder ARGB colors until applyThemeColor runs. accentColor marks active controls (play,
     * pause, titles, enabled modes) and iconColor marks inactive shuffle and repeat indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;

    // Audio service
    private AudioService audioService = null;
    /**
     * True between onServiceConnected and onStop or a disconnect. It decides whether playTrack
     * binds again or just refreshes the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared only in onStop while bound. It keeps
     * onStart from issuing a second bind while the first connection is still on its way.
     */
    private boolean serviceBinding = false;
    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop; null
     * means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Cache service
    private AudioCacheService audioCacheService = null;
    /**
     * Cache service reference and flag, filled in by cacheConnection. Context-menu cache actions
     * fall back to startService intents while the service is not bound.
     */
    private boolean cacheBound = false;
    private CacheBinding cacheBinding = null;
    /**
     * Cancelled and dropped in onStop so a background cache scan does not outlive the visible
     * activity.
     */
    private Audio542564.CacheSyncTask cacheSyncTask;

    /**
     * Feature switches: the first four decide which entries onCreateItemContextMenu adds and which
     * groups onContextItemSelected acts on, and shareAsAction decides whether the toolbar share
     * item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    // Broadcasts
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    // Track info
    private View trackInfoView;
    /**
     * Track info dialog state. These fields are written into the instance-state bundle so the
     * dialog can be rebuilt with the same text and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. If it is non-null when onCreate restores
     * state, the playlist is reloaded with a max age of 0 instead of 24 hours.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info loader; it is cancelled in onDestroy or when the progress dialog is cancelled,
     * and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Uri compared in isDifferentFromLast to skip a network info fetch for a live item; volatile
     * because it can be read by code running on other threads. It is saved under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    protected RecyclerView trackList = null;
    protected LinearLayoutManager layoutManager;

    // Toolbar progress indicator action
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist comes from
     * expandable resources.
     */
    private boolean needRefreshAction;
    /**
     * Whether the resource track list must be expanded by the playlist manager. onStop, onRestart
     * and the refresh action only save or reload the playlist through the manager when this is
     * true.
     */
    private boolean playlistIsExpandable;

    // Controls
    private SeekBar seekBar = null;
    private TextView positionView = null;
    private TextView totalTimeView = null;
    private TextView titleView = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;

    // Saved state
    private boolean retainingInstance;

    // Intent-params
    private int autoPlayTrack = -1;
    /**
     * Requests playback of track 0 once list and service are ready. onCreate clears it, and
     * refreshList and onServiceConnected consume it.
     */
    private boolean playFirstPending;

    // Blinking animation: toggles the position text on every tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing toggles until the position view has been looked up, so early ticks are
            // harmless.
            if (positionView != null) {
                if (blinkOn) {
                    positionView.setVisibility(View.VISIBLE);
                } else {
                    positionView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so work that info listeners post through it,
     * such as showing dialogs, runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * This screen's list. When the service holds the same list, onServiceConnected replaces this
     * field with the service's instance so both share one object.
     */
    private Playlist playlist;

    /**
     * Display rotation captured at creation.
     */
    private int displayRotation = -1;


    @Override
    public void onClick(View view) {
        // Transport buttons, shuffle and repeat indicators all route here by view id; unknown ids
        // are ignored.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands the whole list to the service and starts at the list's current
                    // index, or 0 with no list. For example, after Next was tapped twice while
                    // stopped, the current index is 2, so track 2 starts.
                    if (audioService != null) {
                        // Start playback
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        // Commands go to the service as explicit startService intents rather than
                        // method calls, so the service handles them through its command path even
                        // while it is also bound.
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        // Analytics
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        // Pause/unpause playback
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        // Stop playback
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service plays this list, Prev moves playback. Otherwise only the
                    // local selection moves back and the list is redrawn so the highlight follows,
                    // without starting playback.
                    if (isPlayingCurrentPlaylist()) {
                        // Switch to previous track
                        Intent intent = new Intent(audioService.getPrevAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    // Same split as Prev: advance the playing track in the service, or just move
                    // the local selection with reason MANUAL.
                    if (isPlayingCurrentPlaylist()) {
                        // Switch to next track
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between the two modes; the status text becomes a toast inside
                    // setShuffleMode.
                    if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced
                    // by a toast.
                    Playlist.RepeatMode repeatMode = resolveRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));

                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));

                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));

                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row whose position is
        // no longer known, are dropped.
        if (position < 0) {
            return;
        }

        // Start playback
        playTrack(position);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id carries the row position. onContextItemSelected reads both back,
        // so these numbers must match its switch.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices that report a phone type.
            if (ringtoneEnabled && hasPhone()) {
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

    // Event tracking
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies the mode to the local list and to the service's list, then updates the icon,
     * persists the mode and optionally shows a toast. Menu selections pass null text, so they
     * change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when there is no local list or its order
                // differs from the freshly shuffled local one. When both are one shared instance
                // the second shuffle is skipped, so the order just produced is kept.
                if ((playlist == null) || (!serviceList.hasSameOrder(playlist))) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so resolveShuffleMode reads the new value at once.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the local list's field, then the
     * icon, preferences and toast follow the same steps as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Looks the view up once and caches it; if the layout lacks the view the text is silently
     * dropped.
     */
    private void setPositionText(String text) {
        if (positionView == null) {
            positionView = (TextView)findViewById(R.id.time_current);
        }
        if (positionView != null) {
            positionView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Central gate for most UI updates and broadcasts: true only when a service is connected, a
     * list exists and the service's list is the same as this one according to isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From API 23 on, changing system sounds needs the user-granted write-settings permission;
     * older versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A null telephony manager counts as having a phone, so the ringtone option is hidden only
     * when the device explicitly reports no phone type.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the menu is not built yet, the request is remembered and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a spinner asked for before the menu existed will not
     * appear afterwards.
     */
    private void stopRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from service state. With this list in the service it enables
     * seeking, fills title, position and duration, and schedules progress updates. Otherwise it
     * resets everything to 0:00 with the no-track title. It is called on start, on connect, after
     * playlist loads and on Playing broadcasts.
     */
    private void refreshTrackUi() {
        // The seek bar is looked up again on every refresh because onStop clears the cached
        // reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                // Seekbar
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set track name
                    if ((titleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set seekbar state and position + keep updating it regularly
                    int position = audioService.getPosition();
                    // -1 from the service means no known position, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setPositionText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setPositionText("0:00");
                    }

                    // Set total time info
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Start updating it regularly
                    if (audioService.isPlaying()) {
                        // Starts the one-second update loop; progressUpdater keeps rescheduling
                        // itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Hook up event handler
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar bar, int progress,
                                    boolean fromUser) {
                                // Only user drags seek, and only when this list is the one
                                // playing; the position text follows the thumb in either case.
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setPositionText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar bar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar bar) {
                            }
                        });

                // Update buttons
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Disable everything and clear title
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setPositionText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Update adapter
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reconciles the cache entry of each playlist item with the files on disk and with the
     * service's playback state, and returns whether anything changed so the list is redrawn. The
     * activity field must be assigned before execute, since doInBackground dereferences it at
     * once.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio542564 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // With cache checks off, no file is looked at, so pinned entries get unpinned and
                // downloaded entries fall back to NONE.
                boolean checkFiles = CacheSettings.isCacheEnabled();
                boolean keepInSync = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());

                    // Get current playing item
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();


                    // Check file status
                    int size = activity.playlist.size();
                    // Checking isCancelled on each pass ends the scan soon after onStop cancels
                    // the task.
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean playing = AudioItem.areSame(item, playingItem);

                            if (activity.audioCacheService.isItemInCache(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned entry stays pinned only if its file exists. Example:
                                // pinned, file deleted by the user, so the flag is cleared and the
                                // row is marked changed.
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    if (checkFiles) {
                                        File file = null;
                                        if (activity.audioCacheService != null &&
                                                cacheItem.filename != null &&
                                                cacheItem.filename.length() > 0) {
                                            file = new File(activity.audioCacheService.getItemPath(
                                                    cacheItem.filename));
                                        }
                                        fileExists = (file != null) && file.exists();
                                    }
                                    if (!fileExists) {
                                        // Clear pinned flag
                                        activity.audioCacheService.setItemFlag(url, false);

                                        changed = true;
                                    }
                                } else {
                                    // An unpinned but downloaded entry is pinned when its file is
                                    // present and reset to NONE when it is not; either way the
                                    // list needs redrawing.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean updateFile = false;
                                        if (checkFiles) {
                                            File file = null;
                                            if (activity.audioCacheService != null &&
                                                    cacheItem.filename != null &&
                                                    cacheItem.filename.length() > 0) {
                                                file = new File(activity.audioCacheService.
                                                        getItemPath(cacheItem.filename));
                                            }
                                            updateFile = (file != null) && file.exists();
                                        }

                                        if (updateFile) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemState(url,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Check sync
                                CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download on, queued remote, non-live items are asked
                                // for again. Otherwise stale PLAYING or STREAMING marks on rows
                                // that are not the current track become STOPPED.
                                if (keepInSync && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING) ||
                                        (itemState == CacheItem.CacheState.STREAMING)) {
                                    // If not the current playing track, update state
                                    if (!samePlaylist || !playing) {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If same playlist as current playing track, set state to playing,
                            // streaming or paused
                            if (samePlaylist && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Only audioCacheService is available, no audioService
                    // Check file status
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.isItemInCache(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    if (checkFiles) {
                                        File file = null;
                                        if (activity.audioCacheService != null &&
                                                cacheItem.filename != null &&
                                                cacheItem.filename.length() > 0) {
                                            file = new File(activity.audioCacheService.
                                                    getItemPath(cacheItem.filename));
                                        }
                                        fileExists = (file != null) && file.exists();
                                    }
                                    if (!fileExists) {
                                        // Clear pinned flag
                                        activity.audioCacheService.setItemFlag(url, false);

                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean updateFile = false;
                                        if (checkFiles) {
                                            File file = null;
                                            if (activity.audioCacheService != null &&
                                                    cacheItem.filename != null &&
                                                    cacheItem.filename.length() > 0) {
                                                file = new File(activity.audioCacheService.
                                                        getItemPath(cacheItem.filename));
                                            }
                                            updateFile = (file != null) && file.exists();
                                        }

                                        if (updateFile) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemState(url,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task never touches the adapter, because the activity may already be
            // stopped.
            if (!isCancelled()) {
                if (changed && (activity.trackList != null)) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Restores the position text, which blinking may have left hidden. It assumes positionView is
     * set, which stopBlink checks first.
     */
    private void indicateNoTrackPlaying() {
        positionView.setVisibility(View.VISIBLE);
    }

    /**
     * Stopping also forces the text visible; with no position view there is nothing to stop or
     * restore.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (positionView != null) {
                blinkTimer.stop();
                indicateNoTrackPlaying();
            }
        }
    }

    /**
     * OK and Cancel both call the same listener, told apart by its which argument, while Back or
     * an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Records the pending request, then asks the user to open the system write-settings screen for
     * this package. Request code 50 brings control back to onActivityResult, which retries once
     * the permission holds; declining or cancelling clears the pending state.
     */
    private void requestWriteSettings(final int ringtoneType, int selectedIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = selectedIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettings.setData(Uri.parse("package:com.brirenex.laguikon"));
                        Audio542564.this.startActivityForResult(writeSettings, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second permission step: storage access. The sound type 1, 2 or 3 doubles as the permission
     * request code, so onRequestPermissionsResult knows which sound to set; granted access sets
     * the sound at once and clears the pending fields.
     */
    private void setSoundWithPermission(int ringtoneType, int selectedIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = selectedIndex;

        // Check permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio542564.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation, request the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Set ringtone
            switch (ringtoneType) {
                // Maps the menu group number onto the RingtoneManager type: 1 ringtone, 2
                // notification, 3 alarm.
                case 1:
                    setSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Validates, then hands the work to SetRingtoneService: it needs mounted external storage, a
     * valid non-live item, and a phone for ringtones. The service receives the item, the playlist
     * folder and the type; each failure only shows a toast naming the sound kind.
     */
    private void setSound(int selectedIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            // Show toast notification
            String actionName = getSoundName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, actionName),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedItem = null;

            if (playlist.isValidIndex(selectedIndex)) {
                selectedItem = playlist.getItem(selectedIndex);
            }

            if (selectedItem != null) {
                if (selectedItem.source.isLive()) {
                    // Show toast notification
                    String actionName = getSoundName(ringtoneType);
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream, actionName),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                boolean phone = hasPhone();
                // Only ringtones have an extra device check; notification and alarm sounds pass
                // straight through.
                switch (ringtoneType) {
                    case RingtoneManager.TYPE_RINGTONE:
                        if (!phone) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        break;

                    case RingtoneManager.TYPE_NOTIFICATION:
                        break;

                    case RingtoneManager.TYPE_ALARM:
                        break;
                }

                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM",
                        selectedItem);
                ringtoneIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);

                ringtoneIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(ringtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects the track locally, then asks the service to play that index of this list. The item
     * is taken from the adapter, so trackList must already have one. With no service connected
     * nothing plays, though the local index has moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            // Start new song
            if (audioService != null) {
                // Set playlist
                audioService.setPlaylist(playlist);
                // Auto-start is switched off here, so the service plays because of the explicit
                // play intent sent below.
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                // Start streaming
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view lets the next refreshTrackUi overwrite the title
                // with the new track's now-playing text.
                titleView = null;

                // Update service
                if (!serviceBound) {
                    // Establish connection
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Service already bound, so call manually
                    refreshTrackUi();
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws, so callers must pass
     * one of them.
     */
    private String getSoundName(int type) {
        int resId = 0;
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * The item id carries the row position and the group id the action, as set up in
     * onCreateItemContextMenu; id -1 or an unknown group goes to the base class. Handled groups
     * return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:         // Ringtone
                if (ringtoneEnabled) {
                    // Check permission
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:         // Notification sound
                if (notificationEnabled) {
                    // Check permission
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:         // Alarm sound
                if (alarmEnabled) {
                    // Check permission
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            case 4:         // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        // Share uses the long-pressed row rather than the playing track, wrapped
                        // in the "listening to" text.
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            String nowPlayingText = getNowPlayingText(currentItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        ActivityStringHelper.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:     // Track info
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        // The chosen item is stored before the progress dialog opens, because
                        // onPrepareDialog for dialog 3 reads it to start the matching loader.
                        gettingTrackInfo = currentItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:        // Download and play
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    // Download-and-play applies only to remote, non-live items. It builds a play
                    // intent for this row that the cache service fires once the download
                    // completes.
                    if ((currentItem != null) && currentItem.isRemote()
                            && !currentItem.source.isLive()) {
                        // Separate request codes from IdGenerator keep the play and reload
                        // PendingIntents distinct; PendingIntents for equal intents with equal
                        // request codes would otherwise be reused.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = currentItem.title;
                        Intent playIntent = new Intent("com.brirenex.laguikon.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio542564_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brirenex.laguikon.extra.TITLE", title);
                        }
                        // The nested load intent lets the delayed play step reload this screen's
                        // playlist file before starting playback.
                        Intent loadIntent = Audio542564_PlaylistManager.createLoadIntent(this,
                                "Audio542564_playlist.json");
                        playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with the autoplay extras starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(currentItem.uri, false, true,
                                        autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI",
                                        currentItem.uri);
                                downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }

                            // Analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:        // Download
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if ((currentItem != null) && currentItem.isRemote()
                            && !currentItem.source.isLive()) {
                        // Download without playback: the bound service is asked directly, else a
                        // DOWNLOAD intent with autoplay false is sent.
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirenex.laguikon.extra.FROM_URI",
                                    currentItem.uri);
                            intent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.requestDownload(currentItem.uri);
                        }
                    }
                }
                break;

            case 13:        // Cancel download
                // Cancelling needs a bound cache service; without one the request is ignored.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;

            case 14:        // Play
                playTrack(position);

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:        // Play
                playTrack(position);

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:        // Pause
                // Pause and stop act only when this list is playing and canPlayAt accepts the row,
                // so long-pressing a row of another list does nothing to playback.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.canPlayAt(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:        // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.canPlayAt(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:         // Reset position
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;
                    // When this list plays, the service seeks to 0 and the stored progress is
                    // cleared. Otherwise only the stored progress is cleared, and only when the
                    // cache service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.canPlayAt(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }

                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:        // Delete cached file
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        // Deletion goes to the bound cache service, or to a DELETE intent when it
                        // is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(currentItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.brirenex.laguikon.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirenex.laguikon.extra.FROM_URI",
                                    currentItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Preferences win: readShuffleMode returns SEQUENTIAL when nothing is saved, so the fallbacks
     * to the list, the service or SEQUENTIAL apply only if no preferences object is returned.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = readShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;     // Default value
            }
        }
        return mode;
    }

    /**
     * Same lookup order as shuffle: saved preference first, then the list, the service, and
     * finally OFF.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = readRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;             // Default value
            }
        }
        return mode;
    }

    /**
     * Colors the controls. -1 means take the accent from the toolbar theme's text color, else use
     * the given swatch color. iconColor becomes the theme's inactive variant of the accent;
     * transport controls, title and times get the accent, and the shuffle and repeat indicators
     * get iconColor.
     */
    private void applyThemeColor(int themeColor) {
        // Resolve theme's button/interactive color
        if (themeColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, resId));
            }
        } else {
            accentColor = themeColor;
        }

        iconColor = accentColor;

        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, resId), accentColor);
        }

        // Set icon color
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private String getNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                title = itemTitle;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Only remote items reveal their uri, because local paths mean nothing to the
                // person receiving the share.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Receives loader results, possibly off the UI thread, so all dialog work is posted to the
     * main-thread handler. It closes progress dialog 3, fills the info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText;
                    // With no info, or the empty marker, the dialog shows only title and
                    // description. Live metadata adds the current song under the item title plus
                    // status, listener and bitrate lines.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        shoutcastText = getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always blanked here, so their sections stay
                    // hidden in dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml; a false result makes onPrepareDialog skip
     * the network fetch.
     */
    private boolean isDifferentFromLast(String url) {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * Shuffle and repeat live in this named file, separate from getPreferences, which keeps this
     * activity's scroll and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brirenex.laguikon.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Empty or null text shows nothing, which lets callers pass null to stay silent.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * valueOf throws IllegalArgumentException if a stored name matches no enum constant.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the accent; every other mode
     * restores the shuffle drawable in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = 0;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. Both repeating modes end up accent-tinted and
     * OFF uses the inactive color, because the final setColorFilter decides the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            int resId = R.drawable.ic_repeat_black_24dp;
            int color = 0;
            switch (mode) {
                case OFF:
                    color = iconColor;
                    break;

                case ONE_TRACK:
                    color = accentColor;
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    break;

                case ALL_TRACKS:
                    resId = R.drawable.ic_repeat_black_24dp;
                    button.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    color = iconColor;
                    break;
            }
            button.setImageDrawable(getResources().getDrawable(resId));

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is not older than the given
     * age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
     * expandPlaylist.
     */
    private void loadPlaylist(long cacheTimeoutMillis) {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542564.PlaylistManager.action.LOAD",
                null, this, Audio542564_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME",
                "Audio542564_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS",
                cacheTimeoutMillis);
        startService(intent);
    }

    /**
     * Rebuilds the list from the resource arrays through the manager service. A track-less
     * playlist carrying the current modes and key is put in the manager's static slot first, then
     * the array ids go in the intent, with the result saved to the file afterwards.
     * PLAYLIST_EXPANDED or ERROR stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542564.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio542564_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Expand existing playlist content
        expander.key = "Audio542564/playlist_19";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.id = getClass().getName();

        Audio542564_PlaylistManager.setLoadedPlaylist(expander.build());

        // Set resources
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio542564_track_files);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio542564_track_titles);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio542564_track_descriptions);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio542564_track_types);

        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME",
                "Audio542564_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshIndicator();
    }

    /**
     * The list travels through the manager's static slot, so it is set before startService; the
     * intent carries only the file name.
     */
    private void savePlaylistToFile() {
        // Save playlist
        Intent intent = new Intent("com.brirenex.laguikon.Audio542564.PlaylistManager.action.SAVE",
                null, this, Audio542564_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME",
                "Audio542564_playlist.json");

        Audio542564_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Callers assign the field before calling, so matches compares the service list
                // with the new list; when it matches, the index search is skipped.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // If the service's index does not point at its current item, the item is
                    // looked up in the new list, first as an item, then by uri. Example: the
                    // service plays "b" at index 4, the new list holds it at 2, so index 2 becomes
                    // current.
                    if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so row rendering matches
                // what is playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only while playing and the service holds
        // this list, play otherwise.
        boolean playingList = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Without a saved value, the list scrolls to the top.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example one tall row cut off, and is stored as
            // 0.
            position = (position == -1) ? 0 : position;


            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        // Playback state and current track are saved alongside the scroll index in
                        // the activity's own preferences.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Handles android.permission.WRITE_EXTERNAL_STORAGE
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from setSoundWithPermission, and the sound is set for the remembered
        // row. Other codes go to the base class. The pending fields are cleared in every case.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 returns from the write-settings screen. The result code is ignored and the
            // permission checked directly, and a granted request moves on to the
            // storage-permission step.
            case 50: {
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1)
                            && (pendingTrackIndex != -1)) {
                        setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Setup order matters: the controls stub is inflated before buttons are looked up, and
     * trackList exists before any playlist is shown. The playlist is then built directly or left
     * to the manager, depending on its state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542564_activity_title);

        // Inflate controls from ViewStub
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) keeps the inflated layout's own root id instead of replacing it.
            viewStub.setInflatedId(-1);

            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Get controls
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // Unlike the other buttons, the stop button is assumed present, so the layout must contain
        // it.
        findViewById(R.id.stop).setOnClickListener(this);

        // Lookup the recyclerview in activity layout
        trackList = (RecyclerView) findViewById(R.id.recycler);

        // Set layout manager to position the items
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ActivityStringHelper.getAppNameResId(this);
        }

        boolean loaded = false;
        if (savedInstanceState != null) {
            Bundle savedState = savedInstanceState;
            if (savedState != null) {
                showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
                lastBadHtml = savedState.getString("LastBad7Html");
                gettingTrackInfo = (AudioItem) savedState.getParcelable("GettingTrackInfo");
                // A restored info request marks the state as loaded, which later forces a zero max
                // age on the playlist load.
                loaded = (gettingTrackInfo != null);
                trackInfoTitle = savedState.getString("TrackInfoTitle");
                trackInfoAlbum = savedState.getString("TrackInfoAlbum");
                trackInfoArtist = savedState.getString("TrackInfoArtist");
                trackInfoYear = savedState.getString("TrackInfoYear");
                trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedState.getString("TrackInfoDescription");
                trackInfoScrollY = savedState.getInt("TrackInfoScrollY",
                        0);

                statusText = savedState.getString("StatusText");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }

                startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
                needRefreshAction = savedState.getBoolean("NeedRefreshAction");
                playlistIsExpandable = savedState.getBoolean("PlaylistIsExpandable");
            }
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a recreation after rotation does not
        // replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is idle, expandable lists are loaded from file (24 hours max age, or 0
        // while an info dialog is pending), and plain lists are built at once from the resource
        // arrays. While the manager is busy, the activity waits for its broadcast and shows the
        // spinner during expansion.
        if (!Audio542564_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable =
                    Playlist.isExpandable(this, R.array.Audio542564_track_types,
                            R.array.Audio542564_track_files);
            if (playlistIsExpandable) {
                // List needs expansion
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || loaded ? 0 : 86400000);        // 24 hours
            } else {
                // List already expanded
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Create resources
                expander.key = "Audio542564/playlist_19";
                expander = expander.withTracks(this,
                        R.array.Audio542564_track_files,
                        R.array.Audio542564_track_titles,
                        R.array.Audio542564_track_descriptions,
                       R.array.Audio542564_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.id = getClass().getName();

                // Set list
                playlist = expander.build();

                // Update UI
                refreshList();
            }
        } else {
            // Try to restore loaded playlist
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio542564_track_types,
                        R.array.Audio542564_track_files);
                playlistIsExpandable = needRefreshAction;
            }

            if (Audio542564_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Enable volume rocker to change media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adFrontLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adFrontLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply theme
        applyThemeColor(-1);
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position and playback state are written on every pause, so restoreScrollPosition
        // finds them after any later reload.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles the audio service connection. It refreshes the controls, blinks when this list is
     * paused, shares one list instance with the service when both hold the same list, or gives the
     * service this list when it has none. Then it honours pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;

            refreshTrackUi();

            // Blink track selection
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Update list if needed
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service list that is missing or empty is replaced by this list without
                // starting playback, since auto-start is switched off.
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Covers a playlist that was ready before the service connected; refreshList
                // covers the opposite order.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Update shuffle and repeat icons
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service switches to the shared cache file and folds the older
     * per-screen cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;

            // Initialize cache
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio542564_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Progress updater
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update seekbar position
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {        // Have position
                        seekBar.setProgress(currentPosition);

                        // Set position text
                        setPositionText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setPositionText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Every title change goes through here so statusText and the view stay in step.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Message-handling
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the audio service, but ignores every broadcast while the service is not playing this
     * list, so another screen's playback never disturbs these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to broadcasts about the list shown here
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
                // State changed
                String stateName = intent.getStringExtra(
                        "com.brirenex.laguikon.extra.STATE");

                intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown, so the service must
                // always send a valid PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        // Refresh UI
                        refreshTrackUi();

                        // Update play/pause buttons
                        updatePlayPauseButtons(true);

                        // No blinking when playing
                        stopBlink();
                        break;

                    case Stopped:
                        // Reset position
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setPositionText("0:00");

                        // Update play/pause buttons
                        updatePlayPauseButtons(false);

                        // No blinking when stopped
                        stopBlink();

                        // A stopped player blanks the title, unless it already says no-track.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Paused:
                        // Update play/pause buttons
                        updatePlayPauseButtons(false);

                        // Blink selected track
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Preparing:
                        // Preparing playback
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update play/pause buttons
                        updatePlayPauseButtons(true);

                        // No blinking when preparing
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setPositionText("0:00");
                        break;

                    default:
                        break;
                }

                // Update adapter
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changed
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.brirenex.laguikon.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setPositionText(TimeFormatter.format(position));
                }
            } else if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing information available
                String newStatusText = intent.getStringExtra(
                        "com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track message. While the service is stopped, new text
                // blanks the title instead, unless the title already says no-track. Example:
                // stopped, title "Song", new text "Song 2", so the title becomes "".
                if ((newStatusText == null) || (newStatusText.length() == 0)) {
                    newStatusText = getString(R.string.no_track);
                } else {
                    // Ignore the text while the service is stopped
                    if ((audioService != null) && (audioService.getState()
                            == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(
                                    R.string.no_track))) {
                                newStatusText = "";
                            }
                        }
                    }
                }

                setTrackTitle(newStatusText);
            } else if ("com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
                // Error occurred
                String errorMessage = intent.getStringExtra(
                        "com.brirenex.laguikon.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from the playlist manager service: new lists after load or expansion, a
     * fallback to expansion when loading fails, and the spinner stop on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.laguikon.Audio542564.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Playlist loaded
                boolean updateList = true;
                if (audioService == null) {
                    updateList = false;
                } else {
                    Playlist audioServiceList = audioService.getPlaylist();
                    if ((audioServiceList != null) &&
                            (!audioServiceList.isSameAs(playlist))) {
                        updateList = false;
                    }
                }

                // Reload playlist
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio542564_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    // Update shuffle and repeat icons
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    // Store playlist
                    savePlaylistToFile();

                    if ((audioService != null) && (updateList)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshTrackUi();

                    // Blink selected track
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        boolean paused = audioService.getState() == AudioService.PlaybackState.Paused;
                        if (paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.brirenex.laguikon.Audio542564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Playlist loading failed
                // Start expanding list
                expandPlaylist();

            } else if ("com.brirenex.laguikon.Audio542564.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Playlist expanded
                boolean updateList = true;
                if (audioService == null) {
                    updateList = false;
                } else {
                    Playlist audioServiceList = audioService.getPlaylist();
                    if ((audioServiceList != null) &&
                            (!audioServiceList.isSameAs(playlist))) {
                        updateList = false;
                    }
                }

                // Reload playlist
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio542564_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    // Update shuffle and repeat icons
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    if ((audioService != null) && (updateList)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop refresh indicator
                stopRefreshIndicator();

            } else if ("com.brirenex.laguikon.Audio542564.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Playlist stored to file

            } else if ("com.brirenex.laguikon.Audio542564.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Error loading, saving or expanding list
                String statusName = intent.getStringExtra(
                        "com.brirenex.laguikon.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on an unknown status name; only expansion errors need
                    // handling, because only they have a spinner running.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and later swaps in the new list, then restores scroll. It
     * runs pending auto-play only when the service is stopped or paused on another list, so
     * current playback is not interrupted.
     */
    private void refreshList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio542564));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter)trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreScrollPosition();

            // Start auto-play?
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {      // Auto-play selected track
                    boolean playingList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !playingList)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else {
                    // Nothing is pending, so scroll restoration was the only work.
                    if (!playFirstPending) {
                        return;
                    }

                    // Play first track in list
                    boolean playingList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !playingList)) {
                        playTrack(0);
                    }
                }

                playFirstPending = false;
            }

        }
    }

    /**
     * Binds both services (the audio one through its START action, creating it if needed) and
     * registers the three local receivers. Receivers that are already non-null are not registered
     * again, so onStart and onStop must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Set player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect service if needed and register receivers
        // AudioService
        if (!serviceBound) {
            if (!serviceBinding) {
                // Establish connection
                serviceBinding = true;

                Intent intent = new Intent("com.brirenex.laguikon.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            }
        }
        // The cache bind is guarded by cacheBound alone, so it is issued again on each start until
        // the connection arrives.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // AudioService
        if (audioServiceReceiver == null) {
            // AudioService broadcast messages
            IntentFilter audioIntentFilter = new IntentFilter(
                    "com.brirenex.laguikon.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.brirenex.laguikon.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        audioIntentFilter);
            }
        }

        // SetRingtoneService
        if (setRingtoneReceiver == null) {
            // SetRingtoneService broadcast messages
            IntentFilter setRingtoneIntentFilter = new IntentFilter(
                    "com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        setRingtoneIntentFilter);
            }
        }

        // Audio542564_PlaylistManager
        if (playlistManagerReceiver == null) {
            // Audio542564_PlaylistManager broadcast messages
            IntentFilter playlistManagerIntentFilter = new IntentFilter(
                    "com.brirenex.laguikon.Audio542564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction(
                    "com.brirenex.laguikon.Audio542564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction(
                    "com.brirenex.laguikon.Audio542564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction(
                    "com.brirenex.laguikon.Audio542564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction(
                    "com.brirenex.laguikon.Audio542564.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistManagerIntentFilter);
            }
        }

        // Update UI
        refreshTrackUi();
    }

    /**
     * Mirrors onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache scan, unbinds, unregisters receivers and clears cached views, blinking and
     * the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
            // Save playlist
            if (!Audio542564_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        // Cancel CacheSyncTask
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect service and unregister receivers
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopBlink();

        // Disable temporary progress indicator
        stopRefreshIndicator();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Info dialog state and control flags go into the bundle so onCreate can rebuild the
        // dialog, spinner and refresh action after recreation.
        super.onSaveInstanceState(outState);

        // Save selected item info
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // field keeps its previous value.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, expandable lists check the manager's last status: EXPANDED triggers a new
        // expansion, SAVED a reload with the 24-hour max age.
        if (playlistIsExpandable) {
            AdManager.refresh();

            // Restart expansion if needed
            PlaylistStatus status = Audio542564_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);                    // 24 hours
            }
        }
    }

    /**
     * Managed dialogs: 2 is the track info view, 3 an indeterminate progress shown while info
     * loads. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                dlg = new android.support.v7.app.AlertDialog.Builder(Audio542564.this)
                    .setCancelable(true).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                    // Closing the info dialog any way clears showingTrackInfo, so it is not
                    // rebuilt after recreation.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                    }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(Audio542564.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the loader and removes the dialog,
                        // so the next request builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;

                            removeDialog(3);
                        }
                    }
                });
                dlg = progress;
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * Runs before each display. For dialog 2 it fills the prepared texts and hides the heading,
     * divider and text of empty sections; for dialog 3 it starts the loader for the stored item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // Set item title
                        TextView textView =
                                (TextView)trackInfoView.findViewById(
                                        R.id.title_text);
                        if (textView != null) {
                            textView.setText(
                                    (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                            ? trackInfoTitle
                                            : getString(R.string.track_has_no_title));
                        }

                        // Set Song artist
                        View view = trackInfoView.findViewById(
                                R.id.artist_heading);
                        View view2 = trackInfoView.findViewById(
                                R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(
                                R.id.artist_text);
                        // Each section follows the same pattern: all three views shown with text
                        // when the field is non-empty, all three GONE otherwise.
                        if (trackInfoArtist != null && (trackInfoArtist.length() > 0)) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Set Song album
                        view = trackInfoView.findViewById(R.id.album_heading);
                        view2 = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && (trackInfoAlbum.length() > 0)) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Set Song year
                        view = trackInfoView.findViewById(R.id.year_heading);
                        view2 = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && (trackInfoYear.length() > 0)) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Set Shoutcast info
                        view = trackInfoView.findViewById(R.id.shoutcast_heading);
                        view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Set item description
                        view = trackInfoView.findViewById(R.id.description_heading);
                        view2 = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Restore scroll position
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout; scrolling
                                    // before the text is measured would not reach the saved
                                    // offset.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                final AudioItem gettingItem = gettingTrackInfo;
                if (gettingItem != null) {
                    // Live items fetch stream info over the network, unless their uri equals
                    // lastBadHtml, in which case they show only local info. Other items read tags
                    // from a bundled asset or from a file path.
                    if (gettingItem.source.isLive()) {
                        if (isDifferentFromLast(gettingItem.uri)) {
                            gettingTrackInfo = gettingItem;

                            TrackInfoTask.ResultListener receiver = new Audio542564StreamInfoListener(this, gettingItem);
                            TrackInfoLoader task = new TrackInfoLoader(receiver);
                            infoTask = task;
                            task.execute(gettingItem.uri);
                        } else {
                            showTrackInfo(gettingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = gettingItem;

                        TrackInfoListener receiver = new Audio542564TrackInfoListener(this, gettingItem);

                        if (gettingItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(receiver);
                            infoTask = task;
                            try {
                                String assetName = gettingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset names are relative to the playlist folder. Example: folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if ((folder != null) && (!"".equals(folder))) {
                                    assetName = folder + "/" + assetName;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            // Show local file info only
                                            showTrackInfo(gettingItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(receiver);
                            infoTask = task;
                            task.execute(gettingItem.uri);
                        }
                    }
                } else {
                    // With no item stored there is nothing to load, so the progress dialog is just
                    // removed.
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

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed when sharing as an
        // action is off.
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh indicator
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // Start indeterminate progress if requested
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode mode = resolveRepeatMode();
                switch (mode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Repeat changes need a loaded list; shuffle changes leave handled false, so the base
        // class also sees them and its result is returned.
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.refresh:
                // Save scroll position
                saveScrollPosition();

                // Update list
                expandPlaylist();

                handled = true;

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text, plus the uri for remote
                // tracks; next the local current item; finally a generic message with the app
                // name.
                String nowPlayingText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            nowPlayingText = getNowPlayingText(currentItem);
                        }
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ActivityStringHelper.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop playback
                    Intent playIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Loads the ad into the same layout used in onCreate once a delayed ad load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adFrontLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adFrontLayout);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542564_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * -1 for the primary color leaves the controls background unchanged; applyThemeColor receives
     * the swatch, where -1 selects the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchRgb) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(swatchRgb);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }
}
