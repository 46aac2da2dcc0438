/*
 * Plays one playlist through a bound AudioService, shows it in a RecyclerView, and sends play,
 * pause, stop, previous and next requests to that service as start-service intents. The playlist
 * is built directly from the track resource arrays, or, when it is expandable, loaded and expanded
 * by Audio542569_PlaylistManager, which reports back through local broadcasts. onStart binds the
 * audio and cache services and registers three receivers, and onStop releases each of them, so
 * those fields are usable only between the two calls. Shuffle and repeat modes persist in shared
 * preferences. Ringtone actions pass through write-settings and storage permission checks before
 * SetRingtoneService starts.
 */
package com.brirenex.laguikon;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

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
 * Serves as click listener for its own control buttons and as item-click and context-menu listener
 * for the PlaylistAdapter it creates, so the adapter's row events come back to onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio542569 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabledByDefault = true;
    /**
     * Created and registered in onStart, unregistered and set back to null in onStop; the null
     * test in onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; together with
     * serviceBinding it decides whether onStart and playTrackAt call bindService again.
     */
    private boolean serviceBound = false;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The list shown by the adapter. It is replaced when the manager broadcasts a loaded or
     * expanded playlist, or by the service's own object in onServiceConnected when both describe
     * the same playlist.
     */
    private Playlist playlist;
    /**
     * onCreate sets it to false; refreshPlaylistAdapter and onServiceConnected start track 0 when
     * it is true and then clear it.
     */
    private boolean refreshPlaylistPending;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text passed to setTrackTitle; saved in the instance state and compared against the
     * no_track string to decide whether a title may be replaced or cleared.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; the handlers check
     * it for null before use because broadcasts and clicks can come before the connection.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheBinding cacheStateListener;
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop so a background sync does not go on after the activity
     * stops.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set from onToolbarSwatchReady when a swatch color is given, and used as the music bar
     * background.
     */
    private int toolbarColor;

    // Playlist view
    protected RecyclerView playlistView;
    /**
     * Used by saveListState to find the first fully visible row and by restoreListScroll to return
     * to it.
     */
    protected LinearLayoutManager playlistLayoutManager;

    // Controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Records a refresh-progress request made before the options menu existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the manager's load and expand path rather than directly from
     * the resources; onStop and onRestart act only when it is true.
     */
    private boolean playlistExpandable;

    // Track info dialog contents
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold the contents of dialog 2. They are filled before showDialog(2),
     * read in onPrepareDialog, and saved and restored with the instance state so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose information is being fetched; it is non-null while dialog 3 is pending. When
     * onCreate restores a non-null value it counts this as restored track info.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata lookup; cancelling the progress dialog or destroying the activity
     * cancels it, and the result handlers clear it.
     */
    TrackInfoTask metadataTask;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once and the
     * share actions use it for their fallback text.
     */
    int appNameResId = -1;
    /**
     * Address compared by differsFromLastBad; a live item whose uri equals it skips the stream
     * metadata query and gets the plain info dialog. It is saved in the instance state under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Context menu actions
    private boolean showRingtoneAction = true;
    /**
     * These flags gate which context-menu entries are added and which actions run; all start as
     * true here, and showShareMenu decides whether the share options item stays in the menu.
     */
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;

    // Streaming mode
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast is reused so that a new message replaces the text on screen instead of queueing
     * behind the last one.
     */
    private Toast toast = null;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Tint for active controls, replaced by applyThemeColors once onCreate runs.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors derives it from the
     * toolbar theme and the accent.
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu has no
     * refresh action; startRefreshProgress then defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set just before bindService so onStart does not start a second bind while a connection is
     * still pending; onStop clears it.
     */
    private boolean serviceBinding = false;

    // Track to start playing as soon as the playlist and the service are ready
    private int autoPlayTrack = -1;

    // Handler that executes on the UI thread
    private final Handler uiHandler = new Handler();

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, refreshes the
     * shuffle icon, saves the choice and toasts the text when it is non-empty. Choosing SHUFFLE
     * reshuffles the activity's playlist at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {

        // Update current playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update playlist used by service (if any)
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled on its own only when there is no activity
                // playlist or Playlist.matches says the two differ.
                if (playlist == null || !audioServicePlaylist.matches(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // The icon follows the requested mode rather than a reread value, so it changes even when
        // both playlists are null.
        updateShuffleIndicator(mode);

        // Save in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name so loadSavedShuffleMode can rebuild it with valueOf; commit
                // writes synchronously, so a getShuffleMode call right after sees the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast
        if (text != null && text.length() > 0) {
            showToast(text);
        }

    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and tint it with iconColor; SHUFFLE keeps the
     * current drawable and only tints it with accentColor, so accent marks an active mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service through setRepeatMode, writes it straight into the activity's
     * playlist, updates the icon, persists it under "REPEAT_MODE" and toasts non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {

        // Update audio service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast
        if (text != null && text.length() > 0) {
            showToast(text);
        }

    }

    /**
     * Swaps the icon and tint for the mode: OFF gets the plain repeat icon in iconColor, ONE_TRACK
     * the repeat-one icon in accent, ALL_TRACKS the plain icon in accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only this mode uses a different drawable; the others share ic_repeat_black_24dp
                // and differ by tint.
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    view.setColorFilter(color);
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Redraws both indicators from the resolved modes; it is called after the service connects and
     * after a playlist load or expansion.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Resolves the mode with saved preferences first, then the activity's playlist, then the
     * service, then SEQUENTIAL. Because loadSavedShuffleMode supplies a default whenever
     * preferences exist, the playlist and service branches are reached only when getPrefs returns
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // This is the default value
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        // Look for stored value
        Playlist.ShuffleMode storedMode = loadSavedShuffleMode();

        // Found stored value?
        if (storedMode != null) {

            // Keep result from preferences
            result = storedMode;

        } else {

            // Use current playlist value if there is one, otherwise use
            // value from audio service, otherwise use default value
            if (playlist != null) {

                // Get from playlist
                result = playlist.shuffleMode;

            } else if (audioService != null) {

                // Get from audio service
                result = audioService.getShuffleMode();

            }

        }

        // Return mode
        return result;
    }

    /**
     * Same precedence as getShuffleMode, with OFF as the default. With preferences present and no
     * "REPEAT_MODE" key, loadSavedRepeatMode already returns OFF, so the playlist and service
     * values are not consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // This is the default value
        Playlist.RepeatMode result = Playlist.RepeatMode.OFF;

        // Look for stored value
        Playlist.RepeatMode storedMode = loadSavedRepeatMode();

        // Found stored value?
        if (storedMode != null) {

            // Keep result from preferences
            result = storedMode;

        } else {

            // Use current playlist value if there is one, otherwise use
            // value from audio service, otherwise use default value
            if (playlist != null) {

                // Get from playlist
                result = playlist.repeatMode;

            } else if (audioService != null) {

                // Get from audio service
                result = audioService.getRepeatMode();

            }

        }

        // Return mode
        return result;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {

        // Look for stored value
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // A missing key yields "SEQUENTIAL" and thus SEQUENTIAL; a stored string that is not a
            // ShuffleMode name makes valueOf throw IllegalArgumentException.
            result = Playlist.ShuffleMode.valueOf(savedMode);
        }

        return result;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {

        // Look for stored value
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // A stored "ONE_TRACK" becomes ONE_TRACK; text that is not a RepeatMode name makes
            // valueOf throw.
            result = Playlist.RepeatMode.valueOf(savedMode);
        }

        return result;
    }

    /**
     * Reads the per-activity preferences from getPreferences, a different file from getPrefs, and
     * scrolls to the saved row, or row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Written by saveListState in onPause and before an expand, so the list reopens near
            // where it was left.
            int listIndex = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (playlistLayoutManager != null) {

            // Find first completely visible item
            int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example an empty list; 0 is stored instead so the restored scroll stays in range.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The playback state and current index are written next to the scroll row
                        // but only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen by Playlist.isSameAs, whether
     * or not it is playing; the controls and broadcasts use it to tell whether they may act on the
     * service.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created lazily with an empty text, then reused; empty or null text shows nothing.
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
     * The view is looked up on first use and cached; onStop does not clear this cache, only
     * trackTitleView and seekBar.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the duration label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the bar to 0 and the current-time label to "0:00"; used when the service reports
     * Stopped.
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
     * Settings.System.canWrite exists from API 23 (M); earlier versions grant the write-settings
     * permission at install, so the method returns true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * The first argument receives one of the PERMISSION_REQUEST_CODE values despite its name. Both
     * arguments are stored as the pending request before the dialog opens, so onActivityResult can
     * resume the action after the settings screen returns; cancelling or declining clears them.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {

        // Save settings before asking for permission
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Message asking permission
        String message = getString(R.string.write_settings_permission_request);

        // Confirm with the user before starting the actual request
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        switch (i) {

                            // OK
                            case DialogInterface.BUTTON_POSITIVE:

                                // Open WRITE_SETTINGS permission manager
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package scheme tells the system settings screen which app's
                                // write-settings switch to show.
                                intent.setData(Uri.parse("package:com.brirenex.laguikon"));
                                // The result comes back to onActivityResult under
                                // PERMISSION_REQUEST_CODE_WRITE_SETTINGS.
                                startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            // Cancel
                            case DialogInterface.BUTTON_NEGATIVE:

                                // Forget pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            // Any other button value, such as a neutral one, is treated like
                            // Cancel and drops the pending request.
                            default:

                                // Forget pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * resultCode is not used; the write-settings permission is checked again with
     * canWriteSettings. When it is now granted, the stored request continues to the storage
     * permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both values must still be set; -1 means the request was cancelled or already
                    // completed.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // User did not give write settings permission, forget pending operation
                    pendingRequestCode = -1;
                    // Denied permission ends the pending ringtone, notification or alarm action
                    // here.
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Other request codes are left to the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * These request codes are passed to requestPermissions, so onRequestPermissionsResult can tell
     * which sound type was asked for; 50 is kept apart for the write-settings screen.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Second permission step for ringtone actions. The request is stored first, so the result
     * callbacks know which track to use. Example: the user picks "ringtone" for track 4 without
     * storage permission and with no rationale due; requestPermissions goes out with code 1, and
     * onRequestPermissionsResult later calls setRingtone(4, TYPE_RINGTONE) from pendingTrackIndex.
     */
    private void checkPermissionAndSetRingtone(final int requestCode,
                                               final int trackIndex) {

        // Save settings before asking for permission
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check if we have the permission
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this,
                                                                   WRITE_EXTERNAL_STORAGE);

        // We don't
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {

            // Check if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before requesting it
                String message = getString(R.string.file_save_permission_request);

                // When the system says an explanation is due, the user confirms first; OK sends
                // the permission request with the stored code, and Cancel or back drops the
                // request.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals requestCode here because it
                                        // was just stored, so the result arrives under the same
                                        // code.
                                        ActivityCompat.requestPermissions(Audio542569.this,
                                                new String[]{WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // The negative button and any other button share one exit that
                                    // forgets the request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:

                                        // User cancelled permission request
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // User cancelled permission request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // We can request the permission directly
                ActivityCompat.requestPermissions(this,
                        new String[]{WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {

            // Permission is granted
            switch (requestCode) {
                // With permission already held, the request code maps directly to the
                // RingtoneManager type; an unknown code does nothing, and the pending values are
                // cleared either way.
                case PERMISSION_REQUEST_CODE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_CODE_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The operation has been completed, forget it
            pendingRequestCode = -1;
            // The request paths above leave the pending values in place for
            // onRequestPermissionsResult; only this granted path clears them here.
            pendingTrackIndex = -1;
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Finishes the storage request started in checkPermissionAndSetRingtone, using the track
        // index stored then. The pending values are cleared after every code, including codes
        // handed to the superclass, so a stale request cannot carry over.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE:
                // grantResults can be empty when the request was interrupted, so its length is
                // checked before index 0 is read.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Request codes not owned by this class go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The operation has been completed, forget it
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void resetStatusBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            // The blink may have left the label invisible, so it is made visible again after the
            // timer stops.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows or hides the current-time label and flips the flag; because
                // blinkVisible starts false, the first tick hides it and the second shows it
                // again.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Blink phase; false means the next tick hides the label.
     */
    private boolean blinkVisible = false;

    /**
     * Copies the service position into the seek bar and label, then reposts itself after 1000 ms
     * while the service is playing. It stops rescheduling when playback stops or when the service
     * or bar reference is gone, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int currentPosition = audioService.getPosition();
            // A position of -1 is shown as "0:00".
            if (currentPosition == -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            if (audioService.isPlaying()) {
                // The bar's own handler runs the next update, so the updater stops with the view's
                // message queue.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Asks the manager service to rebuild the automatic playlist from the track resource arrays
     * and save it to the playlist file afterwards. The answer arrives as PLAYLIST_EXPANDED or
     * ERROR in PlaylistManagerReceiver, which stops the refresh progress this method starts.
     */
    private void expandPlaylist() {

        // Start service to expand automatic playlist
        Intent intent1 = new Intent("com.brirenex.laguikon.Audio542569.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio542569_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio542569.this);
        playlistExpander.key = "Audio542569/playlist_22";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist.RepeatMode repeatMode = getRepeatMode();
        playlistExpander.shuffleMode = shuffleMode;
        playlistExpander.repeatMode = repeatMode;
        // The class name is the playlist id; the download-and-play action later sends it as
        // PLAYLIST_ID.
        playlistExpander.id = getClass().getName();
        Playlist playlistToExpand = playlistExpander.build();
        // The descriptor reaches the manager through its static current playlist rather than the
        // intent, so it must be set before startService.
        Audio542569_PlaylistManager.setCurrentPlaylist(playlistToExpand);
        // Resource ids, not their contents, go into the intent; the manager reads the track files,
        // titles, descriptions and types arrays itself.
        intent1.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542569_track_files);
        intent1.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542569_track_titles);
        intent1.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542569_track_descriptions);
        intent1.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542569_track_types);
        intent1.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542569_playlist.json");
        // The manager saves the result itself, which is why the PLAYLIST_EXPANDED branch does not
        // call savePlaylist.
        intent1.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent1);

        // Show progress bar
        startRefreshProgress();
    }

    private void startPlaylistLoad(long maxAgeMilliseconds) {

        // Start service
        Intent intent2 = new Intent("com.brirenex.laguikon.Audio542569.PlaylistManager.action.LOAD", null, Audio542569.this,
                Audio542569_PlaylistManager.class);

        // Load the local playlist if it has not been expired
        intent2.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542569_playlist.json");
        // onCreate passes 86400000 milliseconds, which is 24 hours, or 0 when track info is being
        // restored; a PLAYLIST_NOT_LOADED reply triggers expandPlaylist.
        intent2.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent2);
    }

    private void refreshPlaylistAdapter() {

        // Nothing can be shown before onCreate has set up the RecyclerView.
        if (playlistView == null) {
            return;
        }

        // Has the adapter been already set up?
        if (playlistView.getAdapter() == null) {

            // Set up adapter for the playlist
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio542569);
            // The first call creates the adapter with this activity as item-click and context-menu
            // listener.
            playlistView.setAdapter(adapter);

        } else {

            // Reuse the existing adapter and avoid scrolling to top
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                // Later calls swap the playlist into the existing adapter instead of replacing it,
                // so the list does not jump back to the top.
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the saved row after the data changes.
        restoreListScroll();

        // Start playing if requested
        if (playlist != null && audioService != null) {

            // Auto-play runs only once the playlist and the service are both present; otherwise
            // autoPlayTrack stays set and onServiceConnected handles it.
            if (autoPlayTrack >= 0) {

                // Check if the playlist that we are attempting to load
                // is different from the one that the audio service has
                boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());

                // Do we have to start the audio service now?
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    // Playback starts only when the service is stopped, or paused on a different
                    // playlist. Example: autoPlayTrack is 3 and the service is paused on this same
                    // playlist, so nothing plays, but the index is still cleared.
                    playTrackAt(autoPlayTrack);
                }

                // Do not track anymore the requested track index
                autoPlayTrack = -1;

                // Do not refresh again
                refreshPlaylistPending = false;

            } else if (refreshPlaylistPending) {

                // Check if the playlist that we are attempting to load
                // is different from the one that the audio service has
                boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());

                // Do we have to start the audio service now?
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    // A pending refresh starts from track 0 under the same
                    // stopped-or-paused-elsewhere test.
                    playTrackAt(0);
                }

                // Do not refresh again
                refreshPlaylistPending = false;
            }
        }}

    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542569.PlaylistManager.action.SAVE", null, this,
                Audio542569_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542569_playlist.json");
        // Like expandPlaylist, the playlist is handed over through the manager's static field
        // before the SAVE request starts.
        Audio542569_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshProgress() {
        // Show progress icon on menu
        if (refreshMenuItem != null) {
            // The menu item is turned into a spinning refresh layout until stopRefreshProgress
            // clears its action view.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            // Without a menu item yet, the flag is left for onCreateOptionsMenu to replay.
            startProgressWhenReady = false;
        } else {
            // Will show when the menu is created
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Each branch sends an action string obtained from the bound service to that service's
        // class, so the service decides what play, pause and stop mean.
        if (id == R.id.play) {

            // Play currently selected track
            if (audioService != null) {

                // The service is given this screen's playlist before every play request, and
                // startIndex is reset with it.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // Request the action of the audio service
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Start from current playlist index
                int startIndex = (playlist != null)? playlist.getCurrentIndex() : 0;
                // Play resumes from the playlist's current index, which previous and next may have
                // moved while the service held another list; 0 is used without a playlist.
                intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);

                // Start the audio service
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            // Pause current track
            if (audioService != null) {

                // Request the action of the audio service
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                // Start the audio service
                startService(intent);
            }

        } else if (id == R.id.stop) {

            // Stop playing current track
            if (audioService != null) {

                // Request the action of the audio service
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                // Start the audio service
                startService(intent);
            }

        } else if (id == R.id.prev) {

            // Is user actually playing?
            if (isCurrentPlaylistPlaying()) {

                // Request the action of the audio service
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                // Start the audio service
                startService(intent);

            } else {

                // When the service is not on this playlist, previous only moves the playlist's own
                // index and redraws the list; a later Play starts from that track.
                if (playlist != null) {

                    // Just change the current index in the playlist
                    playlist.previous();

                    // Refresh the list
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {

                    // Without any playlist there is nothing to move through, so an error toast is
                    // shown.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {

            // Is user actually playing?
            if (isCurrentPlaylistPlaying()) {

                // Request the action of the audio service
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                // Start the audio service
                startService(intent);

            } else {

                // Same as previous: without the service on this playlist, only the selection
                // advances, with MANUAL as the reason.
                if (playlist != null) {

                    // Just change the current index in the playlist
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Refresh the list
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two states: SEQUENTIAL turns shuffle on, and any other mode
            // turns it off.
            Playlist.ShuffleMode mode = getShuffleMode();
            switch (mode) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving and toasting each step
            // through setRepeatMode.
            Playlist.RepeatMode mode = getRepeatMode();

            // Move to the next mode
            switch (mode) {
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

        }
    }

    private void playTrackAt(final int trackIndex) {

        // The index is set on the playlist first so the service reads the right current track once
        // it receives the playlist.
        if (playlist != null) {

            // Make current index available to the audio service
            playlist.setCurrentIndex(trackIndex);
        }

        // Get AudioItem from playlist
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem  = null;
        if (adapter != null) {
            // The adapter must exist (refreshPlaylistAdapter creates it); without an item at that
            // index nothing plays.
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        // Found audio item in adapter?
        if (audioItem != null && audioService != null) {

            // The service gets this playlist and startIndex 0, and auto-start is switched off
            // before the explicit PLAY request with TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Request the action of the audio service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // Start from the requested index
            intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", trackIndex);

            // Start the audio service
            startService(intent);

            // Map fields and actual views lazily
            trackTitleView = null;

            // Connect to the audio service
            if (!serviceBound) {
                // Not yet bound: the same PLAY intent is used to bind, and onServiceConnected then
                // refreshes the controls.
                serviceBinding = true;
                // Clearing trackTitleView just before this makes the next setTrackTitle look the
                // view up again.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            } else {

                // Make sure that the user interface is updated
                refreshPlaybackUi();
            }
        }
    }

    private void refreshPlaybackUi() {

        // Find seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The bar is looked up on every call because onStop clears the field; without it nothing
        // else here runs.
        if (seekBar == null) {
            return;
        }

        // Enable UI for the current playlist
        if (audioService != null && isCurrentPlaylistPlaying()) {

            // This branch runs only while the service holds this playlist; otherwise the controls
            // are disabled below.
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The duration becomes the bar's maximum, so service positions map straight onto
                // progress values.
                seekBar.setMax(audioService.getDuration());
                // The service title replaces the label only when no title view is cached, there is
                // no status text, or the status is no_track, so other text already shown stays.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // -1 from getPosition means no position, shown as 0 and "0:00"; getDuration's -1
                // is handled the same way below.
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormatter.format(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the once-per-second progress updater when the service is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Seek bar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; progress set by code also fires this callback but is
                    // ignored.
                    if (fromUser) {
                        if (audioService != null) {
                            // The service seeks only when it is still on this playlist, but the
                            // label follows the thumb either way.
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Play/pause button
            updatePlayPauseButtons(audioService.isPlaying());

        } else {

            // Disable UI
            seekBar.setEnabled(false);
            // Disabled state: bar at 0, play button, "0:00" labels, no_track title, blink stopped
            // and list redrawn so no row looks active.
            seekBar.setProgress(0);

            // Play/pause button
            updatePlayPauseButtons(false);

            // Current and total times
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            // Show message and disable status blink
            setTrackTitle(getString(R.string.no_track));
            resetStatusBlink();

            // Refresh the list
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track when possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Called right after playlist has been set to the loaded list, so the matches test below
        // compares the service's list with the new one. A service without a playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service's list does not match, it must at least be the same playlist by
            // isSameAs; otherwise the method returns and the service keeps its own list.
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when the item at that index is still the
                    // service's current item by AudioItem.areSame; otherwise the new list is
                    // searched for the item, then for its uri.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service plays an item that sat at index 5 but is now at index 2
                    // of the reloaded list; the areSame test fails and indexOf finds 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list copies the service's playback state so the rows show the right play
                // or pause state.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service switches to the new list and restarts from startIndex 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded from the saved file: the list is adopted, synced with the service, shown,
            // saved again, and the controls redrawn.
            if ("com.brirenex.laguikon.Audio542569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Update the service only if it has no playlist or the same one
                boolean playlistMatchesAudioService = !(audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)));

                // Modes and the match flag are read before playlist is replaced, so the flag
                // compares the service's list with the previous playlist.
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

                // The manager hands over the result through its static field; a null list leaves
                // everything as it was.
                Playlist loadedPlaylist = Audio542569_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    // Update local reference
                    playlist = loadedPlaylist;

                    // Set shuffle and repeat values
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    // Syncing the service comes before refreshPlaylistAdapter so any auto-play
                    // there sees the service already holding the new list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // Keep the new playlist
                    savePlaylist();

                    // Uses the flag computed against the old playlist: a service that had no list
                    // or the same one is switched to the new one.
                    if (playlistMatchesAudioService) {

                        // Update service with the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update user interface based on current service state
                    refreshPlaybackUi();

                    // Resumes the pause blink when the service sits paused on this playlist.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.brirenex.laguikon.Audio542569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // If it fails to load, then try to expand
                expandPlaylist();

            } else if ("com.brirenex.laguikon.Audio542569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Update the service only if it has no playlist or the same one
                boolean playlistMatchesAudioService = !(audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)));

                // Expanded: same adoption as the loaded branch without saving, because the manager
                // saves after expanding.
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio542569_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    // Update local reference
                    playlist = loadedPlaylist;

                    // Set shuffle and repeat values
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // Same flag as in the loaded branch, computed before playlist changed.
                    if (playlistMatchesAudioService) {

                        // Update service with the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The loading operation has finished (with expanding)
                stopRefreshProgress();

            } else if ("com.brirenex.laguikon.Audio542569.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.brirenex.laguikon.Audio542569.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get status
                String statusString = intent.getStringExtra(
                        "com.brirenex.laguikon.PlaylistManager.extra.STATUS");
                // The STATUS extra holds a PlaylistStatus name; valueOf throws for any other text.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Stop the progress icon if it is on
                    switch (status) {
                        // Only a failed expansion ends the refresh spinner; other error statuses
                        // leave it running.
                        case ERROR_EXPANDING:
                            // The loading operation has finished (could not expand)
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony for the ringtone type; each failure toasts and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected track
        AudioItem selectedAudio = null;
        if (playlist != null) {
            // isValidIndex guards getItem, so an out-of-range index leads to the
            // could-not-get-item toast.
            if (playlist.isValidIndex(trackIndex)) {
                selectedAudio = playlist.getItem(trackIndex);
            }
            if (selectedAudio != null) {

                // Live streams have no fixed file to install as a sound.
                if (selectedAudio.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Devices without telephony cannot have a ringtone
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // hasTelephony reports true when no TelephonyManager is available, so this
                    // branch only fires for a known phone type of NONE.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Set up Intent to run in service as the result may take long to complete
                Intent intent = new Intent(this, SetRingtoneService.class);

                // Pass the item
                intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", (android.os.Parcelable)selectedAudio);

                // Pass the default path for all audio files
                intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                // Pass type
                intent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                // Start the service to replace the ringtone
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService; both branches are
     * empty.
     */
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
     * Builds "title (album, artist, year)", leaving out empty parts. Example: title "Song", no
     * album, artist "Band", year "1999" gives "Song (Band, 1999)", and a remote item then gets a
     * space and its uri. An item without a title falls back to its uri.
     */
    private String buildNowPlayingText(AudioItem selectedAudio) {
        String message = "";
        if (selectedAudio != null) {
            if (selectedAudio.title != null && selectedAudio.title.length() > 0) {
                message += selectedAudio.title;

                String album = selectedAudio.album;
                String artist = selectedAudio.artist;
                String year = selectedAudio.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }

                // Remote items carry their address so a shared message points at the stream.
                if (selectedAudio.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += selectedAudio.uri;
                }

            } else if (selectedAudio.uri != null &&
                    selectedAudio.uri.length() > 0) {
                message += selectedAudio.uri;
            }
        }

        // The text is wrapped in the listening_to format string; an item with neither title nor
        // uri passes an empty part.
        return getString(R.string.listening_to, message);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Menu item was selected
        if (id != -1) {
            // Handle item selection
            Intent intent;
            // Each context-menu item's id is a track index and its group id selects the action;
            // onCreateItemContextMenu builds groups 1, 2, 3, 4 and 6 this way. Items with id -1 go
            // to the superclass.
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneAction) {
                        // Sound actions go through write settings first, then storage permission,
                        // then setRingtone; each step can pause for the user and resume from the
                        // pending fields.
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(PERMISSION_REQUEST_CODE_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, id);
                        }
                    }
                    return true;
                case 2:
                    if (showNotificationAction) {
                        // Try to set as system notification sound
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, id);
                        }
                    }
                    return true;
                case 3:
                    if (showAlarmAction) {

                        // Try to set as system alarm sound
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(PERMISSION_REQUEST_CODE_ALARM_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, id);
                        }
                    }
                    return true;
                // Shares buildNowPlayingText for the chosen track as plain text, with the app name
                // as fallback when the text is empty.
                case 4:
                    if (showShareAction) {

                        // Default intent is non-existing
                        intent = null;

                        // Share the track name, description and source
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {

                                // Get message from audio item
                                String message = buildNowPlayingText(audioItem);
                                // Fallback for an empty message: the listening_to text with the
                                // app name.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio542569.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio542569.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Start activity to pick app and share
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // Stores the item and shows progress dialog 3; onPrepareDialog starts the metadata
                // lookup and later swaps it for dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download-then-play for a downloadable, non-live item: a PLAY intent for
                // AudioService is wrapped in a PendingIntent and handed to the cache service,
                // which starts it once the download has finished.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {

                            // Select an id for the pending intent
                            int intentId = IdGenerator.next();

                            // Get the current playlist
                            Playlist currentPlaylist = playlist;

                            // Use current track title
                            String trackTitle = audioItem.title;

                            // The PLAY intent carries the track index, player type 0, playlist id,
                            // manager prefix and, when present, the title, so the service can find
                            // the track without this activity.
                            Intent intent1 = new Intent("com.brirenex.laguikon.audio.action.PLAY",
                                    null, Audio542569.this, AudioService.class);

                            intent1.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", id);
                            intent1.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent1.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // The manager prefix and a pending load intent for the playlist file
                            // let the service reload this playlist if it is not in memory.
                            intent1.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX", Audio542569_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent1.putExtra("com.brirenex.laguikon.extra.TITLE", trackTitle);
                            }
                            // Despite its name, this 0 is passed as the PendingIntent flags
                            // argument, so no flags are set.
                            int resultCode = 0;
                            Intent loadIntent = Audio542569_PlaylistManager.createLoadIntent(Audio542569.this,
                                    "Audio542569_playlist.json");
                            // Each PendingIntent gets its own IdGenerator request code, so the
                            // system keeps them apart instead of reusing an earlier matching one.
                            PendingIntent playlistLoadedIntent2 = PendingIntent.getService(Audio542569.this,
                                    IdGenerator.next(), loadIntent, resultCode);
                            intent1.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT",
                                    playlistLoadedIntent2);
                            PendingIntent pendingIntent = PendingIntent.getService(this, intentId, intent1, resultCode);

                            // A null PendingIntent means the play request cannot be queued, so the
                            // user is told the service could not start.
                            if (pendingIntent != null) {

                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the pending intent starts
                                // the cache service.
                                if (cacheService != null) {

                                    // Ask the service to queue the track and play
                                    // as soon as the download has finished
                                    cacheService.downloadItem(audioItem.uri, false, true, pendingIntent);

                                } else {

                                    // Start the download
                                    Intent cacheIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    // Start downloading the audio
                                    cacheIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);

                                    // Autoplay pending intent
                                    cacheIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                    // Start the service
                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                // Plain download without auto-play, through the bound cache service or a DOWNLOAD
                // intent when none is bound.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {

                            if (cacheService == null) {

                                // Build intent for new download
                                intent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                // Start downloading the audio
                                intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);

                                // Do not autoplay
                                intent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);

                                // Start the service
                                startService(intent);

                            } else {

                                cacheService.requestDownload(audioItem.uri);
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; without it the action does nothing.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    return true;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrackAt(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pauses only when the service holds this playlist and the chosen row is its
                // current track, so a pause on another row does nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                        if (playlistIsPlaying && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            // Pause the player service
                            Intent intent1 = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent1);
                        }
                    }
                    return true;
                // Stop uses the same current-row test as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                        if (playlistIsPlaying && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            // Stop the player service
                            Intent intent1 = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent1);
                        }
                    }
                    return true;
                // Rewind: the current track seeks to 0 and its cached progress resets; other rows
                // only reset cached progress when the cache service is bound. The list is redrawn
                // only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                        if (playlistIsPlaying && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            // Rewind the player
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                String uri = playlist.getUri(id);
                                cacheService.setProgress2(uri, 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            String uri = playlist.getUri(id);
                            cacheService.setProgress2(uri, 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the cached copy, through the bound cache service or a DELETE intent when
                // none is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {

                            if (cacheService == null) {

                                // Build delete intent
                                intent = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);

                                // Start the service to execute the deletion
                                startService(intent);

                            } else {

                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    return true;
                // Unhandled group ids go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            default:
                // Only the three RingtoneManager types used by the ringtone actions have a name;
                // any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    private boolean hasTelephony() {
        // Check if phone type is NONE
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // No TelephonyManager counts as telephony present; only a manager reporting
        // PHONE_TYPE_NONE counts as absent.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private SharedPreferences getPrefs() {
        // A fixed file name holds the shuffle and repeat modes, unlike getPreferences, which is
        // keyed by the activity class and holds the scroll state.
        return getSharedPreferences("com.brirenex.laguikon.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Pause is shown only when asked for and the service holds this playlist; exactly one of
        // the two buttons is visible after this.
        showPause = showPause && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the text in statusText so it survives recreation through the instance state, then
     * shows it if the title view can be found.
     */
    private void setTrackTitle(String title) {
        // Save text so if the user re-enters, it is not lost
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelHandler) {
        // One listener serves both buttons and tells them apart by the button argument; back or an
        // outside touch calls the cancel handler instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    @Override
    protected void onToolbarSwatchReady(int selectedColor, int actionColor) {

        // Store the selected bar color
        if (selectedColor != -1) {
            // -1 means no swatch color; the music bar keeps its background then, but the control
            // tint is still applied below.
            toolbarColor = selectedColor;

            // Set background for control bar
            LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicBar != null) {
                musicBar.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the color to the player controls
        applyThemeColors(actionColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542569_activity_title);
    }

    /**
     * Returns "audio_event"; the lower-casing applies to the fixed "Audio".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Supplies the layout the superclass inflates; onCreate looks up views in it right after
     * super.onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so a service playing
            // another playlist does not drive these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
                intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for anything
                // else.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusString);
                switch (status) {
                    // Preparing shows the service's title and the pause button and resets position
                    // and blink before any audio starts.
                    case Preparing:

                        // Show service provided message
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and buttons and clears the title, unless it already
                    // shows no_track.
                    case Stopped:

                        // Reset seek bar and label
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetStatusBlink();

                        // Reset title, but only if not set as "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clearing is skipped when statusText is null or no_track, so the
                            // no-track message stays.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi also restarts the once-per-second progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;
                    // Paused shows Play and blinks the current time until resetStatusBlink stops
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Refresh the list
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Every state change redraws the list so row indicators follow the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
                // Seeks done by the service move the bar and label to the reported SEEK_POSITION,
                // 0 when it is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track; a non-empty one is blanked while the service is
                // stopped unless no_track is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // No track title
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Clear the title once the service has stopped, unless it shows "no track"
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                }

                setTrackTitle(nowPlayingText);

            } else if ("com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a missing message leaves the
                // title as it was.
                String errorMessage = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Resolves the accent and icon tints and applies them to each control. -1 as actionColor means
     * no color was given, so the toolbar theme's text color is used when that theme resolves.
     */
    private void applyThemeColors(int actionColor) {

        // Without a given color, take it from the toolbar theme
        if (actionColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, toolbarTheme));
            }
        } else {
            // A given action color is used as the accent directly.
            accentColor = actionColor;
        }

        // For the tinted icons
        iconColor = accentColor;
        // The icon tint starts as the accent and becomes the theme's inactive variant of it when a
        // toolbar theme resolves.
        int lightToolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (lightToolbarTheme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, lightToolbarTheme), accentColor);
        }

        // Play button
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Playback status
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        // Current time
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        // Prev button
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Next button
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat indicators
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            // Both mode indicators start in the inactive tint here; updateModeIndicators later
            // tints the active ones with the accent.
            shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }

    }

    private boolean cacheFileExists(String fileName) {
        // A cache entry counts as present only with a bound cache service, a non-empty file name
        // and an existing file at the service's path.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground and onPostExecute read the playlist, services
         * and views through it.
         */
        Audio542569 activity;

        /**
         * Runs off the UI thread and reads the activity's fields as they are at that moment;
         * returns true when any cache state was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Cached items are reconciled with the files: a pinned item whose file is gone, or
                // with the cache disabled, is unpinned; a downloaded item is pinned if its file
                // exists, or reset to NONE if not.
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownload();

                // With the service present the loop also updates play states; without it the loop
                // below only reconciles files.
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // Get current item only if the same playlist is being used by the service
                    AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistTrackCount = activity.playlist.size();
                    // isCancelled is checked on each pass, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < playlistTrackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = AudioItem.areSame(audioItem, currentItem);

                            // Check if item is in the cache
                            if (activity.cacheService.isItemInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(cacheAvailable && activity.cacheFileExists(cacheItem.filename))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.cacheFileExists(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download enabled, queued downloadable non-live items
                                // are requested again; play or stream states left on rows other
                                // than the current one become STOPPED.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsPlaying || !isCurrentItem)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state the
                            // row is left alone.
                            if (playlistIsPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused: continue skips the changed flag
                                    // for this row.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No service: only pinned and downloaded entries are checked against their
                    // files; rows not in the cache are passed over.
                    int playlistTrackCount = activity.playlist.size();
                    for (int i = 0; i < playlistTrackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isItemInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheAvailable && activity.cacheFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.cacheFileExists(cacheItem.filename)) {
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
            // The boolean is boxed and handed to onPostExecute as its Object argument.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // view still exists.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        // Builds the menu for one row; each item's id is the row index and its group id selects
        // the action in onContextItemSelected.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        // Get audio item
        AudioItem audio = playlist.getItem(index);
        if (audio != null) {

            // Set title
            menu.setHeaderTitle(audio.title);
            // Track info is offered only when the row has an item; the menu title falls back to a
            // generic string otherwise.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);

        } else {

            // Set title
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Set ringtone action, available only on devices with telephony
        if (showRingtoneAction && hasTelephony()) {
            // The ringtone entry is added only on devices that hasTelephony accepts, matching the
            // check setRingtone repeats.
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        // Set notification sound action
        if (showNotificationAction) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        // Set alarm sound action
        if (showAlarmAction) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Set share action
        if (showShareAction) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    private boolean differsFromLastBad(String html) {
        // A null address counts as not different, so a live item without a uri is never queried.
        return (html != null && !html.equals(lastBadHtml));
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; the service reference it yields is checked for
            // null before the steps below use it.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Resumes the blink when the service is already paused on this playlist.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Is there anything loaded?
            if (playlist != null && audioService != null) {

                // Reconciles the two lists: a non-empty service list that isSameAs this one
                // replaces the local object, so both share one current index and state.
                Playlist loaded = audioService.getPlaylist();
                // A null or empty service list is given this screen's playlist instead.
                if (loaded != null && loaded.size() != 0) {

                    // Use the playlist of the service if it is the same one
                    if (playlist.isSameAs(loaded)) {

                        // Adopting the service's object keeps the selection the service is playing
                        // instead of a freshly loaded copy.
                        playlist = loaded;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Update playlist used by adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loaded);
                        }
                    }

                } else {

                    // Set the current playlist
                    audioService.setPlaylist(playlist);
                    // Auto-start is off so setting the list does not start playback on its own.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Unlike refreshPlaylistAdapter, this path plays the requested track without
                // checking whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {

                    // Start the track requested in the intent
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPlaylistPending = false;

                } else if (refreshPlaylistPending) {
                    // A pending refresh starts the first track here.
                    playTrackAt(0);
                    refreshPlaylistPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The cache service is selected as soon as it connects; CacheSyncTask and the download
            // actions use it from then on.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Use the audio cache file
            cacheService.setCurrentFile("audio_cache.dat");
            // Sets "audio_cache.dat" as the current file, then folds "Audio542569_cache.dat" into
            // it through mergeAndDelete.
            cacheService.mergeAndDelete("Audio542569_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The state listener is dropped along with the connection.
            cacheServiceBound = false;
            cacheStateListener = null;
        }
    };

    /**
     * Sets up views and listeners, restores saved state, takes the auto-play track from the
     * launching intent, then starts or builds the playlist. Services and receivers are attached
     * later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Show toolbar
        setToolbarTitle(R.string.Audio542569_activity_title);

        // Inflate music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // The stub is replaced by the music_controls layout; if inflation returns nothing, the
            // stub is hidden.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID (-1) as inflated id keeps the ids from the inflated layout, so R.id.play
            // and the other lookups still work.
            musicControlsStub.setInflatedId(-1);
            View musicControls = musicControlsStub.inflate();

            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Subscribe to button presses
        if (playButton == null) {
            // The buttons are cached so updatePlayPauseButtons can toggle them without new
            // lookups.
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
        findViewById(R.id.stop).setOnClickListener(this);

        // Set up custom list view using a linear layout manager
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when adapter contents change.
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        // -1 means not yet resolved; the share fallback uses this resource id.
        if (appNameResId == -1) {
            appNameResId = ActivityStringHelper.getAppNameResId(this);
        }

        boolean restoredTrackInfo;
        // Restores the dialog state, the status text and the menu flags saved by
        // onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {

            // Restore references to current items
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved item means a lookup was under way when the state was saved.
            if (trackInfoItem != null) {
                restoredTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the scroll offset is written only while the info dialog was
            // showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore text in the status label
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title; setTrackTitle stores it back in statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Show progress button when created if needed
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restored so onCreateOptionsMenu keeps the refresh item after recreation.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore playlist expandable flag
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            restoredTrackInfo = false;
        }

        // Get the track to play from the intent
        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so recreation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The refresh flag always starts false here.
        refreshPlaylistPending = false;

        // Get playlist from manager
        if (Audio542569_PlaylistManager.isLoadingOrExpanding(this)) {

            // While the manager is already loading or expanding, no new load starts; its broadcast
            // will deliver the playlist. Expandability is computed only on a fresh launch; a
            // recreated activity keeps its restored value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio542569_track_types,
                        R.array.Audio542569_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress resumes the refresh spinner.
            if (Audio542569_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }

        } else {
            // Expandable playlists come from the saved file through the manager; others are built
            // here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542569_track_types,
                    R.array.Audio542569_track_files);
            // A normal launch accepts a saved file up to 86400000 milliseconds (24 hours) old; the
            // answer arrives as a LOADED or NOT_LOADED broadcast.
            if (playlistExpandable) {

                // Will need to expand and show refresh action
                needRefreshAction = true;

                // Load the local playlist; accept any age when track info is being restored
                startPlaylistLoad(!showingTrackInfo && !restoredTrackInfo ? 86400000L : 0L);

            } else {

                // Create a playlist using the track resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio542569.this);
                // Uses the same key and id as expandPlaylist, so a built list and an expanded list
                // identify as the same playlist.
                playlistExpander.key = "Audio542569/playlist_22";
                // Tracks come straight from the four resource arrays, so no manager round trip is
                // needed.
                playlistExpander = playlistExpander.withTracks(this,
                        R.array.Audio542569_track_files, R.array.Audio542569_track_titles,
                        R.array.Audio542569_track_descriptions, R.array.Audio542569_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();

                // Shows the list at once; the service may not be bound yet, so auto-play waits for
                // onServiceConnected.
                refreshPlaylistAdapter();

            }
        }

        // This activity is handling the audio stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad layout; onDelayedAdLoad repeats the same call.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Keep track of rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded when a display is available.
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is forced into the action bar with the share icon;
        // otherwise it is removed.
        if (showShareMenu) {
            // Set up action button
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that need it; otherwise it is removed and
        // refreshMenuItem reset to null so startRefreshProgress defers.
        if (needRefreshAction) {

            // Get reference to the refresh action
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Show rotating progress icon
            if (startProgressWhenReady) {
                // Replays a spinner request that came before the menu existed.
                startRefreshProgress();
            }

        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the metadata lookup for
     * trackInfoItem. Empty fields hide their heading, rule and text so the dialog shows only known
     * details.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Skips filling when the dialog is not meant to be showing or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                // A track without a title shows track_has_no_title.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, rule and text of a section are shown or hidden together; album, year,
                // shoutcast and description follow the same pattern below.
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
                        // The saved offset is applied in a posted runnable so it runs after the
                        // ScrollView has laid out the new text.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                break;
            case 3:
                final AudioItem audioItem = trackInfoItem;
                // Without an item there is nothing to fetch; removal is posted to the handler so
                // it happens after onPrepareDialog returns.
                if (audioItem == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio542569.this.removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // Live streams query stream metadata unless their uri equals lastBadHtml; the
                // listener receives this activity and the item.
                if (audioItem.source.isLive()) {

                    // Query the stream metadata unless this address failed before
                    if (differsFromLastBad(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        TrackInfoTask.ResultListener shoutcastListener = new Audio542569StreamInfoListener(this, audioItem);
                        TrackInfoLoader shoutcastTask = new TrackInfoLoader(shoutcastListener);
                        metadataTask = shoutcastTask;
                        // The stream address is the only argument to the loader; the task is kept
                        // in metadataTask so cancelling the progress dialog can stop it.
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }

                    // Show uninformative track info
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    // A stream matching the last bad address gets the dialog with empty stream
                    // info and no query.
                    return;
                }

                // Non-live items read tags from an asset or a file; the listener below handles
                // both.
                trackInfoItem = audioItem;
                TrackInfoListener trackInfoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        // The task and item are cleared first, then the dialog swap is posted to
                        // the UI thread's handler: the progress dialog is removed and dialog 2
                        // shows the title, tags and description.
                        metadataTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoArtist = trackInfo.artist;
                                    trackInfoAlbum = trackInfo.album;
                                    trackInfoYear = trackInfo.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened relative to the playlist folder. Example: folder "audio" and
                // uri "a.mp3" open "audio/a.mp3"; an empty or null folder opens "a.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    metadataTask = assetTask;

                    try {
                        // Get path of the item
                        String fileName = audioItem.uri;
                        String path = playlist != null ? playlist.folder : null;
                        String assetPath = path != null && !"".equals(path) ? path + "/" + fileName : fileName;

                        // Open asset descriptor
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;

                    } catch (IOException e) {
                        // When the asset cannot be opened, the dialog still shows the title and
                        // description, with the tag sections hidden.
                        e.printStackTrace();
                        metadataTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoAlbum = null;
                                    trackInfoArtist = null;
                                    trackInfoYear = null;
                                    trackInfoShoutcast = null;
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read from its uri by FileInfoTask.
                FileInfoTask fileTask = new FileInfoTask(trackInfoListener);
                metadataTask = fileTask;
                fileTask.execute(new String[]{audioItem.uri});
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog is shown.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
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
            case 3:
                // Dialog 3 is an indeterminate progress dialog shown while metadata is fetched.
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Request cancellation
                        if (metadataTask != null) {
                            // Cancelling the dialog cancels the task and forgets the task and the
                            // item.
                            metadataTask.cancel(true);

                            // Forget the task and the item
                            metadataTask = null;
                            trackInfoItem = null;

                            // removeDialog discards the managed dialog, so the next showDialog(3)
                            // creates it again and onPrepareDialog starts a new lookup.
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

    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {

        // Reset async task instance and item information
        metadataTask = null;
        // Clears the pending lookup before posting, so onSaveInstanceState no longer saves the
        // item.
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String trackInfo;
                    // ShoutcastInfo.empty() is compared by reference; any other instance fills the
                    // stream lines.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line. Example: item
                        // "Radio X" and song "Tune" give "Radio X", a blank line, then "Tune".
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                                ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle()
                                : audioItem.title;
                        // online != 0 picks the online status string; listener counts and bitrate
                        // follow on separate lines.
                        trackInfo =
                                getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfo = "";
                    }
                    trackInfoShoutcast = trackInfo;
                    // Empty artist, album and year hide those sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Select radio button based on current shuffle mode
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubmenu != null) {

                // Checks the radio item matching the resolved mode each time the menu opens;
                // anything other than SEQUENTIAL selects "on".
                int selectedId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleModeSubmenu.findItem(selectedId);

                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        // Select radio button based on current repeat mode
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubmenu != null) {

                // Off is the default selection
                int selectedId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS get their own items; OFF and unknown modes keep the off
                // item checked.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                // Get item using id
                MenuItem selectedItem = repeatModeSubmenu.findItem(selectedId);

                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Check selected item and handle possible events
        boolean result = false;
        switch (item.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.share:
                String message = "";

                // Playing audio?
                if (audioService != null && audioService.hasTrack()) {

                    // While the service has a track, its now-playing text is shared unless it is
                    // empty or no_track; a remote item adds its address.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    // Append the address to the message
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }

                } else {
                    // Without a service track, the playlist's current item is described instead,
                    // if there is one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {

                        // Get audio item
                        AudioItem audioItem = playlist.getCurrentItem();

                        message = buildNowPlayingText(audioItem);
                    }
                }

                // An empty message falls back to the listening_to text with the app name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);

                result = true;
                break;
            case R.id.refresh:

                // Keep scrolled location after expanding
                saveListState();

                // The list position is saved first so the expanded list reopens at the same row.
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Request the action of the audio service
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }

                result = true;
                break;
            // The shuffle items leave result false, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat changes from the menu apply only when a playlist exists; without one the
                // item falls through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
        }
        // Items not handled here go to the superclass.
        return (result || super.onOptionsItemSelected(item));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean retainingInstance;
    /**
     * Saves the scroll row, playback state and current index each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Keep scrolled location
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save references to current items
        if (trackInfoItem != null) {
            // Only a lookup that is still pending stores its item; onCreate reads a present item
            // as restored track info.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Backup scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is saved only while the dialog is showing, and read from its
            // ScrollView.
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

        // These flags let onCreate restore the refresh item and spinner without asking the manager
        // again.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets retainingInstance before the superclass builds the retained object.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs only for expandable playlists: an EXPANDED status expands again, a SAVED status reloads
     * a file up to 24 hours old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh list when using automatic playlist
        if (playlistExpandable) {

            AdManager.refresh();
            // The manager's last status decides whether to expand or reload.
            PlaylistStatus status = Audio542569_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                // Reload the local playlist if it has not been expired
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reads the player type, binds the audio and cache services, registers the three receivers,
     * then redraws the controls. Until the audio service connects, refreshPlaybackUi shows the
     * disabled state.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Load preferences
        streamMode = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (!serviceBound && !serviceBinding) {

            // Set before bindService so a second onStart before connection does not bind again.
            serviceBinding = true;

            // Binding with a START action intent and player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.brirenex.laguikon.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service binds independently; cacheConnection sets its file on connection.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and
        // resets the field.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.laguikon.broadcast.ERROR");
            // The default category is added to each filter, matching the broadcasts' intents.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.laguikon.Audio542569.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirenex.laguikon.Audio542569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirenex.laguikon.Audio542569.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirenex.laguikon.Audio542569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirenex.laguikon.Audio542569.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Redraws from the current service state, or the disabled state when no service is bound
        // yet.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the automatic playlist
        if (playlistExpandable && !Audio542569_PlaylistManager.isSavingOrExpanding(this)) {
            // Saves the automatic playlist unless the manager is already saving or expanding.
            savePlaylist();
        }

        // Stop cache syncing task
        if (cacheTask != null) {
            // Stops the cache sync; cancel(true) also makes its loop end at the next isCancelled
            // check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the audio service
        if (serviceBound) {
            // Unbinding resets both flags so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            // The cache connection is unbound separately.
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Stop broadcast receivers
        if (audioServiceReceiver != null) {
            // Receivers are unregistered before the views are dropped below, so no late broadcast
            // updates the released views.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Remove view references
        trackTitleView = null;
        // onStart and refreshPlaybackUi look these views up again.
        seekBar = null;
        // Leaves the time label visible and the refresh item idle while stopped.
        resetStatusBlink();
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {

        // Cancels a running metadata lookup so it does not show dialogs for a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Release references
        trackInfoItem = null;
        // The item and service references are cleared before the superclass finishes destruction.
        audioService = null;

        super.onDestroy();
    }

}
