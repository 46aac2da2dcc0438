/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * mirrors the state of a bound AudioService in a seek bar, time labels, a title line, play/pause
 * buttons and shuffle/repeat icons. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers; onStop unbinds and unregisters them, so the service fields are
 * only usable between those calls. Expandable playlists are loaded or expanded by
 * Audio542516_PlaylistManager, and its broadcasts reach PlaylistManagerReceiver, which swaps in
 * the result, aligns the service with it and refreshes the adapter. Row context menus set sounds
 * through a WRITE_SETTINGS-then-storage permission chain, share text, drive cache downloads and
 * open track info through progress dialog 3 and detail dialog 2. Shuffle and repeat choices are
 * stored in shared preferences and pushed to both the local and the service playlist.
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
import android.support.annotation.StringRes;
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
import java.lang.ref.WeakReference;

public class Audio542516 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                                                      PlaylistAdapter.ContextMenuListener {

    private static boolean loggingEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it about this activity with the
     * "material" tag.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * -1 means the app name resource is not resolved yet; onCreate resolves it once, and the share
     * fallbacks read the app name through it.
     */
    int appNameResId = -1;
    /**
     * Set only by onToolbarSwatchReady when it receives a colour other than -1, and then painted
     * behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text written by setTrackTitle. It is saved with the instance state, and several places
     * compare it with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * The list of tracks; the adapter is created lazily by refreshPlaylistAdapter and is read back
     * as a PlaylistAdapter by playTrack and by onServiceConnected.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Receivers are registered through this manager in onStart and removed in onStop, so the app's
     * local service broadcasts only reach this screen while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; startRefreshAnimation needs
     * it to show the spinner and otherwise records the request in progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist is expandable, which keeps the refresh item in the options menu; it
     * is saved and restored with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Records a refresh animation that was requested before the menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is available, and stopRefreshAnimation clears it.
     */
    private boolean progressPending;

    /**
     * Content view of detail dialog 2, inflated in onCreateDialog and filled again each time
     * onPrepareDialog runs for that dialog.
     */
    private View trackInfoView;
    /**
     * True while detail dialog 2 should be showing; the dialog's OK and cancel handlers clear it,
     * and onSaveInstanceState stores it together with the texts below.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and re-applied
     * in onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * Item whose information progress dialog 3 is loading; non-null in saved state makes onCreate
     * treat the info dialog as showing, and it is cleared whenever the load finishes, fails or is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URI of the last live stream whose metadata lookup reported code -1 or -3; hasNewHtml
     * compares against it so that stream skips the network lookup. It is stored under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * The running info task (metadata, asset or file); kept so dialog cancellation and onDestroy
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Whether the track resources need expansion by the playlist manager service; when false
     * onCreate builds a fixed in-memory playlist instead.
     */
    private boolean playlistExpandable;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Pending sound action: 1 ringtone, 2 notification, 3 alarm, -1 none. Together with
     * pendingRingtoneIndex it survives the permission dialog and the system settings round-trip so
     * onActivityResult and onRequestPermissionsResult can finish the action.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneIndex = -1;
    /**
     * Both autoplay requests are consumed at most once, either when the player service connects or
     * when refreshPlaylistAdapter runs; an explicit autoPlayIndex wins over autoPlayFirst.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; read only on a
     * fresh start, not on recreation.
     */
    private int autoPlayIndex = -1;
    /**
     * Display rotation captured in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is kept and its text replaced, so rapid mode changes reuse the same toast object
     * rather than building a new one each time.
     */
    private Toast toast = null;
    /**
     * Both colours keep this starting value until applyToolbarColors runs from onCreate;
     * accentColor paints active controls, iconColor the inactive shuffle and repeat icons.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * Feature switches checked both when building the row context menu and again when its items
     * are chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * State the blink timer applies on its next tick; true means the next tick shows the current
     * time label.
     */
    private boolean blinkVisible = false;

    /**
     * Views looked up lazily by the setters; onStop nulls seekBar and titleView so they are found
     * again after the screen restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created on the thread that builds the activity, so posted runnables run on that thread; used
     * to move track-info results and errors into dialog and toast calls.
     */
    private final Handler handler = new Handler();
    /**
     * Background reconciliation of cache entries; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheBinding cacheObserver;

    /**
     * serviceBindRequested is set before bindService so onStart does not bind a second time while
     * the first connection is still pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Reference taken from the binder on connection; every use in this class checks it for null,
     * and onDestroy drops it.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The playlist this screen shows; it is replaced by the manager's playlist on load or
     * expansion and may be swapped for the service's instance on connection.
     */
    private Playlist playlist;

    /**
     * Connection to AudioService; on connect it refreshes the UI, reconciles playlists and runs a
     * pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and buttons straight away, since broadcasts
            // received before binding were ignored.
            updateSeekBar();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Playlist reconciliation: a non-empty service playlist that is the same as ours
            // replaces our instance so both share one current index; an empty or absent service
            // playlist is given ours; a different non-empty service playlist is left playing
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service playlist if it is the same one
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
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
                // Autoplay runs only after the service has a playlist, because playTrack needs
                // audioService; both flags are reset so it happens once, e.g. AutoPlayTrack 2
                // plays row 2 and then autoPlayIndex returns to -1.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference and onStop skips
            // unbindService while the flag is false.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; its reference is used directly by downloads, deletes and
     * position resets when bound, while unbound paths fall back to start-service intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache service is first pointed at the shared "audio_cache.dat" name and then
            // given this screen's own cache file name through mergeAndDelete.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio542516_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the observer on disconnect means nothing keeps using it once the service is
            // gone.
            cacheObserver = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label's visibility: blinkVisible starts false, so the first tick
            // hides the label and sets it true, the second shows it again, and so on until
            // stopBlinking forces it visible.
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
     * Polls the service once per second while it is playing; when playback is not running the
     * runnable does not reschedule itself, so polling stops on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means the service has no position; the bar receives the raw value while
                    // the label falls back to "0:00".
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio542516.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Second step of the sound chain, reached once WRITE_SETTINGS is granted. The request code (1
     * ringtone, 2 notification, 3 alarm) and row index are stored first so the rationale dialog
     * and onRequestPermissionsResult can finish the same action later.
     */
    private void checkStoragePermission(final int requestCode, final int trackIndex) {
        // Write access
        permissionRequestCode = requestCode;
        pendingRingtoneIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, an explanation dialog comes first; OK
            // repeats the system request, while Cancel or dismissal forgets the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask again
                                        ActivityCompat.requestPermissions(Audio542516.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Canceled
                                        permissionRequestCode = -1;
                                        pendingRingtoneIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingRingtoneIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale needed: ask directly; the answer arrives in
                // onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Got it
            switch(requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneIndex = -1;
        }
    }

    /**
     * Each row's actions share the row position as item id and use the group id to encode the
     * action, e.g. sharing row 4 is group Menu.FIRST + 3 with id 4; onContextItemSelected decodes
     * both.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // Track info is offered only when the position maps to an item; otherwise the header falls
        // back to a generic title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, so devices reporting no phone type do not get
        // it.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(Menu.FIRST,     position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so clicks without a valid adapter position do not start
        // playback.
        if (position <0) {
            return;
        }

        // Play clicked item
        playTrack(position);
        final String event = getEventName();
        final String label = getActivityTitleForAnalytics();
    }

// region Activity base implementation
    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string is also the label reported for analytics events from this
        // screen.
        return getString(R.string.Audio542516_activity_title);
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
        // Parent activity class names come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" tag.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the system WRITE_SETTINGS screen opened by requestWriteSettingsPermission. On
     * return, a granted permission resumes the stored action at the storage step; a refusal clears
     * it. Every result is still passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Try to continue interrupted operation
                    if (permissionRequestCode != -1 && pendingRingtoneIndex != -1) {
                        checkStoragePermission(permissionRequestCode, pendingRingtoneIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingRingtoneIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music-control buttons. Play, pause and stop send intents to the bound service;
     * prev/next go to the service only when it plays this playlist, otherwise they just move the
     * local selection; the shuffle and repeat indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        String label;
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the play intent so the TRACK_INDEX
                // extra, the current index or 0 without a playlist, refers to these rows.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                startService(intent);
                final String event = getEventName();
                label = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Manually jump to previous track
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Manually jump to next track
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle state
            Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                label = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, label);
            } else {
                label = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, label);
            }
        } else if (id == R.id.indicator_repeat) {
            // Toggle repeat state
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    label = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, label);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    label = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, label);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    label = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, label);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Context-menu dispatcher. The item id is the row position, so -1 is passed to super; the
     * group id picks the action, and each handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == -1) {
            return super.onContextItemSelected(item);
        }
        final int position = i;
        switch(item.getGroupId()) {
            // Sound actions first need WRITE_SETTINGS; with it the chain continues at the storage
            // permission, without it the user is sent to the system settings screen and
            // onActivityResult resumes.
            case Menu.FIRST:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case Menu.FIRST + 1:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case Menu.FIRST + 2:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Share text comes from buildNowPlayingText; with no playlist or no item a toast
            // reports the problem and no share intent starts.
            case Menu.FIRST + 3:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String title = buildNowPlayingText(selectedItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Track info stores the item and shows progress dialog 3; onPrepareDialog then starts
            // the matching loader.
            case Menu.FIRST + 5:
                // Display track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play: a pending AudioService PLAY intent for this row, carrying the
            // playlist id, manager prefix, title and a nested pending intent that can reload the
            // playlist file, is handed to the cache service to fire when the download ends.
            case Menu.FIRST + 10: {
                // Download the item and play it when done
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                        Context context = this;
                        // Each pending intent gets its own request code from IdGenerator so
                        // Android does not treat them as the same PendingIntent and merge them.
                        int notificationId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        // Create pending service intent to play this item
                        Intent queuedIntent = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, context, AudioService.class);
                        queuedIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", position);
                        queuedIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            queuedIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        queuedIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio542516_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            queuedIntent.putExtra("com.brirenex.laguikon.extra.TITLE", title);
                        }
                        Intent managerIntent = Audio542516_PlaylistManager.createLoadIntent(context, "Audio542516_playlist.json");
                        queuedIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(context, IdGenerator.next(), managerIntent, 0));
                        PendingIntent queuedServiceIntent = PendingIntent.getService(context, notificationId, queuedIntent, 0);
                        if (queuedServiceIntent != null) {
                            // Bound cache service is called directly; otherwise the same request,
                            // with AUTOPLAY true and the pending play intent, is sent as a
                            // DOWNLOAD start-service intent.
                            if (cacheService != null) {
                                cacheService.downloadItem(selectedItem.uri, false, true, queuedServiceIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", queuedServiceIntent);
                                startService(cacheIntent);
                            }

                            // Analytics
                            final String event = getEventName();
                            final String label = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without autoplay; live sources and non-downloadable items are
            // skipped.
            case Menu.FIRST + 11:
                // Schedule download
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                        if (cacheService == null) {
                            Context context = getApplicationContext();
                            final Intent intent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                            intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.requestDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; unbound, nothing happens.
            case Menu.FIRST + 12: {
                // Cancel download
                if (playlist != null && cacheService != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            case Menu.FIRST + 13:
            case Menu.FIRST + 14: {
                // Play
                playTrack(position);

                // Analytics
                final String event = getEventName();
                final String label = getActivityTitleForAnalytics();
                break;
            }
            // Pause applies only when the service plays this playlist and the row is its current
            // track; other rows are ignored.
            case Menu.FIRST + 15: {
                // Pause
                if (audioService != null && playlist != null) {
                    boolean isSelectedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isSelectedPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case Menu.FIRST + 16: {
                // Stop
                if (audioService != null && playlist != null) {
                    boolean isSelectedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isSelectedPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            // Reset position: for the current row of the playing playlist it seeks the player to 0
            // and clears the cached progress; for any other row it clears cached progress only
            // when the cache service is bound. The list redraws only if something changed.
            case Menu.FIRST + 17: {
                // Reset position
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    boolean isSelectedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isSelectedPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deleting media goes to the bound cache service or, unbound, to a DELETE
            // start-service intent.
            case Menu.FIRST + 18: {
                // Delete media
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            Context context = getApplicationContext();
                            final Intent intent = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                            intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds the screen: inflates the controls, wires buttons and the list, restores saved dialog
     * and menu state, reads an autoplay request, then either asks the playlist manager to load an
     * expandable playlist or builds a fixed one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542516_activity_title);

        // Inflate music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id from its own layout file instead of
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Attach player buttons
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        findViewById(R.id.stop).setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; later shares use it for the app-name fallback text.
        if (appNameResId == -1) {
            appNameResId = ActivityStringHelper.getAppNameResId(this);
        }
        boolean showingInfo;
        // A saved pending info item counts as the info dialog showing, which makes the playlist
        // load below use a zero maximum age instead of one day.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Check if we have a running instance available
        if (!Audio542516_PlaylistManager.isLoading(this)) {
            // No loading action is pending: process current playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542516_track_types, R.array.Audio542516_track_files);
            if (playlistExpandable) {
                // Try to load the latest version
                refreshNeeded = true;
                // Max age is 86,400,000 ms (24 hours) normally and 0 while track info is showing
                // or being restored; the manager's answer arrives as a broadcast in
                // PlaylistManagerReceiver.
                loadPlaylistIfStale(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                // Create a static in-memory playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio542516/playlist_0";
                Playlist.PlaylistExpander loadedBuilder = builder.withTracks(this, R.array.Audio542516_track_files,
                        R.array.Audio542516_track_titles,
                        R.array.Audio542516_track_descriptions,
                        R.array.Audio542516_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleModeOrDefault();
                loadedBuilder.repeatMode = getRepeatModeOrDefault();
                loadedBuilder.id = getClass().getName();
                playlist = loadedBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Loading is pending
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio542516_track_types, R.array.Audio542516_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio542516_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Register volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read from the default display of the window service.
        final Display display  = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply default theme
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track details, 3 is the indeterminate progress shown while info
     * loads. Android calls onPrepareDialog every time one is shown, which is where content is
     * filled and loading starts.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it each time dialog 2 is
                // shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps the dialog from being
                                // reconsidered after recreation.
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the spinner stops the running task and removes dialog
                                // 3, so the next showDialog(3) builds a fresh one and
                                // onPrepareDialog starts a new load.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share stays visible only when shareVisible is set; the refresh item stays only for
     * expandable playlists, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            // Customize share menu item, if available
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove Share item
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // Customize refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The info task is cancelled and its item dropped so no callback starts a dialog for a
     * destroyed activity; audioService is released before super.
     */
    @Override
    public void onDestroy() {
        // Cancel pending operations, if any
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Options menu: stop, repeat and shuffle choices, a current-track toast, a manual refresh that
     * saves the list position before expanding, and share. Items handled here return true; others
     * fall to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        boolean result = false;
        if (i == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            result = true;
        } else if (i == R.id.repeat_mode_off) {
            // Set repeat state
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (i == R.id.repeat_mode_single) {
            // Set repeat state
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (i == R.id.repeat_mode_all) {
            // Set repeat state
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (i == R.id.shuffle_mode_on) {
            // Set shuffle state
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (i == R.id.shuffle_mode_off) {
            // Set shuffle state
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (i == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (i == R.id.refresh) {
            saveListPosition();
            expandPlaylist();

            // Analytics
            final String event = getEventName();
            final String label = getActivityTitleForAnalytics();
            result = true;
        } else if (i == R.id.share) {
            // Share currently played song or this activity
            String message = "";
            // Share text prefers the service's now-playing text unless it equals the no_track
            // placeholder, adds the URI for remote items, and otherwise describes the playlist's
            // current item; an empty result falls back to "listening to" the app name.
            if (audioService != null && audioService.hasTrack()) {
                // Check track name
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, nowPlaying);
                }

                // Check hyperlink
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Check current track, if set
                message = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            startActivity(intent);
            result = true;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playlist state are written on every pause so restoreScrollPosition
        // can return there.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2: each section (artist, album, year, stream, description) shows its heading,
        // divider and text only when the value is non-empty, otherwise all three are GONE.
        if (id == 2) {
            // Update dialog content
            if (showingTrackInfo && trackInfoView != null) {
                // Update title
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Update artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Update album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Update year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Update shoutcast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Update description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore scrolling
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted to the view's queue so it runs after the new
                            // text is laid out; an immediate scrollTo would act on the old layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Start track info loading task
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // Examine HTML code, if changed
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoLoader loader = new TrackInfoLoader(new MetadataCallback(this, item));
                        trackInfoTask = loader;
                        loader.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    return;
                }

                pendingTrackInfoItem = item;
                InfoCallback callback = new InfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        // Load file tags from asset file
                        String fileName = item.uri;
                        String mediaPath = playlist != null ? playlist.folder : null;
                        // Asset names are relative to the playlist folder, e.g. folder "media" and
                        // uri "a.mp3" open "media/a.mp3"; an empty or absent folder leaves the
                        // name unchanged.
                        if (mediaPath != null && !"".equals(mediaPath)) {
                            fileName = mediaPath + '/' + fileName;
                        }
                        AssetFileDescriptor afd  = getAssets().openFd(fileName);
                        assetTask.execute(new AssetFileDescriptor[] { afd });
                    } catch (IOException ie) {
                        // Opening the asset failed: task state is cleared and the error runnable
                        // is posted to close the spinner and show a toast.
                        ie.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoErrorRunnable(this, item));
                        }
                    }
                    return;
                }

                // Load file tags from regular file
                FileInfoTask fileTask = new FileInfoTask(callback);
                trackInfoTask = fileTask;
                fileTask.execute(new String[] { item.uri });
            } else {
                // With no pending item the spinner cannot load anything, so a runnable posted to
                // the handler clears the task state and removes the dialog after this callback
                // returns.
                if (handler != null) {
                    handler.post(new ClearTaskRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubMenu.findItem(menuId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSubMenu = item.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int menuId = repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single :
                        repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off;
                MenuItem repeatItem = repeatSubMenu.findItem(menuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of a storage permission request; codes 1–3 carry on with the stored row when the
     * first grant result is granted. The pending action is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status reprocesses the
        // playlist, a SAVED status reloads the saved copy if it is older than 24 hours.
        if (playlistExpandable) {
            AdManager.refresh();

            // Process playlist if already expanded, otherwise reload it
            PlaylistStatus status = Audio542516_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
        // Marks that the activity is handing over an instance across a configuration change;
        // onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending info item is saved so the restored activity treats the info dialog as
        // showing.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll offset is read from the live dialog view only while it shows; otherwise the last
        // stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers receivers each time the screen starts; onStop undoes each
     * step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.brirenex.laguikon.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.Audio542516.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542516.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.laguikon.Audio542516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.laguikon.Audio542516.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connection arrives in most cases, so the controls first show the
        // idle state; onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Audio542516_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both bind flags so the next onStart binds again.
        if (serviceBound) {
            // Detach from service
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped, blinking stops with the label visible, and the refresh spinner
        // is cleared along with any pending request.
        titleView = null;
        seekBar = null;
        stopBlinking();

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // -1 means no swatch colour; the controls keep their background and only text and icon
        // colours are reapplied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

// endregion

// region Private helpers

    private void applyToolbarColors(int customAccentColor) {
        // -1 takes the accent from the toolbar theme's text colour; any other value is used as the
        // accent directly.
        if (customAccentColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, themeResId));
            }
        } else {
            accentColor = customAccentColor;
        }

        // iconColor defaults to the accent and is replaced by the theme's inactive variant when a
        // toolbar theme exists; it paints the shuffle and repeat icons while they are off.
        iconColor = accentColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, themeResId), accentColor);
        }

        // Apply text color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Builds "listening to" text: the title followed by whichever of album, artist and year exist
     * in brackets, e.g. title "Song", album "A", artist "B", no year gives "Song (A, B)"; remote
     * items append a space and the URI; without a title the URI alone is used; a null item formats
     * an empty string.
     */
    private String buildNowPlayingText(AudioItem playingItem) {
        String result = "";
        if (playingItem != null) {
            String title = playingItem.title;
            if (title != null && title.length() > 0) {
                String album = playingItem.album;
                String artist = playingItem.artist;
                String year = playingItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                result = title;
                if (playingItem.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += playingItem.uri;
                }
            } else {
                String filename = playingItem.uri;
                if (filename != null && filename.length() > 0) {
                    result = playingItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise true
        // only if the file at the service's path exists.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 (API 23) writing system settings needs no runtime grant, so it always
        // counts as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        @StringRes int typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeName);
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding the repeat and shuffle modes; the list position lives in
        // the separate per-activity preferences.
        return getSharedPreferences("com.brirenex.laguikon.AudioActivity",  Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns null only when getPrefs returns null, since a missing key defaults to
     * OFF; only then do the playlist, the service and finally OFF decide.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as repeat mode: stored preference, then playlist, then service, then SEQUENTIAL,
     * with the later steps reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private boolean hasNewHtml(String itemUri) {
        // False for a null URI or for the URI whose lookup last failed; true otherwise, which
        // permits a new metadata fetch.
        return itemUri != null && !itemUri.equals(lastBadHtml);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
        // hides ringtone support.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the outcome is reported through PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542516.PlaylistManager.action.LOAD",
                null, this, Audio542516_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542516_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // An unknown stored name makes valueOf throw IllegalArgumentException; an absent key
            // gives OFF.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's key, modes and id, then asks
     * it to expand the track resource arrays and save the result; PLAYLIST_EXPANDED later stops
     * the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542516.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio542516_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio542516/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.id = getClass().getName();
        Audio542516_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542516_track_files);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542516_track_titles);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542516_track_descriptions);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542516_track_types);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542516_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, restores the scroll position and runs a pending autoplay.
     * Autoplay starts only if the service is stopped, or paused on a different playlist, so a
     * paused track of this playlist is not restarted.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio542516));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // Auto-start playback, if needed
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: AutoPlayTrack 3 with the service stopped plays row 3; with the service
                // paused on this same playlist nothing plays, but the index is still consumed.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without a pending index or autoPlayFirst there is nothing to start, and
                // autoPlayFirst stays as it is.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or row 0 when nothing was
     * saved.
     */
    private void restoreScrollPosition() {
        // Restore list position, if any
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1, no row fully visible, is stored as 0; the playback state and current index are
            // saved beside it, and commit writes synchronously.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = listIndex == -1 ? 0 : listIndex;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Puts the seek bar and current time back to zero, looking the bar up again if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and the playlist exist and the service plays this same
        // playlist; the receiver and control code use it to ignore other screens' playback.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Selects the row, then, if the adapter has an item there and the service is bound, gives the
     * service this playlist and sends PLAY with the index. titleView is dropped so the next title
     * update looks it up again; an unbound connection is re-established with the same intent.
     */
    private void playTrack(int trackIndex) {
        // Select track and start its playback
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so setCurrentPlaylist must come before
     * the service starts.
     */
    private void savePlaylist() {
        // Start background service to save playlist
        Intent intent = new Intent("com.brirenex.laguikon.Audio542516.PlaylistManager.action.SAVE", null, this, Audio542516_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542516_playlist.json");
        Audio542516_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, telephony for ringtones; each failure shows a toast and stops. Success hands the
     * item, folder and type to SetRingtoneService, whose outcome comes back as a local broadcast.
     */
    private void setAsSound(int trackIndex, int actionType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(actionType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                selectedItem = playlist.getItem(trackIndex);
            }
            if (selectedItem != null) {
                if (selectedItem.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(actionType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Check for telephony for ringtone
                if (!hasTelephony() && actionType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Invoke background service
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", actionType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so it is still
     * saved and compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        // Set title text
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, stores it under
     * "REPEAT_MODE" and shows the message only when it is non-empty; the options menu passes null
     * to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update audio service repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update playlist repeat mode
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update button
        updateRepeatIcon(repeatMode);

        // Now save preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both playlists; on SHUFFLE the local list is shuffled and the service copy
     * is reshuffled only when there is no local playlist or its order differs from the local one.
     * The mode is stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update playlist shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update button
        updateShuffleIcon(shuffleMode);

        // Now save preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one toast so repeated messages replace the visible text instead of stacking.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First step of the sound chain when WRITE_SETTINGS is missing: store the action, explain, and
     * on OK open the system write-settings screen for this package with request 50; Cancel or
     * dismissal forgets the action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Write access
        permissionRequestCode = requestCode;
        pendingRingtoneIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brirenex.laguikon"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel operation
                                permissionRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneIndex = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing calls the cancel listener.
     */
    private void showPermissionDialog(String title,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(title).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create().show();
    }

    /**
     * Shows results for a live stream. Task state is cleared at once; dialog changes are posted to
     * the handler, where the spinner is removed, the title gains the current song after two line
     * separators, and stream status, listener counts and bitrate become the stream section.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Format shoutcast info
                    String shoutcast;
                    // The empty info object is compared by reference, so only
                    // ShoutcastInfo.empty() itself selects the plain title with no stream section.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + nl + nl + result.getSongTitle() : item.title;
                        shoutcast = getString(result.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stopping needs the label, because it is also forced visible so blinking never leaves it
        // hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without the refresh menu item the request is only recorded in progressPending for
     * onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    // Aligns the loaded playlist with the one the audio service is playing
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Without a service playlist the loaded one is simply installed. Otherwise, when the
        // service's list does not match ours: a different playlist makes this return without
        // changes; the same one has its current track located in the loaded list by item, then by
        // URI, and that index is set if valid.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when it still points at the item being
                    // played; otherwise the playing item is searched, e.g. item removed at index 4
                    // now sits at 2 in the loaded list.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = loadedPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                // Try by URI
                                trackIndex = loadedPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Update player state
                loadedPlaylist.playbackState = audioService.getState();
            }

            // Update audio service playlist
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleModeOrDefault());
        updateRepeatIcon(getRepeatModeOrDefault());
    }

    /**
     * Re-finds the seek bar and fills the controls from the service when it plays this playlist:
     * duration as maximum, position and times, title when none or the placeholder is shown,
     * polling while playing. Otherwise everything resets to the no-track state and the list
     * redraws to drop the highlight.
     */
    private void updateSeekBar() {
        // Prepare seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Update seek bar
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getPosition();
                    String text;
                    if (time != -1) {
                        seekBar.setProgress(time);
                        text = TimeFormatter.format(time);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int total = audioService.getDuration();
                    text = total != -1 ?
                            TimeFormatter.format(total) :
                            "0:00";
                    setTotalTime(text);

                    // Update progress periodically
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only when the service still plays this
                                // playlist; the label follows the thumb either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Clear selection
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service is playing this
     * playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean play = isPlaying && isPlayingThisPlaylist();

        // Update play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive colour; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only recolours the button with the accent, keeping whatever drawable it had;
     * SEQUENTIAL and other values restore the shuffle icon in the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

// endregion

// region Track info callbacks

    private static class MetadataCallback implements TrackInfoTask.ResultListener {
        /**
         * Activities are held weakly, so a finished lookup does nothing once the activity has been
         * collected; the same pattern is used by the other callbacks and runnables below.
         */
        private WeakReference<Audio542516> activityRef;
        private AudioItem item;

        MetadataCallback(Audio542516 activity, AudioItem item) {
            this.activityRef = new WeakReference<>(activity);
            this.item = item;
        }

        @Override
        public void onResult(final ShoutcastInfo result) {
            Audio542516 activity = activityRef.get();
            if (activity != null) {
                // showTrackInfo clears the task fields and posts the dialog changes itself.
                activity.showTrackInfo(item, result);
            }
        }

        @Override
        public void onError(String url, int code) {
            Audio542516 activity = activityRef.get();
            // As in the other screens, a page that is not a status page (-1) or an HTTP error (-3)
            // is remembered, so hasNewHtml skips that stream's lookup next time; onResult then
            // closes the spinner with empty info.
            if (activity != null && (code == -3 || code == -1)) {
                activity.lastBadHtml = url;
            }
        }
    }

    /**
     * Receives tags from the asset or file task and fills detail dialog 2; a missing or empty tag
     * title falls back to the playlist item's title.
     */
    private static class InfoCallback implements TrackInfoListener {
        private WeakReference<Audio542516> activityRef;
        private AudioItem item;

        InfoCallback(Audio542516 activity, AudioItem item) {
            this.activityRef = new WeakReference<>(activity);
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            Audio542516 activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // The spinner is removed and the task state cleared before dialog 2 is shown, so the
            // two dialogs are never both tracked as active.
            activity.removeDialog(3);
            activity.pendingTrackInfoItem = null;
            activity.trackInfoTask = null;

            // Format track info
            activity.trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoArtist = info.artist;
            activity.trackInfoYear = info.year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Posted when an asset cannot be opened: closes the spinner and shows a toast naming the
     * item's URI.
     */
    private static class TrackInfoErrorRunnable implements Runnable {
        private WeakReference<Audio542516> activityRef;
        private AudioItem item;

        public TrackInfoErrorRunnable(Audio542516 activity, AudioItem item) {
            this.activityRef = new WeakReference<>(activity);
            this.item = item;
        }

        @Override
        public void run() {
            Audio542516 activity = activityRef.get();
            if (activity != null) {
                activity.removeDialog(3);
                Toast.makeText(activity, activity.getString(R.string.get_track_info_error, item.uri), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posted when dialog 3 is prepared without a pending item; clears the task fields and closes
     * the spinner.
     */
    private static class ClearTaskRunnable implements Runnable {
        private WeakReference<Audio542516> activityRef;

        ClearTaskRunnable(Audio542516 activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            Audio542516 activity = activityRef.get();
            if (activity != null) {
                activity.pendingTrackInfoItem = null;
                activity.trackInfoTask = null;
                activity.removeDialog(3);
            }
        }
    }
// endregion

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's outcomes: a loaded or expanded playlist replaces the local
     * one, a missing one triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.laguikon.Audio542516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The decision to push the new list to the service is taken before the local
                // playlist is replaced: it needs a bound service whose playlist is absent or the
                // same as the old local one.
                boolean updatePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updatePlaylist = false;
                }
                // Modes are read before the swap and written onto the loaded playlist, so stored
                // preferences override whatever the file contained.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                // Restore playlist, if found
                Playlist loadedPlaylist = Audio542516_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Force repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service is aligned before the adapter refreshes, so
                    // autoplay in refreshPlaylistAdapter sees the service's up-to-date playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    // Save playlist to cache
                    savePlaylist();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update seek bar
                    updateSeekBar();

                    // Resume blinking while paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved playlist was found, so the track resources are expanded instead; that reply
            // comes back as PLAYLIST_EXPANDED.
            if ("com.brirenex.laguikon.Audio542516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Try to expand playlist programmatically
                expandPlaylist();
                return;
            }
            // Same replacement steps as a load, without an extra save because expansion was asked
            // to save; the spinner stops even when no playlist came back.
            if ("com.brirenex.laguikon.Audio542516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updatePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist loadedPlaylist = Audio542516_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Force shuffle and repeat modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop refresh animation
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action; for ERROR only the ERROR_EXPANDING status matters,
            // and an unknown status name makes valueOf throw IllegalArgumentException.
            if (!"com.brirenex.laguikon.Audio542516.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brirenex.laguikon.Audio542516.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            // Stop refresh animation
                            stopRefreshAnimation();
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

    /**
     * Mirrors player broadcasts in the controls; broadcasts about another playlist are dropped
     * first.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Avoid updating other player buttons
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
                intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                // The state extra is converted by enum name with valueOf.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, ends blinking and zeroes
                    // the progress display.
                    case Preparing:
                        // Update title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update play buttons
                        updatePlayButtons(true);

                        // Stop blinking
                        stopBlinking();

                        // Reset media player progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped zeroes progress, shows play, ends blinking, and blanks the title
                    // unless it already shows the no_track placeholder.
                    case Stopped:
                        // Reset media player progress
                        resetProgress();

                        // Update play buttons
                        updatePlayButtons(false);

                        // Stop blinking
                        stopBlinking();

                        // Update title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything through updateSeekBar, which also restarts the
                    // one-second position polling.
                    case Playing:
                        // Update player and track info
                        updateSeekBar();

                        // Update play buttons
                        updatePlayButtons(true);

                        // Stop blinking
                        stopBlinking();
                        break;
                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        // Update play buttons
                        updatePlayButtons(false);

                        // Start blinking
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Update selection
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is read as 0.
                    int time = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                }
            } else if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder; a text arriving while the
                // service is stopped blanks the title unless the placeholder is already shown.
                String text = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text; a missing message leaves it unchanged.
                String errorText = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // Reconciles cache entries with the playlist and the current player state
    final class CacheSyncTask extends AsyncTask {
        Audio542516 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                // With the player bound, entries are reconciled and the playing item's entry also
                // gets the live player state; the loop stops early when the task is cancelled.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, AudioItem.empty() is the
                    // comparison item, so no row counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = AudioItem.areSame(item, currentItem);
                            if (activity.cacheService.isItemInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists; otherwise the pin is dropped.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.filename))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, QUEUED entries for downloadable non-live
                                // items are requested; a PLAYING or STREAMING entry that is not
                                // the current item is set to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry gets STREAMING or PLAYING while playing,
                            // PAUSED while paused; a stopped player leaves it unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the pin and DOWNLOADED reconciliation runs; a pinned
                    // entry that still has its file is skipped without counting as a change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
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
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list redraws only when the task was not cancelled, something changed and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
