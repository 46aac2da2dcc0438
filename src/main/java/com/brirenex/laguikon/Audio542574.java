/*
 * Presents a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a second bound AudioCacheService handles downloads and cached files. The
 * playlist is either built straight from resource arrays or requested from
 * Audio542574_PlaylistManager, which replies with local broadcasts; the receivers then install the
 * shared playlist, sync it into the Service and refresh the list. onStart binds both services and
 * registers three receivers, and onStop saves the playlist, unbinds and unregisters them, so the
 * service fields are usable between those two calls. Long-press menus set tracks as phone sounds
 * after a permission flow, share tracks, show a track-info dialog and manage caching.
 */
package com.brirenex.laguikon;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Implements the PlaylistAdapter click and context-menu callbacks so list rows report back here;
 * refreshPlaylistView passes this activity as both listeners when it creates the adapter, and the
 * play, pause, prev, next, stop, shuffle and repeat buttons all route their clicks to onClick.
 */
public class Audio542574 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so a single checker serves every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the toolbar swatch color received in onToolbarSwatchReady, which is also painted
     * behind the music controls so they match the toolbar.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved in
     * onSaveInstanceState, restored in onCreate, and compared with the no_track string to decide
     * whether the title needs refreshing or clearing.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy; nearly every playback path
     * checks it for null first, because clicks and broadcasts can arrive before the binding
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's connect and disconnect callbacks, and reset in onStop
     * after unbinding; onStart binds again when it is false.
     */
    private boolean cacheBound;
    /**
     * When null, the cache menu actions fall back to starting AudioCacheService with an explicit
     * DOWNLOAD or DELETE intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync started while the activity is visible does not
     * outlive it.
     */
    private Audio542574.CacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated track-info layout; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    // Fields for track info.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to start the fetch, cleared when results arrive or the progress dialog is
     * cancelled, and saved in the bundle so a recreated activity resumes the lookup.
     */
    AudioItem pendingItem;
    /**
     * Background fetch currently running for the track-info dialog; the progress dialog's cancel
     * listener and onDestroy both cancel it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so reads on any thread see the most recent write. isNewBadHtml compares a stream
     * URI against it, and when they match onPrepareDialog shows empty Shoutcast info instead of
     * starting another metadata lookup.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the PlaylistManager must expand. It
     * decides between loading and building in onCreate, enables reloading in onRestart and saving
     * in onStop, and survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true and no specific autoPlayTrack is set, the first track is played once the Service
     * and the playlist are both available; the connection callback and refreshPlaylistView clear
     * it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once the item is found, and the value is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set in onCreate when the playlist is
     * expandable and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be showing; onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from ActivityStringHelper and the share actions
     * pass it when building the default share text.
     */
    int appNameResId = -1;
    /**
     * Together with pendingTrackIndex, remembers which sound type (1 ringtone, 2 notification, 3
     * alarm) and which row a permission request was for, because the answer arrives later in
     * onRequestPermissionsResult or onActivityResult. -1 marks no pending request.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences before any binding happens.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so a new message updates the existing toast instead
     * of creating another one.
     */
    private Toast toast = null;
    /**
     * Initial icon tint used until applyThemeColors computes the real active and inactive colors;
     * updateShuffleIcon and updateRepeatIcon pick between these two fields.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * playerBindRequested stops onStart and playTrackAt from issuing a second bindService while
     * the first connection is still pending; onStop resets both flags after unbinding.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Visibility that the next blink tick applies to the current-time text; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread's looper; background callbacks use
     * it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate from the default display; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index requested through the launching intent's "AutoPlayTrack" extra; -1 means none.
     * It is consumed by whichever comes first, the Player connection or refreshPlaylistView, and
     * reset to -1 so the track starts once.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the Service read from its serviceRef; the
            // null checks below cover the case where that reference yields no Service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;

            // Runs first so the seek bar, times, title and buttons match the Service's current
            // state before the playlist is reconciled.
            updatePlayerControls();

            // If the Service is already paused on this playlist, for example after returning to
            // the screen, the blinking paused-time display is resumed.
            if (audioService != null
                    && isCurrentTrackPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // We were already playing, but were paused (perhaps by an incoming call).
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both playlists describe the same tracks, the activity adopts the
                    // Service's instance, so current index, playback state and modes stay in one
                    // shared object and the adapter is repointed to it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // startIndex is zeroed and auto start disabled each time a playlist is
                        // handed to or shared with the Service; the same pair of steps recurs
                        // before other play and pause requests in this activity.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Update the adapter to point to the Service's playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A Service with no playlist or an empty one receives the activity's playlist,
                    // so later play intents have tracks to index into.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // If we need to auto play a track, it'll work for
                // both an empty and non-empty service playlist.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are redrawn after binding because getShuffleMode and getRepeatMode can fall
            // back to the Service's modes when no stored mode is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes here; audioService keeps its reference until onDestroy clears
            // it.
            playerBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache service is given its current file name, then mergeAndDelete is called with
            // this activity's own cache file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio542574_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheBinding is dropped along with the flag so no stale binding object is kept after
            // the cache service goes away.
            cacheBinding = null;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick toggles the current-time text between visible and invisible; stopBlinking
            // stops the timer and forces it visible so the text is not left hidden.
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
     * Polls the Service once a second while it plays, moving the seek bar and current time; it
     * stops rescheduling itself as soon as isPlaying is false.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the Service has none; the bar is still given that
                    // value, which SeekBar clamps to its minimum, and the time shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int playlistIndex) {
        if (playlistIndex < 0) {
            return;
        }

        // Always play in response to a click.
        playTrackAt(playlistIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * "Audio".toLowerCase() gives "audio", so the returned name is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio".toLowerCase()) + "_event";
    }

    /**
     * Moves the local playlist's current index, looks the item up through the adapter, and when
     * both the item and the Service exist, hands over the playlist and sends a play intent
     * carrying the index. Nothing is sent when the Service is not bound yet or the adapter has no
     * such item.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (AudioItem) (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);

            startService(intent);

            // Since our 'Now Playing' text may be changing,
            // bind (if necessary) to request update notifications.
            trackTitleView = null;
            // The same play intent is used for binding, so a first play both starts the Service
            // and connects to it; once bound, the controls are refreshed directly.
            if (!playerBound) {
                playerBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the Service holds a playlist that isSameAs this activity's, whether it is playing,
     * paused or stopped; player controls and incoming broadcasts are gated on it.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for toasts; any other type throws
     * IllegalArgumentException, so callers pass one of the three constants.
     */
    private String getSoundTypeName(int audioType) {
        int id = 0;

        switch (audioType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(audioType));
        }

        return getString(id);
    }

    /**
     * OFF draws the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, ALL_TRACKS the plain icon in the active color; the tint chosen in the switch
     * is applied after it, and the default branch tints inactive and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;

            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The current-time view is looked up lazily and cached, so this works whether the controls
     * were found in onCreate or later.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Set the text in the TextView that displays the now-playing track.
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony present when setting a ringtone. Each failure shows its own toast;
     * success hands the item, playlist folder and sound type to SetRingtoneService.
     */
    private void setTrackAsSound(int trackIndex, int saveAsType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;

                if (track != null) {
                    // A live stream has no fixed file to copy, so the user is told the chosen
                    // sound type cannot be set from it.
                    if (track.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(saveAsType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Without a phone radio there is no ringtone to replace, so only
                        // notification and alarm sounds can be set on such devices.
                        if (!hasTelephony() && saveAsType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", saveAsType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(saveAsType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request so asynchronous answers know what to do. Without permission, it either
     * explains first through a confirmation dialog or asks directly, and
     * onRequestPermissionsResult finishes the job; with permission it acts at once, mapping
     * request codes 1, 2 and 3 to the three sound types, and clears the pending state.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, permission)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the Android permission dialog.
                                        ActivityCompat.requestPermissions(Audio542574.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Reject; dismiss the dialog.
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Reject; dismiss the dialog.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Any code other than 1, 2 or 3 falls through without action, and the pending fields
            // are cleared anyway.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a confirmation dialog and, on OK, opens the system screen that lets the user allow
     * this app to modify system settings, using request code 50; onActivityResult picks up the
     * stored code and row to continue with the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package, so the settings screen
                                // opens directly on this app's entry instead of the full list.
                                intent.setData(Uri.parse("package:com.brirenex.laguikon"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reject; dismiss the dialog.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reject; dismiss the dialog.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Show a dialog asking for user confirmation.
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    // Show a toast with the given message.
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller says playback is active
     * and the Service holds this playlist, play in every other case.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showingPauseButton = false;
        if (playing && isCurrentTrackPlaying()) {
            showingPauseButton = true;
        }

        // Toggle buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showingPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showingPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reports true when no TelephonyManager is available, so the ringtone option is kept on such
     * devices; PHONE_TYPE_NONE marks hardware without a voice radio, such as a Wi-Fi-only tablet.
     */
    private boolean hasTelephony() {
        boolean result = true;

        // Tells us whether the device can make phone calls.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When textColor is -1 and the theme has no toolbar_theme attribute, activeIconColor keeps its
     * previous value. Play, pause, prev, next and all text use the active color, while shuffle and
     * repeat start in the inactive one until their update methods pick per mode.
     */
    private void applyThemeColors(int textColor) {
        // -1 means the color is resolved from the toolbar theme, if possible.
        if (textColor == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                int contextWrapper = ThemeUtils.getThemeById(this, attr);
                activeIconColor = ThemeUtils.getTextColor(contextWrapper);
            }
        } else {
            activeIconColor = textColor;
        }

        // If there's a toolbar theme, derive the inactive icon color from it.
        inactiveIconColor = activeIconColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            int contextWrapper = ThemeUtils.getThemeById(this, attr);
            inactiveIconColor = ThemeUtils.getInactiveColor(contextWrapper, activeIconColor);
        }

        // Now, tint the main view's icons.

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeIconColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeIconColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeIconColor);
        }

    }

    /**
     * The playlist is placed in the PlaylistManager's static shared slot before the SAVE request
     * starts; the same slot carries playlists back to this activity in the LOADED and EXPANDED
     * broadcasts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542574.PlaylistManager.action.SAVE",
                null,
                this,
                Audio542574_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542574_playlist.json");
        Audio542574_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The stored preference is tried first; getStoredShuffleMode returns SEQUENTIAL when the key
     * is missing, so the playlist, Service and final fallbacks apply only when it returns null
     * because no preferences object was returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getStoredShuffleMode();

        if (result == null) {
            // Use the current playlist if we have one.
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            // Use whatever the service is using if we have one.
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Applies the mode to the local playlist, then to the Service's playlist, updates the icon,
     * persists the mode under PLAYLIST_MODE and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Set the shuffle mode in the current playlist and shuffle if necessary.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the shuffle mode in the Service's playlist, if it exists, and shuffle if necessary.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The Service's playlist is reshuffled only when its order differs from the local
                // one; when both fields hold the same object, the shuffle above has already
                // reordered it and a second shuffle is skipped.
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before a following
                // getStoredShuffleMode call or a process death.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL resets
     * the drawable and tints inactive; unknown values tint inactive and return early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;

                case SHUFFLE:
                    color = activeIconColor;
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Mirrors getShuffleMode: the stored value, defaulting to OFF, is used whenever preferences
     * exist, and the playlist or Service modes are consulted otherwise.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getStoredRepeatMode();

        if (result == null) {
            // Use the current playlist if we have one.
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            // Use whatever the service is using if we have one.
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * The order is Service, playlist, icon, then the REPEAT_MODE preference, so the next
     * getRepeatMode call returns the new value even with no playlist loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Set the repeat mode in the Service, if it exists.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set the repeat mode in the playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the icon.
        updateRepeatIcon(repeatMode);

        // Save the repeat mode in Preferences.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URI for
     * remote items, and falls back to the bare URI when there is no title. Example: title "Song",
     * album "A", artist "B", empty year gives "Song (A, B)", and a remote item with URI u gives
     * "Song (A, B) u"; the result is then formatted into listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String text = item.title;

            // Is there a title for this item?
            if (text != null && text.length() > 0) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // The parentheses are added only when at least one of album, artist or year is
                // present, so a bare title stays "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }

                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // Remote tracks also get their URL appended.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }

                nowPlayingText = text;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Builds an empty base playlist with this activity's key, modes and id, shares it with the
     * PlaylistManager, and asks the PlaylistManager to fill it from the four resource arrays and
     * save the result; the refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        // Expand the playlist in the Playlist Manager service;
        // it broadcasts PLAYLIST_EXPANDED when done.
        Intent intent = new Intent("com.brirenex.laguikon.Audio542574.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio542574_PlaylistManager.class);

        // The builder is built without tracks here; the tracks come from the resource arrays named
        // in the extras below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio542574/playlist_25";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio542574_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542574_track_files);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542574_track_titles);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542574_track_descriptions);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542574_track_types);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542574_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }


    // Create an adapter for our RecyclerView, or point the existing one at the playlist.
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this, this, playlist,
                            R.layout.audio_list_row_audio542574));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is reapplied each time the adapter receives a new playlist, so
        // a refresh or reload keeps the user's place.
        restoreListPosition();

        // Auto play needs both the playlist and the Service; if either is missing, the request
        // stays pending for the Player connection callback to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // If we're preparing to play, or if we're paused but
                // haven't set the current playlist yet, play the selected track now.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With neither a specific track nor a pending auto play there is nothing to start,
                // and the method returns before clearing anything.
                if (!autoPlayPending) {
                    return;
                }

                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * A fixed preference file shared by the shuffle and repeat settings, separate from the
     * per-activity file that getPreferences uses for the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.brirenex.laguikon.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // setShuffleMode stores mode.name(), so values written by this class parse back.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Reads the per-activity "listIndex" value, defaulting to 0, and scrolls the list so that row
     * is shown.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in the per-activity preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Get first completely visible index
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // Add player state
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Before Android 6.0 the WRITE_SETTINGS permission is granted at install time, so the check
     * returns true without asking; from 6.0 on, Settings.System.canWrite gives the user's current
     * choice.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Returns true for a non-null URI that differs from lastBadHtml; null returns false.
     */
    private boolean isNewBadHtml(String html) {
        boolean result = false;

        if (html != null && !html.equals(lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /**
     * The filename is resolved through the cache service's item path, so false is also returned
     * when the cache service is not bound or the name is null or empty.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null
                && filename != null
                && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    // Point the Service at the loaded playlist, keeping the current track selected
    // when the Service's playlist has the same tracks.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The Service's own index is trusted only if it points at the item the Service
                    // is actually playing; otherwise the lookup below is needed, and -1 leaves the
                    // new playlist's current index unchanged.
                    if (newIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist takes the Service's playback state, so list rows show the right
                // playing or paused marker after a reload.
                newPlaylist.playbackState = audioService.getState();
            }

            // A Service that holds no playlist skips the matching above and receives the new
            // playlist directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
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
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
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
        return getString(R.string.Audio542574_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no swatch color, in which case the controls keep their background; the title text
     * color is passed on and, when it is -1 as well, applyThemeColors resolves a color from the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int titleTextColor) {
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the ad load after the base class's delayed-load handling, using the same
        // contentAdLayout container as onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The share action is shown as an icon when enabled and removed otherwise. The refresh item is
     * kept only for expandable playlists, and a spinner requested before the menu existed is
     * started now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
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
                showRefreshAction();
            }
        } else {
            // Remove the refresh item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Check the current repeat and shuffle modes in their submenus.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle maps SEQUENTIAL to the off entry and anything else to the on entry.
        MenuItem itemMenu = menu.findItem(R.id.shuffle_mode);
        if (itemMenu != null) {
            SubMenu subMenu = itemMenu.getSubMenu();
            if (subMenu != null) {
                itemMenu = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (itemMenu != null) {
                    itemMenu.setChecked(true);
                }
            }
        }

        itemMenu = menu.findItem(R.id.repeat_mode);
        if (itemMenu != null) {
            SubMenu subMenu = itemMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat starts at the off entry, and only ONE_TRACK and ALL_TRACKS pick a
                // different one.
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                itemMenu = subMenu.findItem(id);
                if (itemMenu != null) {
                    itemMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled fall through to the base class; shuffle choices reset handled to
        // false, so the base class sees them too after the mode change.
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // Jumping to the current track is not offered here; the item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to the same row when the new playlist arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat changes from the menu require a loaded playlist; without one the item
                // falls through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String nowPlayingText = "";

                // The Service's now-playing text is preferred unless it is empty or the no_track
                // string, and a remote item's URI is appended; without a Service track the local
                // current item is described instead, and if nothing results the app name is
                // shared.
                if (audioService != null && audioService.hasTrack()) {
                    String objectTitle = audioService.getNowPlayingText();
                    if (objectTitle != null && objectTitle.length() > 0
                            && !objectTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, objectTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    // Nothing picked yet; share a default message.
                    nowPlayingText = getString(R.string.listening_to,
                            ActivityStringHelper.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent to the Service's stop action instead of a direct
                    // call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id carries the list row and the group id carries the action. Groups 1, 2 and 3 are
     * the sound types and double as permission request codes, 4 is share, 6 is track info, and 11
     * to 19 are caching and playback actions; other groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int pos = item.getItemId();
        // See if the item was cancelled.
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            case 6: // Track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        // Dialog 3 is the progress dialog; onPrepareDialog reads pendingItem to
                        // start fetching the details, and the result replaces it with dialog 2.
                        showDialog(3);
                    }
                }
                break;

            case 1: // Ringtone
                if (ringtoneMenuEnabled) {
                    // Writing a ringtone needs the system-settings permission first and storage
                    // access second; without the first, the user is sent to the settings screen
                    // and the storage step resumes in onActivityResult.
                    if (canWriteSettings()) {
                        handleStoragePermission(1, pos);
                    } else {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, pos);
                    } else {
                        requestWriteSettingsPermission(2, pos);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, pos);
                    } else {
                        requestWriteSettingsPermission(3, pos);
                    }
                }
                break;

            case 4: // Share
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        ActivityStringHelper.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

            // Cache and play: builds a PendingIntent that tells AudioService to play this row from
            // this playlist, including a second PendingIntent that reloads the saved playlist, and
            // has the cache service start it once the download finishes. Live streams and
            // non-downloadable items are skipped.
            case 11: // Cache and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);

                    if (selectedItem != null
                            && selectedItem.isDownloadable()
                            && !selectedItem.source.isLive()) {
                        // A unique request code keeps each PendingIntent distinct.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        Intent intent = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", pos);
                        // Player type 0 is passed, matching the value sent with the START intent
                        // in onStart.
                        intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio542574_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.brirenex.laguikon.extra.TITLE", title);
                        }

                        // Lets the Service load the playlist when the download completes.
                        Intent playlistIntent = Audio542574_PlaylistManager.createLoadIntent(this, "Audio542574_playlist.json");
                        intent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);

                        if (pending != null) {
                            // Download the file, then start playback with the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(selectedItem.uri, false, true, pending);
                            } else {
                                Intent cacheIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", pending);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Cache
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);

                    if (selectedItem != null
                            && selectedItem.isDownloadable()
                            && !selectedItem.source.isLive()) {
                        // Without a bound cache service the download is requested by intent with
                        // AUTOPLAY false, so the file is only stored.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.requestDownload(selectedItem.uri);
                        }
                    }
                }
                break;

            case 13: // Cancel caching
                // Cancelling requires a bound cache service; otherwise the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(pos);

                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14: // Play
            case 15:
                // Groups 14 and 15 both play the row, just like a normal click.
                playTrackAt(pos);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                // Pause and stop apply only when the Service holds this playlist and the row can
                // be played, so a long-press cannot affect another playlist's playback.
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.canPlayAt(pos)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // Stop
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.canPlayAt(pos)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // When the Service holds this playlist, playback is sought to 0 and the stored
            // progress for the row's URI is reset; otherwise only the stored progress is reset,
            // which requires the cache service. The list is redrawn only if something changed.
            case 18: // Stop and reset
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.canPlayAt(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(pos), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(pos), 0);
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

            case 19: // Uncache
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);

                    if (selectedItem != null) {
                        // Deletion goes through an explicit DELETE intent when the cache service
                        // is not bound, otherwise through a direct call.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // Build the context menu for the item that was long-clicked.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If the user granted
        // it and a request is pending, the flow moves on to the storage permission; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Make sure we have an action to work with.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 set the pending row as ringtone, notification or alarm when the first
     * result is granted; an empty result array, as delivered for an interrupted request, does
     * nothing. Pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Receives Shoutcast results and builds the dialog text on the main thread through the
     * handler, since removeDialog and showDialog must run there. Fields are cleared first so a
     * cancel arriving later finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Format the Shoutcast stats into a String.
                    String shoutcastStats;
                    // The empty sentinel is compared by reference with ShoutcastInfo.empty().
                    // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                    // line, then "Tune"; an empty song title leaves just "Radio".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stats block lists online status, current and unique listeners, peak
                        // and maximum listeners, and bitrate, one per line, with no separator
                        // after the last line.
                        shoutcastStats = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcastStats += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        shoutcastStats += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        shoutcastStats += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        shoutcastStats += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastStats = "";
                    }

                    trackInfoShoutcast = shoutcastStats;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Dialog 2 shows the collected track info and clears showingTrackInfo when dismissed by OK or
     * cancel. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch;
     * removeDialog discards it so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancellation also clears pendingItem, so a recreated activity does not
                        // restart the lookup from the saved state.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its listener cannot post dialog changes for a
        // destroyed activity; audioService is cleared before the base class finishes.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    // Fired immediately before the dialog is shown.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Fill in the dialog's child views with the track info.
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or missing title is replaced by the track_has_no_title string, so
                    // the title line is never left blank.
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View linkedView = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) { view.setVisibility(View.VISIBLE); }
                    if (linkedView != null) { linkedView.setVisibility(View.VISIBLE); }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) { view.setVisibility(View.GONE); }
                    if (linkedView != null) { linkedView.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                linkedView = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) { view.setVisibility(View.VISIBLE); }
                    if (linkedView != null) { linkedView.setVisibility(View.VISIBLE); }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) { view.setVisibility(View.GONE); }
                    if (linkedView != null) { linkedView.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                linkedView = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) { view.setVisibility(View.VISIBLE); }
                    if (linkedView != null) { linkedView.setVisibility(View.VISIBLE); }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) { view.setVisibility(View.GONE); }
                    if (linkedView != null) { linkedView.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                linkedView = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) { view.setVisibility(View.VISIBLE); }
                    if (linkedView != null) { linkedView.setVisibility(View.VISIBLE); }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) { view.setVisibility(View.GONE); }
                    if (linkedView != null) { linkedView.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                linkedView = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) { view.setVisibility(View.VISIBLE); }
                    if (linkedView != null) { linkedView.setVisibility(View.VISIBLE); }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) { view.setVisibility(View.GONE); }
                    if (linkedView != null) { linkedView.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }
            }
        } else if (id == 3) {
            // A null pendingItem, for example after the lookup was cancelled, falls through to the
            // error toast at the end.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // Live streams get Shoutcast metadata, unless this URL already failed.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.ResultListener listener = new Audio542574StreamInfoListener(this, item);
                        TrackInfoLoader task = new TrackInfoLoader(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // A URI that already failed skips the network lookup and shows the dialog with
                    // the item's own title and no stats.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                // Shared by the asset and file lookups: it removes the progress dialog, keeps the
                // item's title unless the result has a non-empty one, copies album, artist and
                // year, and clears the Shoutcast text, which applies only to live streams.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo result) {
                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);

                                    TrackInfo info = result;
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    if (info != null) {
                                        if (info.title != null && info.title.length() > 0) {
                                            trackInfoTitle = info.title;
                                        }
                                        trackInfoAlbum = info.album;
                                        trackInfoArtist = info.artist;
                                        trackInfoYear = info.year;
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
                        // empty folder uses "a.mp3" as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, which is handled below by resetting state and showing a
                        // toast.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();

                        // Reset the state and unlock the UI.
                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);

                                    Toast.makeText(Audio542574.this,
                                            R.string.unable_to_display_track_info,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }

                // Items that are neither live nor assets are inspected by URI with a FileInfoTask.
                FileInfoTask task = new FileInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);

                        Toast.makeText(Audio542574.this,
                                R.string.unable_to_display_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    // Show the refresh action's progress view, or defer until the menu item exists.
    private void showRefreshAction() {
        // Stores the request as startProgressWhenReady when the menu item does not exist yet;
        // onCreateOptionsMenu calls this again once it does.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // Return the refresh action to its standard button appearance.
    private void hideRefreshAction() {
        // Removing the action view restores the normal refresh icon, and the deferred request is
        // dropped so a later menu creation does not restart the spinner.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Bring the seek bar, times, title and buttons in line with the Service's state.
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With no Service, or one holding another playlist, the controls are reset to a
            // disabled bar, "0:00" times, the play button and the no_track title, and the list is
            // redrawn so no row shows as playing.
            if (audioService == null || !isCurrentTrackPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when the view was just looked up or no real
                    // title is shown, so a title set by a broadcast or error message is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    // A duration of -1 means the Service does not know it yet, shown as "0:00".
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    // Keep updating the seek bar as the stream plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // React to the user sliding the seek bar's thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentTrackPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the PlaylistManager to load the saved playlist file if it is younger than maxAgeMillis;
     * the answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542574.PlaylistManager.action.LOAD",
                null,
                this,
                Audio542574_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542574_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The stored player type is refreshed on every start, before binding.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the AudioService.
        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;
            Intent intent = new Intent("com.brirenex.laguikon.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up a receiver to update the UI based on Service playback information.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.laguikon.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Receive when the SetRingtoneService has finished.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Set up a receiver for update Broadcasts from the Playlist Manager.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.laguikon.Audio542574.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirenex.laguikon.Audio542574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirenex.laguikon.Audio542574.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirenex.laguikon.Audio542574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirenex.laguikon.Audio542574.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update the control panel.
        updatePlayerControls();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first because onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542574_activity_title);

        // Inflate the view stub that holds the player controls.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place instead of replacing it.
            controls.setInflatedId(View.NO_ID);

            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Wire the OnClick handler.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row sizes do not affect the RecyclerView's own size, so adapter changes do not force a
        // full relayout of the list.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ActivityStringHelper.getAppNameResId(this);
        }

        // Set when the track info dialog is showing or being fetched.
        boolean needLoad;

        // needLoad becomes true when the track-info dialog was showing or a lookup was in
        // progress; in that case the saved playlist is loaded with a zero maximum age instead of
        // one day.
        if (savedInstanceState != null) {
            needLoad = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needLoad;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Get any AudioItem that we're searching for metadata.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needLoad = true;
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
        } else {
            needLoad = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The auto-play request is read only on a fresh launch, so rotating the screen does
            // not restart the track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the PlaylistManager is already loading or expanding, no new request is made; the
        // pending result will reach playlistManagerReceiver once it is registered in onStart.
        if (!Audio542574_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542574_track_types, R.array.Audio542574_track_files);

            if (playlistExpandable) {
                // Display the refresh action.
                needRefreshAction = true;

                // Load the saved playlist; a cached copy may be up to a day old
                // unless the track info dialog needs fresh data.
                loadPlaylist(!showingTrackInfo && !needLoad ? 86400000L : 0L);
            } else {
                // This playlist won't be changed, so build it from the resource arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio542574/playlist_25";
                // withTracks returns the builder that is configured and built below, filled from
                // the same four resource arrays the PlaylistManager would use.
                Playlist.PlaylistExpander resourceBuilder = builder.withTracks(this, R.array.Audio542574_track_files,
                        R.array.Audio542574_track_titles,
                        R.array.Audio542574_track_descriptions,
                        R.array.Audio542574_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // After a recreation the flags restored from the bundle are kept; only a fresh
                // launch recomputes them here.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio542574_track_types, R.array.Audio542574_track_files);
            }

            // Display the refresh progress if we're currently expanding.
            if (Audio542574_PlaylistManager.isExpanding(this)) {
                // A refresh still running from before recreation gets its spinner back, deferred
                // until the menu item exists.
                showRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Tint the icons until the toolbar theme provides a color.
        applyThemeColors(-1);
    }

    /**
     * The scroll offset is captured only while the track-info dialog shows; the other track-info
     * strings are saved regardless, so a restored dialog can be refilled.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Save any AudioItem we're searching for metadata.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the current status text.
        state.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        // Saving on pause stores the list position before the activity can be stopped or killed.
        super.onPause();

        // Save our list position, current item and player state.
        saveListPosition();

        configChanging = false;
    }

    /**
     * For expandable playlists coming back from the background, an EXPANDED status triggers a
     * fresh expansion and a SAVED status reloads the file if it is under a day old; other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio542574_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that a configuration change is in progress; onPause clears the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            switch (id) {
                // Play hands the playlist to the Service and asks it to play the current index, or
                // index 0 when there is no playlist; nothing happens before the Service is bound.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        // Sending a "Play" Intent tells the Service to start playback.
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        // Sending a "Pause" Intent tells the Service to pause playback.
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        // Sending a "Stop" Intent tells the Service to stop playback.
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the Service holds this playlist, prev and next are forwarded to it;
                // otherwise only the local current index moves and the list is redrawn to show the
                // new selection.
                case R.id.prev:
                    if (isCurrentTrackPlaying()) {
                        // Sending a "Prev" Intent tells the Service to move
                        // playback to the previous track.
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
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
                    break;

                case R.id.next:
                    if (isCurrentTrackPlaying()) {
                        // Sending a "Next" Intent tells the Service to advance
                        // playback to the next track.
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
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
                    break;

                case R.id.indicator_shuffle:
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE, showing a toast
                    // for the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // with a toast for each step.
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
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the expanded playlist unless the Playlist Manager is busy with it.
        if (playlistExpandable && !Audio542574_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the AudioService without stopping it.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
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

        // The cached title view and seek bar are dropped so they are looked up again after the
        // next start, and the blink and spinner are stopped so nothing runs while hidden.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();

        hideRefreshAction();
    }

    // Brings the cache states of the playlist's items up to date.
    final class CacheSyncTask extends AsyncTask<Void, Void, Object> {
        Audio542574 myActivity;

        @Override
        protected final Object doInBackground(Void... nothingNeeded) {
            boolean itemStateChanged = false;

            if (myActivity.playlist != null && myActivity.audioCacheService != null) {
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean cacheQueueEnabled = CacheSettings.isAutoDownload();

                if (myActivity.audioService != null) {
                    boolean samePlaylist = myActivity.playlist.isSameAs(myActivity.audioService.getPlaylist());

                    // When the Service plays another playlist, currentItem is AudioItem.empty(),
                    // and the samePlaylist checks below keep the current-item steps from applying.
                    AudioItem currentItem = (samePlaylist
                            ? myActivity.audioService.getCurrentItem()
                            : AudioItem.empty());

                    int len = myActivity.playlist.size();
                    itemStateChanged = false;

                    for (int count = 0; count < len && !isCancelled(); count++) {
                        AudioItem playItem = myActivity.playlist.getItem(count);
                        if (playItem != null) {
                            String itemUrl = playItem.uri;
                            boolean isCurrentItem = AudioItem.areSame(playItem, currentItem);

                            if (myActivity.audioCacheService.isItemInCache(itemUrl)) {
                                CacheItem cacheItem = myActivity.audioCacheService.getItem(itemUrl);

                                // A pinned entry loses its flag when caching is disabled or its
                                // file is gone; a DOWNLOADED entry gains the flag if its file
                                // exists and is otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    // Clear the flag if the cached file is gone.
                                    if (!(cacheAvailable && myActivity.cachedFileExists(cacheItem.filename))) {
                                        myActivity.audioCacheService.setItemFlag(itemUrl, false);
                                        itemStateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && myActivity.cachedFileExists(cacheItem.filename)) {
                                        myActivity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        myActivity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    itemStateChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Anything that's queued is handed back to the cache service to resume downloading.
                                if (cacheQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (playItem.isDownloadable() && !playItem.source.isLive()) {
                                        myActivity.audioCacheService.requestDownload(playItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    myActivity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                    itemStateChanged = true;
                                }
                            }

                            // Mirror the Service's state on the current item.
                            if (samePlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (myActivity.audioService.isPlaying()) {
                                    if (myActivity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!myActivity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                myActivity.audioCacheService.setItemState(itemUrl, newState);
                                itemStateChanged = true;
                            }
                        }
                    }
                } else {
                    // No Service to work with, so only the cached files are checked.
                    int len = myActivity.playlist.size();
                    itemStateChanged = false;

                    for (int count = 0; count < len && !isCancelled(); count++) {
                        AudioItem playItem = myActivity.playlist.getItem(count);
                        if (playItem != null) {
                            String itemUrl = playItem.uri;
                            if (myActivity.audioCacheService.isItemInCache(itemUrl)) {
                                CacheItem cacheItem = myActivity.audioCacheService.getItem(itemUrl);

                                if (cacheItem.pinned) {
                                    if (cacheAvailable && myActivity.cachedFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    myActivity.audioCacheService.setItemFlag(itemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && myActivity.cachedFileExists(cacheItem.filename)) {
                                        myActivity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        myActivity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemStateChanged = true;
                            }
                        }
                    }
                }
            } else if (myActivity.playlist != null) {
                AudioCacheService service = myActivity.audioCacheService;
            }

            return itemStateChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast relies on doInBackground returning a Boolean, which it does on every path.
            Boolean itemStateChanged = (Boolean) result;

            if (!isCancelled() && itemStateChanged && myActivity.recyclerView != null) {
                RecyclerView.Adapter adapter = myActivity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Broadcasts are acted on only while the Service holds this playlist, so playback of another
     * screen's playlist does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore Intents when the Service isn't playing our playlist.
            if (!isCurrentTrackPlaying()) {
                return;
            }

            if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
                intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);

                // valueOf requires the STATE extra to be an exact PlaybackState name. Preparing
                // shows the pause button with a reset bar, Stopped resets the bar and clears the
                // title, Playing refreshes all controls, and Paused shows the play button and
                // starts blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);
                        stopBlinking();

                        // The title is blanked on stop unless it already shows no_track, which is
                        // left as it is.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so row markers for playing and paused
                // tracks stay current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar.
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int pos = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");

                // Example: an empty text becomes no_track; a real text arriving while the Service
                // is Stopped and the title is not no_track becomes "".
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Keep the text cleared while stopped.
                    newText = "";
                }

                setTrackTitle(newText);
            } else if ("com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message leaves the title
                // unchanged.
                String errorText = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Receives the PlaylistManager's replies: LOADED and EXPANDED install the shared playlist,
     * NOT_LOADED starts an expansion, and ERROR_EXPANDING hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.laguikon.Audio542574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // Service's playlist with the old one; it is true when the Service has no playlist
                // or was playing this one.
                boolean serviceWasRunning = (audioService != null && (
                        audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist)));

                // Modes are read before the swap and reapplied, so the user's stored shuffle and
                // repeat choices override whatever the loaded file contains.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Audio542574_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;

                    // Apply the repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, now carrying the current modes and index, is written
                    // back to the playlist file.
                    savePlaylistFile();

                    // A Service that was idle or on the old version of this playlist is switched
                    // to the new instance so it and the list share one object.
                    if (serviceWasRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();

                    // If the Service is paused on this playlist, blinking resumes so the paused
                    // state is visible after the reload.
                    if (audioService != null && isCurrentTrackPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // We were already playing, but were paused.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.brirenex.laguikon.Audio542574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.brirenex.laguikon.Audio542574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceWasRunning = (audioService != null && (
                        audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Audio542574_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same installation steps as a load, except the file is not saved here, since
                    // the expand request asked for saving after expanding.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceWasRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden even when no playlist was shared, so a finished expansion does not leave
                // the spinner running.
                hideRefreshAction();
            } else if ("com.brirenex.laguikon.Audio542574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirenex.laguikon.Audio542574.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    // valueOf requires the STATUS extra to be an exact PlaylistStatus name; only
                    // ERROR_EXPANDING changes the UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
