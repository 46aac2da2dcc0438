/*
 * Runs a track-list screen: tracks show in a RecyclerView, and playback goes through AudioService
 * by bound calls and started-service intents. The seek bar, title, time labels and play/pause
 * buttons mirror the service's state. onStart binds AudioService and AudioCacheService and
 * registers three local receivers, and onStop undoes all of it. The audio connection callback
 * reconciles this playlist with the service's and runs any pending auto-play. The playlist is
 * built from resource arrays in onCreate or arrives through the playlist manager's LOADED and
 * EXPANDED broadcasts, which replace it and push it to the service, while shuffle and repeat modes
 * persist in shared preferences.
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
 * Acts as the click listener for the transport and mode buttons (onClick), for taps on playlist
 * rows (onItemClick) and for building each row's context menu (onCreateItemContextMenu); the
 * adapter created in refreshList receives this instance for the row callbacks.
 */
public class Audio542555 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean flagEnabled = true;
    /**
     * One checker is shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached, passing the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from ActivityStringHelper, and both share
     * actions use it to name the app when no track text is available.
     */
    int appNameResId = -1;
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a sync started for this screen is stopped when the
     * screen stops.
     */
    private Audio542555.CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's ScrollView, where 0 is the top; onSaveInstanceState
     * captures it while the dialog is showing, and onPrepareDialog reapplies it after setting the
     * description.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the content of dialog 2. showTrackInfo or the file and asset
     * metadata callback fills them before showDialog(2), and onPrepareDialog reads them. A null or
     * empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched behind progress dialog 3. It is saved as a parcelable
     * in the bundle, and onCreate treats a restored one as pending track info, which makes the
     * playlist load use max age 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata loader, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it; it is set to null as soon as a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri compared by isNewBadHtml: a live stream whose uri equals this value skips the fetch and
     * shows empty stream info. It survives recreation under the bundle key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager to expand them; it enables the refresh
     * action, the reload in onRestart and the save in onStop, and it is kept in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When set and no auto-play index is waiting, the next reconciliation with the service plays
     * track 0; refreshList and the connection callback clear it after acting.
     */
    private boolean startPlaybackPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays startRefreshSpinner when it is set, and stopRefreshSpinner
     * clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true whenever the
     * playlist is expandable.
     */
    private boolean refreshActionNeeded;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel clear it, and onCreate
     * uses a restored true to force a playlist load with max age 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) waiting on a permission step, or -1
     * when none; every exit of the permission flow resets it together with pendingTrackIndex.
     */
    private int pendingPermissionRequest;
    /**
     * Playlist row that the pending sound request applies to, or -1; onRequestPermissionsResult
     * and onActivityResult read this instead of any callback argument.
     */
    private int pendingTrackIndex;
    private PlayerType playerType;
    private Toast statusToast;
    private String statusText;
    /**
     * Tint for the play, pause and skip buttons, the time and title text and any enabled mode
     * indicator; inactiveIconColor is derived from it in applyThemeColors for indicators that are
     * off.
     */
    private int activeIconColor;
    private int inactiveIconColor;
    /**
     * audioServiceBound is true only between the connection callback and onStop or a disconnect;
     * audioServiceBinding marks a bind already requested, so onStart and playTrack don't issue a
     * second one.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    private AudioService audioService;
    private Audio542555.AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private Audio542555.SetRingtoneReceiver ringtoneReceiver;
    private Audio542555.PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Phase of the paused-time blink: the blink runnable applies it to the time label and then
     * flips it.
     */
    private boolean blinkVisible;
    private final Handler mainHandler;
    private int lastRotation;
    /**
     * Track to play once playlist and service are both ready, taken from the launching intent's
     * "AutoPlayTrack" extra, with -1 meaning none. refreshList or the audio connection callback
     * consumes it once.
     */
    private int autoPlayTrackIndex;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkController;
    private Runnable progressUpdater;

    /**
     * Sets the defaults and builds the callbacks that capture this instance: the two service
     * connections, the blink task and the once-per-second progress updater. Creating mainHandler
     * here ties it to the looper of the thread that constructs the activity.
     */
    public Audio542555() {
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.statusToast = null;
        // Both colors start from the same fixed value; applyThemeColors, called from onCreate and
        // onToolbarSwatchReady, replaces them.
        this.activeIconColor = -536870913;
        this.inactiveIconColor = -536870913;
        this.audioServiceBound = false;
        this.audioServiceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationSoundEnabled = true;
        this.alarmSoundEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.mainHandler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrackIndex = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder is a ServiceBinder whose serviceRef is dereferenced here; the null
                // checks on audioService below cover a reference that yields nothing.
                Audio542555.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
                Audio542555.this.audioServiceBound = true;
                Audio542555.this.updatePlaybackUi();
                // A screen that binds while the service is already paused on this playlist starts
                // the time-label blink here, matching what the Paused broadcast does.
                if(Audio542555.this.audioService != null && Audio542555.this.isPlayingThisPlaylist() && Audio542555.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(Audio542555.this.blinkController != null) {
                        Audio542555.this.blinkController.start();
                    }
                }

                // Reconciles the two playlists. If the service holds a non-empty playlist that
                // isSameAs this one, the service's instance replaces ours so its current index and
                // state drive the list. If the service holds nothing, ours is handed over without
                // auto-start.
                if(Audio542555.this.playlist != null && Audio542555.this.audioService != null) {
                    Playlist servicePlaylist = Audio542555.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        // A non-empty service playlist that is not the same as ours is left
                        // untouched, and the service keeps its own list.
                        if(Audio542555.this.playlist.isSameAs(servicePlaylist)) {
                            Audio542555.this.playlist = servicePlaylist;
                            Audio542555.this.audioService.startIndex = 0;
                            Audio542555.this.audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio542555.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio542555.this.audioService.setPlaylist(Audio542555.this.playlist);
                        Audio542555.this.audioService.startIndex = 0;
                        Audio542555.this.audioService.setAutoStart(false);
                    }

                    // Pending auto-play waits until here because playTrack needs the bound
                    // service. An explicit index takes precedence over startPlaybackPending, and
                    // both are cleared so a later reconnection doesn't replay; for example
                    // AutoPlayTrack 4 plays row 4 even if startPlaybackPending is also set.
                    if(Audio542555.this.autoPlayTrackIndex >= 0) {
                        Audio542555.this.playTrack(Audio542555.this.autoPlayTrackIndex);
                        Audio542555.this.autoPlayTrackIndex = -1;
                        Audio542555.this.startPlaybackPending = false;
                    } else if(Audio542555.this.startPlaybackPending) {
                        Audio542555.this.playTrack(0);
                        Audio542555.this.startPlaybackPending = false;
                    }
                }

                // Indicators are redrawn last, from the mode lookups that read preferences first,
                // so the stored choice is what appears on screen.
                Audio542555.this.updateShuffleIndicator(Audio542555.this.getShuffleMode());
                Audio542555.this.updateRepeatIndicator(Audio542555.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference.
                Audio542555.this.audioServiceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio542555.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
                Audio542555.this.cacheBound = true;
                // The service is configured as soon as it binds: setCurrentFile receives the
                // shared name "audio_cache.dat" before mergeAndDelete is called with the file
                // named after this activity.
                Audio542555.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio542555.this.cacheService.mergeAndDelete("Audio542555_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio542555.this.cacheBound = false;
                Audio542555.this.cacheSession = null;
            }
        };
        // The BlinkTimer calls this runnable repeatedly once started; start() comes from the
        // Paused paths, and resetBlink stops it and restores visibility.
        this.blinkController = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips visibility between VISIBLE and INVISIBLE, which produces
                // the blink. The layout keeps its space because INVISIBLE is used rather than
                // GONE.
                if(Audio542555.this.currentTimeView != null) {
                    if(Audio542555.this.blinkVisible) {
                        Audio542555.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio542555.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio542555.this.blinkVisible = !Audio542555.this.blinkVisible;
                }

            }
        });
        // Polls the service once a second. updatePlaybackUi posts it first, and each run reposts
        // itself through the seek bar only while isPlaying is true, so pausing or stopping ends
        // the loop. A null seekBar, as after onStop, also ends it.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Audio542555.this.audioService != null) {
                    if(Audio542555.this.seekBar != null) {
                        int position = Audio542555.this.audioService.getPosition();
                        // A position of -1 means the service reports none; the label then shows
                        // 0:00 instead of a formatted time.
                        if(position != -1) {
                            Audio542555.this.seekBar.setProgress(position);
                            Audio542555.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Audio542555.this.seekBar.setProgress(position);
                            Audio542555.this.setCurrentTimeText("0:00");
                        }

                        if(Audio542555.this.audioService.isPlaying()) {
                            Audio542555.this.seekBar.postDelayed(Audio542555.this.progressUpdater, 1000L);
                        }
                    }

                }
            }
        };
    }

    /**
     * Builds the share text for one item. Only non-empty artist, album and year go inside the
     * parentheses, comma separated, and remote items get their uri appended after a space.
     * Example: title "Song", artist "A", empty album, year "1999" gives "Song (A, 1999)", and with
     * remote uri u it becomes "Song (A, 1999) u". With no title the uri alone is used, and with
     * neither the empty string is formatted into listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                if(hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if(hasArtist) {
                        text = text + artist;
                        if(hasAlbum) {
                            text = text + ", " + album;
                        }

                        if(hasYear) {
                            text = text + ", " + year;
                        }
                    } else if(hasAlbum) {
                        text = text + album;
                        if(hasYear) {
                            text = text + ", " + year;
                        }
                    } else if(hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                if(item.isRemote()) {
                    String prefix;
                    // text holds the non-empty title at this point, so the uri is separated from
                    // it by a space here.
                    if(text.length() > 0) {
                        prefix = text + " ";
                    } else {
                        prefix = text;
                    }

                    text = prefix + item.uri;
                }
            } else if(item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Final step of the sound chain. The request is stored in the pending fields first because the
     * rationale dialog and onRequestPermissionsResult read those rather than this call's
     * arguments. With storage permission already granted, request codes map to sound types 1→1,
     * 2→2, 3→4 and the pending fields are cleared; for example an alarm request (3) for row 7
     * calls setSystemSound(7, 4).
     */
    private void setSoundWithPermissionCheck(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Any result but PERMISSION_GRANTED means the storage permission must be requested first.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive button and -2 for the negative one, since
                        // showPermissionDialog gives both buttons this listener; only OK goes on
                        // to the system permission prompt.
                        switch(which) {
                            case -2:
                                Audio542555.this.pendingPermissionRequest = -1;
                                Audio542555.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio542555.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio542555.this.pendingPermissionRequest);
                                return;
                            default:
                                Audio542555.this.pendingPermissionRequest = -1;
                                Audio542555.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio542555.this.pendingPermissionRequest = -1;
                        Audio542555.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // With no rationale to show, the system prompt is requested directly. Its answer comes
            // back in onRequestPermissionsResult under the same code, with the pending fields
            // still holding the row.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        } else {
            switch(requestCode) {
                case 1:
                    this.setSystemSound(trackIndex, 1);
                    break;
                case 2:
                    this.setSystemSound(trackIndex, 2);
                    break;
                case 3:
                    this.setSystemSound(trackIndex, 4);
            }

            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON no older than
     * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542555.PlaylistManager.action.LOAD", null, this, Audio542555_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542555_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows stream details for a live item. The task fields are cleared at once. The dialog work
     * is posted to mainHandler, where removeDialog(3) closes the progress dialog before
     * showDialog(2) opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.pendingTrackInfoItem = null;
        if(this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio542555.this.removeDialog(3);
                    String shoutcastText;
                    // The comparison is by identity, so only the instance returned by empty()
                    // counts as no data.
                    if(info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // The stream's current song goes two line breaks below the item title,
                        // e.g. "Station", a blank line, then "Song"; without a song title only the
                        // item title is shown.
                        if(info.getSongTitle().length() > 0) {
                            Audio542555.this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            Audio542555.this.trackInfoTitle = item.title;
                        }

                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak, maximum and bitrate.
                        shoutcastText = Audio542555.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + Audio542555.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator
                                + Audio542555.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator
                                + Audio542555.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator
                                + Audio542555.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        Audio542555.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Audio542555.this.trackInfoShoutcast = shoutcastText;
                    // Blank artist, album and year make onPrepareDialog hide those three sections
                    // for streams.
                    Audio542555.this.trackInfoArtist = "";
                    Audio542555.this.trackInfoAlbum = "";
                    Audio542555.this.trackInfoYear = "";
                    Audio542555.this.trackInfoDescription = item.description;
                    Audio542555.this.trackInfoScrollY = 0;
                    Audio542555.this.showingTrackInfo = true;
                    Audio542555.this.showDialog(2);
                    Audio542555.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * The text is kept in statusText even when the view is missing, because it is saved in the
     * bundle and compared with the no_track string by other updates. The view is found lazily and
     * cached; playTrack and onStop drop the cache so it is found again.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * SEQUENTIAL resets the shuffle icon and dims it, and SHUFFLE keeps the current drawable and
     * uses the active color. Any other value resets and dims it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = this.activeIconColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists. The activity's playlist is shuffled first, and the
     * service's is shuffled only if its order differs from ours, so one already in the same order
     * is not reshuffled. The choice is persisted and a non-empty message is toasted; menu callers
     * pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                if(this.playlist != null) {
                    if(!servicePlaylist.hasSameOrder(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getPlayerPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                // Stored by enum name under PLAYLIST_MODE, which loadShuffleMode turns back with
                // valueOf; commit writes synchronously, so the next getShuffleMode sees the new
                // value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the active color
     * and ALL_TRACKS the plain icon in the active color; the shared setColorFilter after the
     * switch sets the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            int color;
            switch(mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeIconColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, redraws the indicator,
     * persists the mode under REPEAT_MODE and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPlayerPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument.
     * cancelListener covers dismissal by back or an outside touch, so every exit reaches one of
     * the two.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service is playing this
     * playlist; otherwise the play button shows. Example: another screen's playlist playing leaves
     * play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                // Exactly one of the two buttons takes up layout space.
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            this.pauseButton.setVisibility(View.GONE);
        }

    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * gives for it exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null url that differs from lastBadHtml; with lastBadHtml null, any non-null
     * url counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step of the sound chain when the app may not write system settings. OK opens the
     * system screen for this package with request code 50, and onActivityResult continues to the
     * storage check if the grant arrived. Cancel, back and the negative button clear the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio542555.this.pendingPermissionRequest = -1;
                        Audio542555.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brirenex.laguikon"));
                        Audio542555.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio542555.this.pendingPermissionRequest = -1;
                        Audio542555.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio542555.this.pendingPermissionRequest = -1;
                Audio542555.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. When the service's
     * playlist doesn't match the current one but isSameAs the new one, the service's current item
     * is located in the new list. Its own index is reused if that slot still holds the current
     * item; otherwise the new list is searched by item and then by uri. Example: the service is at
     * index 3 but row 3 now holds another item, and finding the current item at 5 makes 5 current.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playlist unrelated to the new one is left alone and nothing is
                        // handed over.
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state before the service receives
                // it.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // Also reached when the service holds no playlist, which makes the new one its first.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.statusToast == null) {
                // One Toast is reused, so rapid messages replace each other instead of queueing
                // up.
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }

    }

    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * -1 means derive the active color from the toolbar theme's text color; any other value is
     * used as given. If the theme attribute resolves to 0 while -1 is passed, the previous active
     * color stays. The inactive color starts equal and is replaced by the theme's inactive variant
     * when the theme resolves.
     */
    private void applyThemeColors(int color) {
        int themeResId;
        if(color == -1) {
            themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                this.activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, themeResId));
            }
        } else {
            this.activeIconColor = color;
        }

        this.inactiveIconColor = this.activeIconColor;
        themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            this.inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, themeResId), this.activeIconColor);
        }

        // The active color goes to the play, pause and skip buttons and the title and time labels.
        // The shuffle and repeat indicators get the inactive color until their update methods
        // recolor an enabled mode.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.activeIconColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.activeIconColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.activeIconColor);
        }

    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and for ringtones (type 1) a phone radio. The first failure shows a toast naming the
     * sound type. Otherwise SetRingtoneService is started with the item, the playlist folder and
     * the type.
     */
    private void setSystemSound(int trackIndex, int soundType) {
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if(this.playlist != null) {
            AudioItem item = null;
            if(this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }

            if(item != null) {
                if(item.source.isLive()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if(!this.hasMobileCellular() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Starts playback of one row. The item is looked up through the adapter, so index is an
     * adapter position and recyclerView must exist. The service gets this playlist without
     * auto-start and a PLAY intent carrying the index; if it isn't bound yet, the same intent is
     * also used to bind.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if(!this.audioServiceBound) {
                this.audioServiceBinding = true;
                // audioServiceBinding stops onStart from issuing a
                // second bind.
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // When already bound the controls refresh now; otherwise the connection callback
            // refreshes them.
            this.updatePlaybackUi();
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to the ringtone, notification and alarm names; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch(soundType) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A template
     * carrying key, source, current modes and this class name is put in the manager's shared slot
     * before the service starts, and SAVE_AFTER_EXPANDING makes the manager write the JSON
     * afterward. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542555.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio542555_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio542555/playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio542555_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542555_track_files);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542555_track_titles);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542555_track_descriptions);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542555_track_types);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542555_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Binds the playlist to the list, creating the adapter on the first call and swapping its
     * playlist later, then restores the saved scroll. Pending auto-play runs only when the service
     * is stopped, or paused on a different playlist, so playback of this same list is not
     * interrupted; the pending value is cleared either way.
     */
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio542555));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListScroll();
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Example: with the service paused on this same playlist the condition is false,
                // so nothing starts, yet the index is still reset to -1 below.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
            } else {
                if(!this.startPlaybackPending) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.startPlaybackPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this private preferences file, separate from the
     * per-activity preferences that hold the list scroll.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.brirenex.laguikon.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preferences win: loadRepeatMode falls back to OFF when the key is missing, so the playlist,
     * service and OFF fallbacks below apply only when getSharedPreferences returns null.
     * getShuffleMode follows the same rule.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a constant name;
     * loadShuffleMode behaves the same.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = this.getPlayerPreferences();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = this.getPlayerPreferences();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved by saveListState, or row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }

    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), together with
     * the playlist's playback state name and current index.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when both exist and the service's playlist isSameAs this one; the seek bar,
     * buttons and broadcast handling are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Writing system settings needs a runtime grant from API 23 on; earlier versions report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasMobileCellular() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager is treated as having
        // cellular service.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item with a progress view; with no menu item yet,
     * startProgressWhenReady records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean startLater;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            startLater = false;
        } else {
            startLater = true;
        }

        this.startProgressWhenReady = startLater;
    }

    /**
     * Restores the plain refresh item and drops any deferred request.
     */
    private void stopRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the player controls from the service, looking up the seek bar again on every call.
     * When the service plays this playlist the bar is enabled with the duration as maximum, and
     * current and total times are shown (0:00 for -1). The poll starts if playing. Otherwise
     * everything resets to the no_track state and the list redraws.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // Example: after a Stopped broadcast blanked the title to "", statusText is
                    // neither null nor no_track, so with the view cached the service text is not
                    // put back here.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String currentText;
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        currentText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentText = "0:00";
                    }

                    this.setCurrentTimeText(currentText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags act: they seek the service when it still plays this playlist and
                // always update the time label.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser && Audio542555.this.audioService != null) {
                            if(Audio542555.this.isPlayingThisPlaylist()) {
                                Audio542555.this.audioService.seekTo(progress);
                            }

                            Audio542555.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The playlist reaches the manager through its static shared slot, set before the SAVE intent
     * starts; PLAYLIST_SAVED needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542555.PlaylistManager.action.SAVE", null, this, Audio542555_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542555_playlist.json");
        Audio542555_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the blink and forces the label visible, since the timer may stop on an invisible
     * phase.
     */
    private void resetBlink() {
        if(this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if(index >= 0) {
            this.playTrack(index);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * The group id encodes the action and the item id carries the row, which onContextItemSelected
     * reads back: 6 track info (only for a real item), 1 ringtone (only with a phone radio), 2
     * notification, 3 alarm and 4 share, each gated by its enabled flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasMobileCellular()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio542555_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now present and a request is pending, the
     * chain continues with the storage check; if the grant is still missing, the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermissionCheck(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Play hands this playlist to the service and starts it at the
     * playlist's current index, or 0 with no playlist; pause and stop only send the service
     * action.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // Previous and next go through the service only when it plays this playlist;
                // otherwise they move this playlist's cursor and redraw the list without starting
                // playback.
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }

                if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }

                if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }

                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting each new mode.
                switch(this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Item id -1 means no row, so the item goes to the superclass. Other items dispatch on group
     * id with the row as item id, and groups without a case also go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Track info: the item is parked in pendingTrackInfoItem and dialog 3 shown, and
        // onPrepareDialog starts the fetch from that field.
        if(groupId == 6) {
            if(this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if(item != null) {
                    this.pendingTrackInfoItem = item;
                    this.showDialog(3);
                }
            }

            return true;
        }

        // Sound groups 1 to 3 first need the write-settings grant; with it they go straight to the
        // storage check, without it through the settings screen.
        switch(groupId) {
            case 1:
                if(this.ringtoneEnabled) {
                    if(this.canWriteSettings()) {
                        this.setSoundWithPermissionCheck(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if(this.notificationSoundEnabled) {
                    if(this.canWriteSettings()) {
                        this.setSoundWithPermissionCheck(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if(this.alarmSoundEnabled) {
                    if(this.canWriteSettings()) {
                        this.setSoundWithPermissionCheck(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if(this.shareEnabled) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if(item != null) {
                            String text = this.getNowPlayingText(item);
                            if(text.length() == 0) {
                                text = this.getString(R.string.listening_to, ActivityStringHelper.getAppName(this, this.appNameResId));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Download-then-play for remote, non-live items. A PLAY intent for AudioService
            // carries the row, player type 0, playlist id, manager prefix, title and a
            // PendingIntent that reloads the saved playlist JSON. Wrapped as a PendingIntent, it
            // goes to the bound cache service, or inside a DOWNLOAD intent when the cache isn't
            // bound.
            case 11:
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null && item.isRemote() && !item.source.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX", Audio542555_PlaylistManager.getPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brirenex.laguikon.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio542555_PlaylistManager.createLoadIntent(this, "Audio542555_playlist.json");
                        playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent != null) {
                            if(this.cacheService != null) {
                                this.cacheService.downloadItem(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, under the same remote and non-live rule, without autoplay.
            case 12:
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null && item.isRemote() && !item.source.isLive()) {
                        if(this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.cacheService.requestDownload(item.uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service.
            case 13:
                if(this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the row is the current one of the playlist the
            // service is playing.
            case 16:
                if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Rewind: for the row now playing, the service seeks to 0 and the cached progress for
            // its uri is zeroed. For any other row only the cached progress is zeroed, which needs
            // the cache bound. The list redraws only when something changed.
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if(this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    } else if(this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null) {
                        if(this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.cacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Setup order matters: the controls inflate before the buttons are wired and themed. The saved
     * bundle is read before the playlist request so restored track info state can force a fresh
     * load, and the launching intent is read only on a fresh start.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio542555_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            controlsStub.setInflatedId(-1);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        this.findViewById(R.id.stop).setOnClickListener(this);

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameResId == -1) {
            this.appNameResId = ActivityStringHelper.getAppNameResId(this);
        }

        // True when the track info dialog or its loading step was active before recreation.
        boolean trackInfoPending;
        if(bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        if(intent != null && bundle == null) {
            // Read only when there is no bundle, so a recreated activity does not auto-play again.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.startPlaybackPending = false;
        // If the manager is already loading or expanding, no new request is made and its broadcast
        // delivers the result. In that case a fresh start recomputes the expandable flag and a
        // running expansion restarts the spinner. Otherwise an expandable playlist is loaded from
        // JSON, and a fixed one is built from the arrays and shown at once.
        if(!Audio542555_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio542555_track_types, R.array.Audio542555_track_files);
            if(this.playlistExpandable) {
                this.refreshActionNeeded = true;
                // a saved playlist younger than one day is reused unless track info is being shown
                this.loadPlaylistWithMaxAge(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio542555/playlist_14";
                Playlist.PlaylistExpander filled = expander.withTracks(this, R.array.Audio542555_track_files, R.array.Audio542555_track_titles, R.array.Audio542555_track_descriptions, R.array.Audio542555_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = this.getShuffleMode();
                filled.repeatMode = this.getRepeatMode();
                filled.id = this.getClass().getName();
                this.playlist = filled.build();
                this.refreshList();
            }
        } else {
            if(bundle == null) {
                this.refreshActionNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio542555_track_types, R.array.Audio542555_track_files);
            }

            if(Audio542555_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies one.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info from an inflated view kept in trackInfoView. onPrepareDialog fills
     * that view and onSaveInstanceState reads its scroll, and OK and cancel clear
     * showingTrackInfo. Dialog 3 is the indeterminate progress shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio542555.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio542555.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the loader and removes the dialog, so the next
                        // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                        if(Audio542555.this.metadataTask != null) {
                            Audio542555.this.metadataTask.cancel(true);
                            Audio542555.this.metadataTask = null;
                            Audio542555.this.pendingTrackInfoItem = null;
                            Audio542555.this.removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is shown as an action with its icon, or removed when share is disabled. The
     * refresh item exists only when refreshActionNeeded, and a spinner request made before the
     * menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.refreshActionNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata loader and drops the pending item and the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch(menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position before asking the manager to rebuild the playlist.
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat menu items count as handled only when there is a playlist; otherwise the
            // superclass receives them.
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            // Share text prefers the service: listening_to with its now-playing text unless empty
            // or no_track, then the remote uri after a space. Without a loaded track it falls back
            // to this playlist's current item, and finally to the app name. Example: no track and
            // no current index gives listening_to with the app name.
            case R.id.share:
                String text = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    text = this.getString(R.string.listening_to, ActivityStringHelper.getAppName(this, this.appNameResId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items apply the mode but return false, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The list position is saved on every pause, and retainingConfig is reset here;
     * onRetainCustomNonConfigurationInstance sets it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2, each section (artist, album, year,
     * stream details, description) shows its heading, divider and text only when its string is
     * non-empty, and hides all three otherwise. The title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text has been
                        // set and laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio542555.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // For dialog 3, picks the loader for the parked item. Live streams use TrackInfoLoader
            // unless their uri equals lastBadHtml, in which case empty stream info is shown at
            // once. Assets use AssetInfoTask and other items FileInfoTask, both reporting through
            // the callback below.
            final AudioItem item = this.pendingTrackInfoItem;
            if(item != null) {
                if(item.source.isLive()) {
                    if(this.isNewBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        TrackInfoLoader loader = new TrackInfoLoader(new Audio542555StreamInfoListener(this, item));
                        this.metadataTask = loader;
                        loader.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                this.pendingTrackInfoItem = item;
                // The callback clears the task fields and posts the switch from dialog 3 to dialog
                // 2 to mainHandler; a blank tag title falls back to the playlist item's title.
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        Audio542555.this.metadataTask = null;
                        Audio542555.this.pendingTrackInfoItem = null;
                        if(Audio542555.this.mainHandler != null) {
                            Audio542555.this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio542555.this.removeDialog(3);
                                    Audio542555.this.trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    Audio542555.this.trackInfoArtist = info.artist;
                                    Audio542555.this.trackInfoAlbum = info.album;
                                    Audio542555.this.trackInfoYear = info.year;
                                    Audio542555.this.trackInfoShoutcast = "";
                                    Audio542555.this.trackInfoDescription = item.description;
                                    Audio542555.this.trackInfoScrollY = 0;
                                    Audio542555.this.showingTrackInfo = true;
                                    Audio542555.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset path example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                        // null or empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrackInfoItem = null;
                        if(this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio542555.this.removeDialog(3);
                                    Audio542555.this.showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }

                        return;
                    }
                }

                FileInfoTask fileTask = new FileInfoTask(callback);
                this.metadataTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }

            // Without a parked item there is nothing to fetch, so the progress dialog is only
            // removed.
            if(this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio542555.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Checks the submenu item matching the current shuffle and repeat modes; any repeat mode other
     * than ONE_TRACK and ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch(this.getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The row comes from pendingTrackIndex, and request codes map to sound types 1→1, 2→2, 3→4.
     * Example: an alarm grant (code 3) for pending row 2 calls setSystemSound(2, 4).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // A denied or empty result does nothing, and the pending
                // fields are cleared in either case.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes ads and follows the manager's
     * last status. EXPANDED re-expands, and SAVED reloads the JSON if it is younger than a day
     * (86400000 ms = 24 × 60 × 60 × 1000). Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio542555_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; the next onPause
     * clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll is read from the live view only while it is showing; otherwise the
     * offset is not written. Every other field is saved as is, null strings included, for onCreate
     * to read back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, then binds AudioService with a START intent unless bound or already
     * binding, and binds the cache service unless bound. Each receiver is created and registered
     * only when null, pairing with onStop, which unregisters and nulls them. The closing
     * updatePlaybackUi draws the controls from whatever service reference is already held.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.brirenex.laguikon.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if(this.audioReceiver == null) {
            filter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Audio542555.AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio542555.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.brirenex.laguikon.Audio542555.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542555.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.laguikon.Audio542555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.laguikon.Audio542555.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio542555.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the three receivers. Clearing seekBar also
     * ends the progress poll, which stops rescheduling once it finds no seek bar.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio542555_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if(this.audioServiceBound) {
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.resetBlink();
        this.stopRefreshSpinner();
    }

    /**
     * -1 as background means none, so the controls keep their color; the foreground goes to
     * applyThemeColors, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.brirenex.laguikon.Audio542555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed before the playlist is replaced: it is true only when
                // the service exists and holds either no playlist or one that isSameAs the one
                // being replaced.
                boolean updateService = true;
                if(Audio542555.this.audioService == null || Audio542555.this.audioService.getPlaylist() != null && !Audio542555.this.audioService.getPlaylist().isSameAs(Audio542555.this.playlist)) {
                    updateService = false;
                }

                // Modes are read before replacement, so the stored choices override whatever modes
                // the loaded playlist carried.
                Playlist.RepeatMode repeatMode = Audio542555.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio542555.this.getShuffleMode();
                Playlist loaded = Audio542555_PlaylistManager.getSharedPlaylist();
                if(loaded != null) {
                    Audio542555.this.playlist = loaded;
                    Audio542555.this.playlist.repeatMode = repeatMode;
                    Audio542555.this.playlist.shuffleMode = shuffleMode;
                    Audio542555.this.syncServicePlaylist(Audio542555.this.playlist);
                    Audio542555.this.refreshList();
                    Audio542555.this.updateShuffleIndicator(Audio542555.this.getShuffleMode());
                    Audio542555.this.updateRepeatIndicator(Audio542555.this.getRepeatMode());
                    // The loaded playlist, now carrying the stored modes, is saved back through
                    // the manager.
                    Audio542555.this.savePlaylist();
                    if(updateService) {
                        Audio542555.this.audioService.setPlaylist(Audio542555.this.playlist);
                        Audio542555.this.audioService.startIndex = 0;
                    }

                    Audio542555.this.updatePlaybackUi();
                    if(Audio542555.this.audioService != null && Audio542555.this.isPlayingThisPlaylist() && Audio542555.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(Audio542555.this.blinkController != null) {
                            Audio542555.this.blinkController.start();
                        }
                    }
                }
            } else if("com.brirenex.laguikon.Audio542555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio542555.this.expandPlaylist();
            } else if("com.brirenex.laguikon.Audio542555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED mirrors LOADED without the save, since the expand request set
                // SAVE_AFTER_EXPANDING; the spinner stops even when no playlist came back.
                boolean updateService = true;
                if(Audio542555.this.audioService == null || Audio542555.this.audioService.getPlaylist() != null && !Audio542555.this.audioService.getPlaylist().isSameAs(Audio542555.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio542555.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio542555.this.getShuffleMode();
                Playlist expanded = Audio542555_PlaylistManager.getSharedPlaylist();
                if(expanded != null) {
                    Audio542555.this.playlist = expanded;
                    Audio542555.this.playlist.repeatMode = repeatMode;
                    Audio542555.this.playlist.shuffleMode = shuffleMode;
                    Audio542555.this.syncServicePlaylist(Audio542555.this.playlist);
                    Audio542555.this.refreshList();
                    Audio542555.this.updateShuffleIndicator(Audio542555.this.getShuffleMode());
                    Audio542555.this.updateRepeatIndicator(Audio542555.this.getRepeatMode());
                    if(updateService) {
                        Audio542555.this.audioService.setPlaylist(Audio542555.this.playlist);
                        Audio542555.this.audioService.startIndex = 0;
                    }
                }

                Audio542555.this.stopRefreshSpinner();
            } else if("com.brirenex.laguikon.Audio542555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if("com.brirenex.laguikon.Audio542555.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status naming ERROR_EXPANDING stops the spinner, and other statuses are
                // ignored; valueOf throws on a name that isn't a PlaylistStatus constant.
                String status = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
                if(status != null) {
                    switch(PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio542555.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Service broadcasts are ignored unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio542555.this.isPlayingThisPlaylist()) {
                return;
            }

            // Preparing shows the new title and the pause button with the time reset. Stopped
            // resets time and buttons and blanks the title unless it already reads no_track.
            // Playing redraws everything, and Paused switches to the play button and starts the
            // blink. The list redraws after any state.
            if("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
                intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(Audio542555.this.audioService != null) {
                            Audio542555.this.setTrackTitle(Audio542555.this.audioService.getNowPlayingText());
                        }

                        Audio542555.this.updatePlayPauseButtons(true);
                        Audio542555.this.resetBlink();
                        if(Audio542555.this.seekBar != null) {
                            Audio542555.this.seekBar.setProgress(0);
                        }

                        Audio542555.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar may have been cleared by onStop, so it is looked up again here.
                        if(Audio542555.this.seekBar == null) {
                            Audio542555.this.seekBar = (SeekBar)Audio542555.this.findViewById(R.id.seekbar);
                        }

                        if(Audio542555.this.seekBar != null) {
                            Audio542555.this.seekBar.setProgress(0);
                        }

                        Audio542555.this.setCurrentTimeText("0:00");
                        Audio542555.this.updatePlayPauseButtons(false);
                        Audio542555.this.resetBlink();
                        if(Audio542555.this.statusText != null && !Audio542555.this.statusText.equals(Audio542555.this.getString(R.string.no_track))) {
                            Audio542555.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio542555.this.updatePlaybackUi();
                        Audio542555.this.updatePlayPauseButtons(true);
                        Audio542555.this.resetBlink();
                        break;
                    case Paused:
                        Audio542555.this.updatePlayPauseButtons(false);
                        if(Audio542555.this.blinkController != null) {
                            Audio542555.this.blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio542555.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Moves the bar and the label; a missing position extra reads as 0.
            if("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio542555.this.seekBar != null) {
                    int position = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
                    Audio542555.this.seekBar.setProgress(position);
                    Audio542555.this.setCurrentTimeText(TimeFormatter.format(position));
                }

                return;
            }

            // An empty or missing text shows no_track. When the service is stopped and the title
            // shows something other than no_track, the new text becomes a blank, matching the
            // Stopped handler. Example: stopped with title "Song" gives a title of "".
            if("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
                if(text != null && text.length() != 0) {
                    if(Audio542555.this.audioService != null && Audio542555.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio542555.this.statusText != null
                            && !Audio542555.this.statusText.equals(Audio542555.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio542555.this.getString(R.string.no_track);
                }

                Audio542555.this.setTrackTitle(text);
                return;
            }

            // Only ERROR changes anything here, showing its message in the title; TRACK_CHANGED
            // has no handler.
            if(!"com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action) && "com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
                if(message != null) {
                    Audio542555.this.setTrackTitle(message);
                }
            }

        }
    }

    /**
     * Background pass that reconciles the cache record of every playlist row with the files on
     * disk and with playback. It reads the activity's playlist and services from the worker thread
     * and returns whether any record changed. onPostExecute redraws the list when that is true and
     * the task wasn't cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio542555 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                // With the audio service present, playback state is folded in: currentItem is the
                // service's item only when it plays this playlist, otherwise AudioItem.empty().
                if(this.activity.audioService != null) {
                    boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrent = AudioItem.areSame(item, currentItem);
                            if(this.activity.cacheService.isItemInCache(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A pinned record whose file is missing, or with caching disabled,
                                // gets setItemFlag(uri, false). An unpinned DOWNLOADED record gets
                                // setItemFlag(uri, true) when the file exists and caching is on,
                                // else its state returns to NONE. Both count as a change.
                                if(cacheItem.pinned) {
                                    if(!(cacheEnabled && this.activity.cachedFileExists(cacheItem.filename))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && this.activity.cachedFileExists(cacheItem.filename)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED remote non-live item is
                                // requested again. A PLAYING or STREAMING record on any row other
                                // than the one the service plays is marked STOPPED.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isRemote() && !item.source.isLive()) {
                                        this.activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; any other service state leaves it
                            // unchanged.
                            if(playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; rows whose record needs
                    // no change are skipped by continue.
                    int count = this.activity.playlist.size();
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.cacheService.isItemInCache(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if(cacheItem.pinned) {
                                    if(cacheEnabled && this.activity.cachedFileExists(cacheItem.filename)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheEnabled && this.activity.cachedFileExists(cacheItem.filename)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            // The boolean is boxed for onPostExecute, which casts it back to Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task leaves the list alone even when records changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
