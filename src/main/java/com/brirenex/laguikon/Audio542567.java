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

public class Audio542567 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static final String PLAYLIST_ID = "Audio542567/playlist_21";
    private static final String PLAYLIST_FILENAME = "Audio542567_playlist.json";
    private static final String ANALYTICS_EVENT_TYPE = "Audio";
    private static final String BACKUP_PLAYLIST = "Audio542567_cache.dat";
    private static final String CURRENT_FILE = "audio_cache.dat";

    // Extras.
    protected static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    protected static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    protected int appNameResId = -1;

    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private CacheBinding pendingRequest;

    private LocalBroadcastManager broadcastManager;

    // Sound types, also used as permission request codes.
    protected static final int REQUEST_GROUP_RINGTONE = 1;
    protected static final int REQUEST_GROUP_SOUND = 2;
    protected static final int REQUEST_GROUP_ALARM = 3;
    private static final int PERMISSION_WRITE_SETTINGS = 50;
    private int pendingType = -1;
    private int pendingTrack = -1;

    // Service broadcast receivers.
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private static final String LIST_STATE_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    private boolean autoPlayPending;
    protected RecyclerView playlistView;
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;

    // Context menu groups.
    static final int CONTEXT_MENU_INFO = 6;
    protected static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    protected static final int CONTEXT_MENU_GROUP_SOUND = 2;
    protected static final int CONTEXT_MENU_GROUP_ALARM = 3;
    protected static final int CONTEXT_MENU_GROUP_SHARE = 4;

    private static final int CONTEXT_MENU_AUDIO_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_AUDIO_CACHE = 12;
    private static final int CONTEXT_MENU_AUDIO_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_AUDIO_PLAY = 14;
    private static final int CONTEXT_MENU_AUDIO_RESUME = 15;
    private static final int CONTEXT_MENU_AUDIO_PAUSE = 16;
    private static final int CONTEXT_MENU_AUDIO_STOP = 17;
    private static final int CONTEXT_MENU_AUDIO_RESTART = 18;
    private static final int CONTEXT_MENU_AUDIO_DELETE = 19;

    // Dialog IDs.
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Preference keys.
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Tint colors for toolbar icons.
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    private static boolean enabled = true;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // Show/hide the context menu options.
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    // Show/hide the action items.
    private boolean showShareAction = true;
    private boolean needRefreshAction;

    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    // Temporary storage for the item whose track info is being retrieved.
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;

    volatile String lastHtml;

    // Save track info values in case activity restarts or configuration change.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;

    // Track info view.
    private View trackInfoView;

    private int toolbarColor;

    // Is playlist expandable?
    private boolean playlistExpandable;

    private int autoPlayTrack = -1;

    private Playlist playlist;

    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // Start blinking if paused.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Check for null playlist.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist
                // without starting playback.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(p)) {
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // Take care of auto-starting the player.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle indicator.
            updateShuffleIndicator(getShuffleMode());

            // Update the repeat indicator.
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // On connect, the cache service is told its current file, and the backup playlist file
            // is merged into it and deleted.
            cacheService.setCurrentFile(CURRENT_FILE);
            cacheService.mergeAndDelete(BACKUP_PLAYLIST);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A pending cache request is dropped when the cache service goes away.
            pendingRequest = null;
        }
    };

    // Blinking timer for current time.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        // Update the current time display.
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Schedule another update 1 second from now.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // Set playlist index and play track.
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(CONTEXT_MENU_GROUP_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static String getEventName() {
        return ANALYTICS_EVENT_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542567_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT_TYPE;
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
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null telephony service counts as having a phone, so the ringtone option stays visible.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23, write-settings access is granted at install, so it always counts as
        // granted.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private String buildNowPlayingText(AudioItem item) {
        String artist = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String year = item.year;
                String album = item.album;
                String composer = item.artist;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;

                if (hasYear || hasAlbum || hasComposer) {
                    artist = title + " (";
                    if (hasYear) {
                        artist += year;
                        if (hasAlbum) {
                            artist += ", " + album;
                        }

                        if (hasComposer) {
                            artist += ", " + composer;
                        }
                    } else {
                        if (hasAlbum) {
                            artist += album;
                            if (hasComposer) {
                                artist += ", " + composer;
                            }
                        } else {
                            if (hasComposer) {
                                artist += composer;
                            }
                        }
                    }
                    artist += ")";
                } else {
                    artist = title;
                }

                if (item.isRemote()) {
                    if (artist.length() > 0)
                        artist += " ";
                    artist += item.uri;
                }

            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    artist = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, artist);
    }

    /**
     * Sets the specified track as the specified sound type, asking for
     * the external storage permission first if it has not been granted.
     * @param type One of REQUEST_GROUP_RINGTONE, REQUEST_GROUP_SOUND or REQUEST_GROUP_ALARM.
     * @param track The track to set as the specified sound.
     */
    private void setTrackAsSound(int type, int track) {
        // Save type and track in case we have to ask for permission.
        pendingType = type;
        pendingTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The sound type is used as the request code, so
                                        // onRequestPermissionsResult can tell which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio542567.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Otherwise, permission has been granted.
        switch (type) {
            case REQUEST_GROUP_RINGTONE:
                setItemAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_GROUP_SOUND:
                setItemAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_GROUP_ALARM:
                setItemAsRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Reset.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Loads an expandable playlist from a saved file.
     * @param maxAgeMillis The maximum age of the saved file.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.brirenex.laguikon.Audio542567.PlaylistManager.action.LOAD",
                null,
                this,
                Audio542567_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        // Clear reference to pending item and the track info task.
        pendingItem = null;
        trackInfoTask = null;

        // Must post to handler here!
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String metadata;
                    // info is compared by reference with ShoutcastInfo.empty(), so only that exact
                    // instance counts as "no stream info".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");

                        // Set title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + separator + separator + info.getSongTitle() : track.title;

                        metadata = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        metadata = "";
                    }
                    trackInfoShoutcast = metadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLast(track.uri);
                }
            });
        }
    }

    // Update the shuffle indicator.
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    // Helper method to set the shuffle mode and update the indicator.
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Set playlist mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffling happens on every switch to SHUFFLE, so turning shuffle on again produces a
            // new order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service playlist too.
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!p.hasSameOrder(playlist)) {
                        p.shuffle();
                    }
                } else {
                    p.shuffle();
                }
            }
        }

        // Update the UI.
        updateShuffleIndicator(mode);

        // Save the shuffle mode.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }

        // Show a toast message for accessibility.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Update the repeat indicator to the specified mode.
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tint;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    // Helper method to set the repeat mode and update the indicator.
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }

        // Show a toast message for accessibility.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_GROUP_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset.
        pendingType = -1;
        pendingTrack = -1;
    }

    // Show a dialog asking for permissions.
    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    // Show the pause button while playing this playlist, otherwise the play button.
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Update play and pause buttons.
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stop blinking current timer.
                stopBlinking();

                // Refresh the list.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                int position = 0;
                int duration = 0;
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is showing yet, or when
                    // it shows the no-track text, so an error message already shown stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Set the track title.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the current time when the activity starts.
                    position = audioService.getPosition();
                    String currentTimeText = "0:00";
                    // A position of -1 means unknown and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeText);

                    // Set the total time when the activity starts.
                    duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // If actually playing, start the progress bar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Update the seek position.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Update the current time view.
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

                // Update play and pause buttons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. The playlist and then the service are asked only when no
        // preferences object is available.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            // Check for null playlist first, otherwise get repeat
            // mode from service.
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

    private Playlist.ShuffleMode getShuffleMode() {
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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String mode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored string is not a RepeatMode name.
            return Playlist.RepeatMode.valueOf(mode);
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String mode = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws if the stored string is not a ShuffleMode name.
            return Playlist.ShuffleMode.valueOf(mode);
        }
        return null;
    }

    // True if the URI differs from the last HTML source.
    private boolean isDifferentFromLast(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }

    // Save the next track type and track until just after the
    // attempt to start an intent returns.
    private void showWriteSettingsDialog(int type, int track) {
        pendingType = type;
        pendingTrack = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI opens the write-settings page of this app only.
                                intent.setData(Uri.parse("package:com.brirenex.laguikon"));
                                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                }
        );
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

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Starts the service that sets the track as a ringtone, notification
    // or alarm sound, or shows why it cannot be done.
    private void setItemAsRingtone(int track, int ringtoneType) {
        if (isExternalStorageMounted()) {
            // Check for null playlist.
            if (playlist != null) {
                AudioItem item = null;

                // Get the selected item.
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }

                if (item != null) {
                    // A live stream has no file to copy, so it cannot be set as a sound.
                    if (!item.source.isLive()) {
                        // A ringtone needs a phone radio, while notification and alarm sounds can
                        // be set on any device.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // Launch the background service.
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            // Set the audio item and folder.
                            intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                            // Set the ringtone type of the audio item.
                            intent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Inform the user that the external storage must be mounted.
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void applyToolbarColor(int color) {
        // -1 means no swatch color, so the text color of the toolbar theme is used when that theme
        // is set.
        if (color == -1) {
            int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, id));
                activeTint = color;
            }
        } else {
            activeTint = color;
        }

        // Inactive shuffle and repeat tint defaults to active color.
        inactiveTint = activeTint;

        // Compute the tint for inactive buttons if the toolbar theme is set.
        int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, id), activeTint);
        }

        // Apply color to music toolbar.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        play = (ImageView)findViewById(R.id.pause);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        play = (ImageView)findViewById(R.id.prev);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        play = (ImageView)findViewById(R.id.next);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    // Start playing the track at the specified index.
    private void playTrackAt(int index) {
        if (playlist != null) {
            // Set the index of the currently playing track.
            playlist.setCurrentIndex(index);
        }

        // Get the track at the specified index.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);

            // Start the player.
            startService(intent);

            // Clearing titleView lets updatePlaybackUi set the title again for the new track.
            titleView = null;

            // Make sure the service is bound to this activity.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }

            // Update UI. This will notify the adapter.
            updatePlaybackUi();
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

    // Helper method to get the ringtone type name from its type.
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Only the three RingtoneManager types are accepted. Any other value throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts the playlist manager in expand mode.
     */
    private void expandPlaylist() {
        // Launch an intent to expand this playlist.
        Intent intent = new Intent(
                "com.brirenex.laguikon.Audio542567.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio542567_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // The playlist is handed over through a static shared slot, not through the intent, and
        // the manager reads it there.
        Audio542567_PlaylistManager.setSharedPlaylist(expander.build());

        // Specify the resource IDs of the track arrays.
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542567_track_files);

        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542567_track_titles);

        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542567_track_descriptions);

        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542567_track_types);

        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Request that the playlist be saved after expanding.
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Start the progress animation.
        startRefreshAnimation();
    }

    // Setup the adapter and refresh the button list.
    private void refreshList() {
        // Check for null view reference.
        if (playlistView == null) {
            return;
        }

        // Create a new adapter only if necessary, otherwise update
        // the playlist reference in the playlist adapter.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542567));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list scroll position.
        restoreListScroll();

        // Auto-play item identified by index.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Play if stopped, or if paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }

                // The requested track is cleared even when nothing was started, so it is used at
                // most once.
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play request, nothing more happens, and autoPlayPending
                // stays false.
                if (!autoPlayPending) {
                    return;
                }

                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.brirenex.laguikon.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_STATE_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        // Save item in first position and current player state.
        if (layoutManager != null) {
            // NO_POSITION, for example for an empty list, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = index != RecyclerView.NO_POSITION ? index : 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(LIST_STATE_INDEX, index);

                    // Save the player state.
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void startRefreshAnimation() {
        // With no menu item yet, the request is remembered and onCreateOptionsMenu starts the
        // animation once the refresh item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            // Start once the refresh action is ready.
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshAnimating = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.brirenex.laguikon.Audio542567.PlaylistManager.action.SAVE",
                null,
                this,
                Audio542567_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The shared slot must be set before the service starts, since the manager takes the
        // playlist from there.
        Audio542567_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only when the cache service is bound, the name is not empty and the file is present
        // on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    // Hand the new playlist to the audio service, keeping the service's
    // current track and state if it plays the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new playlist to the audio service, keeping the service's current track and
        // state when it plays the same playlist. Returns early, without touching the service, when
        // the service plays some other playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The service's playlist is only re-indexed when it is not already the very object
                // this activity holds; when it is, the current index is left as it is and only the
                // state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only while it still points at the item
                    // the service is playing. Otherwise the playing item is looked up in the new
                    // playlist, first by item and then by URI, so a reloaded or re-expanded list
                    // keeps highlighting the track that is really playing.
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                // Try using the URI of the item instead.
                                serviceIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The service's playback state is copied even when the index could not be matched,
                // so the list shows the service as playing, paused or stopped.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Receiver for setting a ringtone.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Updates the UI in response to broadcasts from the playlist manager
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.laguikon.Audio542567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if it has none or plays ours.
                boolean isServicePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Save the repeat and shuffle modes in case we lose them
                // in the shared playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio542567_PlaylistManager.getSharedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Swap playlist.
                    refreshList();

                    // Update indicators.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist.
                    savePlaylist();

                    // This also runs when the service was unbound at the start, in which case
                    // audioService is null here and this call would throw.
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the UI.
                    updatePlaybackUi();

                    // Start blinking if paused.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.brirenex.laguikon.Audio542567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from the track
                // resources; PLAYLIST_EXPANDED arrives when that finishes.
                expandPlaylist();
            } else if ("com.brirenex.laguikon.Audio542567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio542567_PlaylistManager.getSharedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Swap playlist.
                    refreshList();

                    // Update indicators.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner started in expandPlaylist is stopped here even when no
                // playlist came back.
                stopRefreshAnimation();
            } else if ("com.brirenex.laguikon.Audio542567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.brirenex.laguikon.Audio542567.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Read the status string from the service intent.
                String status = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            // Retry setting the track as a sound.
            if (canWriteSettings()) {
                // After returning from the system settings screen, the action is retried only if a
                // dialog choice is still pending. If the permission is still missing, it is
                // dropped.
                if (pendingType != -1 && pendingTrack != -1) {
                    setTrackAsSound(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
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
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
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
            // While another playlist plays, or nothing plays, previous and next only move the
            // local cursor without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items with id -1 are passed to the superclass. Otherwise the id holds the playlist
        // position set in onCreateItemContextMenu.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // The track info is fetched by onPrepareDialog of the progress dialog, which reads
        // pendingItem, so it has to be set before showDialog.
        if (groupId == CONTEXT_MENU_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        boolean logEvent = false;
        switch (groupId) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setTrackAsSound(REQUEST_GROUP_RINGTONE, itemId);
                    } else {
                        showWriteSettingsDialog(REQUEST_GROUP_RINGTONE, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SOUND:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setTrackAsSound(REQUEST_GROUP_SOUND, itemId);
                    } else {
                        showWriteSettingsDialog(REQUEST_GROUP_SOUND, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setTrackAsSound(REQUEST_GROUP_ALARM, itemId);
                    } else {
                        showWriteSettingsDialog(REQUEST_GROUP_ALARM, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXT_MENU_AUDIO_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Separate request codes keep the play and load PendingIntents from
                        // replacing each other's extras.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;

                        // Intent that plays the item once it has been downloaded.
                        Intent playIntent = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX", Audio542567_PlaylistManager.getPreferencePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brirenex.laguikon.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio542567_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise it
                            // is started with an intent that carries the same autoplay request.
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_AUDIO_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_AUDIO_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_AUDIO_PLAY:
            case CONTEXT_MENU_AUDIO_RESUME:
                playTrackAt(itemId);
                logEvent = true;
                break;
            case CONTEXT_MENU_AUDIO_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_AUDIO_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_AUDIO_RESTART:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current track of the playing list is sought back to 0 in the service.
                    // For other tracks only the stored cache position is reset, and only when the
                    // cache service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_AUDIO_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title.
        setToolbarTitle(R.string.Audio542567_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's id on the inflated view.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ActivityStringHelper.getAppNameResId(this);
        }

        boolean resumed = false;

        // Restore view states.
        if (savedInstanceState != null) {
            // Restore track info state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastHtml = savedInstanceState.getString("LastBad7Html");

            // Resume getting track info if it was in progress.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                resumed = true;
            }

            // Restore track info fields.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Restore the scroll position in the track info page.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore the animate progress bar flag.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Restore the needRefreshAction flag.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent exintent = getIntent();
        if (exintent != null && savedInstanceState == null) {
            autoPlayTrack = exintent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            exintent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Auto-play by a pending flag is always off when the activity is created. Only an explicit
        // track index in the intent can start playback.
        autoPlayPending = false;

        // While the playlist manager is still loading or expanding, no new request is sent. Its
        // broadcast will deliver the playlist later.
        if (!Audio542567_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542567_track_types, R.array.Audio542567_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist older than 86,400,000 ms (24 hours) is not loaded. When track
                // info was being shown or fetched, a max age of 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !resumed ? 86400000L : 0L);
            } else {
                // Build the playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_ID;

                Playlist.PlaylistExpander resources = expander.withTracks(this, R.array.Audio542567_track_files, R.array.Audio542567_track_titles, R.array.Audio542567_track_descriptions, R.array.Audio542567_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.id = getClass().getName();

                playlist = resources.build();

                // Setup the list view.
                refreshList();
            }
        } else {
            // After a configuration change, playlistExpandable and needRefreshAction come from the
            // saved state. They are computed afresh only on a cold start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio542567_track_types, R.array.Audio542567_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Start the progress animation if necessary.
            if (Audio542567_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pbd = new ProgressDialog(this);
                dialog = pbd;
                pbd.setMessage(getString(R.string.getting_track_info));
                pbd.setIndeterminate(true);
                pbd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does nothing when no task is running, so the dialog stays
                        // until showTrackInfo removes it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                int attrs = MenuItem.SHOW_AS_ACTION_IF_ROOM;
                item.setShowAsAction(attrs);
                if (item != null) {
                    item.setShowAsAction(attrs);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Save refresh menu item for use in startRefreshAnimation().
            refreshItem = menu.findItem(R.id.refresh);
            // Completes an animation request made before the menu existed.
            if (refreshAnimating) {
                startRefreshAnimation();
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
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancel the track info task and
        // clear the current item reference.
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
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListState();

                // Expand the playlist.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String appName = ActivityStringHelper.getAppName(this, appNameResId);
                    text = getString(R.string.listening_to, appName);
                }

                // Create the share intent.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                // handled intentionally false.
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                // handled intentionally false.
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the scroll position.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fields left empty are hidden together with their heading and divider, so the dialog
            // shows only the fields that have values.
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title.
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }

                // Set the artist.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the album.
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the year.
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the shoutcast metadata.
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the description.
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so that it runs after layout, when the restored
                            // offset can be reached.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.source.isLive()) {
                    // A stream is queried only when its URI differs from lastHtml. Otherwise the
                    // dialog opens with empty stream info.
                    if (isDifferentFromLast(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.ResultListener infoListener = new Audio542567StreamInfoListener(this, item);
                        TrackInfoLoader loader = new TrackInfoLoader(infoListener);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                // Track must be a local file or an asset.
                pendingItem = item;

                TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // These are cleared before posting, so onSaveInstanceState no longer
                        // stores an item whose info has arrived.
                        pendingItem = null;
                        trackInfoTask = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // An empty title read from the file falls back to the playlist
                                    // title.
                                    trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoAlbum = info.album;
                                    trackInfoArtist = info.artist;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask infoTask = new AssetInfoTask(infoListener);
                    trackInfoTask = infoTask;

                    try {
                        String uri = item.uri;

                        // Rebuild the URI to include the audio folder.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }

                        infoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                    return;
                }
                FileInfoTask infoTask = new FileInfoTask(infoListener);
                trackInfoTask = infoTask;
                infoTask.execute(new String[] {item.uri});
                return;
            }

            // Without a pending item, for example after the fetch was cancelled, the progress
            // dialog is just removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle and repeat modes.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu sub = shuffle.getSubMenu();
            if (sub != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffle = sub.findItem(id);
                if (shuffle != null) {
                    shuffle.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu sub = repeat.getSubMenu();
            if (sub != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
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

                repeat = sub.findItem(id);
                if (repeat != null) {
                    repeat.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus code = Audio542567_PlaylistManager.readStatus(this);
            // A status of EXPANDED starts a new expansion and skips loading the saved file.
            if (code == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (code == PlaylistStatus.SAVED) {
                // A playlist the manager saved while this activity was stopped is reloaded under
                // the same 24-hour age limit.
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
        // This marks a configuration change, as opposed to a finish. onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the pending item if retrieving track info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        // Save the current track info.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                // The scroll offset is taken from the live view only while the dialog is showing.
                // Otherwise the last stored value is saved.
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the animate progress bar flag.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);

        // Save the needRefreshAction flag.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent(
                    "com.brirenex.laguikon.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register a receiver for audio service broadcasts.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Register a receiver to set the ringtone.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register a playlist manager receiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.Audio542567.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.laguikon.Audio542567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.laguikon.Audio542567.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Start the UI and progress bar.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist only if the manager is not saving or expanding it.
        if (playlistExpandable && !Audio542567_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If we bound to the service earlier, unbind so that
        // the service can stop.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the service receiver.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the ringtone receiver.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist manager receiver.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear progress bar references.
        titleView = null;
        seekBar = null;
        stopBlinking();

        // Stop the refresh animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Synchronizes the cache states of the playlist items with the cache and the player.
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio542567 owner;

        CacheSyncTask(Audio542567 owner) {
            this.owner = owner;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadingEnabled = CacheSettings.isAutoDownload();
                if (owner.audioService != null) {
                    // Get the current item in the service if playing
                    // this playlist.
                    boolean actuallyPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another playlist is playing, the current item is the empty item, so no
                    // item here counts as current.
                    AudioItem currentItem = actuallyPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrent = AudioItem.areSame(item, currentItem);

                        if (owner.cacheService.isItemInCache(uri)) {
                            CacheItem ci = owner.cacheService.getItem(uri);

                            // Clear the flag if the cached file no longer exists.
                            if (ci.pinned) {
                                // The cached flag is kept only while caching is on and the cached
                                // file still exists.
                                if (!(cachingEnabled && owner.isCachedFileAvailable(ci.filename))) {
                                    owner.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && owner.isCachedFileAvailable(ci.filename)) {
                                    owner.cacheService.setItemFlag(uri, true);
                                } else {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = ci.state;
                            if (downloadingEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    owner.cacheService.requestDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!actuallyPlaying || !isCurrent)) {
                                // Not actually playing, so set state to stopped.
                                owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        if (actuallyPlaying && isCurrent) {
                            CacheItem.CacheState newState;
                            if (owner.audioService.isPlaying()) {
                                newState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (owner.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                // Items that are neither playing nor paused keep whatever state
                                // the checks above set.
                                continue;
                            }
                            owner.cacheService.setItemState(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (!owner.cacheService.isItemInCache(uri)) {
                            continue;
                        }

                        CacheItem ci = owner.cacheService.getItem(uri);
                        if (ci.pinned) {
                            if (cachingEnabled && owner.isCachedFileAvailable(ci.filename)) {
                                continue;
                            }
                            owner.cacheService.setItemFlag(uri, false);
                        } else {
                            if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cachingEnabled && owner.isCachedFileAvailable(ci.filename)) {
                                owner.cacheService.setItemFlag(uri, true);
                            } else {
                                owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task does not touch the list, since the activity may already be stopped.
            if (!isCancelled() && changed && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Receiver that receives updates from the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If this playlist is not active, do not update UI.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
                intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update the player buttons.
                        updatePlayPauseButtons(true);

                        // Stop blinking current timer.
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Reset the progress bar.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // The title is blanked on stop unless it already shows the no-track text,
                        // which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking current time.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update the adapter view.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playTitle = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
                if (playTitle != null && playTitle.length() != 0) {
                    // When the service reports Stopped and a real title is showing, a late title
                    // update is replaced by blank text, so a stopped player shows no title.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        playTitle = "";
                    }
                } else {
                    // Blank text indicates stopped.
                    playTitle = getString(R.string.no_track);
                }

                setTrackTitle(playTitle);
            } else if ("com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Receiver that receives updates from the audio cache service.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
