/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks downloaded copies of the tracks. The playlist either comes straight
 * from the string-array resources or, when it can be expanded, is loaded, expanded and saved by
 * Audio542576_PlaylistManager. Results come back as local broadcasts, which the inner receivers
 * turn into updates to the list, the seek bar and the title. The activity binds both services and
 * registers the receivers in onStart, and releases them in onStop. Setting a track as a ringtone,
 * notification or alarm sound runs through a chain of write-settings and storage permission steps,
 * with the pending choice kept in fields. A two-stage dialog fetches and then shows a track's
 * metadata, and its state is kept across recreation.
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
 * Implements the click listener, the row click listener and the row context-menu listener itself,
 * so one instance handles every control button, row tap and long-press menu. onCreate registers it
 * on each control button, and refreshList passes it three times to the PlaylistAdapter
 * constructor.
 */
public class Audio542576 extends AndromoActivity
                     implements View.OnClickListener,
                                PlaylistAdapter.ItemClickListener,
                                PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    /**
     * Key given to every PlaylistExpander built here, so that playlists built from resources and
     * playlists built by expanding share one key.
     */
    private static final String PlaylistId = "Audio542576/playlist_27";
    /**
     * The file name passed to the playlist manager for every load, save and expand request, so all
     * three work on the same saved playlist.
     */
    private static final String PlaylistFilename = "Audio542576_playlist.json";

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. GETTING_TRACK_INFO_DIALOG is
     * a progress dialog whose preparation starts the fetch, and DIALOG_TRACK_INFO then shows the
     * result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult checks for it to resume
     * the pending ringtone request.
     */
    private static final int REQUEST_SETTINGS_FOR_RINGTONE_CODE = 50;
    /**
     * Sentinels meaning "nothing pending" for pendingRequestCode and pendingPermissionValue. The
     * real request codes are 1 to 3, and onContextItemSelected only passes item ids other than -1,
     * so neither real value can equal these.
     */
    private static final int REQUEST_DEFAULT_VALUE = -1;
    private static final int PERMISSION_DEFAULT_VALUE = -1;

    /**
     * These request codes serve as the storage-permission request code and are matched again in
     * onRequestPermissionsResult. ensureStoragePermission switches on the literals 1, 2 and 3, so
     * changing these values needs a matching change there.
     */
    private static final int REQUEST_AUTO_RING_CODE = 1;
    private static final int REQUEST_AUTO_NOTIFY_CODE = 2;
    private static final int REQUEST_AUTO_ALARM_CODE = 3;

    /**
     * One static helper shared by every instance. isParentReachable asks it whether the parent
     * screen can be reached under the "material" style.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar swatch color applied to the controls bar in onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * Holds the text last put in the title view, even when the view was not found. It is saved in
     * the instance state, and bindSeekBar and the service receiver read it to tell whether the
     * title still shows the no-track string.
     */
    private String statusText;

    /**
     * Set in onServiceConnected from the binder's serviceRef and cleared in onDestroy. Most
     * methods check it for null, because broadcasts and clicks can arrive before binding finishes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's onServiceConnected and onStop, so onStart does not bind
     * a second time.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * The receivers stay null while they are not registered. onStart only registers a receiver
     * that is null, and onStop unregisters and nulls it, so each is registered at most once per
     * start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Background cache reconciliation task. onStop cancels it so it does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * The inflated content of the track-info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track-info description. It is saved across recreation and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog. fillTrackInfo or the info listeners fill it, and it is
     * saved in the instance state so a recreated activity can rebuild the open dialog without
     * fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose information is being fetched. It is non-null while the progress dialog is
     * pending and is saved as a parcelable, and onCreate takes a restored value as a sign that the
     * playlist should load regardless of age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task. Cancelling the progress dialog or destroying the activity cancels it,
     * so a late result does not arrive at a dead screen.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile, so a write from another thread becomes visible to the main thread. When it
     * equals a live item's uri, onPrepareDialog skips the network fetch and shows empty stream
     * info.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources can be expanded by the playlist manager. It selects the load,
     * expand and save paths in onCreate, onRestart and onStop, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set and autoPlayTrack is unset, the first track plays once the playlist and the service
     * are both ready. It is cleared once consumed.
     */
    private boolean autoPlayPending;
    /**
     * Set while a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh action. It is null until the menu exists or when the action is removed,
     * and then spinner requests are deferred through progressPending.
     */
    private MenuItem refreshItem;

    /**
     * progressPending remembers a spinner request made while refreshItem was null.
     * needRefreshAction decides whether the refresh action stays in the menu. Both survive
     * recreation.
     */
    private boolean progressPending;
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog should be shown. The dialog's OK button and its cancel
     * listener clear it, and onPrepareDialog only fills the view while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own playlist. It may be replaced by the instance the service holds, or by one
     * the playlist manager delivers.
     */
    private Playlist playlist;
    private CacheBinding cacheBinder;
    /**
     * The seek bar and the text views are looked up on first use. onStop drops trackTitleView and
     * seekBar so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id of the app name, resolved once in onCreate and used in the share text fallback.
     */
    int appNameResId = -1;
    /**
     * The ringtone request code and the track index, carried across the explanation dialog, the
     * settings screen and the permission prompt. Every exit path resets them to the sentinels.
     */
    private int pendingRequestCode = REQUEST_DEFAULT_VALUE;
    private int pendingPermissionValue = PERMISSION_DEFAULT_VALUE;

    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, so quick repeated messages replace the text instead of queueing.
     */
    private Toast toast = null;

    /**
     * Starting colors for the controls. applyColorTheme overwrites them from the theme or the
     * toolbar swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, so a bind already in flight is not
     * repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the row context menu and the share action. onContextItemSelected checks
     * them again before acting.
     */
    private boolean ringtoneOption = true;
    private boolean notificationOption = true;
    private boolean alarmOption = true;
    private boolean shareOption = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the next blink tick applies to the current-time view. Starting false makes the
     * first tick hide the view.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is built on the main thread, so runnables posted to it run there.
     * The track-info callbacks use it to switch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate, -1 when no display was returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. It is read
     * only on a fresh start and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's before any auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance
            audioService = (AudioService)((ServiceBinder) binder).serviceRef.get();
            // Set before bindSeekBar, because that and later methods read the service through
            // audioService.
            serviceBound = true;
            // Now that the service is known, the seek bar, the times and the title can show real
            // playback state.
            bindSeekBar();
            // A paused track on this playlist resumes the blinking time display that shows the
            // paused state.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // The service already has tracks: when isSameAs matches them to ours, the activity
                // adopts the service's instance, so the list shows the service's current index and
                // state. startIndex 0 and auto-start off keep the connection itself from starting
                // playback.
                if (current != null && current.size() != 0) {
                    if (playlist.isSameAs(current)) {
                        playlist = current;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it gets ours, again without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A track index from the launch intent wins over autoPlayPending. Both are cleared
                // so auto-play fires only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed last, because getShuffleMode and getRepeatMode may fall
            // back to the service's modes now that it is set.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Connection to AudioCacheService. Context-menu actions use the bound instance directly and
     * fall back to start intents while it is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // We've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
            cacheService = (AudioCacheService)((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Selects the shared "audio_cache.dat" file, then hands this activity's own cache file
            // name to mergeAndDelete.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio542576_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Only the flag and the binder field are reset, so cacheService keeps its last
            // reference.
            cacheBinder = null;
        }
    };

    /**
     * Tick action for the blinker. Each tick flips the current-time view between visible and
     * invisible, which is how a paused track is shown. stopBlinking stops the timer and makes the
     * view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the elapsed time once a second. It reposts itself only while the
     * service reports playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the service has none, so the text shows 0:00 instead of
                // formatting -1.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With title T and artist A, album B and year Y defined it
     * gives "T (A, B, Y)". With only year Y it gives "T (Y)", and with no details just "T". Remote
     * items get a space and the uri appended. An item without a title falls back to its uri. The
     * result always passes through the listening_to format string, so it is never the bare text.
     */
    private String describeTrack(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistDefined = artist != null && artist.length() > 0;
                boolean albumDefined = album != null && album.length() > 0;
                boolean yearDefined = year != null && year.length() > 0;
                if (artistDefined || albumDefined || yearDefined) {
                    nowPlayingText = title + " (";
                    if (artistDefined) {
                        nowPlayingText += artist;
                        if (albumDefined) {
                            nowPlayingText += ", " + album;
                        }
                        if (yearDefined) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (albumDefined) {
                        nowPlayingText += album;
                        if (yearDefined) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (yearDefined) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Runs a ringtone request once storage write access is available. The code and index are
     * recorded first, so the explanation dialog and onRequestPermissionsResult can resume the same
     * request. When access is already granted the work runs now and the pending values are
     * cleared.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionValue = trackIndex;
        final String permissionRequested = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this,
                permissionRequested) == PackageManager.PERMISSION_GRANTED) {
            // The literals 1, 2 and 3 match REQUEST_AUTO_RING_CODE, REQUEST_AUTO_NOTIFY_CODE and
            // REQUEST_AUTO_ALARM_CODE and choose the ringtone type. Any other code does nothing
            // but still clears the pending values.
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = REQUEST_DEFAULT_VALUE;
            pendingPermissionValue = PERMISSION_DEFAULT_VALUE;
        } else {
            // Permission not granted yet, so request access
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permissionRequested)) {
                // Shown when the system says an explanation is due, after an earlier refusal. OK
                // starts the real prompt with pendingRequestCode. Cancel, any other button and
                // dismissing the dialog all drop the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Show the permission prompt after the user clicks 'ok'
                                    ActivityCompat.requestPermissions(
                                            Audio542576.this,
                                            new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            }, pendingRequestCode);
                                }
                                break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingRequestCode = REQUEST_DEFAULT_VALUE;
                                    pendingPermissionValue = PERMISSION_DEFAULT_VALUE;
                                }
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = REQUEST_DEFAULT_VALUE;
                            pendingPermissionValue = PERMISSION_DEFAULT_VALUE;
                        }
                    });
            } else {
                // No explanation is needed, so the prompt appears at once. The request code comes
                // back in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Requests that the PlaylistManager load the Playlist.
     *
     * @param maxAgeMillis the maximum age, in milliseconds, that a playlist can be
     *  and still be considered valid.  Pass 0, if the Playlist's age doesn't
     *  matter.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Sends an explicit LOAD action to the playlist manager service. The outcome arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.brirenex.laguikon.Audio542576.PlaylistManager.action.LOAD",
            null, this, Audio542576_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", PlaylistFilename);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for an item. Stream details are added only when info is non-null
     * and is not the very object ShoutcastInfo.empty() returns. With item title T and song title S
     * the title becomes T, two platform line separators, then S. Artist, album and year are always
     * set empty, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                item.title + lineSeparator +
                    lineSeparator + info.getSongTitle()
                : item.title;
            // One line each for online status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, joined with the platform line separator.
            shoutcastText =
                getString(info.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                lineSeparator +
                getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) +
                lineSeparator +
                getString(R.string.metadata_peak_listeners,
                    info.peakListeners) +
                lineSeparator +
                getString(R.string.metadata_max_listeners,
                    info.maxListeners) +
                lineSeparator +
                getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for the info listeners once metadata is ready. The task and the pending item are
     * cleared first, so a later cancel or save no longer refers to them. The dialog swap is posted
     * to the main-thread handler, because the result may come from another thread.
     */
    void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so onPrepareDialog runs
                    // afresh the next time it is shown.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and dims it with secondaryColor. SHUFFLE keeps the
     * current drawable and tints it with primaryColor. Any other mode gets the dimmed icon and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, then
     * updates the indicator, saves the mode and shows the toast. The activity's playlist is
     * reshuffled whenever SHUFFLE is chosen. The service's playlist is reshuffled only when it has
     * no local playlist to compare with or when hasSameOrder reports a different order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Save it for next time.
        SharedPreferences preferences = getPlayerPreferences();
        // Saved under "PLAYLIST_MODE" with commit, which writes synchronously, so getShuffleMode
        // reads the new mode at once.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu paths pass null here, so only the toolbar indicator toggle shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed. ONE_TRACK shows the repeat-one icon. ALL_TRACKS
     * shows the plain icon. Both active modes end tinted with primaryColor, because the final
     * setColorFilter call replaces the theme color set just before. Unknown modes get the dimmed
     * icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, then updates the indicator and
     * saves it under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save it for next time.
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back or outside dismissal, which fires neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * its playlist is ours, so playback of another screen's playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty. Otherwise checks that the
     * file at the service's item path exists.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();
    }

    /**
     * True for any non-null url that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null url counts as new.
     */
    private boolean isNewLastBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Needed on Android M and later before a sound setting can be changed. The pending code and
     * index are saved first, so onActivityResult can resume after the user returns from the
     * system's write-settings page for this package.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingPermissionValue = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.brirenex.laguikon"));
                            startActivityForResult(intent, REQUEST_SETTINGS_FOR_RINGTONE_CODE);
                        }
                        break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = REQUEST_DEFAULT_VALUE;
                            pendingPermissionValue = PERMISSION_DEFAULT_VALUE;
                        }
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = REQUEST_DEFAULT_VALUE;
                    pendingPermissionValue = PERMISSION_DEFAULT_VALUE;
                }
            });
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track
     * selected when the service is already playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded or expanded playlist to the service. When the service holds a
        // playlist that does not match the activity's field and is not isSameAs the new one,
        // nothing is handed over. If it is isSameAs the new one, the new playlist's current index
        // is set from the service's playlist. For example, with the service's index at -1 and its
        // current item found at position 4 of the new playlist, that playlist's current index
        // becomes 4.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is trusted only when its item is the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first as an item and then by uri.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                // Copies the service's playback state, so the list can mark the playing row before
                // any broadcast arrives.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist, or when its playlist matched or was
            // reconciled above. startIndex is reset as every other hand-over does.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String text) {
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

    /**
     * A color of -1 asks for the toolbar theme's text color. If that theme attribute does not
     * resolve, primaryColor keeps its previous value. secondaryColor is the theme's inactive
     * variant of primaryColor, or primaryColor itself without a theme. The transport controls and
     * times take the primary color, and the shuffle and repeat indicators start with the secondary
     * one.
     */
    private void applyColorTheme(int color)
    {
        if (color == -1)
        {
            int resAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resAttr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, resAttr));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        secondaryColor = this.primaryColor;
        int resAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resAttr != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, resAttr),
                    this.primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) { textView.setTextColor(this.primaryColor); }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * gives an item, and that the item is not a live stream. Each failed check shows its own
     * toast. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsRingtone(int index, int type)
    {
        if (isExternalStorageMounted()) {
           if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs a phone radio, but notification and alarm sounds do
                        // not, so only TYPE_RINGTONE is refused on devices without one.
                        if (isCellularAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            serviceIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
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
     * Selects and starts a track. The item comes from the adapter, so without an adapter or an
     * item at that index nothing happens. The service gets our playlist first, so the play
     * intent's TRACK_INDEX refers to these rows.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);         // ensure service is using the current playlist
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the title view makes bindSeekBar treat the title as stale and show the
            // service's now-playing text.
            trackTitleView = null;
            // While unbound, the play intent also binds. The connection callback then runs
            // bindSeekBar, so the method returns early here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            bindSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException with the value in the message.
     */
    private String getRingtoneTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Sets the status text shown as the track title.
     *
     * @param status the text that explains what's happening.
     */
    private void setTrackTitle(String status) {
        // Stored before the view lookup, so the text survives in the saved state even when the
        // view is not there yet.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays. A placeholder playlist carrying the
     * current modes is published through setCurrentPlaylist first, then the manager is asked to
     * expand and save. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542576.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio542576_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.key = PlaylistId;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio542576_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio542576_track_files);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio542576_track_titles);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio542576_track_descriptions);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio542576_track_types);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", PlaylistFilename);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgressAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its playlist
     * afterwards, then restores the saved scroll row. Pending auto-play starts only when the
     * service is stopped, or paused on a different playlist, so a paused matching playlist is not
     * restarted. autoPlayTrack is consumed even when nothing plays.
     */
    private void refreshList() {
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio542576));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (autoPlayPending) {
                    boolean sameAsPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !sameAsPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed-name preferences file for the shuffle and repeat modes. The scroll row uses
     * getPreferences, which is tied to this activity's class.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.brirenex.laguikon.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back to the playlist, then the service, then OFF only when no preferences are
     * returned. Otherwise loadSavedRepeatMode already defaults to OFF, so the saved value always
     * wins.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then the local playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when none is saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row. -1, when no row is fully visible, is stored as 0. The
     * playback state name and the current index are saved alongside when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = index != -1 ? index : 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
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

    /**
     * Looks the seek bar up if needed and zeroes it and the elapsed time, leaving the total time
     * and the title as they are.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service's playlist isSameAs ours, whether or not it is playing at the
     * moment.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M apps could write system settings without asking, so the check passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Treats a missing TelephonyManager as available and reports false only for PHONE_TYPE_NONE, a
     * device with no phone radio.
     */
    private boolean isCellularAvailable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh icon with a progress view when the menu item exists. Otherwise it only
     * records the request, and onCreateOptionsMenu starts the spinner later.
     */
    private void startProgressAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Restores the refresh icon and drops any deferred request.
     */
    private void stopProgressAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Syncs the seek bar and the times with the service. With our playlist current, the bar is
     * enabled and sized to the track's duration, the title is taken from the service if it was
     * stale or showed no-track, and the once-a-second updater starts while playing. Otherwise
     * everything resets to 0:00 and the no-track title, and the rows are refreshed so none stays
     * marked as playing.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                String text;
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is missing, null or shows no-track, so an
                    // error message set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    // The duration comes from the service again, and -1 shows as 0:00 just like
                    // the position.
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        text = TimeFormatter.format(pos);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only when our playlist is the service's.
                        // Programmatic setProgress calls by the updater come in with fromUser
                        // false and are ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                String timeString = TimeFormatter.format(progress);
                                setCurrentTimeText(timeString);
                            }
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
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist before the SAVE
     * intent, which names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542576.PlaylistManager.action.SAVE",
            null, this, Audio542576_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", PlaylistFilename);
        Audio542576_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both indicators follow the saved or fallback modes, not necessarily the current playlist's
     * fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops the blink timer and leaves the time visible, in case the last tick hid it. Nothing
     * happens while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneOption && isCellularAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio542576_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS_FOR_RINGTONE_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != REQUEST_DEFAULT_VALUE &&
                        pendingPermissionValue != PERMISSION_DEFAULT_VALUE) {
                    ensureStoragePermission(pendingRequestCode, pendingPermissionValue);
                }
            } else {
                pendingRequestCode = REQUEST_DEFAULT_VALUE;
                pendingPermissionValue = PERMISSION_DEFAULT_VALUE;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (R.id.play == id) {
                if (audioService != null) {
                    // The service gets our playlist before the play action, so TRACK_INDEX, the
                    // current index or 0 without a playlist, means the same row here.
                    audioService.setPlaylist(playlist);         // ensure service is using the current playlist
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (R.id.pause == id) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            } else if (R.id.stop == id) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            } else if (R.id.prev == id) {
                // When our playlist is the service's, the service moves to the previous track.
                // Otherwise only the local selection moves and the rows redraw, with no playback
                // started.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                    startService(prevIntent);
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
            } else if (R.id.next == id) {
                // Same split as previous: advance through the service when it plays our playlist,
                // otherwise advance the local selection with the MANUAL reason.
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(nextIntent);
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
            } else if (R.id.indicator_shuffle == id) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (R.id.indicator_repeat == id) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: // set ringtone
                    // Each sound choice first needs write-settings access on Android M and later.
                    // The storage step follows directly when that is already granted, or after the
                    // settings screen.
                    if (ringtoneOption) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_AUTO_RING_CODE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_AUTO_RING_CODE, index);
                        }
                    }
                    break;
                case 2: // set notification
                    if (notificationOption) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_AUTO_NOTIFY_CODE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_AUTO_NOTIFY_CODE, index);
                        }
                    }
                    break;
                case 3: // set alarm
                    if (alarmOption) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_AUTO_ALARM_CODE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_AUTO_ALARM_CODE, index);
                        }
                    }
                    break;
                case 4: // share
                    if (shareOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2;
                            if ((item2 = playlist.getItem(index)) != null) {
                                String shareText = describeTrack(item2);
                                // describeTrack always returns the formatted listening_to text, so
                                // this app-name fallback applies only if that format gives an
                                // empty string.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        ActivityStringHelper.getAppName(this, appNameResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
                case 6: // show track info
                    if (playlist != null) {
                        AudioItem item2;
                        if ((item2 = playlist.getItem(index)) != null) {
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // it to choose and start the info fetch.
                            pendingTrackItem = item2;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isRemote()) {
                            // Download-and-play applies only to remote, non-live items. The play
                            // intent is wrapped in a PendingIntent that the cache service fires
                            // once the download ends.
                            if (!item2.source.isLive()) {
                                int intentId, pendingId;
                                // Two different request codes keep the load and play
                                // PendingIntents from matching each other or an earlier one.
                                // PendingIntents that compare equal and share a request code are
                                // reused by the system.
                                intentId = IdGenerator.next();
                                pendingId = IdGenerator.next();
                                Playlist tempPlaylist = playlist;
                                String title = item2.title;
                                Intent playIntent = new Intent(
                                    "com.brirenex.laguikon.audio.action.PLAY",
                                    null, this, AudioService.class);
                                playIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                                if (tempPlaylist != null) {
                                    playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID",
                                        tempPlaylist.id);
                                }
                                playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio542576_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.brirenex.laguikon.extra.TITLE", title);
                                }
                                // The play intent also carries a PendingIntent that loads this
                                // playlist from its file, along with the manager's action prefix.
                                Intent managerIntent = Audio542576_PlaylistManager.createLoadIntent(
                                    this, PlaylistFilename);
                                PendingIntent loadIntent = PendingIntent
                                    .getService(this, pendingId, managerIntent, 0);
                                playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                                PendingIntent playPending = PendingIntent
                                    .getService(this, intentId, playIntent, 0);
                                if (playPending != null) {
                                    // With a bound cache service the download is requested
                                    // directly. Otherwise a DOWNLOAD intent with AUTOPLAY true
                                    // carries the same play PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.downloadItem(item2.uri, false, true, // download and play
                                                                   playPending);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                            "com.brirenex.laguikon.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", item2.uri);
                                        downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT",
                                            playPending);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12: // queue
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isRemote()) {
                            if (!item2.source.isLive()) {
                                // Queues a download without auto-play, through the bound service
                                // or a DOWNLOAD intent with AUTOPLAY false.
                                if (cacheService != null) {
                                    cacheService.requestDownload(item2.uri);
                                } else {
                                    Intent cacheIntent = new Intent(
                                        "com.brirenex.laguikon.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13: // cancel
                    // Cancelling needs the bound cache service, so nothing happens while it is
                    // unbound.
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case 14: // play
                case 15: // play (alternate text)
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only when the service plays our playlist and canPlayAt
                    // accepts the row.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.canPlayAt(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.canPlayAt(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18: // reset
                    // Reset rewinds playback to 0 when the service plays this row's playlist, and
                    // sets the row's stored progress to 0 through setProgress2. The rows redraw
                    // only when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean requery = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayAt(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            requery = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                                requery = true;
                            }
                        }
                        if (requery) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete
                    if (playlist != null) {
                        AudioItem item2;
                        if ((item2 = playlist.getItem(index)) != null) {
                            // Deletes the cached copy through the bound service, or with a DELETE
                            // intent while it is unbound.
                            if (cacheService == null)
                            {
                                Intent intentToDelete = new Intent(
                                    "com.brirenex.laguikon.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intentToDelete.putExtra("com.brirenex.laguikon.extra.FROM_URI", item2.uri);
                                startService(intentToDelete);
                            } else {
                                cacheService.deleteItem(item2.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen: the controls stub and listeners, the list and restored state. It
        // then chooses how the playlist is obtained: built from resources now, loaded from the
        // saved file, or awaited from a load or expansion already running in the manager.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542576_activity_title);

        // The controls live in a ViewStub that is inflated with music_controls. Setting NO_ID
        // keeps the stub's own id on the inflated root, which onToolbarSwatchReady looks up as a
        // LinearLayout.
        ViewStub mediaControls = (ViewStub)findViewById(R.id.music_controls);
        if (mediaControls != null) {
            mediaControls.setLayoutResource(R.layout.music_controls);
            mediaControls.setInflatedId(View.NO_ID);
            View inflated = mediaControls.inflate();
            if (inflated == null) {
                mediaControls.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }
        findViewById(R.id.stop).setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) { shuffleIndicator.setOnClickListener(this); }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) { repeatIndicator.setOnClickListener(this); }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ActivityStringHelper.getAppNameResId(this);
        }

        boolean shoutcastEnabled = false;
        // Restores the track-info dialog, the title, the spinner and the menu state. A restored
        // pending item also counts as a dialog in progress.
        if (savedInstanceState != null) {
            shoutcastEnabled = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = shoutcastEnabled;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) { shoutcastEnabled = true; }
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not repeat auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Only when the manager is not already loading or expanding does this screen pick the
        // source itself. Otherwise it waits for the manager's broadcasts.
        if (!Audio542576_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio542576_track_types,
                R.array.Audio542576_track_files);

            if (playlistExpandable) {

                // The saved playlist is accepted if it is at most 86,400,000 ms, 24 hours, old. A
                // maximum age of 0 accepts any age, which is used when a track-info dialog is
                // being restored.
                needRefreshAction = true;

                // Tries to load the saved playlist.
                loadPlaylist(!showingTrackInfo && !shoutcastEnabled ?
                    86400000L : 0L);

            } else {

                // Can't be expanded. Use the resources to create the playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Resources that cannot be expanded are turned into the playlist directly, with
                // the saved modes, and shown at once.
                expander.key = PlaylistId;
                Playlist.PlaylistExpander resourceExpander = expander.withTracks(this,
                        R.array.Audio542576_track_files,
                        R.array.Audio542576_track_titles,
                        R.array.Audio542576_track_descriptions,
                        R.array.Audio542576_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();

            }
        } else {

            // On a fresh start during a manager run, the refresh action is offered exactly when
            // the resources are expandable. Restored state already holds both values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio542576_track_types,
                        R.array.Audio542576_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the spinner for an expansion started earlier.
            if (Audio542576_PlaylistManager.isExpanding(this)) {
                startProgressAnimation();
            }

        }

        // Makes the volume keys change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies swatch
        // colors.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                    // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState
                    // can read its scroll.
                    trackInfoView = LayoutInflater.from(
                            this).inflate(R.layout.audio_track_info, null);
                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }
                break;

            case GETTING_TRACK_INFO_DIALOG: {
                    ProgressDialog progressDialog;
                    dialog = progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog stops the running fetch and removes the
                    // dialog, so the next request starts fresh.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                    });
                }
                break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItem menuItem = shareMenuItem;
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startProgressAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends with the three-argument menu method of the base activity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding, so the list can return to it when the
                // new playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.share:
                String message = "";
                // The share text prefers the service's now-playing text, left out when it is the
                // no-track string, plus the uri of a remote current item. Without a track it
                // describes the playlist's current item, and finally falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                        ActivityStringHelper.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                processed = true;
                break;

            case R.id.shuffle_mode_off:
                // The shuffle choices leave processed false, so super also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                processed = true;
                break;

            default:
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list row and playback state are saved whenever the screen leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section of the info dialog, with its heading, rule and text, shows only when
            // its string is non-empty. The title falls back to a "no title" string.
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null &&
                        trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out.
                            // Scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Chooses a loader by item kind. Live streams use the network loader, unless their uri
            // matches lastBadHtml, in which case empty stream info is shown. Assets are read
            // through a file descriptor, and everything else by path.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewLastBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoLoader task = new TrackInfoLoader(new Audio542576StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                final TrackInfoListener receiver = new Audio542576TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(receiver);
                    trackInfoTask = task;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins a non-empty playlist folder and the item's uri, for
                        // example folder "music" and uri "a.mp3" give "music/a.mp3". An empty or
                        // missing folder leaves just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(receiver);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch. The removal is posted instead of
            // done inside this prepare callback.
            if (handler != null) { handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }); }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuParent;
        SubMenu subMenu;

        subMenuParent = menu.findItem(R.id.shuffle_mode);
        if (subMenuParent != null) {
            subMenu = subMenuParent.getSubMenu();
            if (subMenu != null) {
                int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        subMenuParent = menu.findItem(R.id.repeat_mode);
        if (subMenuParent != null) {
            subMenu = subMenuParent.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_AUTO_RING_CODE:
            case REQUEST_AUTO_NOTIFY_CODE:
            case REQUEST_AUTO_ALARM_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case REQUEST_AUTO_RING_CODE:
                            setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                            break;

                        case REQUEST_AUTO_NOTIFY_CODE:
                            setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                            break;

                        case REQUEST_AUTO_ALARM_CODE:
                            setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Always clear pending requests
        pendingRequestCode = REQUEST_DEFAULT_VALUE;
        pendingPermissionValue = PERMISSION_DEFAULT_VALUE;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            switch (Audio542576_PlaylistManager.readStatus(this)) {
                case EXPANDED:
                    expandPlaylist();
                    break;

                case SAVED:
                    loadPlaylist(86400000L);
                    break;

                default:
                    break;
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.brirenex.laguikon.audio.action.START",
                null, this, AudioService.class);
            startIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.brirenex.laguikon.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                "com.brirenex.laguikon.Audio542576.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brirenex.laguikon.Audio542576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brirenex.laguikon.Audio542576.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brirenex.laguikon.Audio542576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brirenex.laguikon.Audio542576.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        bindSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio542576_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopProgressAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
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
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's
     * playlist with the saved modes and hand it to the service. NOT_LOADED starts an expansion. An
     * ERROR with ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean hadSamePlaylist = true;
            if ("com.brirenex.laguikon.Audio542576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist is replaced: false when no service is bound, or when
                // the service holds a playlist that isSameAs does not match to ours. The
                // service-side hand-over below needs a bound service, which this guarantees.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    hadSamePlaylist = false;
                }
                // The saved modes are read before the switch and override whatever modes the
                // loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio542576_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded playlist is saved again straight away, with the saved modes
                    // applied.
                    savePlaylist();
                    if (hadSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The seek bar is rebound and paused blinking restored, because the service's
                    // playlist may now be the one shown here.
                    bindSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.brirenex.laguikon.Audio542576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.brirenex.laguikon.Audio542576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    hadSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio542576_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Like the load path, but the expansion was already saved by the manager, and
                    // the spinner stops whether or not a playlist came back.
                    if (hadSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopProgressAnimation();
                return;
            }
            // Only an ERROR action is inspected, and only the ERROR_EXPANDING status changes
            // anything. PLAYLIST_SAVED needs no reaction.
            if (!"com.brirenex.laguikon.Audio542576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brirenex.laguikon.Audio542576.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws for a status string that is not a constant
                    // name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopProgressAnimation();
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
     * Updates the controls from AudioService broadcasts. Each broadcast is ignored unless the
     * service's playlist isSameAs ours, so another screen's playback does not touch this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
                intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button and zeroes the position.
                // Stopped resets the bar and blanks the title unless it shows no-track. Playing
                // rebinds the bar, which starts the updater. Paused shows play and starts
                // blinking. The rows always redraw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        bindSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra defaults to 0 when it is missing.
            if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string. Text arriving while the service is
                // stopped is blanked, unless the title already shows no-track.
                String text = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is received but changes nothing. ERROR shows its message in the title
            // when one is present.
            if (!"com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Brings the cache entries of the playlist's items in line with the files on
     * storage and with the player's current state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services the task reads. Everything in doInBackground
         * goes through it.
         */
        Audio542576 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands as the
                    // current item, so the areSame test below matches no row of this playlist.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = AudioItem.areSame(item, currentItem);
                            if (activity.cacheService.isItemInCache(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filename))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED remote, non-live item is asked
                                // for again. A PLAYING or STREAMING entry that is not the current
                                // item on our playlist becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the entry is
                            // left alone.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the pinning pass runs. Entries that
                    // need no change skip the changed flag through continue.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isItemInCache(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {}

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
