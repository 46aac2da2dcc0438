/*
 * Runs a music player screen that lists a playlist in a RecyclerView and controls a bound
 * AudioService by sending it action intents. The screen mirrors the service's state through local
 * broadcasts handled by AudioServiceReceiver. A second bound service, AudioCacheService, keeps
 * per-track download records, and CacheSyncTask reconciles those records with the files on disk
 * and with what is playing. The playlist is either built directly from resource arrays or loaded
 * and expanded by Audio542523_PlaylistManager, which answers through PlaylistManagerReceiver; the
 * result is then handed to the playback service by syncServicePlaylist. Long-press actions set a
 * track as ringtone, notification or alarm sound through a chain of write-settings and storage
 * permission steps, and they also share, show track info and manage downloads. Both services are
 * bound and all receivers registered in onStart, and all of them are released in onStop.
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

import com.brirenex.laguikon.AudioService.PlaybackState;
import com.brirenex.laguikon.Playlist.ShuffleMode;
import com.brirenex.laguikon.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the view and playlist-row callbacks itself. The buttons in the control bar and the
 * PlaylistAdapter both call back into this activity, so every click and long-press path lands in
 * onClick, onItemClick or onCreateItemContextMenu.
 */
public class Audio542523 extends AndromoActivity
        implements View.OnClickListener,
                    PlaylistAdapter.ItemClickListener,
                    PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs used with showDialog and removeDialog. onCreateDialog builds the
     * dialog for each id and onPrepareDialog fills it or starts its work.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These three codes do two jobs. They are the permission request codes, and
     * requestStoragePermission and onRequestPermissionsResult map each one to a RingtoneManager
     * type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * A single static checker shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means the app name resource has not been resolved yet. onCreate fills it in, and the
     * share fallbacks use it.
     */
    int appNameResId = -1;
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBound is set only in onServiceConnected. bindingInProgress is set just before
     * bindService. Together they stop onStart from binding twice, and both are cleared when onStop
     * unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Each of these flags gates one context-menu entry and is checked again when that entry is
     * chosen. shareShown decides whether the toolbar share item is kept.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareShown = true;

    /**
     * playlistExpandable selects the load-and-expand path through the playlist manager.
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady
     * remembers that a spinner was requested before refreshMenuItem existed. All three are saved
     * across recreation.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * When true, refreshPlaylistView and onServiceConnected start track 0 once both the playlist
     * and the service are available. Each of those paths clears it afterwards.
     */
    private boolean pendingPlaylistRefresh;

    /**
     * Created while the activity is constructed, so the runnables posted to it run on the UI
     * thread. The track-info listeners use it to show their dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * Track index to play, taken from the launching intent; -1 means none. It is consumed the
     * first time both the playlist and the service are present, whichever of refreshPlaylistView
     * or onServiceConnected gets there first.
     */
    private int autoPlayTrack = -1;

    private Playlist playlist;
    private AudioService audioService;
    private CacheBinding cacheHolder;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioStateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * Holds the state of the track-info dialog. trackInfoItem is the item being looked up, and the
     * trackInfo* strings are what the dialog shows. All of them go into the saved-instance bundle
     * so the dialog, or a lookup in progress, can be restored after recreation.
     */
    private View trackInfoView;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's uri by isDifferentFromLastBad. When the two are equal, the
     * metadata lookup is skipped and the dialog opens with empty stream info.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is read from the view when state is
     * saved, and reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Refreshed from PodcastPreferences every time onStart runs.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view cannot be found, so it
     * can be saved and restored. Several paths compare it with the no_track string to tell the
     * idle title apart from a real one.
     */
    private String statusText;

    /**
     * Tint colours for the control bar. Both start at the same value until applyControlColors
     * derives them from the toolbar theme or from a swatch colour.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * A ringtone request carried across asynchronous steps: the rationale dialog, the system
     * permission prompt and the write-settings screen. -1 in either field means nothing is
     * pending, and every exit path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Flipped on each tick of the blink timer. The current-time label therefore alternates between
     * visible and invisible while playback is paused. stopTimeBlink forces it back to visible.
     */
    private boolean progressVisible = false;
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Set when a configuration-change instance is being retained, and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * One Toast is reused by showToast, so each new mode message updates the same toast instead of
     * creating another.
     */
    private Toast toast = null;

    @Override
    public void onItemClick(int index) {
        // A negative index, such as RecyclerView's no-position value of -1, is ignored rather than
        // passed on to playTrack.
        if (index < 0) return;

        playTrack(index);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry is added with a group id that names the action and an item id that carries the
     * track index. onContextItemSelected reads both back. When the item is null, only a generic
     * header is set and the track-info entry is left out. The ringtone entry also requires a
     * phone-capable device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // The item id is the track index set in onCreateItemContextMenu. -1 means no track, so the
        // selection goes straight to the superclass.
        int itemId = aItem.getItemId();
        if (itemId != -1) {
            switch (aItem.getGroupId()) {
                case 1:
                    // Writing system sounds needs two grants. If write-settings is already
                    // allowed, the flow goes straight to the storage permission step. Otherwise it
                    // asks for write-settings first, and onActivityResult resumes the storage step
                    // when the user returns.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(itemId);
                            if (ai != null) {
                                String text = describeTrack(ai);
                                // The share fallback uses the app name when describeTrack yields
                                // nothing.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                // Stores the item and shows the progress dialog. onPrepareDialog then starts the
                // actual lookup for trackInfoItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null) {
                            trackInfoItem = ai;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Download-then-play, limited to downloadable items that are not live. It builds a
                // play intent for AudioService that carries the track index, the playlist id, the
                // manager prefix, the title, and a PendingIntent that reloads the playlist JSON.
                // That play intent is wrapped in its own PendingIntent and given to the cache
                // service. Each PendingIntent gets a fresh IdGenerator request code, so separate
                // downloads do not share one PendingIntent.
                case 11:
                {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null && ai.isDownloadable() && !ai.source.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = ai.title;
                            Intent autoPlayIntent = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", itemId);
                            autoPlayIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio542523_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.brirenex.laguikon.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio542523_PlaylistManager.createLoadIntent(this, "Audio542523_playlist.json");
                            autoPlayIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode, autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(ai.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheServiceIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", ai.uri);
                                    cacheServiceIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheServiceIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Plain download without autoplay. It goes through the bound service when
                // available, otherwise through a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null && ai.isDownloadable() && !ai.source.isLive()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.requestDownload(ai.uri);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs the bound cache service; without it the selection is
                    // consumed and nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null) {
                            cacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop (group 17) act only when the service holds this same playlist and
                // the chosen row is its current track. Before sending the action, startIndex is
                // reset to 0 and autoStart is turned off.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Rewind. For the track that is currently playing, the service seeks to 0 and the
                // stored cache progress is reset. For any other track only the stored progress is
                // reset, which needs the cache service. The list is redrawn only if one of these
                // happened.
                case 18:
                {
                    if (audioService != null && playlist != null) {
                        boolean progressChanged = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            progressChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                            progressChanged = true;
                        }
                        if (progressChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy, through the bound service or else through a DELETE
                // intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", ai.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(ai.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(aItem);
            }
            return true;
        }
        return super.onContextItemSelected(aItem);
    }

    /**
     * The pending code and index are stored first, because the dialog callbacks and
     * onRequestPermissionsResult read them later. If the permission is already granted, the sound
     * is set at once and the pending values are cleared. For example, code 1 with track 5 becomes
     * setAsRingtone(5, TYPE_RINGTONE).
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // showConfirmDialog passes this one listener to both buttons, so which
                            // tells them apart. Only OK continues to the system prompt, using the
                            // stored pendingRequestCode. Cancel and any other value drop the
                            // request.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio542523.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                }
                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }

        } else {
            // we have permission
            switch (requestCode) {
                // Maps each request code to the RingtoneManager type handed to setAsRingtone. An
                // unknown code does nothing.
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The callback only receives the request code, so the track comes from pendingTrackIndex saved
     * earlier. The pending pair is cleared for every code, including the ones passed on to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code from the settings screen is not used. The write permission is checked
        // again instead, and the flow continues to the storage step only if it is now granted and
        // both pending values are set.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only a reported PHONE_TYPE_NONE counts as no telephony. When the TelephonyManager is null,
     * the device is treated as phone-capable.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 there is no runtime check for this, so it is reported as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the pending request and asks the user first. OK opens the system write-settings
     * screen for this package with REQUEST_WRITE_SETTINGS, so the flow continues in
     * onActivityResult. Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.brirenex.laguikon"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * The checks run in order: storage mounted, playlist present, index valid, item found, not a
     * live stream, and, for the ringtone type, telephony. Each failure shows its own toast and
     * stops. On success the item, the playlist folder and the type go to SetRingtoneService, which
     * reports back through broadcasts.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ai = null;
                if (playlist.isValidIndex(trackIndex)) {
                    ai = playlist.getItem(trackIndex);
                }
                if (ai != null) {
                    if (ai.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", ai);
                    intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The alarm type is checked first and ringtone and notification in the switch; any other value
     * throws IllegalArgumentException. Only setAsRingtone's failure toasts call this.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Builds the share text. With a title, any non-empty album, artist and year are added in that
     * order inside parentheses; for example "Song", "", "Band", "1999" gives "Song (Band, 1999)".
     * Remote items then get a space and the uri appended. Without a title the uri is used instead.
     * The result is always wrapped in the listening_to format, so a null item still yields that
     * string with an empty argument.
     */
    private String describeTrack(AudioItem ai) {
        String description = "";
        if (ai != null) {
            if (ai.title != null && ai.title.length() > 0) {
                String title = ai.title;
                description = ai.title;
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String titleAlbumArtistYear = title + " (";
                    if (hasAlbum) {
                        titleAlbumArtistYear += album;
                        if (hasArtist) {
                            titleAlbumArtistYear += ", " + artist;
                        }
                        if (hasYear) {
                            titleAlbumArtistYear += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            titleAlbumArtistYear += artist;
                            if (hasYear) {
                                titleAlbumArtistYear += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                titleAlbumArtistYear += year;
                            }
                        }
                    }
                    titleAlbumArtistYear += ")";
                    description = titleAlbumArtistYear;
                }
                if (ai.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += ai.uri;
                }
            } else if (ai.uri != null && ai.uri.length() > 0) {
                description = ai.uri;
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * The view is looked up lazily and kept after the first lookup. A missing view makes the call
     * do nothing.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise the file is
     * checked on disk at the path the cache service gives.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the playback service,
     * on a background thread. doInBackground reads everything through activity, so that field has
     * to be set before execute. It returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, AudioItem, Boolean> {
        Audio542523 activity;

        @Override
        protected Boolean doInBackground(Object... args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // The cache settings are read once per run and applied to every item.
                boolean saveCache = CacheSettings.isCacheEnabled();
                boolean autoDownloadFiles = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    // When this screen's list is not the service's list, currentItem is
                    // AudioItem.empty(), so no row counts as the current track.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    // run through all items, not just the visible ones
                    for (int ii = 0; ii < len && !isCancelled(); ++ii) {
                        AudioItem ai = activity.playlist.getItem(ii);
                        if (ai != null) {
                            String audioUrl = ai.uri;
                            boolean isCurrentItem = AudioItem.areSame(ai, currentItem);
                            if (activity.cacheService.isItemInCache(audioUrl)) {
                                CacheItem ci = activity.cacheService.getItem(audioUrl);
                                // A pinned record loses its flag when caching is off or its file
                                // is gone.
                                if (ci.pinned) {
                                    if (!(saveCache && activity.isCachedFilePresent(ci.filename))) {
                                        activity.cacheService.setItemFlag(audioUrl, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (saveCache && activity.isCachedFilePresent(ci.filename)) {
                                        activity.cacheService.setItemFlag(audioUrl, true);
                                    } else {
                                        activity.cacheService.setItemState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = ci.state;
                                // QUEUED records are sent for download only when auto-download is
                                // on and the item is a downloadable, non-live file. A record still
                                // marked PLAYING or STREAMING that is not the service's current
                                // track is set to STOPPED.
                                if (autoDownloadFiles && itemState == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() && !ai.source.isLive()) {
                                        activity.cacheService.requestDownload(ai.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemState(audioUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other service state the
                            // record is left alone.
                            if (isCurrentPlaylist && isCurrentItem) {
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
                                activity.cacheService.setItemState(audioUrl, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // run through all items, not just the visible ones
                    int len = activity.playlist.size();
                    for (int ii = 0; ii < len && !isCancelled(); ++ii) {
                        AudioItem ai = activity.playlist.getItem(ii);
                        if (ai != null) {
                            String audioUrl = ai.uri;
                            if (activity.cacheService.isItemInCache(audioUrl)) {
                                CacheItem ci = activity.cacheService.getItem(audioUrl);
                                if (ci.pinned) {
                                    // Without a playback service only the pinned and downloaded
                                    // records are reconciled. The continue statements skip records
                                    // that need no update, so changed is set only when something
                                    // was written.
                                    if (saveCache && activity.isCachedFilePresent(ci.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(audioUrl, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (saveCache && activity.isCachedFilePresent(ci.filename)) {
                                        activity.cacheService.setItemFlag(audioUrl, true);
                                    } else {
                                        activity.cacheService.setItemState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only for a run that was not cancelled and that changed at least
            // one record.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
     * cancel(true) stops the loop in doInBackground at its next isCancelled check and suppresses
     * the redraw in onPostExecute. onStop calls this.
     */
    private void stopCaching() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542523_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * This file holds the user's PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode and
     * setRepeatMode.
     */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences("com.brirenex.laguikon.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf
     * throw IllegalArgumentException.
     */
    private ShuffleMode loadPlaylistMode() {
        SharedPreferences prefs = getPlaybackPrefs();
        return prefs != null
                ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The stored preference wins. Because loadRepeatMode returns a value whenever the preferences
     * exist, the fallbacks (the playlist, then the service, then OFF) apply only when
     * getPlaybackPrefs yields null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPlaybackPrefs();
        return prefs != null
                ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    /**
     * The same precedence as getRepeatMode: stored preference first, then the playlist, the
     * service, and SEQUENTIAL last.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode playlistMode = loadPlaylistMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Restores the first row saved by saveListPosition, defaulting to 0, from this activity's own
     * preferences.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int topIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty or very short list; it is
            // stored as 0. The playback state and current track are saved alongside it, and commit
            // writes synchronously.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542523_activity_title);
        // The control bar is inflated from a ViewStub. NO_ID keeps the inflated layout's own id,
        // so later lookups of R.id.music_controls still find it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        // Unlike the other buttons, stop is used without a null check, so the inflated controls
        // must contain R.id.stop.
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
        if (appNameResId == -1) {
            appNameResId = ActivityStringHelper.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // A lookup that was in progress (a saved trackInfoItem) counts as restoring track info.
        // That matters below, where it forces a fresh playlist load.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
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
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh launch. After recreation the bundle path runs
        // instead, so a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlaylistRefresh = false;
        // When the manager is not already loading, an expandable playlist is requested from the
        // saved JSON with a max age of 86400000 ms (24 hours). The age is 0 when the info dialog
        // is showing or being restored. A non-expandable playlist is built synchronously from the
        // resource arrays with the stored modes and shown at once.
        if (!Audio542523_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542523_track_types,
                    R.array.Audio542523_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.key = "Audio542523/playlist_4";
                Playlist.PlaylistExpander loaded = pe.withTracks(this, R.array.Audio542523_track_files,
                        R.array.Audio542523_track_titles,
                        R.array.Audio542523_track_descriptions,
                        R.array.Audio542523_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, for example one started before recreation. The flags are
            // recomputed only on a fresh start, and the spinner is shown if the manager is
            // expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio542523_track_types,
                        R.array.Audio542523_track_files);
            }
            if (Audio542523_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyControlColors take the colour from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch colour.
        applyControlColors(-1);
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is read from its
     * ScrollView at this moment, so reopening it after recreation keeps the position.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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

    /**
     * The empty body without a super call means nothing runs here when the user leaves the screen;
     * the annotation silences the missing-super lint check.
     */
    @SuppressWarnings("MissingSuperCall")
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 means no colour, so the control bar keeps its background. The controls are
     * recoloured either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(controlColor);
    }

    /**
     * With -1 the active colour comes from the toolbar theme's text colour. If that theme cannot
     * be resolved, the previous activeColor stays. The inactive colour is derived from the same
     * theme, or falls back to the active colour. Playback buttons and time labels take the active
     * colour; the shuffle and repeat indicators start inactive until updateModeIndicators runs.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, themeResId), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Asks the playlist manager service to read the JSON file if it is no older than maxAgeMillis.
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542523.PlaylistManager.action.LOAD", null, this,
                Audio542523_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542523_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist carrying only the key, source, modes and id. The resource
     * array ids are then sent so the service can build the tracks and save them to the JSON file.
     * The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542523.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio542523_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Audio542523/playlist_4";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = getRepeatMode();
        pe.id = getClass().getName();
        Audio542523_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542523_track_files);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542523_track_titles);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio542523_track_descriptions);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542523_track_types);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542523_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The first call creates the adapter; later calls swap the playlist into the existing one.
     * Once the service is present, a pending autoplay index is played only when the service is
     * stopped, or paused on another playlist. For example, paused on this same playlist means
     * nothing starts. The index is consumed either way. A pending refresh follows the same rule
     * but plays track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio542523));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!pendingPlaylistRefresh) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            pendingPlaylistRefresh = false;
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether or not it is
     * actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Hands this playlist to the service and asks it to play the current index, or 0 when
            // there is no playlist.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    // nothing of this playlist is playing, so only move the selection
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
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // nothing of this playlist is playing, so only move the selection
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
            }
            case R.id.indicator_shuffle: {
                // The shuffle button toggles between the two modes. The repeat button cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, each with a confirming toast.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Both buttons share okListener, which switches on which to tell OK from Cancel.
     * cancelListener handles back-press or touching outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only while the service is playing
        // this playlist.
        boolean isTrackPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isTrackPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isTrackPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null uri is never treated as different.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * When stream metadata is present (compared by reference against ShoutcastInfo.empty()), the
     * title becomes the item title, a blank line, then the song title. A five-line status block is
     * built: online or offline, current and unique listeners, peak, max and bitrate. Artist, album
     * and year are always cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem ai, ShoutcastInfo metadata) {
        String shoutcast;
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? ai.title + lineSeparator + lineSeparator + metadata.getSongTitle() : ai.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = ai.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = ai.description;
    }

    /**
     * The task references are cleared at once. The dialog swap is posted to the UI thread: the
     * progress dialog is removed, the fields filled, the scroll reset and the info dialog shown.
     */
    void showShoutcastInfo(final AudioItem ai, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(ai, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(ai.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time. OK and cancel clear showingTrackInfo so the dialog is not restored after
                // recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog. The next showDialog then creates it again, and onPrepareDialog starts a
                // fresh lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_GETTING_TRACK_INFO: {
                // Runs every time the progress dialog is shown, and picks the lookup by source.
                // Live streams use TrackInfoLoader. Assets use AssetInfoTask on a file descriptor.
                // Everything else uses FileInfoTask on the uri.
                final AudioItem ai = trackInfoItem;
                if (ai != null) {
                    if (ai.source.isLive()) {
                        // skip the lookup when this stream already failed last time
                        if (isDifferentFromLastBad(ai.uri)) {
                            trackInfoItem = ai;
                            TrackInfoTask.ResultListener shoutcastListener = new TrackResultListener(this, ai);
                            TrackInfoLoader scanTask = new TrackInfoLoader(shoutcastListener);
                            trackInfoTask = scanTask;
                            scanTask.execute(new String[] { ai.uri });
                            return;
                        }
                        // The stream is known to have failed before, so the dialog opens straight
                        // away with empty metadata.
                        showShoutcastInfo(ai, ShoutcastInfo.empty());
                        return;
                    }
                    trackInfoItem = ai;
                    TrackInfoListener infoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // Falls back to the playlist title when the scan found
                                        // none.
                                        trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : ai.title;
                                        trackInfoAlbum = info.album;
                                        trackInfoArtist = info.artist;
                                        trackInfoYear = info.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = ai.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (ai.isAsset()) {
                        AssetInfoTask scanTask = new AssetInfoTask(infoListener);
                        trackInfoTask = scanTask;
                        try {
                            String fileName = ai.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder plus the uri. For example,
                            // folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                            // folder gives just "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            scanTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        setTrackInfo(ai, ShoutcastInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    FileInfoTask scanTask = new FileInfoTask(infoListener);
                    trackInfoTask = scanTask;
                    scanTask.execute(new String[] { ai.uri });
                    return;
                }
                // With no item there is nothing to look up. The removal is posted so it runs after
                // showDialog has finished with this dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
            case DIALOG_TRACK_INFO: {
                // Each section (artist, album, year, stream status and description) shows its
                // heading, divider and text only when the text is non-empty; otherwise all three
                // are GONE. The title falls back to the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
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
                    }
                    else {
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

                    View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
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
                    }
                    else {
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

                    View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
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
                    }
                    else {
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

                    View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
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
                    }
                    else {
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

                    View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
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
                                // Posting the scroll lets the ScrollView lay out the new text
                                // first, so the saved offset can be reached.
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
                break;
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on each start, so a changed preference applies when the user
        // returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds the playback service with a START intent. The screen is updated for real only when
        // playbackConnection reports the connection, so the flags keep a second onStart from
        // binding again meanwhile.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent audioStartIntent = new Intent("com.brirenex.laguikon.audio.action.START", null, this, AudioService.class);
            audioStartIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
            bindService(audioStartIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only if it is not already
        // held. onStop unregisters it and nulls it, so registration and unregistration stay
        // paired.
        if (audioStateReceiver == null) {
            // register broadcast receiver
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                broadcastManager.registerReceiver(audioStateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // register broadcast receiver
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // register broadcast receiver
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.Audio542523.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542523.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.laguikon.Audio542523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.laguikon.Audio542523.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the idle state for now; onServiceConnected calls this again once the service is
        // available.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, so restoreListPosition can find it after a
        // playlist reload.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning to an expandable playlist, the manager's status decides the next step:
        // EXPANDED starts expandPlaylist again, and SAVED reloads the JSON with a 24-hour max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio542523_PlaylistManager.getStatus(this);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Audio542523_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        stopCaching();

        stopTimeBlink();

        // Releases everything onStart acquired. The bound flags are cleared so the next onStart
        // binds again. The title view and seek bar are dropped so updatePlaybackUi looks them up
        // afresh.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioStateReceiver != null) {
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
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

        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so it does not post into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * If the menu item already exists, its action view becomes a progress spinner. If not,
     * startProgressWhenReady records the request, and onCreateOptionsMenu shows the spinner once
     * it creates the item.
     */
    private void showRefreshAction() {
        boolean queueChange = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        else {
            queueChange = true;
        }

        startProgressWhenReady = queueChange;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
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
    public boolean onOptionsItemSelected(MenuItem aItem) {
        boolean handled = false;
        switch (aItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before a manual refresh, so the reloaded list
                // reopens at the same row.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat menu items count as handled only when a playlist exists; otherwise the
            // superclass also sees them.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // The share text is built in order. First, the service's now-playing text, ignored
                // when empty or equal to no_track, plus the uri for remote items. If the service
                // has no track, the playlist's current item is used through describeTrack. If
                // neither gives text, the app name is used.
                String currentTrack = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        currentTrack = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        currentTrack += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentTrack = describeTrack(playlist.getCurrentItem());
                }
                if (currentTrack.length() == 0) {
                    currentTrack = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode change.
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(aItem);
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both tinted with the active colour by the final
     * setColorFilter.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, and stores the mode
     * so getRepeatMode returns it next time. The toast appears only for the button path, because
     * the menu path passes null.
     */
    private void setRepeatMode(RepeatMode repeatMode, String playlistText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // save setting
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (playlistText != null && playlistText.length() > 0) {
            showToast(playlistText);
        }
    }

    /**
     * SHUFFLE keeps the current icon and only tints it active.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles this playlist. The service's own list is reshuffled too,
     * unless hasSameOrder reports it already matches this playlist. The mode is persisted for
     * getPlaylistMode.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String playlistText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null ?
                        !serviceList.hasSameOrder(playlist) :
                        true) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // save setting
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (playlistText != null && playlistText.length() > 0) {
            showToast(playlistText);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The share item is shown as an action when there is room, or removed when sharing is
        // hidden. The refresh item is kept only for expandable playlists. Its reference is stored
        // for the spinner, and a spinner requested earlier is shown now.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareShown) {
            MenuItem aItem = menu.findItem(R.id.share);
            if (aItem != null) {
                aItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (aItem != null) {
                    aItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    aItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        // Runs each time the menu opens and checks the submenu entries that match the current
        // shuffle and repeat modes.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode playlistMode = getPlaylistMode();
                menuItem = subMenu.findItem(playlistMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS : {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542523.PlaylistManager.action.SAVE", null, this,
                Audio542523_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542523_playlist.json");
        // The manager picks up the playlist through this static slot, so it has to be set before
        // the SAVE intent is sent.
        Audio542523_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The item is taken from the adapter, and nothing is played unless both the item and the
     * service exist. The title view is dropped so the next update looks it up again. When not yet
     * bound, the same play intent is used to bind, and the UI update waits for onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    // Adopts the loaded playlist into the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service list that matches this screen's current playlist keeps its selection.
                // A service list that is a different playlist entirely is left in the service
                // untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's selected index is kept only if it still points at the track
                    // the service is playing. Otherwise that track is searched for in the loaded
                    // list, first as an item and then by uri. If it is not found, no index is set.
                    int selectedTrackIndex = servicePlaylist.getCurrentIndex();
                    if (selectedTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            selectedTrackIndex = loadedPlaylist.indexOf(currentAudioItem);
                            if (selectedTrackIndex == -1) {
                                selectedTrackIndex = loadedPlaylist.indexOf(currentAudioItem.uri);
                            }
                        } else {
                            selectedTrackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(selectedTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(selectedTrackIndex);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's reference, and the null checks below cover a
            // reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list for the same playlist is adopted in place of this
                // screen's own. An empty or missing service list is replaced by this screen's
                // playlist instead.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        // use the service's list, since it carries the item states
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // The autoplay index from the launch intent takes priority over a pending refresh;
                // each one starts playback once and is then cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at the shared data file, and mergeAndDelete is then
            // called with this screen's own file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio542523_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service holds a different playlist, so playback
            // started from another screen does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
                intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets the position. Stopped resets
                    // progress and clears the title unless it already reads no_track. Playing
                    // redraws the whole control bar. Paused shows play and starts the time blink.
                    // Every state change then redraws the rows.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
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
            if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                return;
            }
            if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, any other text is
                // blanked unless the title already reads no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR reaches the message update; its text replaces the title.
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
     * The seek bar is looked up again on each call because onStop drops it. While the service
     * holds this playlist and has a track, the bar's max is the duration. A position or duration
     * of -1 shows "0:00". A one-second ticker starts if the service is playing. Otherwise the bar
     * is disabled and every label is reset to the idle values.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when there is no view yet, or
                    // the current title is null or no_track, so a message already shown is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String str;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        str = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        str = "0:00";
                    }
                    setCurrentTimeText(str);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek, and only while the service holds this
                            // playlist. The time label follows the drag either way.
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(formatTime(progress));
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
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState can still save
     * the latest title.
     */
    private void setTrackTitle(String actual) {
        statusText = actual;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(actual);
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Only acts once the time view is known. The view is then forced visible, because the blink
     * may have left it hidden.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reschedules itself every second while the service is playing, and stops once it is not. A
     * position of -1 is passed to the bar, which clamps it to 0, and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run () {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.laguikon.Audio542523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is decided before the playlist field is replaced, because it compares
                // the service's list with the old playlist.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getPlaylistMode();
                // The loaded playlist takes the user's stored modes, is synced into the service
                // and shown, then saved back. If the service had no list or had the old one, it is
                // handed this one as well. Finally the controls are redrawn, and the time blinks
                // if the service is paused on it.
                Playlist loadedPlaylist = Audio542523_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.brirenex.laguikon.Audio542523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a load, except the manager has already saved the list because
            // SAVE_AFTER_EXPANDING was set. The spinner is hidden even when no playlist came back.
            if ("com.brirenex.laguikon.Audio542523.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio542523_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Only an ERROR broadcast with status ERROR_EXPANDING changes the UI, by hiding the
            // refresh spinner.
            if (!"com.brirenex.laguikon.Audio542523.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brirenex.laguikon.Audio542523.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
