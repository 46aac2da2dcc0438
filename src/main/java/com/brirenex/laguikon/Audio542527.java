/*
 * Drives an audio player screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and listens for local broadcasts from those
 * services and from Audio542527_PlaylistManager to keep the seek bar, time labels, title and
 * play/pause buttons in step. The playlist is built from bundled resource arrays, either at once
 * or through the manager's load, expand and save actions. When the service holds a playlist that
 * isSameAs the local one, the activity adopts the service's instance so both share one object.
 * onCreate sets up views and starts the playlist work, onStart binds services and registers
 * receivers, and onStop reverses both.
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
 * Acts as the click listener for the transport buttons, the row-tap listener and the row
 * context-menu listener for PlaylistAdapter, so all three kinds of input end up in methods of this
 * class.
 */
public class Audio542527 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Created in onCreate; saveListState reads the first fully visible row from it and
     * restoreListIndex scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set only when onToolbarSwatchReady receives a swatch other than -1; it then becomes the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet. onCreate fills it from ActivityStringHelper.getAppNameResId, and the
     * share actions use it as fallback text.
     */
    int appNameResId = -1;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * The refresh action found in onCreateOptionsMenu. It stays null before the menu exists or
     * when needRefreshAction is false; in that case the refresh animation methods only record
     * progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later; it is also kept across recreation through instance
     * state.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only in
     * that case.
     */
    private boolean needRefreshAction;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean flagEnabled = true;

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker rather than deciding here.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542527_activity_title);
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop act only while the service is
     * bound and do nothing otherwise. Prev and next either drive the service or only move the
     * local playlist's cursor. Shuffle and repeat cycle the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int vId = view.getId();
        if (vId == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist before the intent is sent, so the play action
                // runs against this list; startIndex is reset and the track travels in the
                // TRACK_INDEX extra instead.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, Audio542527.this, audioService.getClass());
                // Starts from the playlist's current index, so a cursor moved earlier by prev/next
                // decides the first track; with no playlist it falls back to 0.
                int track = 0;
                if (playlist != null) {
                    track = playlist.getCurrentIndex();
                }
                i.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", track);
                i.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                startService(i);
                String eventName = getEventName();
                String activityClass = getActivityTitleForAnalytics();
                return;
            }
        } else if (vId == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, Audio542527.this, audioService.getClass());
                startService(i);
                return;
            }
        } else if (vId == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, Audio542527.this, audioService.getClass());
                startService(i);
                return;
            }
        } else if (vId == R.id.prev) {
            // When the service is already playing this same list, it moves the track itself.
            // Otherwise only the local cursor moves and the rows are redrawn, so the next Play
            // starts from the new position; with no playlist a toast is shown.
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getPrevAction(), null, Audio542527.this, audioService.getClass());
                startService(i);
                return;
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                Toast.makeText(Audio542527.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (vId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, Audio542527.this, audioService.getClass());
                startService(i);
                return;
            } else if (playlist != null) {
                // MANUAL tells the playlist that the user asked for the next track, as opposed to
                // a track ending on its own.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                Toast.makeText(Audio542527.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (vId == R.id.indicator_shuffle) {
            // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL;
            // setShuffleMode persists the choice and shows the toast.
            Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (vId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step persists the mode,
            // updates the icon and toasts the matching message.
            Playlist.RepeatMode repeatMode = resolveRepeatMode();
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
        }
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, with -1 meaning none.
     * Whichever of refreshList or onServiceConnected first has both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm. It doubles as the
     * runtime permission request code. Both this field and pendingTrackIndex return to -1 once the
     * flow finishes or is declined.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row whose track is to become the sound once the permission arrives.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so rapid mode changes replace the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Tint for controls in their active state; applyToolbarTheme replaces this initial value from
     * the theme or from the toolbar text color.
     */
    private int activeIconColor = -536870913;
    /**
     * Tint for shuffle and repeat when their mode is off; applyToolbarTheme derives it from the
     * active color.
     */
    private int inactiveIconColor = -536870913;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing. Several paths compare
     * it with R.string.no_track to tell the idle state apart, and it is saved in instance state.
     */
    private String statusText;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart and playTrack do not bind again while a
     * connection is pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Taken from ServiceBinder.serviceRef on connect and cleared in onDestroy; almost every
     * playback path checks it for null first.
     */
    private AudioService audioService;

    /**
     * These menu switches are all true here; each hides its context-menu entry and blocks its
     * action when false.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareContextEnabled = true;

    private boolean shareMenuVisible = true;

    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. It is saved while the dialog shows and reapplied after
     * the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays. Empty or null values hide their section,
     * and all of them survive recreation through instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The running metadata lookup behind progress dialog 3; it is cancelled when that dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable so a recreated activity knows
     * a lookup was in progress, and onCreate then loads the playlist with a zero max age.
     */
    AudioItem pendingTrackItem;
    /**
     * Restored from instance state. When it equals a live item's uri, the stream lookup is skipped
     * and an empty info dialog is shown instead.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * The three receivers are created and registered in onStart and torn down in onStop; a null
     * value means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheConnectionRef;
    private AudioCacheService cacheService;

    /**
     * Obtained in onCreate, which runs before onStart registers receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The time labels, seek bar and title view are looked up lazily. onStop and playTrack null
     * some of them so the next use looks them up again.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; dialog work is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time label between visible and invisible to signal a paused
     * track. AudioServiceReceiver and onServiceConnected start it on Paused, and stopBlinking
     * stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView == null) {
                return;
            }
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * While the service plays, copies its position into the seek bar and the elapsed label once a
     * second. It reschedules only while isPlaying is true, so the loop ends on the first run after
     * playback stops. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String time = formatTime(position);
                setCurrentTimeText(time);
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Asks for track 0 to start once both the playlist and the service are ready. onCreate clears
     * it, and onServiceConnected or refreshList clears it again after acting on it.
     */
    private boolean startPlaybackPending;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The list shown in the RecyclerView. It may be replaced by the service's own instance when
     * the two isSameAs each other, after which both sides change the same object.
     */
    private Playlist playlist;

    /**
     * Builds the share text for an item. Example: title "Song", empty album, artist "Band", year
     * "1999" gives "Song (Band, 1999)"; a remote item then gets " " plus its uri. An item with no
     * title uses its uri alone, and a null item gives an empty text. The text always goes through
     * R.string.listening_to before it is returned.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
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
                            title += ", " +  year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " +  year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the method asks
     * for it (first showing the rationale when the system advises one) and returns; the answer
     * arrives in onRequestPermissionsResult with the sound type as request code. If it is already
     * granted, the sound is set at once and the pending state is cleared.
     */
    private void ensureStoragePermission(int type, int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored sound type, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio542527.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining in the rationale dialog abandons the request, so a
                                // later permission result will not act on a stale index.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }

        // Maps the menu group numbers to RingtoneManager types: 1 ringtone, 2 notification, 3
        // alarm. Other values do nothing but still clear the pending state.
        switch (type) {
            case 1: {
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * True only when the service is bound and its playlist isSameAs the local one; most
     * service-driven UI updates are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * On connect, takes the service from the binder, refreshes the controls and resumes blinking
     * if this list is paused. It then reconciles playlists: an empty or missing service list
     * receives ours without auto-start, and a matching one is adopted locally. Pending autoplay
     * runs next, and finally the shuffle and repeat icons are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {

            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance means index and playback-state changes made
                    // by the service show directly in the rows; the adapter is pointed at the same
                    // object.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit autoplay track wins over the generic start-at-0 request, and both
                // pending markers are cleared once either one fires.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = resolveRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes here, and audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect, stores the service reference, points it at the shared cache data file and folds
     * this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {

            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            String filename = "audio_cache.dat";
            // setCurrentFile runs before mergeAndDelete, so the merged entries land in the shared
            // file.
            cacheService.setCurrentFile(filename);
            String autoFile = "Audio542527_cache.dat";
            cacheService.mergeAndDelete(autoFile);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheConnectionRef = null;
        }
    };

    /**
     * Returns false for null and true for any string other than lastBadHtml. For example, with
     * lastBadHtml null, any non-null uri gives true.
     */
    private boolean isDifferentHtml(String html) {
        if (html == null) {
            return false;
        }
        return !html.equals(lastBadHtml);
    }

    /**
     * Needs a connected cache service and a non-empty name; the path comes from getItemPath and is
     * checked on disk.
     */
    private boolean cacheFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();
    }

    /**
     * Moves the playlist cursor to index and reads that row's item through the adapter. Only when
     * the row exists and the service is bound does it hand over the playlist, send the play action
     * with the index, and then bind if needed or refresh the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent i = new Intent(audioService.getPlayAction(), null, Audio542527.this, audioService.getClass());
            i.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);
            startService(i);

            // Dropping the cached title view makes refreshPlaybackUi take the title from the
            // service again.
            trackTitleView = null;

            // The play intent doubles as the bind intent when no connection exists yet.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before API 23 no special grant exists, so the result is true; from 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canSet = Settings.System.canWrite(this);
        }
        return canSet;
    }

    /**
     * Records the request and explains why the write-settings grant is needed. OK opens the system
     * screen for this package with request code 50, and onActivityResult resumes the chain from
     * there; cancel or dismissal clears the pending state.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;
        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brirenex.laguikon"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside dismissal goes to the cancel listener.
     */
    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(rationale).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create().show();
    }

    /**
     * A toolbarColor of -1 means: take the text color of the theme named by the toolbar_theme
     * attribute; if that attribute is 0, the earlier active color stays. The inactive color is
     * derived from the active one through the same theme, or equals it when there is no theme.
     * Transport icons and labels get the active tint, while shuffle and repeat start inactive
     * until their indicator methods recolor them.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarThemeStyle = ThemeUtils.getThemeById(this, toolbarTheme);
                toolbarColor = ThemeUtils.getTextColor(toolbarThemeStyle);
                activeIconColor = toolbarColor;
            }
        } else {
            activeIconColor = toolbarColor;
        }
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarThemeStyle = ThemeUtils.getThemeById(this, toolbarTheme);
            inactiveIconColor = ThemeUtils.getInactiveColor(toolbarThemeStyle, activeIconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeIconColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeIconColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones the device has phone service. Each failed check
     * shows its own toast. If all pass, the item, folder and type go to SetRingtoneService, whose
     * result comes back as a local broadcast.
     */
    private void setTrackAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        String typeName = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(Audio542527.this, typeName, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && RingtoneManager.TYPE_RINGTONE == type) {
                        Toast.makeText(Audio542527.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Context context = Audio542527.this;
                    Intent i = new Intent(context, SetRingtoneService.class);
                    i.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(i);
                } else {
                    Toast.makeText(Audio542527.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio542527.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(Audio542527.this, typeName, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives false,
     * which hides and blocks the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Positions and durations are in milliseconds here, as the service reports them.
     */
    private static String formatTime(int millisecs) {
        return TimeFormatter.format(millisecs);
    }

    /**
     * statusText is updated even if the view cannot be found, so comparisons against it keep
     * working.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and current track even if the process
        // ends afterwards.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status triggers a fresh
     * expansion, while SAVED reloads the file if it is at most 86400000 ms (24 hours) old; other
     * statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio542527_PlaylistManager.getStatus(Audio542527.this);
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type, then binds AudioService with the START action unless a bind is done
     * or pending. It also binds the cache service and registers the three local receivers. The
     * refresh at the end may still see a null service and show the idle state until
     * onServiceConnected runs.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.brirenex.laguikon.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            // The receivers only hear broadcasts sent through LocalBroadcastManager inside this
            // app.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.Audio542527.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542527.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.laguikon.Audio542527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.laguikon.Audio542527.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is still loading one. It then cancels the
     * sync task, unbinds both services, and resets the bind flags so the next onStart binds again.
     * Finally it unregisters and nulls the receivers and drops cached views so they are looked up
     * afresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio542527_PlaylistManager.isLoading(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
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
        trackTitleView = null;
        seekBar = null;
        stopBlinking();

        stopRefreshAnimation();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row position, which onContextItemSelected decodes. The ringtone
     * entry appears only on devices with phone service, and an invalid position gives an empty
     * menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 is not a row action and goes to the superclass. Groups 11 to 19 cover cache
     * and playback actions. Every recognised group returns true even when its preconditions fail
     * and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = false;
        Intent i = null;

        int type = item.getGroupId();
        switch (type) {
            // Ringtone, notification and alarm share one chain: the write-settings grant (API
            // 23+), then the storage permission, then setTrackAsSound.
            case 1: { // ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: { // notification
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: { // alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case 4: { // share
                if (shareContextEnabled) {
                    // The text comes from buildNowPlayingText; the app-name fallback is used only
                    // if that yields an empty string.
                    String nowPlaying = "";
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            nowPlaying = buildNowPlayingText(playlistItem);
                            if (nowPlaying.length() == 0) {
                                String listeningTo = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
                                nowPlaying = listeningTo;
                            }
                            i = new Intent(android.content.Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(Audio542527.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio542527.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            }
            // Stores the item and opens progress dialog 3; onPrepareDialog picks the right loader
            // for it.
            case 6: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        pendingTrackItem = playlistItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download with autoplay, skipped for live or non-downloadable items. A PLAY intent
            // for AudioService carries the index, player type 0, playlist id, manager prefix and
            // title, plus a PendingIntent that reloads the saved playlist. The PendingIntent
            // wrapping it uses a fresh request code from IdGenerator, so concurrent requests stay
            // distinct. A bound cache service gets it directly; otherwise the DOWNLOAD intent
            // starts the service.
            case 11: {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLive()) {
                        int transactionId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String track  = cacheItem.title;
                        Intent playIntent = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, Audio542527.this, AudioService.class);
                        playIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        String managerPrefix = Audio542527_PlaylistManager.getPrefix();
                        playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                        if (track != null && !track.isEmpty()) {
                            playIntent.putExtra("com.brirenex.laguikon.extra.TITLE", track);
                        }

                        String filename = "Audio542527_" + "playlist.json";

                        Intent loadIntent = Audio542527_PlaylistManager.createLoadIntent(Audio542527.this, filename);
                        playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, transactionId,
                                playIntent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                // service is running (and hopefully bound)
                                cacheService.downloadItem(cacheItem.uri, false, true, autoplayIntent);
                            } else {
                                // service is not yet running
                                Intent serviceIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", cacheItem.uri);
                                serviceIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(serviceIntent);
                            }
                            String eventName = getEventName();
                            String activityClass = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio542527.this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download without autoplay, again only for downloadable, non-live items; the bound
            // service is used when present, otherwise the service is started with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLive()) {
                        if (cacheService != null) {
                            // service is running (and hopefully bound)
                            cacheService.requestDownload(cacheItem.uri);
                        } else {
                            // service is not yet running
                            Intent serviceIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", cacheItem.uri);
                            serviceIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            // Cancel acts only while the cache service is bound; there is no start-service
            // fallback here.
            case 13: {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null) {
                        if (cacheService != null) {
                            cacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                }
                break;
            }
            // Delete goes through the bound service, or starts the service with the DELETE action
            // when it is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(cacheItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", cacheItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            case 14: // fall through
            // Groups 14 and 15 both play the chosen row.
            case 15: {
                playTrack(index);
                String eventName = getEventName();
                String activityClass = getActivityTitleForAnalytics();
                break;
            }
            // samePlayer already implies samePlaylist, so the pause fires only when the service
            // plays this list and canPlayAt accepts the index; group 17 applies the same test for
            // stop.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean samePlayer = samePlaylist && playlist.canPlayAt(index);
                    if (samePlaylist && samePlayer) {
                        // Pause the player
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        i = new Intent(audioService.getPauseAction(), null, Audio542527.this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean samePlayer = samePlaylist && playlist.canPlayAt(index);
                    if (samePlaylist && samePlayer) {
                        // Stop the player
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        i = new Intent(audioService.getStopAction(), null, Audio542527.this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            }
            // Rewind. When the service plays this list, it seeks to 0 and also zeroes the stored
            // cache progress for the track. Otherwise only the cache progress is zeroed, which
            // needs a bound cache service. The rows are redrawn only if one of these happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean samePlayer = samePlaylist && playlist.canPlayAt(index);
                    if (samePlaylist && samePlayer) {
                        // Reset to beginning of track
                        handled = true;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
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
     * A negative index, such as -1, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        String eventName = getEventName();
        String activityClass = getActivityTitleForAnalytics();
    }

    /**
     * Applies results of the playlist manager service. LOADED and EXPANDED both adopt the
     * manager's current playlist, keep the current shuffle and repeat modes, sync with the service
     * and redraw. LOADED also saves and refreshes the controls, while EXPANDED stops the spinner.
     * NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING status stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.laguikon.Audio542527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service list
                // with the old local list; it stays false when there is no service, which guards
                // the later audioService calls.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    samePlaylist = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }
                // The modes are resolved before the swap so the new list inherits what the user
                // chose rather than whatever it was stored with.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist list = Audio542527_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylistWithAudioService();
                    refreshList();

                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    // Writes the freshly loaded list back with the inherited modes.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.brirenex.laguikon.Audio542527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.brirenex.laguikon.Audio542527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    samePlaylist = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist list = Audio542527_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylistWithAudioService();
                    refreshList();

                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.brirenex.laguikon.Audio542527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no need to do anything here
            } else if ("com.brirenex.laguikon.Audio542527.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws if the status string names no PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Looks up the seek bar on every call. If the service plays this list, the bar is enabled, its
     * maximum set to the duration, both time labels updated, the one-second loop started while
     * playing, the seek listener installed and the buttons set. Otherwise everything is reset to
     * disabled, 0:00 and the no-track title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when the view was dropped, no
                    // text was set yet, or it still shows the no-track text, so an error or custom
                    // text set earlier is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String progress = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        progress = formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(progress);
                    int duration = audioService.getDuration();
                    String time = "0:00";
                    if (duration != -1) {
                        time = formatTime(duration);
                    }
                    setTotalTimeText(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list; the
                        // label still follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String position = formatTime(progress);
                            setCurrentTimeText(position);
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
     * A playing flag counts only when the service plays this list, and exactly one of the play and
     * pause buttons is visible at a time.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Drops every broadcast unless the service plays this playlist. STATE_CHANGED expects a
     * PlaybackState name in its STATE extra and updates controls per state, then redraws rows so
     * their state badges match. Other actions update position, title or error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!(isPlayingCurrentPlaylist())) {
                return;
            }
            if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
                int playerType = intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop clears the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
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
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String position = formatTime(progress);
                    setCurrentTimeText(position);
                }
            } else if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. A non-empty text is blanked when the
                // service is Stopped and the title is not already no-track. For example, after a
                // stop, "Song" arrives and the title becomes "".
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Only acts when the label is cached; the label is left visible so a stop never leaves it
     * hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with files on disk and with the service's current
     * playback for every playlist item, reporting whether anything changed. It reads the
     * activity's fields from the background thread, so activity must be assigned before execute.
     * Cancellation is checked on each loop pass.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio542527 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The service's current item is used only when both sides play the same list;
                    // otherwise a placeholder from AudioItem.empty() stands in.
                    AudioItem audioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        // Check if there are inconsistencies between
                        // the audio items and the cache
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = AudioItem.areSame(item, audioItem);
                            // check if in cache
                            if (activity.cacheService.isItemInCache(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned entry keeps its pin only while caching is enabled and
                                // its file exists.
                                if (cacheItem.pinned) {
                                    // Reset the pinned flag if the cache file does not exist
                                    if (!(enabled && activity.cacheFileExists(cacheItem.filename))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check if the cache item is listed as "downloaded"
                                    // but the cache file has been deleted
                                    if (enabled && activity.cacheFileExists(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED entry is re-requested when auto-download is on,
                                // provided the item is downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Restore autodownloading
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
                                    // Clear a stale playing/streaming state for a track that
                                    // is not playing/streaming
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the track the service is on, the cache state is set from the
                            // player: STREAMING or PLAYING while playing, and PAUSED while paused.
                            if (samePlaylist && sameTrack) {
                                // Set the state matching the current audio service state
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    if (streaming) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the audio service, no item is treated as playing
                    int count = activity.playlist.size();
                    // Same pin and DOWNLOADED checks as above, but without any playback state. Any
                    // cached entry not skipped by continue counts as a change.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isItemInCache(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (enabled && activity.cacheFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enabled && activity.cacheFileExists(cacheItem.filename)) {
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
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Redraws only when not cancelled and something changed.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Success
            } else if ("com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action)) {
                // Failure
            }
        }
    }

    /**
     * Result of Playlist.isExpandable on the track type and file arrays. It selects the load,
     * expand and save paths and is kept in instance state.
     */
    private boolean playlistExpandable;

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException, and callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        String value;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                value = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                value = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                value = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return value;
    }

    /**
     * The stored preference wins. Because getSavedShuffleMode supplies SEQUENTIAL as a default,
     * the playlist, service and constant fallbacks apply only when the preference store is null.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

    /**
     * Same order as for shuffle: preference first with an OFF default, then playlist, service and
     * OFF.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
     * A named private store, separate from getPreferences, which holds the list position.
     */
    private SharedPreferences getPreferencesStore() {
        String name = "com.brirenex.laguikon.AudioActivity";
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPreferencesStore();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // Enum.valueOf throws if the stored string is not a ShuffleMode name.
            String modeString = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPreferencesStore();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String modeString = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        return repeatMode;
    }

    /**
     * With the menu item present, the progress layout replaces its action view now; otherwise
     * progressWhenReady records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startNow = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startNow = false;
        }
        progressWhenReady = startNow;
    }

    /**
     * Clears the action view and the deferred flag together, so a later menu rebuild will not
     * restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * SEQUENTIAL, and any unknown mode, resets the shuffle icon with the inactive tint; SHUFFLE
     * keeps the current drawable and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int shuffleColor = inactiveIconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = inactiveIconColor;
                    shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleColor = activeIconColor;
                    shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, and
     * ALL_TRACKS the plain icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int repeatColor = inactiveIconColor;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = inactiveIconColor;
                    repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = activeIconColor;
                    repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatColor = activeIconColor;
                    repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * PLAYLIST_MODE holds the shuffle mode name and REPEAT_MODE the repeat mode name, both in the
     * getPreferencesStore file.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Updates the local list and shuffles it when the mode is SHUFFLE. The service's list gets the
     * same mode but is shuffled only when there is no local list or its order differs from the
     * local one, so a list already in the local order is not shuffled again. The mode is then
     * shown, committed and toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the choice is on disk before any later read by
                // resolveShuffleMode.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service is told first, then the local list; the indicator, preference and optional toast
     * follow. Menu callers pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the shared toast's text is replaced and shown
     * again.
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
     * Runs only when a layout manager exists. A first fully visible position of -1, meaning no row
     * is fully shown, is stored as 0. With a playlist, its playback state and current index are
     * stored as well.
     */
    private void saveListState() {
        int currentPosition = 0;
        if (layoutManager != null) {
            currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1) {
                currentPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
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
     * Scrolls to the saved row, or to 0 when none was stored.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Publishes an empty playlist shell with the key, current modes and this class name as id,
     * then asks the manager to fill it from the four track resource arrays and save the result to
     * the JSON file. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until
     * then.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.brirenex.laguikon.Audio542527.PlaylistManager.action.EXPAND", null, context, Audio542527_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio542527/playlist_8";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.id = this.getClass().getName();
        Audio542527_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542527_track_files);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542527_track_titles);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542527_track_descriptions);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542527_track_types);
        String filename = "Audio542527_" + "playlist.json";
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The manager loads the JSON file if it is no older than maxAgeMillis. It answers with
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542527.PlaylistManager.action.LOAD", null, this, Audio542527_PlaylistManager.class);
        String filename = "Audio542527_" + "playlist.json";
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542527.PlaylistManager.action.SAVE", null, this, Audio542527_PlaylistManager.class);
        String filename = "Audio542527_" + "playlist.json";
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", filename);
        // The manager saves whatever its current playlist is, so the local list is published just
        // before the SAVE action.
        Audio542527_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requires both a service and a local list. If the service's list does not match ours and is
     * not even the same list, nothing is handed over. If it is the same list, the service's
     * current track is located in ours, first via the service's index and then by item or uri, and
     * our cursor moves there. The playback state is copied and our list goes to the service.
     */
    private void synchronizePlaylistWithAudioService() {
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();

            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(playlist)) {
                    return;
                }
                // Find the index of the track the service is playing
                int index = servicePlaylist.getCurrentIndex();
                // The service index is trusted only if it points at the item the service is
                // actually on; otherwise the local list is searched, first by item and then by
                // uri.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        index = playlist.indexOf(currentAudioItem);
                        if (index == -1) {
                            index = playlist.indexOf(currentAudioItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index of -1 from the search fails isValidIndex, so the cursor stays put.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }

            playlist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }

    /**
     * Share is always shown as an action with its icon, or removed when disabled. Refresh stays
     * only when needRefreshAction is set, and a spinner requested earlier is started now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes. For example, ONE_TRACK checks
     * repeat_mode_single, and anything other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries act only with a playlist. Shuffle entries act but report false, so the
     * superclass also sees them. Stop counts as handled even without a service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                String eventName = getEventName();
                String activityClass = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String nowPlaying = "";
                // Share text: the service's now-playing title when it has a real track, plus the
                // uri for remote items; otherwise the local current item; otherwise the app-name
                // fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId)) : nowPlaying;
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The superclass runs only for items this method did not claim.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Request codes 1 to 3 are the sound types from ensureStoragePermission. A grant sets the
     * sound for the stored row. The pending state is cleared for every request code, including
     * ones passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info dialog state, the current scroll offset when the dialog is showing, the
     * refresh flags, the expandable flag and the title text; onCreate reads back the same keys.
     */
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The controls background changes only for a real swatch. The text color is always passed on,
     * and -1 makes applyToolbarTheme fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Creates the broadcast manager, inflates the controls stub, wires the buttons and builds the
     * list view. It restores saved state and reads the autoplay extra only on a fresh launch. It
     * then prepares the playlist by loading, expanding or building it directly, unless the manager
     * is saving. Audio routing, ads, rotation and theming come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542527_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);

            View controlView = stub.inflate();
            if (controlView == null) {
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
        // Unlike the other controls, the stop view is not null-checked, so the controls layout
        // must contain it.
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
        // The recycler lookup is not null-checked either, so audio_main must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = (ActivityStringHelper.getAppNameResId(this));
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Track info counts as restoring when its dialog was showing or a lookup was pending.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null && savedInstanceState == null) {
            // The extra is honoured only on a fresh launch, so recreation does not replay the
            // track.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // While the manager is saving, no new load is started and the existing list arrives later
        // by broadcast.
        if (!Audio542527_PlaylistManager.isSaving(this)) {
            playlistExpandable = Playlist.isExpandable(Audio542527.this,
                    R.array.Audio542527_track_types, R.array.Audio542527_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;
                // After recreation with track info involved, the saved file is loaded with a zero
                // max age; otherwise a file up to 86400000 ms (24 hours) old is accepted.
                if (showingTrackInfo || restoringTrackInfo) {
                    loadPlaylist(0L);
                } else {
                    loadPlaylist(86400000L);
                }

            } else {

                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio542527/playlist_8";
                Playlist.PlaylistExpander resourceExpander = expander.withTracks(this,
                        R.array.Audio542527_track_files, R.array.Audio542527_track_titles,
                        R.array.Audio542527_track_descriptions, R.array.Audio542527_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = resolveShuffleMode();
                resourceExpander.repeatMode = resolveRepeatMode();
                resourceExpander.id = Audio542527.this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }

        } else {
            // Only a fresh launch recomputes the expandable flag here; after recreation the flags
            // came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio542527.this,
                        R.array.Audio542527_track_types, R.array.Audio542527_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio542527_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        applyToolbarTheme(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates the adapter on first use, with this activity as context and as both listeners, and
     * otherwise swaps in the current playlist. The saved scroll position is restored. Pending
     * autoplay, or a start-at-0 request, runs only when both the playlist and the service exist;
     * otherwise it waits for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio542527);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {
            boolean samePlayer;
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                samePlayer = playlist.isSameAs(servicePlaylist);
                // Autoplay starts only while the service is stopped, or paused on a different
                // list, so a track the user is already playing is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlayer)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay track or a pending start request there is nothing more to
                // do.
                if (!startPlaybackPending) {
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                samePlayer = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlayer)) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If the grant is now present and a
        // request is pending, the chain continues with the storage permission; otherwise it is
        // abandoned.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and references dropped before the superclass tears the activity
        // down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Displays track info.
     *
     * @param item the item with the track info
     * @param info the Shoutcast info
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        // The lookup is over, so the task and pending item are cleared. The dialog work is posted
        // to the handler, whose looper is the one the activity was built on.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // recreates it and onPrepareDialog starts a new task.
                    Audio542527.this.removeDialog(3);
                    // With stream info, the title gains the current song after a blank line. For
                    // example, "Radio" with song "Hit" becomes "Radio", an empty line, then "Hit".
                    // The listener stats follow, one per line.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String line = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line + line + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(line)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                .append(line)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(line)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(line)
                                .append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so their sections are hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // Marks the dialog as shown before showDialog, because onPrepareDialog fills
                    // it only while this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Id 2 builds the track-info alert around a freshly inflated view, and OK or cancel clears
     * showingTrackInfo. Id 3 builds an indeterminate progress dialog whose cancel stops the
     * running lookup and removes the dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel does work only while a task exists; after a task has finished,
                        // cancelling does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Audio542527.this.removeDialog(3);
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

    /**
     * Dialog handling.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            //
            // Track info dialog
            //
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String tv = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(tv);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the description has been laid out, so the saved
                            // offset can actually be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            //
            // progress dialog
            //
            final AudioItem selectedItem = pendingTrackItem;
            if (selectedItem != null) {
                if (selectedItem.source.isLive()) {
                    if (isDifferentHtml(selectedItem.uri)) {
                        pendingTrackItem = selectedItem;

                        TrackInfoTask.ResultListener callback = new Audio542527StreamInfoListener(this, selectedItem);
                        TrackInfoLoader loader = new TrackInfoLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{selectedItem.uri});
                    } else {
                        showTrackInfoDialog(selectedItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = selectedItem;
                    TrackInfoListener callback = new Audio542527TrackInfoListener(this, selectedItem);
                    if (selectedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = selectedItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset name when set. For example,
                            // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                            // folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio542527.this.removeDialog(3);
                                        showTrackInfoDialog(selectedItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{selectedItem.uri});
                    }

                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed right away.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio542527.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }
}
