/*
 * Runs a music player screen that lists a playlist, drives a bound background audio service by
 * sending it start-service intents, and mirrors that service's state in a seek bar, time labels, a
 * title and play/pause buttons. The playlist is either built at once from bundled string arrays or
 * loaded and expanded by a separate playlist manager service, whose results come back as local
 * broadcasts and are then handed to the audio service. onStart binds the audio and cache services
 * and registers three local receivers; onStop undoes all of that and saves an expandable playlist,
 * so much of the code allows for a service field that is still null. Per-track context menus lead
 * to setting a ringtone behind storage and system-settings permissions, sharing, cache downloads,
 * and a track-info dialog filled by background info tasks.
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the playlist adapter, so all three kinds of callback end up in this
 * class.
 */
public class Audio542532 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to pick up
     * a ringtone request that was left pending while the user was in that screen.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private static boolean enabled = true;
    /**
     * A single static checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is stored even when the title view is missing, saved
     * across recreation, and compared with the no_track string to decide whether the title should
     * be refreshed or blanked.
     */
    private String statusText;
    /**
     * Set only in onServiceConnected from the binder's reference and cleared in onDestroy. Binding
     * finishes asynchronously, so each use checks this field for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private Audio542532.CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it from the live
     * scroll view and onPrepareDialog applies it again, so a rotation keeps the reading position.
     */
    int trackInfoScrollY;
    /**
     * The info* fields hold the contents of the track-info dialog. They are filled on the main
     * thread when info arrives and read by onPrepareDialog for dialog 2; a null or empty field
     * hides its heading, divider line and text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched. While it is non-null it is saved in the instance state,
     * and onCreate treats a restored value as a fetch still in progress.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml: a live item whose uri equals this value skips the stream-info fetch
     * and gets empty info. volatile makes writes from any thread visible to the thread that reads
     * it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays have to be expanded by the playlist manager. It decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean playFirstPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested before the options menu had created the
     * refresh item; onCreateOptionsMenu replays the request once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item at all. When it is false the item is removed
     * and the refresh helpers have no item to act on.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameResId;
    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingTrack survive the
     * asynchronous permission dialogs. -1 means nothing is pending, and every path that ends the
     * flow resets both to -1.
     */
    private int pendingRequestCode;
    private int pendingTrack;
    private PlayerType streamMode;
    private Toast toast;
    /**
     * Tints for enabled and disabled controls. Both start at the same fixed value and are replaced
     * by applyThemeColors once the toolbar theme or swatch is known.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBinding stops onStart from issuing a second bind while one is still outstanding.
     * onStop clears both flags when it unbinds.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareAction;
    /**
     * Flipped on each blinker tick, so the elapsed-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * The handler is created with the activity on the main thread, so runnables posted to it from
     * info-task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first finds both the playlist and the service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio542532.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio542532.this.serviceBound = true;
            Audio542532.this.updatePlayerUi();
            // The paused-state blink is resumed only when the service is paused on this activity's
            // own list; a pause on another list leaves the label steady.
            if(Audio542532.this.audioService != null && Audio542532.this.isCurrentPlaylist() && Audio542532.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if(Audio542532.this.blinker != null) {
                    Audio542532.this.blinker.start();
                }
            }

            if(Audio542532.this.playlist != null && Audio542532.this.audioService != null) {
                Playlist playlist = Audio542532.this.audioService.getPlaylist();
                // An empty service receives this activity's list without auto-start. If the
                // service already holds the same list, the activity adopts the service's instance
                // and hands it to the adapter, so both sides share one current index and one
                // order. If the service holds a different list, nothing is changed.
                if(playlist == null || playlist.size() == 0) {
                    Audio542532.this.audioService.setPlaylist(Audio542532.this.playlist);
                    Audio542532.this.audioService.startIndex = 0;
                    Audio542532.this.audioService.setAutoStart(false);
                } else if(Audio542532.this.playlist.isSameAs(playlist)) {
                    Audio542532.this.playlist = playlist;
                    Audio542532.this.audioService.startIndex = 0;
                    Audio542532.this.audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)Audio542532.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A track requested at launch takes priority over the play-first flag. Both
                // requests are cleared after use so they run only once per launch.
                if(Audio542532.this.autoPlayTrack >= 0) {
                    Audio542532.this.playTrack(Audio542532.this.autoPlayTrack);
                    Audio542532.this.autoPlayTrack = -1;
                    Audio542532.this.playFirstPending = false;
                } else if(Audio542532.this.playFirstPending) {
                    Audio542532.this.playTrack(0);
                    Audio542532.this.playFirstPending = false;
                }
            }

            // The indicators are redrawn here because the mode getters can fall back to the
            // service's values once a service is available.
            Audio542532.this.updateShuffleIndicator(Audio542532.this.getShuffleMode());
            Audio542532.this.updateRepeatIndicator(Audio542532.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes here; the audioService field keeps whatever it held.
            Audio542532.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio542532.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio542532.this.cacheBound = true;
            // Selects the shared cache file first, then passes the per-screen cache file name to
            // mergeAndDelete.
            Audio542532.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio542532.this.cacheService.mergeAndDelete("Audio542532_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio542532.this.cacheBound = false;
            // The cacheClient binding is dropped together with the flag, so nothing keeps using it
            // after the cache service goes away.
            Audio542532.this.cacheClient = null;
        }
    };

    /**
     * Each tick flips the visibility of the elapsed-time label. The timer is started when the
     * service reports Paused and stopped by resetBlink, which also forces the label back to
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Audio542532.this.currentTimeView != null) {
                if(Audio542532.this.blinkState) {
                    Audio542532.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio542532.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio542532.this.blinkState = !Audio542532.this.blinkState;
            }

        }
    });

    /**
     * Polls the service once a second while it plays. It schedules itself again only when
     * isPlaying is true, so after a pause or a stop the loop ends after one last update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio542532.this.audioService != null && Audio542532.this.seekBar != null) {
                int progress = Audio542532.this.audioService.getPosition();
                // -1 means the service reports no position. The bar is still given -1 and the
                // label is reset to 0:00.
                if(progress != -1) {
                    Audio542532.this.seekBar.setProgress(progress);
                    String elapsed = TimeFormatter.format(progress);
                    Audio542532.this.setCurrentTimeText(elapsed);
                } else {
                    Audio542532.this.seekBar.setProgress(progress);
                    Audio542532.this.setCurrentTimeText("0:00");
                }

                if(Audio542532.this.audioService.isPlaying()) {
                    Audio542532.this.seekBar.postDelayed(Audio542532.this.progressUpdater, 1000L);
                }

            }
        }
    };

    /**
     * Starting values: -1 marks both no pending permission request and an app name that is not yet
     * resolved, streaming is the default player type, and all context-menu actions and the share
     * action start enabled.
     */
    public Audio542532() {
        this.appNameResId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrack = -1;
        this.streamMode = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareAction = true;
    }

    /**
     * Builds the sharing text. Example: title "Song", album "A", no artist and year "1999" give
     * "Song (A, 1999)", and a remote item then gets a space and its uri appended. With no title
     * only the uri is used, and for a null item the listening_to format receives an empty string.
     */
    private String describeTrack(AudioItem item) {
        String statusString = "";
        if(item != null) {
            String trackName = item.title;
            if(trackName != null && trackName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String genre = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                // The present fields are joined with ", " inside the parentheses, always in album,
                // artist, year order; fields that are missing leave no empty slot behind.
                if(hasAlbum || hasArtist || hasGenre) {
                    String extra = trackName + " (";
                    if(hasAlbum) {
                        extra = extra + album;
                        if(hasArtist) {
                            extra = extra + ", " + artist;
                        }

                        if(hasGenre) {
                            extra = extra + ", " + genre;
                        }
                    } else if(hasArtist) {
                        extra = extra + artist;
                        if(hasGenre) {
                            extra = extra + ", " + genre;
                        }
                    } else if(hasGenre) {
                        extra = extra + genre;
                    }

                    trackName = extra + ")";
                }

                // Remote items also carry their uri, so the shared text points at the stream or
                // file itself.
                if(item.isRemote()) {
                    statusString = (trackName.length() > 0 ? trackName + " " : trackName) + item.uri;
                } else {
                    statusString = trackName;
                }
            } else {
                String text = item.uri;
                if(text != null && text.length() > 0) {
                    statusString = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, statusString);
    }

    /**
     * Storage write permission must be held before a track is passed to setAudioAsRingtone.
     * Request codes 1, 2 and 3 become sound types 1, 2 and 4, which getSoundTypeName names
     * ringtone, notification and alarm. Without the permission it either shows a rationale dialog
     * first or asks directly, and the answer arrives in onRequestPermissionsResult, which reads
     * pendingTrack.
     */
    private void requestRingtonePermission(int requestCode, int currentTrack) {
        // Both values are stored before any dialog opens, because the answer arrives later through
        // a callback that has no access to the parameters.
        this.pendingRequestCode = requestCode;
        this.pendingTrack = currentTrack;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE.
                            // Only the positive button goes on to the system prompt; any other
                            // button, or a cancel, clears the pending request.
                            case -2:
                                Audio542532.this.pendingRequestCode = -1;
                                Audio542532.this.pendingTrack = -1;
                                break;
                            case -1:
                                // Uses the stored request code rather than the parameter, so the
                                // later permission result carries the same code that
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio542532.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio542532.this.pendingRequestCode);
                                break;
                            default:
                                Audio542532.this.pendingRequestCode = -1;
                                Audio542532.this.pendingTrack = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio542532.this.pendingRequestCode = -1;
                        Audio542532.this.pendingTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // The permission is already held, so the sound is set at once and the pending pair is
            // cleared, since no callback will come.
            switch(requestCode) {
                case 1:
                    this.setAudioAsRingtone(currentTrack, 1);
                    break;
                case 2:
                    this.setAudioAsRingtone(currentTrack, 2);
                    break;
                case 3:
                    this.setAudioAsRingtone(currentTrack, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingTrack = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * its max-age extra. The result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542532.PlaylistManager.action.LOAD", null, this, Audio542532_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542532_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Closes the info flow for an item. The in-progress markers are cleared right away, then on
     * the main thread the progress dialog is removed, the info fields are filled and dialog 2 is
     * opened. Passing the empty info yields a dialog with only the item's title and description.
     */
    void showTrackInfo(final AudioItem originalItem, final ShoutcastInfo info) {
        this.infoTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio542532.this.removeDialog(3);
                    String infoText = "";
                    // The shared instance from empty() is compared by reference, so only that
                    // exact object counts as having no stream info.
                    if(info != null && info != ShoutcastInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        // With a current song the heading becomes the item title, a blank line,
                        // then the song, for example "Radio X", blank line, "Artist - Tune";
                        // otherwise it is just the item title.
                        Audio542532.this.infoTitle = info.getSongTitle().length() > 0?originalItem.title + sep + sep + info.getSongTitle():originalItem.title;
                        String status = Audio542532.this.getString(info.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
                        status = status + sep + Audio542532.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        status = status + sep + Audio542532.this.getString(R.string.metadata_peak_listeners, info.peakListeners);
                        status = status + sep + Audio542532.this.getString(R.string.metadata_max_listeners, info.maxListeners);
                        status = status + sep + Audio542532.this.getString(R.string.metadata_bitrate, info.bitrate);
                        infoText = status;
                    } else {
                        Audio542532.this.infoTitle = originalItem.title;
                    }

                    Audio542532.this.infoShoutcast = infoText;
                    Audio542532.this.infoArtist = "";
                    Audio542532.this.infoAlbum = "";
                    Audio542532.this.infoYear = "";
                    Audio542532.this.infoDescription = originalItem.description;
                    Audio542532.this.trackInfoScrollY = 0;
                    Audio542532.this.showingTrackInfo = true;
                    Audio542532.this.showDialog(2);
                    Audio542532.this.isNewHtml(originalItem.uri);
                }
            });
        }

    }

    /**
     * SEQUENTIAL resets the icon and tints it inactive, SHUFFLE keeps the current icon and tints
     * it active, and any other value resets and tints inactive, then returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies the mode to the activity's list and to the service's list, reshuffling each one on
     * SHUFFLE, then stores the name under PLAYLIST_MODE so that getShuffleMode returns it from now
     * on. A toast is shown only when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            if(newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            // When both fields point at one instance, as after onServiceConnected adopts the
            // service list, the orders already match, so the list is not shuffled a second time.
            if(newMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(newMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // The stored enum name is read back with valueOf in getStoredShuffleMode, so
                // renaming a ShuffleMode constant makes an old stored value throw
                // IllegalArgumentException.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * OFF shows the plain icon tinted inactive, ONE_TRACK the repeat-one icon tinted active,
     * ALL_TRACKS the plain icon tinted active; an unknown value gets the plain icon tinted
     * inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView img = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(img != null) {
            int color;
            switch(repeatMode) {
                case OFF:
                    img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Pushes the mode to the service and the local list, redraws the icon and stores REPEAT_MODE.
     * Options-menu callers pass null as the message, so those changes happen without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }

        this.updateRepeatIndicator(newMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * One listener serves both OK and Cancel, so the callback tells them apart by its which
     * argument; a back press or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this activity's list, so playback of another list shows the play button. The
     * views are looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrent = playing && this.isCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isCurrent) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isCurrent) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for any non-null url that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null url counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Explains why the permission is needed, then opens the system screen for modifying system
     * settings for this package. onActivityResult, matched on REQUEST_WRITE_SETTINGS_PERMISSION,
     * picks up the stored request if the permission was granted.
     */
    private void requestWriteSettings(int requestCode, int currentTrack) {
        this.pendingRequestCode = requestCode;
        this.pendingTrack = currentTrack;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio542532.this.pendingRequestCode = -1;
                        Audio542532.this.pendingTrack = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brirenex.laguikon"));
                        Audio542532.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    default:
                        Audio542532.this.pendingRequestCode = -1;
                        Audio542532.this.pendingTrack = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio542532.this.pendingRequestCode = -1;
                Audio542532.this.pendingTrack = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, carrying over the current track and state.
    private void attachPlaylistToService(Playlist loadedList) {
        // Without a service or a loaded list nothing happens, and the service keeps whatever list
        // it holds.
        if(this.audioService != null && loadedList != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // If the service list matches the activity's old list, only the playback state is
                // copied over. Otherwise the loaded list must be the same list as the service's,
                // or the method returns and leaves the service list in place.
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSameAs(loadedList)) {
                        return;
                    }

                    // The service list's current index is preferred. If it is -1 or points at an
                    // item other than the one the service is playing, the loaded list is searched
                    // for the playing item, first by item and then by uri. Example: the service
                    // plays uri X with a stale index 5, indexOf(item) gives -1 and indexOf(X)
                    // gives 3, so the current index becomes 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem lastTrack = this.audioService.getCurrentItem();
                        if(lastTrack != null) {
                            index = loadedList.indexOf(lastTrack);
                            if(index == -1) {
                                index = loadedList.indexOf(lastTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Only a valid index is applied; -1 leaves the loaded list's own current index
                    // as it was.
                    if(loadedList.isValidIndex(index)) {
                        loadedList.setCurrentIndex(index);
                    }
                }

                // The loaded list takes over the service's playback state, so its rows show the
                // same playing or paused state as the list it replaces.
                loadedList.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(loadedList);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * -1 means derive the color from the toolbar theme; if that theme attribute resolves to 0,
     * activeColor keeps its previous value. inactiveColor is computed from activeColor through the
     * same theme, or equals activeColor when there is no theme.
     */
    private void applyThemeColors(int defaultColor) {
        if(defaultColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, themeId));
                this.activeColor = defaultColor;
            }
        } else {
            this.activeColor = defaultColor;
        }

        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, toolbarThemeId), this.activeColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators are tinted inactive here whatever the current modes are;
        // updateShuffleIndicator and updateRepeatIndicator tint them again from the real modes.
        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * Checks everything before handing off to SetRingtoneService: mounted external storage, a
     * playlist, a valid index and an item that is not a live stream, plus telephony when type is 1
     * (ringtone). Each failed check shows a long toast and stops.
     */
    private void setAudioAsRingtone(int currentTrack, int type) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem sourceAudio = null;
                if(this.playlist.isValidIndex(currentTrack)) {
                    sourceAudio = this.playlist.getItem(currentTrack);
                }

                if(sourceAudio != null) {
                    if(sourceAudio.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // hasTelephony reports true when no TelephonyManager exists, so only a device
                    // that reports no phone type is refused a ringtone.
                    if(!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", sourceAudio);
                    intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
     * Sets the local current index, then, if the adapter has an item at that index and a service
     * exists, hands over the list and sends a play intent carrying the index. Clearing titleView
     * makes updatePlayerUi look the view up again and rewrite the title with the now-playing text.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // recyclerView is assigned in onCreate, so this call relies on onCreate having run.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null?(AudioItem)adapter.getItem(index):null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            // The play intent is addressed to the service class, so it is delivered with
            // startService even while the activity is not bound.
            Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);
            this.startService(startIntent);
            this.titleView = null;
            // If the service is not yet bound, binding with BIND_AUTO_CREATE finishes later in
            // onServiceConnected, which refreshes the UI.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerUi();
            }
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
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 2, 4 and 1 to the notification, alarm and ringtone names. Any other value
     * throws IllegalArgumentException, which is why request code 3 is turned into type 4 before it
     * gets here.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0;
        if(soundType != 2) {
            if(soundType != 4) {
                switch(soundType) {
                    case 1:
                        resId = R.string.ringtone;
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
                }
            } else {
                resId = R.string.alarm_sound;
            }
        } else {
            resId = R.string.notification_sound;
        }

        return this.getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the text still survives recreation
     * and feeds the title checks in updatePlayerUi.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * Rebuilds the playlist from resource arrays through the playlist manager. A skeleton list
     * with the key, the current modes and the id is passed through the manager's static setter
     * first, then the service is started with the array ids and asked to save afterwards. The
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
     * hideRefreshAction.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542532.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio542532_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio542532/playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        // The id is the activity class name, the same id onCreate gives a list it builds directly
        // from the arrays.
        expander.id = this.getClass().getName();
        Audio542532_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542532_track_files);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542532_track_titles);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542532_track_descriptions);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542532_track_types);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542532_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps in the current list, restores the saved scroll
     * position, then consumes any pending auto-play request.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio542532));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        // If the list or the service is missing, the pending requests stay set so that
        // onServiceConnected can act on them later.
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Auto-play happens only when the service is stopped, or when it is paused on a
                // different list. A paused service on this same list is left paused, and the
                // pending request is dropped anyway.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // With no auto-play index, only a play-first request goes on; otherwise the method
                // returns here.
                if(!this.playFirstPending) {
                    return;
                }

                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(0);
                }
            }

            // Reached only once both the list and the service exist, so the play-first request is
            // dropped whether or not it actually started playback.
            this.playFirstPending = false;
        }
    }

    /**
     * Mode preferences are shared under the name "com.brirenex.laguikon.AudioActivity". All
     * activities using that name therefore share the same shuffle and repeat settings.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.brirenex.laguikon.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins whenever preferences are available, because getStoredRepeatMode
     * falls back to OFF for a missing key. The list and service values are used only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getStoredRepeatMode();
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getStoredShuffleMode();
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Uses the activity's own preferences file, separate from the shared mode preferences; a
     * missing listIndex key scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Saves the first fully visible row so restoreListPosition can scroll back to it, along with
     * the list's playback state and current index.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * False whenever the service or the list is missing, which is what keeps broadcasts and
     * controls from another list out of this screen.
     */
    private boolean isCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 on; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item does not exist yet, the request is recorded and onCreateOptionsMenu shows
     * the spinner later.
     */
    private void showRefreshAction() {
        this.startProgressWhenReady = this.refreshItem == null;
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }

    }

    /**
     * The pending-spinner flag is cleared even without a menu item, so a later menu creation does
     * not start a spinner that is no longer wanted.
     */
    private void hideRefreshAction() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again and fills it from the service only when the service plays this
     * activity's list; otherwise every control is reset to an idle state. Example: a position of
     * -1 leaves the bar at 0 and the elapsed label at 0:00, while a duration of -1 leaves the
     * total label at 0:00.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    int progress = 0;
                    String timeString = "0:00";
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only if the view was dropped (by onStop or
                    // playTrack), no status was ever set, or it shows the no_track text, so an
                    // error message set by a broadcast is not overwritten on other refreshes.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    progress = this.audioService.getPosition();
                    if(progress != -1) {
                        this.seekBar.setProgress(progress);
                        timeString = TimeFormatter.format(progress);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    this.setCurrentTimeText(timeString);
                    progress = this.audioService.getDuration();
                    timeString = "0:00";
                    if(progress != -1) {
                        timeString = TimeFormatter.format(progress);
                    }

                    this.setTotalTimeText(timeString);
                    // The one-second polling loop starts only while playing; progressUpdater ends
                    // it by itself once playback stops.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh. A drag seeks the service only while
                // this list is current, but the elapsed label follows the thumb in every case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser && Audio542532.this.audioService != null) {
                            if(Audio542532.this.isCurrentPlaylist()) {
                                Audio542532.this.audioService.seekTo(progress);
                            }

                            String elapsed = TimeFormatter.format(progress);
                            Audio542532.this.setCurrentTimeText(elapsed);
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                boolean playing = this.audioService.isPlaying();
                this.updatePlayPauseButtons(playing);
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
     * The list is passed through the manager's static setter before the save service starts, so
     * the manager saves the list the activity holds at this moment.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542532.PlaylistManager.action.SAVE", null, this, Audio542532_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542532_playlist.json");
        Audio542532_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void resetBlink() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if(index < 0) {
            return;
        }

        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes the action and the item id encodes the track index;
     * onContextItemSelected reads both back. Groups used here: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the index has an item; the other entries
                // depend only on a valid index and their enabled flags.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check setAudioAsRingtone makes
            // for type 1.
            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio542532_activity_title);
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
     * The result code is ignored and the permission is checked again directly. If it was granted,
     * the stored request continues into the storage-permission step; if not, it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrack != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingTrack);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the list to the service and starts its current index (0 without a list). Prev and
     * next go through the service when it plays this list, and otherwise only move the local
     * cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // Pause, stop and play do nothing until the service has been bound at least once.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    startIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    startIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                    this.startService(startIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    Intent startIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(startIntent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    Intent startIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(startIntent);
                }
            } else if(id == R.id.prev) {
                if(this.isCurrentPlaylist()) {
                    Intent startIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(startIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isCurrentPlaylist()) {
                    Intent startIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(startIntent);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast each time.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * The item id is the track index. An id of -1 or an unknown group falls through to the base
     * class, and every handled group returns true. Groups 1 to 3 need the write-settings
     * permission first and the storage permission after that.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if(trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            switch(menuItem.getGroupId()) {
                case 1:
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(1, trackIndex);
                        } else {
                            this.requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(2, trackIndex);
                        } else {
                            this.requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(3, trackIndex);
                        } else {
                            this.requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if(this.shareEnabled) {
                        Intent intent = null;
                        int resId = 0;
                        if(this.playlist != null) {
                            AudioItem item = this.playlist.getItem(trackIndex);
                            if(item != null) {
                                String text = this.describeTrack(item);
                                if(text.length() == 0) {
                                    text = this.getString(R.string.listening_to, ActivityStringHelper.getAppName(this, this.appNameResId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                resId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            resId = R.string.error_no_playlist;
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        } else {
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if(item != null) {
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download then play, only for remote items that are not live. Builds a
                // PendingIntent that plays this track once the cache service finishes, with a
                // nested PendingIntent that reloads the saved playlist.
                case 11:
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if(item != null && item.isRemote() && !item.source.isLive()) {
                            // Each PendingIntent gets its own code from IdGenerator;
                            // PendingIntents that differ only in extras would otherwise match and
                            // replace each other.
                            int requestCode = IdGenerator.next();
                            Playlist pendingPlaylist = this.playlist;
                            String subtitle = item.title;
                            Intent playIntent = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                            if(pendingPlaylist != null) {
                                playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", pendingPlaylist.id);
                            }

                            playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX", Audio542532_PlaylistManager.getPrefix());
                            if(subtitle != null && !subtitle.isEmpty()) {
                                playIntent.putExtra("com.brirenex.laguikon.extra.TITLE", subtitle);
                            }

                            Intent loadIntent = Audio542532_PlaylistManager.createLoadIntent(this, "Audio542532_playlist.json");
                            playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(pendingPlayIntent != null) {
                                // Uses the bound cache service when there is one, and otherwise
                                // starts the cache service with a DOWNLOAD intent carrying the
                                // same uri and play intent.
                                if(this.cacheService != null) {
                                    this.cacheService.downloadItem(item.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    this.startService(downloadIntent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, with autoplay off, again limited to remote items that are not
                // live.
                case 12:
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if(item != null && item.isRemote() && !item.source.isLive()) {
                            if(this.cacheService != null) {
                                this.cacheService.requestDownload(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the request is silently
                // ignored.
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if(item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Both play entries simply start the track, like a row tap.
                case 14:
                case 15:
                    this.playTrack(trackIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop (group 17) act only when the service plays this list and the
                // track can be played there.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlayAt(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlayAt(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                // Resets the saved position to 0. For the list the service plays, it also seeks
                // the service to 0; for another list it only clears the cached progress. The rows
                // redraw only when something changed.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean dataChanged = false;
                        if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlayAt(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
                            }

                            dataChanged = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
                            dataChanged = true;
                        }

                        if(dataChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy of the item, through the bound cache service or else
                // through a DELETE intent.
                case 19:
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if(item != null) {
                            if(this.cacheService != null) {
                                this.cacheService.deleteItem(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }
    }

    /**
     * Inflates the controls, wires every button to onClick, restores saved dialog and menu state,
     * then obtains the playlist: it waits for a manager that is already loading, asks it to load
     * when the list is expandable, or builds the list at once otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio542532_activity_title);
        ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // ViewStub.setInflatedId with -1 (View.NO_ID) keeps the inflated layout's own root id.
            musicControls.setInflatedId(-1);
            if(musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        this.findViewById(R.id.stop).setOnClickListener(this);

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
        // appNameResId is resolved only once; later shares reuse it for the fallback text.
        if(this.appNameResId == -1) {
            this.appNameResId = ActivityStringHelper.getAppNameResId(this);
        }

        boolean gettingTrackInfo;
        // A restored pendingItem means an info fetch was interrupted, so gettingTrackInfo is
        // forced to true and the load below will not use the 24-hour max age.
        if(savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                gettingTrackInfo = true;
            }

            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstPending = false;
        // If the manager is already loading, its broadcast will deliver the list. On a fresh start
        // the expandable flag is recomputed, and the spinner comes back if the manager is
        // expanding.
        boolean playlistManagerStarted = Audio542532_PlaylistManager.isLoading(this);
        if(playlistManagerStarted) {
            if(savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio542532_track_types, R.array.Audio542532_track_files);
            }

            if(Audio542532_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio542532_track_types, R.array.Audio542532_track_files);
            if(this.playlistExpandable) {
                this.needRefresh = true;
                // A saved playlist up to 24 hours old is accepted (86400000 ms = 24 × 60 × 60 ×
                // 1000) unless a track-info dialog is showing or being fetched, in which case 0 is
                // passed as the max age.
                boolean expiredIn24Hours = !this.showingTrackInfo && !gettingTrackInfo;
                this.loadPlaylist(expiredIn24Hours?86400000L:0L);
            } else {
                // Lists that cannot be expanded are built at once from the four resource arrays
                // and shown without a round trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio542532/playlist_11";
                expander = expander.withTracks(this, R.array.Audio542532_track_files, R.array.Audio542532_track_titles, R.array.Audio542532_track_descriptions, R.array.Audio542532_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme; onToolbarSwatchReady
        // calls it again later with a concrete color.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog, which clears showingTrackInfo on OK or cancel. Dialog 3
     * is the indeterminate progress dialog; onPrepareDialog starts the actual fetch when it is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                LayoutInflater builder = LayoutInflater.from(this);
                this.trackInfoView = builder.inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio542532.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio542532.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and drops pendingItem,
                // so no result later opens dialog 2.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(Audio542532.this.infoTask != null) {
                            Audio542532.this.infoTask.cancel(true);
                            Audio542532.this.infoTask = null;
                            Audio542532.this.pendingItem = null;
                            Audio542532.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar.
                item.setShowAsAction(2);
                if(item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when refresh is wanted, so showRefreshAction and
        // hideRefreshAction have no item to act on otherwise.
        if(this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The info task is cancelled and pendingItem dropped so a late result does not try to open a
     * dialog on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The repeat entries need a playlist and report unhandled without one. The shuffle entries
     * always set the mode but return false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text: the service's now-playing text plus the uri of a remote current item; if
            // the service has no track, a description of the list's current item; if all are
            // empty, the app name.
            case R.id.share:
                String text = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // getCurrentIndex is checked first so getCurrentItem is called only when the
                    // list has a current track.
                    text = this.describeTrack(this.playlist.getCurrentItem());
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
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause so restoreListPosition can bring it back after
     * recreation or a reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream info, description) is shown only
     * when its text is non-empty. For dialog 3, the fetch for pendingItem starts: live items use
     * the stream-info loader unless isNewHtml rejects the uri, asset items are read through a file
     * descriptor, and other items by uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // The fields are filled only while showingTrackInfo is true and the view has been
            // inflated by onCreateDialog.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView ti = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(ti != null) {
                    String heading = this.infoTitle != null && this.infoTitle.length() > 0?this.infoTitle:this.getString(R.string.track_has_no_title);
                    ti.setText(heading);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView at = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.infoArtist != null && this.infoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(at != null) {
                        at.setText(this.infoArtist);
                        at.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(at != null) {
                        at.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yt = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.infoYear != null && this.infoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yt != null) {
                        yt.setText(this.infoYear);
                        yt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yt != null) {
                        yt.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView st = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(st != null) {
                        st.setText(this.infoShoutcast);
                        st.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(st != null) {
                        st.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView dt = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.infoDescription != null && this.infoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(dt != null) {
                        dt.setText(this.infoDescription);
                        dt.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling before layout would have no height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio542532.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(dt != null) {
                        dt.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            final AudioItem item = this.pendingItem;
            // Without an item there is nothing to fetch, so the progress dialog is removed in a
            // posted runnable, after this prepare call returns.
            if(item == null) {
                if(this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio542532.this.removeDialog(3);
                        }
                    });
                }

                return;
            }

            // A live item whose uri matches lastBadHtml skips the network loader and shows empty
            // stream info at once.
            if(item.source.isLive()) {
                if(this.isNewHtml(item.uri)) {
                    this.pendingItem = item;
                    TrackInfoLoader loader = new TrackInfoLoader(new Audio542532StreamInfoListener(this, item));
                    this.infoTask = loader;
                    loader.execute(new String[]{item.uri});
                } else {
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else {
                // pendingItem is set again so the fetch survives recreation through
                // onSaveInstanceState.
                this.pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo info) {
                        Audio542532.this.infoTask = null;
                        Audio542532.this.pendingItem = null;
                        // The info callback is posted to the main-thread handler before it touches
                        // views or dialogs.
                        Audio542532.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio542532.this.removeDialog(3);
                                Audio542532.this.infoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                Audio542532.this.infoAlbum = info.album;
                                Audio542532.this.infoArtist = info.artist;
                                Audio542532.this.infoYear = info.year;
                                Audio542532.this.infoShoutcast = "";
                                Audio542532.this.infoDescription = item.description;
                                Audio542532.this.trackInfoScrollY = 0;
                                Audio542532.this.showingTrackInfo = true;
                                Audio542532.this.showDialog(2);
                            }
                        });
                    }

                    public final void onTrackInfoFailed(String message) {
                        Audio542532.this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                };
                // Asset items are opened from the APK's assets; any other non-live item is handed
                // to the file task by uri.
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.infoTask = assetTask;

                    try {
                        String fileName = item.uri;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder leaves the uri as it is.
                        String prefix = this.playlist != null ? this.playlist.folder : null;
                        if(prefix != null && !"".equals(prefix)) {
                            fileName = prefix + "/" + fileName;
                        }

                        AssetFileDescriptor descriptor = this.getAssets().openFd(fileName);
                        assetTask.execute(new AssetFileDescriptor[]{descriptor});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio542532.this.showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    FileInfoTask fileTask = new FileInfoTask(listener);
                    this.infoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                }
            }
        }

    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * is shown; any unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(itemId);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                }

                MenuItem subItem = subMenu.findItem(itemId);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestRingtonePermission and map to sound types 1, 2 and 4; a denial
     * does nothing. The pending pair is cleared afterwards for every code, including codes passed
     * on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAsRingtone(this.pendingTrack, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAsRingtone(this.pendingTrack, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAsRingtone(this.pendingTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrack = -1;
    }

    /**
     * Only lists that need expanding react: a manager status of EXPANDED runs expandPlaylist
     * again, SAVED reloads with the 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio542532_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * Marks that a configuration change is keeping state; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key written here has a matching read in onCreate, so renaming one side loses that value
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live scroll view only while the dialog shows;
        // otherwise the last stored offset is not written.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Re-reads the player type, binds the audio service (with BIND_AUTO_CREATE, creating it if
     * needed) and the cache service, and registers the three receivers. Each receiver is guarded
     * by its field being null, and onStop unregisters it and sets the field back to null, so start
     * and stop stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // Skips binding while a bind is already in progress; onServiceConnected later sets
        // serviceBound.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.brirenex.laguikon.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately, and cacheConnection sets its flag and points it
        // at the shared cache file.
        if(!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if(this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver(this.serviceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.Audio542532.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542532.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.laguikon.Audio542532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.laguikon.Audio542532.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // The service is usually not bound yet at this point, so this often shows the idle state
        // until onServiceConnected refreshes it.
        this.updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on every stop unless the manager is already saving.
        if(this.playlistExpandable && !Audio542532_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Both flags are cleared on unbind so the next onStart binds again.
        if(this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Views cached by the setters are dropped so the next lookup finds fresh ones; the blink
        // and the refresh spinner are stopped while the screen is hidden.
        this.titleView = null;
        this.seekBar = null;
        this.resetBlink();
        this.hideRefreshAction();
    }

    /**
     * A swatch of -1 means none was found and the controls keep their background; defaultColor
     * then drives the control tints.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(defaultColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current list with the stored modes, attach it
     * to the service and redraw the rows. LOADED also saves the list and refreshes the player,
     * while EXPANDED hides the spinner. NOT_LOADED falls back to expanding from resources, SAVED
     * is ignored, and ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.brirenex.laguikon.Audio542532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service's list
                // with the activity's previous list.
                boolean attachToService = Audio542532.this.audioService != null && (Audio542532.this.audioService.getPlaylist() == null || Audio542532.this.audioService.getPlaylist().isSameAs(Audio542532.this.playlist));
                Playlist.RepeatMode repeatMode = Audio542532.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio542532.this.getShuffleMode();
                Playlist loadedList = Audio542532_PlaylistManager.getCurrentPlaylist();
                if(loadedList != null) {
                    Audio542532.this.playlist = loadedList;
                    // The stored modes override whatever the loaded file carried, so the
                    // preferences stay the single source for both modes.
                    Audio542532.this.playlist.repeatMode = repeatMode;
                    Audio542532.this.playlist.shuffleMode = shuffleMode;
                    Audio542532.this.attachPlaylistToService(Audio542532.this.playlist);
                    Audio542532.this.refreshPlaylistView();
                    Audio542532.this.updateShuffleIndicator(Audio542532.this.getShuffleMode());
                    Audio542532.this.updateRepeatIndicator(Audio542532.this.getRepeatMode());
                    Audio542532.this.savePlaylist();
                    if(attachToService) {
                        Audio542532.this.audioService.setPlaylist(Audio542532.this.playlist);
                        Audio542532.this.audioService.startIndex = 0;
                    }

                    Audio542532.this.updatePlayerUi();
                    if(Audio542532.this.audioService != null && Audio542532.this.isCurrentPlaylist() && Audio542532.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio542532.this.blinker != null) {
                        Audio542532.this.blinker.start();
                    }
                }
            } else if("com.brirenex.laguikon.Audio542532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved list is rebuilt from the resource arrays.
                Audio542532.this.expandPlaylist();
            } else if("com.brirenex.laguikon.Audio542532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = Audio542532.this.audioService != null && (Audio542532.this.audioService.getPlaylist() == null || Audio542532.this.audioService.getPlaylist().isSameAs(Audio542532.this.playlist));
                Playlist.RepeatMode repeatMode = Audio542532.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio542532.this.getShuffleMode();
                Playlist loadedList = Audio542532_PlaylistManager.getCurrentPlaylist();
                if(loadedList != null) {
                    Audio542532.this.playlist = loadedList;
                    Audio542532.this.playlist.repeatMode = repeatMode;
                    Audio542532.this.playlist.shuffleMode = shuffleMode;
                    Audio542532.this.attachPlaylistToService(Audio542532.this.playlist);
                    Audio542532.this.refreshPlaylistView();
                    Audio542532.this.updateShuffleIndicator(Audio542532.this.getShuffleMode());
                    Audio542532.this.updateRepeatIndicator(Audio542532.this.getRepeatMode());
                    if(attachToService) {
                        Audio542532.this.audioService.setPlaylist(Audio542532.this.playlist);
                        Audio542532.this.audioService.startIndex = 0;
                    }
                }

                Audio542532.this.hideRefreshAction();
            } else if(!"com.brirenex.laguikon.Audio542532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if("com.brirenex.laguikon.Audio542532.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String rawStatus = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
                    if(rawStatus != null) {
                        // valueOf throws IllegalArgumentException if the status string is not a
                        // PlaylistStatus name.
                        PlaylistStatus status = PlaylistStatus.valueOf(rawStatus);
                        switch(status) {
                            case ERROR_EXPANDING:
                                Audio542532.this.hideRefreshAction();
                                break;
                            default:
                                break;
                        }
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
     * Every broadcast is ignored unless the service plays this activity's list, so playback from
     * another screen never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio542532.this.isCurrentPlaylist()) {
                if("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
                    intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch(playbackState) {
                        case Playing:
                            Audio542532.this.updatePlayerUi();
                            Audio542532.this.updatePlayPauseButtons(true);
                            Audio542532.this.resetBlink();
                            break;
                        case Paused:
                            Audio542532.this.updatePlayPauseButtons(false);
                            if(Audio542532.this.blinker != null) {
                                Audio542532.this.blinker.start();
                            }
                            break;
                        case Preparing:
                            if(Audio542532.this.audioService != null) {
                                Audio542532.this.setTrackTitle(Audio542532.this.audioService.getNowPlayingText());
                            }

                            Audio542532.this.updatePlayPauseButtons(true);
                            Audio542532.this.resetBlink();
                            if(Audio542532.this.seekBar != null) {
                                Audio542532.this.seekBar.setProgress(0);
                            }

                            Audio542532.this.setCurrentTimeText("0:00");
                            break;
                        // The bar and label go to zero, and the title is blanked only when it
                        // shows a real title rather than no_track.
                        case Stopped:
                            if(Audio542532.this.seekBar == null) {
                                Audio542532.this.seekBar = (SeekBar)Audio542532.this.findViewById(R.id.seekbar);
                            }

                            if(Audio542532.this.seekBar != null) {
                                Audio542532.this.seekBar.setProgress(0);
                            }

                            Audio542532.this.setCurrentTimeText("0:00");
                            Audio542532.this.updatePlayPauseButtons(false);
                            Audio542532.this.resetBlink();
                            if(Audio542532.this.statusText != null && !Audio542532.this.statusText.equals(Audio542532.this.getString(R.string.no_track))) {
                                Audio542532.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // The rows redraw after every state change so their per-row indicators follow
                    // the service.
                    RecyclerView.Adapter adapter = Audio542532.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position update is skipped while the seek bar is not cached, for example
                    // after onStop.
                    if(Audio542532.this.seekBar != null) {
                        int pos = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
                        Audio542532.this.seekBar.setProgress(pos);
                        String timeString = TimeFormatter.format(pos);
                        Audio542532.this.setCurrentTimeText(timeString);
                    }
                } else if("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text shows no_track. Non-empty text from a stopped service
                    // blanks a real title instead of showing the new text.
                    String nowPlayingText = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
                    if(nowPlayingText != null && nowPlayingText.length() != 0) {
                        if(Audio542532.this.audioService != null && Audio542532.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio542532.this.statusText != null && !Audio542532.this.statusText.equals(Audio542532.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio542532.this.getString(R.string.no_track);
                    }

                    Audio542532.this.setTrackTitle(nowPlayingText);
                } else if(!"com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action)) {
                    if("com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
                        String errorMsg = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
                        if(errorMsg != null) {
                            Audio542532.this.setTrackTitle(errorMsg);
                        }
                    }
                }
            }

        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the player. Pinned
     * items whose file is gone are unpinned, DOWNLOADED items are pinned if the file exists or
     * reset to NONE, queued remote items are downloaded when auto-download is on, and the current
     * track is marked PLAYING, STREAMING or PAUSED. It returns whether anything changed so
     * onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Every member access goes through owner, so it must be assigned before execute.
         */
        Audio542532 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;
            if(this.owner.playlist != null && this.owner.cacheService != null) {
                // The two settings are read once for the whole pass.
                boolean keepDownloaded = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if(this.owner.audioService != null) {
                    boolean playingThisPlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // When another list is playing, the current item is the empty item, so areSame
                    // never marks any row of this list as current.
                    AudioItem current = playingThisPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.owner.playlist.size();

                    for(int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem audio = this.owner.playlist.getItem(i);
                        if(audio != null) {
                            String source = audio.uri;
                            boolean currentAudio = AudioItem.areSame(audio, current);
                            if(this.owner.cacheService.isItemInCache(source)) {
                                CacheItem item = this.owner.cacheService.getItem(source);
                                if(item.pinned) {
                                    // existsOnDisk is false whenever caching is disabled, so
                                    // turning the cache off unpins every pinned item on the next
                                    // pass.
                                    boolean existsOnDisk = keepDownloaded && this.owner.cacheService != null && item.filename != null && item.filename.length() > 0 && (new File(this.owner.cacheService.getItemPath(item.filename))).exists();
                                    if(!existsOnDisk) {
                                        this.owner.cacheService.setItemFlag(source, false);
                                        needRefresh = true;
                                    }
                                } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean existsOnDisk = keepDownloaded && this.owner.cacheService != null && item.filename != null && item.filename.length() > 0 && (new File(this.owner.cacheService.getItemPath(item.filename))).exists();
                                    if(existsOnDisk) {
                                        this.owner.cacheService.setItemFlag(source, true);
                                    } else {
                                        this.owner.cacheService.setItemState(source, CacheItem.CacheState.NONE);
                                    }

                                    needRefresh = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued items are downloaded only if they are remote and not
                                // live, matching the download menu entries.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(audio.isRemote() && !audio.source.isLive()) {
                                        this.owner.cacheService.requestDownload(audio.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !currentAudio)) {
                                    this.owner.cacheService.setItemState(source, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The current track's state is set from the service: streaming,
                            // playing from a file, or paused.
                            if(playingThisPlaylist && currentAudio) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if(this.owner.audioService.isPlaying()) {
                                    if(this.owner.audioService.isStreaming()) {
                                        service = this.owner.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.owner.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state.
                                    if(!this.owner.audioService.isPaused()) {
                                        continue;
                                    }

                                    service = this.owner.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemState(source, newState);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; there is no auto-download and no
                    // playback marking.
                    int size = this.owner.playlist.size();

                    for(int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem audio = this.owner.playlist.getItem(i);
                        if(audio != null) {
                            String source = audio.uri;
                            if(this.owner.cacheService.isItemInCache(source)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(source);
                                boolean existsOnDisk;
                                // A pinned item with its file still present is left alone; a
                                // non-pinned item matters only while it is DOWNLOADED.
                                if(cacheItem.pinned) {
                                    existsOnDisk = keepDownloaded && this.owner.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && (new File(this.owner.cacheService.getItemPath(cacheItem.filename))).exists();
                                    if(existsOnDisk) {
                                        continue;
                                    }

                                    this.owner.cacheService.setItemFlag(source, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    existsOnDisk = keepDownloaded && this.owner.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && (new File(this.owner.cacheService.getItemPath(cacheItem.filename))).exists();
                                    if(existsOnDisk) {
                                        this.owner.cacheService.setItemFlag(source, true);
                                    } else {
                                        this.owner.cacheService.setItemState(source, CacheItem.CacheState.NONE);
                                    }
                                }

                                needRefresh = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. A cancelled task, or a pass that changed nothing, skips the
         * redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            if(!this.isCancelled() && refresh && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
