/*
 * Shows a playlist of audio tracks with transport controls (play, pause, stop, previous, next,
 * shuffle, repeat and a seek bar) and drives a separate AudioService. Commands go to the service
 * as start intents, and the activity reads the service's state directly through a reference taken
 * from its binder. The playlist is either built at once from resource arrays or loaded and
 * expanded by Audio542521_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers the
 * receivers; onStop releases them and saves an expandable playlist. Track details are fetched in
 * the background: showDialog(3) shows a progress dialog, onPrepareDialog starts a task, and its
 * listener posts back to uiHandler, which swaps the progress dialog for dialog 2. Shuffle and
 * repeat choices are stored in SharedPreferences, and those stored values take priority over the
 * modes carried by a playlist.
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
 * Audio player activity that lists the tracks of a playlist and controls
 * playback through the bound {@link AudioService}.
 */
public class Audio542521 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one checker; it is used only by
     * isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentHelper =
            new AndromoActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when the swatch supplies a background other than -1, and
     * painted onto the music controls container.
     */
    private int toolbarColor;
    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it back to null, and a null
     * value makes updatePlaybackUi reload the now-playing text from the service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app-name resource has not been resolved yet; onCreate resolves it once, and
     * both share paths use it for the fallback "listening to" text.
     */
    int appNameResId = -1;
    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's instance
     * when the two are the same list, so that both sides then share one current index and shuffle
     * order.
     */
    private Playlist playlist;
    /**
     * Taken straight from the binder in onServiceConnected. It is null until the first connection
     * and again after onDestroy, which is why every caller checks it first.
     */
    private AudioService playerService;
    private AudioCacheService cacheService;
    private CacheBinding serviceBinder;
    private boolean cacheBound;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, by whichever of onServiceConnected or refreshPlaylistView runs with both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Permission type 1, 2 or 3 (ringtone, notification, alarm) and the item position waiting on a
     * permission answer; -1 means nothing is pending. Both are stored before any dialog or system
     * request so the callbacks know what to finish.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Last text shown as the track title. It is kept even when the title view is missing, saved in
     * instance state, and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    private AudioServiceReceiver playerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors start at the same placeholder and are replaced in applyThemeColors, which
     * onCreate calls before the indicators are first drawn.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private SeekBar seekBar;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheTask;
    /**
     * serviceBound and serviceStarting together stop onStart from binding twice. serviceStarting
     * is set when a bind is requested and cleared in onStop alongside serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches for the item context menu and the share action. They are consulted both
     * when the menu is built and again when an entry is chosen.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    private boolean blinkToggle = false;
    /**
     * Created with the activity, so it posts to the main thread. Background task listeners use it
     * to touch dialogs and fields safely from the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Each tick flips the current-time label between visible and invisible, making it blink while
     * playback is paused. blinkToggle holds the visibility to apply on the next tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkToggle ? View.VISIBLE : View.INVISIBLE);
                blinkToggle = !blinkToggle;
            }
        }
    });
    /**
     * Set when a refresh animation was requested before the options menu existed.
     * onCreateOptionsMenu starts the animation once refreshItem is known, and the flag is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, that is, while a
     * configuration change is tearing the activity down.
     */
    private boolean configChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private int lastRotation = -1;
    /**
     * Request to play the first track once the service and playlist are ready. onCreate resets it
     * to false, and refreshPlaylistView and onServiceConnected clear it after use.
     */
    private boolean autoPlayOnStart;
    private MenuItem refreshItem;
    /**
     * Self-scheduling updater: each run copies the service position into the seek bar and time
     * label, then reposts itself 1000 ms later only while the service reports playing. A pause
     * therefore ends the loop after one more tick, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int pos = playerService.getPosition();
                    // A position of -1 means the service has none to report, so the label shows
                    // "0:00" instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * True when the resource track list needs the playlist manager to expand it. It chooses
     * between loading and expanding through the manager and building the playlist directly, and it
     * also decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Item whose details are being fetched; it is non-null while progress dialog 3 is up. It is
     * saved as a parcelable so a recreated activity knows a fetch was in progress.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running detail fetch. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by each completion path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URI equal to this value makes shouldFetchShoutcastInfo return false, so the live-stream
     * fetch is skipped. It is saved under the key "LastBad7Html", which onCreate reads back.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be shown. It is cleared by the OK button or by cancel, and
     * it makes onCreate ask for a fresh playlist load.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Text of each track-info section. An empty or null value hides that section's heading,
     * divider and text. The values are written by setTrackInfo or the TrackInfoListener and
     * survive recreation through instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Connection to AudioService. On connect it first syncs the controls, then reconciles the two
     * playlists, then starts any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef holds the service; get() can yield null, which the playlist step below
            // checks before use.
            ServiceBinder binder = (ServiceBinder) service;
            playerService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI is synced before the playlist step, so the seek bar and title reflect the
            // service even when this activity has no playlist yet.
            updatePlaybackUi();
            // The blink is restored only when the service holds this activity's playlist and is
            // paused.
            if (playerService != null && isCurrentPlaylistPlaying()
                    && playerService.getState() == AudioService.PlaybackState.Paused) {
                startStatusBlink();
            }
            // Reconciliation: a non-empty service playlist equal to ours is adopted so both sides
            // share one instance; a missing or empty one is replaced by ours; a different
            // non-empty one is left playing untouched.
            if (playlist != null && playerService != null) {
                Playlist serviceListSet = playerService.getPlaylist();
                if (serviceListSet != null && serviceListSet.size() != 0) {
                    if (playlist.isSameAs(serviceListSet)) {
                        // Use the playlist instance that is set in the AudioService.
                        playlist = serviceListSet;
                        // startIndex 0 and autoStart off mean that handing over a playlist does
                        // not itself start playback; playback begins only through an explicit play
                        // intent.
                        playerService.startIndex = 0;
                        playerService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceListSet);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoStart(false);
                }

                // An explicit track index wins over autoPlayOnStart. Both flags are cleared here,
                // so the autoplay runs at most once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playerService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It selects the shared "audio_cache.dat" file and then
     * passes this activity's own cache file name to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio542521_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBinder is cleared too, so nothing keeps a stale binding handle.
            cacheBound = false;
            serviceBinder = null;
        }
    };

    /**
     * Builds the share text for an item. A non-empty title gets a parenthesised list of whichever
     * of album, artist and year are present, and remote items also get their URI; without a title
     * the URI alone is used. The result is always wrapped in the listening_to string, so a null
     * item yields that string around "".
     */
    private String getNowPlayingText(AudioItem item) {
        String str = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumName = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Worked example: title "Song", no album, artist "Band", year "1999" gives "Song
                // (Band, 1999)"; title "Song" with only an album "LP" gives "Song (LP)".
                boolean hasInfo = hasAlbum || hasArtist || hasYear;
                if (hasInfo) {
                    title += " (";
                    // The branches only decide which of the present parts come first, so no
                    // leading comma appears when album or artist is missing.
                    if (hasAlbum) {
                        title += albumName;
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
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                str = title;
            } else {
                // Titleless items fall back to the URI, whether or not they are remote; an empty
                // URI leaves str as "".
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    str = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * Final step before setting a ringtone, notification or alarm sound. It records the pending
     * request and checks WRITE_EXTERNAL_STORAGE. When the permission is missing it asks (through a
     * rationale dialog when the system recommends one) and returns, leaving the work to
     * onRequestPermissionsResult. When granted it starts the service at once.
     */
    private void requestStoragePermissionAndSet(int type, int itemPosition) {
        pendingPermissionType = type;
        pendingItemIndex = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // In the rationale dialog, OK issues the system request with pendingPermissionType
                // as its request code; Cancel, back or touching outside clears the pending state.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio542521.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
                return;
            }
            // The request code equals the type (1 to 3), which is how onRequestPermissionsResult's
            // cases find the right sound type.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Permission type maps to sound type: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4
        // (alarm), matching getTypeLabel's cases. Any other type starts nothing.
        switch (type) {
            case 1:
                startSetRingtoneService(itemPosition, 1);
                break;
            case 2:
                startSetRingtoneService(itemPosition, 2);
                break;
            case 3:
                startSetRingtoneService(itemPosition, 4);
                break;
            default:
                break;
        }
        // The pending state is cleared only on this immediate path; the request paths above leave
        // it for the permission or dialog callbacks to clear.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a file no older
     * than maxAgeMillis. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver expand the playlist from resources instead.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542521.PlaylistManager.action.LOAD", null, this,
                Audio542521_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542521_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream. With real stream info, the song title is
     * appended to the item title and a five-line listener and bitrate summary is built; otherwise
     * only the item title is used. Artist, album and year are blanked, so dialog 2 hides those
     * sections.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // The empty info is recognised by reference, so only the exact instance returned by
        // ShoutcastInfo.empty() counts as empty.
        if (info != null && info != ShoutcastInfo.empty()) {
            String sep = System.getProperty("line.separator");
            // Example: item "Radio X" and song "Tune" give "Radio X", a blank line, then "Tune";
            // an empty song title leaves just "Radio X".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + sep + sep + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(sep)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(sep)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(sep)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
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
     * Completion path for the live-stream lookup, which may arrive off the main thread. Task state
     * is cleared at once, and the dialog swap is posted to uiHandler: the progress dialog is
     * removed, the fields are filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // builds it anew and onPrepareDialog starts a new fetch.
                    Audio542521.this.removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio542521.this.showDialog(2);
                    shouldFetchShoutcastInfo(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon in the inactive color; SHUFFLE keeps the current
     * icon and tints it active; any other value resets to the inactive look and returns before the
     * shared tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, persists it as PLAYLIST_MODE for
     * readSavedShuffleMode, refreshes the indicator and shows the message only when it is
     * non-empty; the options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only if its order differs from ours or we have
            // none. When onServiceConnected has made both the same instance, hasSameOrder should
            // hold, so the list shuffled just above is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
     * repeat icon active; any other value resets to the inactive look and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Mirrors setShuffleMode for repeat: the service is updated first, then the playlist, the
     * indicator, the REPEAT_MODE preference, and finally an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both OK and Cancel, so callers must branch on the which argument
     * (BUTTON_POSITIVE versus others). Back or touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Exactly one of play or pause is visible. Pause shows only when the caller says playing and
     * the service's playlist is ours, so another list playing elsewhere still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path that
     * getItemPath maps it to exists on disk.
     */
    private boolean isCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * False for a null URI or for the URI remembered in lastBadHtml.
     */
    private boolean shouldFetchShoutcastInfo(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Sends the user to the system screen that grants this package permission to modify system
     * settings, using request code 50, which onActivityResult handles. Any choice other than OK
     * clears the pending state.
     */
    private void requestWriteSettingsPermission(int type, int itemPosition) {
        pendingPermissionType = type;
        pendingItemIndex = itemPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.brirenex.laguikon"));
                                Audio542521.this.startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Points the player service at the given playlist, keeping the current
     * track when the service already plays a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers set the playlist field to newPlaylist before calling, so the matches check
        // compares the service's list against the new one.
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service plays a different list that is not the same as the new one
                // either, the method returns without handing anything over, and that playback
                // continues untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when it still points at the
                    // service's current item; otherwise the item is looked up in the new list by
                    // identity, then by URI. Example: a list reordered by a reload whose playing
                    // item moved from index 2 to index 5 is found at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1 when the item is absent, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's play state; when the service had no list,
                // newPlaylist is handed over without this step.
                newPlaylist.playbackState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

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
     * Recolors the controls. An activeColor of -1 means the color is derived from the toolbar
     * theme's text color; that lookup failing keeps the previous value. inactiveColor comes from
     * the theme when one resolves, otherwise equals the active color. Transport buttons and time
     * labels get the active color and the mode indicators the inactive one, so
     * updateModeIndicators must run afterwards to show an enabled mode.
     */
    private void applyThemeColors(int activeColor) {
        if (activeColor == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, themeRes));
            }
        } else {
            this.activeColor = activeColor;
        }
        inactiveColor = this.activeColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, attr),
                    this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid position, a non-null item, a non-live
     * source, and telephony when setting a ringtone. Any failure shows a long toast and returns.
     * Otherwise SetRingtoneService is started with the item, the playlist folder and the sound
     * type.
     */
    private void startSetRingtoneService(int position, int setType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(setType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs a phone radio; notification and alarm sounds are
                    // still allowed on devices without one.
                    if (!isPhoneCapable() && setType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM",
                            selectedItem);
                    intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE",
                            setType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(setType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays one track. It marks the index in the playlist, reads the item from the adapter, and
     * needs both an item and a service. It then hands the playlist to the service with autostart
     * off and sends the play intent through startService, so the service outlives this binding.
     */
    private void playTrack(int currentTrackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(currentTrackIndex);
        }

        Playlist currentPlaylist = playlist;

        // The item comes from the adapter rather than the playlist, so an index outside the
        // adapter's range plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(currentTrackIndex) : null;
        if (audioItem != null && playerService != null) {
            playerService.setPlaylist(currentPlaylist);
            playerService.startIndex = 0;
            playerService.setAutoStart(false);

            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", currentTrackIndex);

            startService(intent);

            // Clearing the cached view makes updatePlaybackUi reload the now-playing text for the
            // new track instead of keeping the old title.
            trackTitleView = null;

            // If the connection is not up yet, the same intent is bound; onServiceConnected then
            // refreshes the UI, so this call returns without doing it.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Yields "audio_event", built by lower-casing "Audio".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sound types 1, 2 and 4 map to ringtone, notification and alarm labels. Any other value
     * throws IllegalArgumentException, so callers pass only these three.
     */
    private String getTypeLabel(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * statusText is updated before the view lookup, so instance state and the no_track checks see
     * the new text even if the view is missing.
     */
    private void setTrackTitle(String songName) {
        this.statusText = songName;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(songName);
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. An empty playlist shell carrying
     * the key, source, current modes and class-name id is published as the manager's current
     * playlist. The resource ids, the file name and the save flag travel in the EXPAND intent. The
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.brirenex.laguikon.Audio542521.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio542521_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio542521/playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio542521_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio542521_track_files
        );
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio542521_track_titles);
        intent.putExtra(
                "com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio542521_track_descriptions
        );
        intent.putExtra(
                "com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio542521_track_types
        );
        intent.putExtra(
                "com.brirenex.laguikon.PlaylistManager.extra.FILENAME",
                "Audio542521_playlist.json"
        );
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use and swapping the
     * playlist afterwards, then restores the scroll position. Autoplay starts only when the
     * service is stopped, or paused on a different list, so returning while our own list is paused
     * does not restart it.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio542521));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist == null || playerService == null) {
            return;
        }
        // The pending track index is cleared even when playback was not started, so it cannot fire
        // later.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(playerService.getPlaylist());
            if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // Without any pending autoplay the method returns without touching autoPlayOnStart.
            if (!autoPlayOnStart) {
                return;
            }
            boolean samePlaylist = playlist.isSameAs(playerService.getPlaylist());
            if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        }
        autoPlayOnStart = false;
    }

    /**
     * Named preference file for the persisted shuffle and repeat modes. The list scroll position
     * uses getPreferences instead, a separate per-activity file.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.brirenex.laguikon.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. readSavedRepeatMode returns OFF when the key is absent and null
     * only when there are no preferences, so the playlist and service fallbacks apply only in that
     * case. For example, a first launch yields OFF from the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (playerService != null) {
                result = playerService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same precedence as getRepeatMode; a first launch yields SEQUENTIAL from the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = readSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (playerService != null) {
                result = playerService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode result;
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf requires the stored text to be an exact constant name and throws
            // IllegalArgumentException otherwise; setRepeatMode stores mode.name(), which
            // satisfies this.
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        } else {
            result = null;
        }
        return result;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode result;
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            String playlistModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same rule as readSavedRepeatMode: the stored text comes from mode.name() in
            // setShuffleMode.
            result = Playlist.ShuffleMode.valueOf(playlistModeName);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Scrolls to the row stored as "listIndex", or to row 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row, mapping -1 (no row fully visible) to 0. When a playlist
     * exists it also stores its play state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * The seek bar is looked up if needed, because onStop clears it.
     */
    private void resetSeekViews() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True whenever the service holds a list the same as ours, whether that list is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return playerService != null
                && playlist != null
                && playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so it is treated as held;
     * from API 23 the user must grant it on the system settings screen.
     */
    private boolean canWriteSettings() {
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(Audio542521.this);
        } else {
            granted = true;
        }
        return granted;
    }

    /**
     * A missing telephony service counts as capable; only an explicit PHONE_TYPE_NONE means there
     * is no voice radio.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }

        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startStatusBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present, its action view becomes a progress spinner; without it, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean needProgress;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            needProgress = false;
        } else {
            // Start it once the refresh menu item exists
            needProgress = true;
        }
        startProgressWhenReady = needProgress;
    }

    /**
     * Clears the remembered request as well, so a later menu creation does not start a stale
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the controls with the service. The seek bar is looked up again each time, because
     * onStop clears it. When the service holds our playlist, the bar is enabled, the duration,
     * position, title and buttons are filled in, and the progress loop starts if playing.
     * Otherwise everything is reset to the idle state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (playerService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());

                    // The title is replaced only when no view is cached, no status exists, or it
                    // shows no_track, so an error message or newer broadcast text is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    String time;
                    int pos = playerService.getPosition();
                    // -1 from getPosition or getDuration is shown as "0:00" rather than formatted.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);

                    int duration = playerService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only touches by the user (fromUser) seek the service, so the updater's own
                // setProgress calls cannot feed back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                playerService.seekTo(progress);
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
                });

                updatePlayPauseButtons(playerService.isPlaying());
                return;
            }
            // Idle state: the bar is disabled and zeroed, the title shows no_track, the blink
            // stops, and the rows are refreshed so no row keeps a playing highlight.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopStatusBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is not put in the SAVE intent; it is published through setCurrentPlaylist
     * before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542521.PlaylistManager.action.SAVE", null, this,
                Audio542521_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542521_playlist.json");
        Audio542521_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Does nothing until setCurrentTime has found the label. Otherwise it stops the timer and
     * forces the label visible, so it is not left hidden mid-blink.
     */
    private void stopStatusBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            // Stop blinking and show the current time.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id for the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id for the row position; onContextItemSelected decodes both. An invalid
     * position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(
            ContextMenu menu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in
            // startSetRingtoneService.
            if (showRingtoneOption && isPhoneCapable()) {
                menu.add(1, itemPosition, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, itemPosition, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, itemPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, itemPosition, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542521_activity_title);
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
        // Delegates to the shared static checker with the "material" key.
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. The result code is not used; the
     * permission is checked again instead. If it is now held and a request is pending, the flow
     * continues into the storage-permission step; otherwise the pending state is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop go to the service as intents. Previous
     * and next go to the service only when it holds our list; otherwise they just move the local
     * current index and refresh the rows. Shuffle toggles between its two modes, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (playerService != null) {
                    // Our playlist is handed over first, so play always starts this activity's
                    // list, even if the service was on another.
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(playerService.getPrevAction(), null, this, playerService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle:
                // The current mode is read through getShuffleMode, so the stored preference
                // decides which way the toggle goes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Example: a stored ONE_TRACK becomes ALL_TRACKS, and the toast says all songs
                // repeat.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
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
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position from onCreateItemContextMenu; -1 falls through to
        // the superclass.
        int itemPosition = item.getItemId();
        if (itemPosition != -1) {
            switch (item.getGroupId()) {
                case 6: {   // Show track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Each sound-setting action first needs the write-settings permission. Without it
                // the user is sent to the system screen, and onActivityResult later continues into
                // the storage-permission step with the same type and position.
                case 1: {   // Set ringtone
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, itemPosition);
                        } else {
                            requestWriteSettingsPermission(1, itemPosition);
                        }
                    }
                    break;
                }
                case 2: {   // Set notification sound
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, itemPosition);
                        } else {
                            requestWriteSettingsPermission(2, itemPosition);
                        }
                    }
                    break;
                }
                case 3: {   // Set alarm sound
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, itemPosition);
                        } else {
                            requestWriteSettingsPermission(3, itemPosition);
                        }
                    }
                    break;
                }
                // Share sends plain text built by getNowPlayingText. It reports an error toast
                // instead when the playlist or the item is missing.
                case 4: {   // Share
                    if (showShareOption) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemPosition);
                            if (audioItem != null) {
                                String stream = getNowPlayingText(audioItem);
                                if (stream.length() == 0) {
                                    stream = getString(R.string.listening_to,
                                            ActivityStringHelper.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, stream);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Download and play. A PLAY intent for AudioService carries the track, player
                // type, playlist id, manager prefix, optional title and a PendingIntent that
                // reloads the playlist file. That intent is wrapped in a PendingIntent and given
                // to the cache as the autoplay action, either through the bound cache service or
                // by starting it.
                case 11: {  // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // Pending intents that differ only in extras and share a request code
                            // are treated as one, so distinct codes keep each track's extras.
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", itemPosition);
                            playIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                            playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio542521_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.brirenex.laguikon.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio542521_PlaylistManager.createLoadIntent(this,
                                    "Audio542521_playlist.json");
                            playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(
                                            audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.brirenex.laguikon.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.brirenex.laguikon.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getEventAction();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {  // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        // Downloads are offered only for downloadable, non-live items; live
                        // streams have no file to save.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling works only through a bound cache service; there is no intent
                // fallback.
                case 13: {  // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {  // Play
                    playTrack(itemPosition);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause, stop and reset act only when the service holds our list and canPlayAt
                // accepts the position.
                case 16: {  // Pause
                    if (playerService != null && playlist != null) {
                        boolean itemIsPlaying = playlist.isSameAs(playerService.getPlaylist())
                                && playlist.canPlayAt(itemPosition);
                        if (itemIsPlaying) {
                            playerService.startIndex = 0;
                            playerService.setAutoStart(false);
                            Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {  // Stop
                    if (playerService != null && playlist != null) {
                        boolean itemIsPlaying = playlist.isSameAs(playerService.getPlaylist())
                                && playlist.canPlayAt(itemPosition);
                        if (itemIsPlaying) {
                            playerService.startIndex = 0;
                            playerService.setAutoStart(false);
                            Intent intent = new Intent(
                                    playerService.getStopAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Reset seeks to 0 when the row's track is loaded, and clears the stored progress
                // for its URI through the cache service. The rows are redrawn only if one of these
                // actually happened.
                case 18: {  // Reset
                    if (playerService != null && playlist != null) {
                        boolean itemIsPlaying = playlist.isSameAs(playerService.getPlaylist())
                                && playlist.canPlayAt(itemPosition);
                        boolean changed = false;
                        if (itemIsPlaying) {
                            playerService.startIndex = 0;
                            playerService.setAutoStart(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(itemPosition), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(itemPosition), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {   // Remove downloaded file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.brirenex.laguikon.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Every handled group reports the event as consumed; unknown groups went to the
            // superclass above.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542521_activity_title);
        // NO_ID (-1) keeps the inflated root's own id instead of replacing it. When inflation
        // returns nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View controls = viewStub.inflate();
            if (controls == null) {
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        findViewById(R.id.stop).setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // playlistView and layoutManager are set here, before any playlist work, because
        // refreshPlaylistView and playTrack use them.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = ActivityStringHelper.getAppNameResId(this);
        }
        boolean keepTrackInfo = false;
        // Restores the fields written by onSaveInstanceState; the keys here must match the ones
        // used there.
        if (savedInstanceState != null) {
            keepTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = keepTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running also counts as keeping track info, which forces a
            // fresh playlist load below.
            if (gettingTrackInfoItem != null) {
                keepTrackInfo = true;
            }
            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = false;
        // If the manager is not already loading, the playlist is either loaded through the manager
        // (expandable case) or built at once from the resource arrays and shown.
        if (!Audio542521_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio542521_track_types,
                    R.array.Audio542521_track_files);
            if (playlistExpandable) {
                // The maximum file age is 86400000 ms, i.e. 24 hours; 0 is passed while track info
                // is shown or being fetched.
                needRefreshAction = true;
                // Do not reuse an old playlist file while track info is shown or being fetched
                loadPlaylistFromFile(!showingTrackInfo && !keepTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio542521/playlist_2";
                expander = expander.withTracks(this,
                        R.array.Audio542521_track_files,
                        R.array.Audio542521_track_titles,
                        R.array.Audio542521_track_descriptions,
                        R.array.Audio542521_track_types
                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                final boolean expandable = Playlist.isExpandable(this,
                        R.array.Audio542521_track_types,
                        R.array.Audio542521_track_files
                );
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            if (Audio542521_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the color from the toolbar theme; onToolbarSwatchReady
        // may apply a swatch color later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details and clears showingTrackInfo on OK or cancel. Dialog 3 is the
     * indeterminate progress dialog shown while details load. Cancelling it cancels the task and
     * removes the dialog, so the next request creates a new one and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:    // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:    // Progress dialog while fetching track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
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
     * Sets up the share and refresh actions. The refresh item is kept only when needRefreshAction
     * is set, and it is remembered in refreshItem so an animation requested earlier can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only the fetch task and references are dropped here; bindings and receivers were already
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        playerService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Refresh saves the scroll position first so restoreListPosition returns
     * to it after the rebuild. Share prefers the service's current track, then the playlist's
     * current item, then an app-name fallback. Both shuffle items return false, so the superclass
     * also gets them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // When the service has a track, the text is "listening to" plus the title, unless
                // the title is no_track; a remote item adds its URI.
                if (playerService != null && playerService.hasTrack()) {
                    String title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        // Unhandled or unconsumed items are passed to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause lets restoreListPosition bring back the row after a restart or a
        // playlist reload.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Dialog 2 fills each section (title, artist, album, year, stream info, description) and hides
     * the heading, divider and text of any empty one. Dialog 3 starts the detail fetch for
     * gettingTrackInfoItem, choosing the method by item kind; with no item it just removes itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live items use the stream-info loader, unless their URI is the one remembered in
                // lastBadHtml; in that case the empty info is shown at once without a network
                // request.
                if (item.source.isLive()) {
                    if (shouldFetchShoutcastInfo(item.uri)) {
                        gettingTrackInfoItem = item;
                        TrackInfoLoader task = new TrackInfoLoader(new Audio542521StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                // Shared by the asset and file tasks. It clears task state at once, then on the
                // main thread swaps the progress dialog for dialog 2 filled with the returned
                // tags. An empty tag title falls back to the item's title.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                trackInfoAlbum = info.album;
                                trackInfoArtist = info.artist;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                // Assets are read through a file descriptor opened from the playlist folder plus
                // the item URI.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder uses "a.mp3" alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // All other items are read from their URI by FileInfoTask.
                FileInfoTask streamTask = new FileInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog removes itself on the next main-loop
            // pass.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective modes; anything other than SHUFFLE
     * checks off, and anything other than ONE_TRACK or ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int selected = R.id.shuffle_mode_off;
                switch (getShuffleMode()) {
                    case SHUFFLE:
                        selected = R.id.shuffle_mode_on;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = shuffleMenu.findItem(selected);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int selected = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        selected = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selected = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(selected);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermissionAndSet and map to sound types 1,
     * 2 and 4. A denial or an empty result starts nothing. The pending state is cleared after
     * every request code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED manager status triggers
        // a new expansion, SAVED reloads a file up to 24 hours old, and any other status changes
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio542521_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs during a configuration change before the old instance is destroyed; onPause resets
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate restores. The in-flight item is stored only when present, and
     * the dialog's scroll offset is read live only while the dialog is showing; otherwise no
     * offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (gettingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        state.putString("LastBad7Html",
                lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle",       trackInfoTitle);
        state.putString("TrackInfoAlbum",       trackInfoAlbum);
        state.putString("TrackInfoArtist",      trackInfoArtist);
        state.putString("TrackInfoYear",        trackInfoYear);
        state.putString("TrackInfoShoutcast",   trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read on every start, so a preference change takes effect when the
        // screen returns.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // The START action binds with auto-create. Until onServiceConnected runs, the
        // updatePlaybackUi call at the end may find no usable service and show the idle state.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.brirenex.laguikon.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop clears
        // the fields, so repeated starts never register twice. Local broadcasts stay within this
        // process.
        if (playerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                broadcastManager.registerReceiver(playerReceiver, filter);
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
            IntentFilter filter = new IntentFilter(
                    "com.brirenex.laguikon.Audio542521.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542521.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.laguikon.Audio542521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.laguikon.Audio542521.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // An expandable playlist is saved on stop unless the manager is already saving.
        super.onStop();
        if (playlistExpandable && !Audio542521_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceStarting is reset with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (playerReceiver != null) {
            broadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With seekBar null, a pending progressUpdater tick finds no bar and does not reschedule
        // itself.
        trackTitleView = null;
        seekBar = null;
        stopStatusBlink();

        // Stop refresh animation if it's running
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch has no background; the foreground color is still applied, where -1
        // means the theme color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's current
     * playlist and re-apply the stored modes. They resync the service and redraw the list. A load
     * is saved back and refreshes the controls; an expansion stops the spinner. NOT_LOADED falls
     * back to expanding from resources, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.laguikon.Audio542521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service exists and either has no list or has one the same as our
                // previous playlist. Example: a service playing another activity's list gives
                // false, so that list is not replaced below.
                boolean playlistWasPlaying = !(playerService == null
                        || playerService.getPlaylist() != null
                        && !playerService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachedPlaylist = Audio542521_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    // The stored modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (playlistWasPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (playerService != null && isCurrentPlaylistPlaying()
                            && playerService.getState() == AudioService.PlaybackState.Paused) {
                        startStatusBlink();
                    }
                }
            } else if ("com.brirenex.laguikon.Audio542521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.brirenex.laguikon.Audio542521.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistWasPlaying = !(playerService == null
                        || playerService.getPlaylist() != null
                        && !playerService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio542521_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playlistWasPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.brirenex.laguikon.Audio542521.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf requires the extra to name a PlaylistStatus constant exactly; it
                    // throws otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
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
     * Reacts to AudioService broadcasts, but only while the service holds this activity's
     * playlist, so playback started from another list leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(act)) {
                final String stateName = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
                intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant exactly; valueOf throws for
                // an unknown or null name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, pause is shown early and the position resets to zero before
                    // the new track reports its own time.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekViews();
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        // On stop the title is blanked, unless it already shows no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each row's play state stays current.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(act)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.brirenex.laguikon.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(act)) {
                String songName = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked when the service is
                // stopped and a title is showing, matching the Stopped case above.
                if (songName == null || songName.length() == 0) {
                    songName = getString(R.string.no_track);
                } else {
                    if (playerService != null
                            && playerService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        songName = "";
                    }
                }
                setTrackTitle(songName);
            } else if ("com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(act)) {
                // Nothing to do
            } else if ("com.brirenex.laguikon.broadcast.ERROR".equals(act)) {
                String message = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with live playback. It
     * returns true when anything changed, so onPostExecute redraws the rows on the main thread.
     * The activity field must be set before execute, since doInBackground dereferences it without
     * a check.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        Audio542521 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null
                    && activity.cacheService != null) {
                // The cache settings are read once, so a whole pass uses the same values.
                final boolean enableFileCache = CacheSettings.isCacheEnabled();
                final boolean enableAutoDownload = CacheSettings.isAutoDownload();
                if (activity.playerService != null) {
                    boolean activeListIsPlaying
                            = activity.playlist.isSameAs(activity.playerService.getPlaylist());
                    // When another list is playing, an empty item stands in for the current one,
                    // so no row here is treated as current.
                    AudioItem playingItem
                            = activeListIsPlaying ? activity.playerService.getCurrentItem()
                            : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem streamItem = activity.playlist.getItem(i);
                        if (streamItem != null) {
                            String streamUrl = streamItem.uri;
                            boolean trackIsCurrent = AudioItem.areSame(streamItem, playingItem);
                            if (activity.cacheService.isItemInCache(streamUrl)) {
                                CacheItem item = activity.cacheService.getItem(streamUrl);
                                // A pinned entry is unpinned when caching is off or its file is
                                // missing.
                                if (item.pinned) {
                                    if (!(enableFileCache && activity.isCachedFile(item.filename))) {
                                        activity.cacheService.setItemFlag(streamUrl, false);
                                        changed = true;
                                    }
                                } else {
                                    // A downloaded, unpinned entry is pinned when caching is on
                                    // and its file exists; otherwise its state resets to NONE.
                                    // Either way the pass counts as changed.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (enableFileCache && activity.isCachedFile(item.filename)) {
                                            activity.cacheService.setItemFlag(streamUrl, true);
                                        } else {
                                            activity.cacheService.setItemState(streamUrl,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, queued downloadable non-live items are
                                // requested. Stale PLAYING or STREAMING marks on rows that are not
                                // current are set to STOPPED.
                                if (enableAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (streamItem.isDownloadable()
                                            && !streamItem.source.isLive()) {
                                        activity.cacheService
                                                .requestDownload(streamItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!(activeListIsPlaying && trackIsCurrent)) {
                                        activity.cacheService.setItemState(
                                                streamUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (activeListIsPlaying && trackIsCurrent) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setItemState(
                                                streamUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(
                                                streamUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    if (activity.playerService.isPaused()) {
                                        activity.cacheService.setItemState(
                                                streamUrl, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the pin and download reconciliation runs;
                    // playback states are not touched.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem streamItem = activity.playlist.getItem(i);
                        if (streamItem != null) {
                            String streamUrl = streamItem.uri;
                            if (activity.cacheService.isItemInCache(streamUrl)) {
                                CacheItem item = activity.cacheService.getItem(streamUrl);
                                if (item.pinned) {
                                    if (!(enableFileCache && activity.isCachedFile(item.filename))) {
                                        activity.cacheService.setItemFlag(streamUrl, false);
                                        changed = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (enableFileCache && activity.isCachedFile(item.filename)) {
                                            activity.cacheService.setItemFlag(streamUrl, true);
                                        } else {
                                            activity.cacheService.setItemState(streamUrl,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The rows are redrawn only for a finished, uncancelled pass that changed something
            // while the list view exists.
            if (!isCancelled() && result && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
