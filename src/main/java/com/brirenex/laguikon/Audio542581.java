/*
 * Shows a list of audio tracks, drives a bound playback service and a bound cache service, and
 * mirrors playback state in a seek bar, play and pause buttons, a title line and blinking time
 * text. The playlist is either built directly from four resource arrays in onCreate, or loaded or
 * expanded by a separate playlist manager service. PlaylistManagerReceiver turns that service's
 * broadcasts into the shared playlist field, then calls adoptServicePlaylist and
 * refreshPlaylistView. onStart binds both services and registers three local receivers; onStop
 * unbinds and unregisters them and saves an expandable playlist. Shuffle and repeat modes persist
 * in shared preferences and are pushed to the service and the activity playlist.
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
import android.support.v4.view.MenuItemCompat;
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
import com.brirenex.laguikon.CacheItem.CacheState;
import com.brirenex.laguikon.Playlist.RepeatMode;
import com.brirenex.laguikon.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and mode buttons and as the adapter's item-click
 * and context-menu listener, so list rows and the control bar both lead into playTrack and
 * onContextItemSelected.
 */
public class Audio542581 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable passes it this activity and a fixed key to decide
     * whether up-navigation to a parent screen is possible.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last non-default toolbar background from onToolbarSwatchReady, which also paints
     * the music controls bar with it.
     */
    private int toolbarColor;
    /**
     * Mirrors the title line's text and is kept even when the view is not found. Several checks
     * compare it with the no_track string, and it survives recreation under StatusText.
     */
    String statusText;
    /**
     * Filled by playbackConnection from the binder's serviceRef and cleared in onDestroy; it is
     * null before the first connection, so its uses are guarded by null checks.
     */
    private AudioService audioService;
    /**
     * The three local receivers are created and registered in onStart and unregistered and nulled
     * in onStop; a null field means that receiver is not registered.
     */
    private AudioServiceReceiver stateReceiver;
    /**
     * Set and cleared by cacheConnection and by onStop; onStart binds the cache service only while
     * this is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache records with the playlist; onStop cancels it and drops
     * the reference.
     */
    private Audio542581.CacheSyncTask cacheTask;
    /**
     * View inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, so it is only usable once that dialog has been
     * created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved while dialog 2 is up and reapplied by a
     * posted scrollTo after the dialog is filled again; showTrackInfo resets it to 0 for each new
     * item.
     */
    int trackInfoScrollY;
    /**
     * These info fields hold the text shown in dialog 2; showTrackInfo writes them, and they are
     * carried across recreation in the instance state bundle so the dialog can be refilled without
     * fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3. A non-null value in saved state makes
     * onCreate treat track info as in progress; showTrackInfo or a cancel clears it.
     */
    AudioItem pendingItem;
    /**
     * The running info loader; onDestroy and the progress dialog's cancel listener cancel it with
     * interruption allowed.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri compared by isNewHtml: a live item whose uri equals this value skips the metadata fetch
     * and shows empty stream info. It is saved and restored under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager service must load or expand.
     * It decides whether onStop saves and onRestart reloads, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once a playlist and a service are both present; onCreate resets it
     * and each consumer clears it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu, kept only when needRefreshAction is true. It is null
     * until onCreateOptionsMenu runs, which is why showRefreshAction may have to defer its
     * request.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it,
     * and it is saved as StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel. It decides whether
     * onSaveInstanceState captures the scroll offset and whether onCreate loads with a zero max
     * age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet looked up; onCreate resolves it once, and the share paths use it to name
     * the app.
     */
    int appNameResId = -1;
    /**
     * Request code of the last ringtone, notification or alarm request (1, 2 or 3), kept across
     * permission dialogs; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the list position passed to checkPermissionThenSet, not a ringtone type;
     * onActivityResult and onRequestPermissionsResult hand it back as the track position. -1 means
     * nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerType;
    /**
     * One toast is reused for every showToast call, so a new message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for controls in their on state; applyThemeColors replaces this starting value from the
     * theme or an explicit accent.
     */
    private int activeTint = -536870913;
    /**
     * Tint for shuffle and repeat in their off state, derived from activeTint by applyThemeColors.
     */
    private int inactiveTint = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested but not yet completed, so onStart does not bind a second
     * time; onStop clears it together with serviceBound.
     */
    private boolean bindingPending = false;
    /**
     * The four menu flags and showShareAction start true and are not changed in this class; they
     * gate the context menu entries, their handlers and the share action button.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Blink phase for the paused time text, flipped on each BlinkTimer tick.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so it is bound to the looper of the constructing thread, the main
     * thread for activities. Dialog work is posted through it so background task callbacks can
     * touch views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. Whichever of
     * onServiceConnected or refreshPlaylistView first sees both a playlist and a service consumes
     * it and resets it.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkHelper;
    private Runnable progressUpdater;

    /**
     * Builds the callbacks that capture this instance: the two service connections, the blink tick
     * and the one-second progress loop. No views or services exist yet at this point.
     */
    public Audio542581() {
        this.playerType = PlayerType.STREAM;
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder exposes the service through serviceRef; get() may yield null, so each
                // later step re-checks audioService.
                Audio542581.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                Audio542581.this.serviceBound = true;
                // Refreshes the seek bar, times, title and buttons from the service's state before
                // the playlists are reconciled below.
                Audio542581.this.updatePlaybackUi();
                // A service that was already paused on this playlist when the screen came back
                // resumes the paused blink.
                if(Audio542581.this.audioService != null && Audio542581.this.isCurrentPlaylistPlaying() && Audio542581.this.audioService.getState() == PlaybackState.Paused) {
                    Audio542581.this.startBlinking();
                }

                // Reconciles playlists. A service holding a non-empty playlist equal to ours by
                // isSameAs wins, and its instance replaces ours so index and order are shared. An
                // empty or absent service playlist is replaced by ours. A different non-empty one
                // is left alone.
                if(Audio542581.this.playlist != null && Audio542581.this.audioService != null) {
                    Playlist servicePlaylist = Audio542581.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(Audio542581.this.playlist.isSameAs(servicePlaylist)) {
                            Audio542581.this.playlist = servicePlaylist;
                            // In both adopting branches the service is reset to start index 0 and
                            // told not to start playing on its own.
                            Audio542581.this.audioService.startIndex = 0;
                            Audio542581.this.audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio542581.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio542581.this.audioService.setPlaylist(Audio542581.this.playlist);
                        Audio542581.this.audioService.startIndex = 0;
                        Audio542581.this.audioService.setAutoStart(false);
                    }

                    // A pending auto-play request is consumed here only when this callback has
                    // both a playlist and a service; an explicit track index wins over the plain
                    // request for track 0.
                    if(Audio542581.this.autoPlayTrack >= 0) {
                        Audio542581.this.playTrack(Audio542581.this.autoPlayTrack);
                        Audio542581.this.autoPlayTrack = -1;
                        Audio542581.this.autoPlayPending = false;
                    } else if(Audio542581.this.autoPlayPending) {
                        Audio542581.this.playTrack(0);
                        Audio542581.this.autoPlayPending = false;
                    }
                }

                // The indicators are redrawn because getShuffleMode and getRepeatMode can now fall
                // back to the service.
                Audio542581.this.updateShuffleIndicator(Audio542581.this.getShuffleMode());
                Audio542581.this.updateRepeatIndicator(Audio542581.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Audio542581.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // Uses the same binder shape as the playback service.
                Audio542581.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                Audio542581.this.cacheBound = true;
                // Points the cache service at audio_cache.dat, then folds this screen's own
                // Audio542581_cache.dat into it through mergeAndDelete.
                Audio542581.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio542581.this.cacheService.mergeAndDelete("Audio542581_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio542581.this.cacheBound = false;
                // Dropping cacheLoader means a reconnect starts without a loader from the old
                // connection.
                Audio542581.this.cacheLoader = null;
            }
        };
        this.blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The null check covers ticks that arrive before the time view has been looked up.
                if(Audio542581.this.currentTimeView != null) {
                    // Each tick flips the current-time text between VISIBLE and INVISIBLE.
                    // This blink is how the paused state is shown.
                    if(Audio542581.this.blinkState) {
                        Audio542581.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio542581.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio542581.this.blinkState = !Audio542581.this.blinkState;
                }

            }
        });
        // Progress loop: copies the service position into the seek bar and time text on each run,
        // then reposts itself on the seek bar after 1000 ms only while the service is playing, so
        // a pause or stop ends it.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Audio542581.this.audioService != null && Audio542581.this.seekBar != null) {
                    int position = Audio542581.this.audioService.getPosition();
                    // A position of -1 means the service has none; the text then reads 0:00.
                    if(position != -1) {
                        Audio542581.this.seekBar.setProgress(position);
                        Audio542581.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio542581.this.seekBar.setProgress(position);
                        Audio542581.this.setCurrentTimeText("0:00");
                    }

                    if(Audio542581.this.audioService.isPlaying()) {
                        // Posting on the seek bar ties the loop to that view. onStop nulls
                        // seekBar, and the guard above then ends the loop on its next run.
                        Audio542581.this.seekBar.postDelayed(Audio542581.this.progressUpdater, 1000L);
                    }
                }

            }
        };
    }

    /**
     * Lower-cases the activity type string and adds a suffix, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Persists the first fully visible row, the playback state and the current index in
     * activity-private preferences. findFirstCompletelyVisibleItemPosition returns -1 when no row
     * is fully visible, which is stored as 0. commit writes synchronously before returning.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
            if(pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * Only the scroll position is read back; it is applied whenever refreshPlaylistView runs, such
     * as after a load or an expansion.
     */
    private void restoreListPosition() {
        SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
        if(pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * The playlist itself goes to the manager through a static setter, set before startService so
     * the service finds it when it handles SAVE; only the target file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542581.PlaylistManager.action.SAVE", null, this, Audio542581_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542581_playlist.json");
        Audio542581_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager service to read Audio542581_playlist.json. The result comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542581.PlaylistManager.action.LOAD", null, this, Audio542581_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542581_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Builds an empty playlist carrying the key, source, current modes and this class's name as
     * id, and gives it to the manager statically. The four resource array ids let the service fill
     * it and then save it. The refresh spinner is turned off by PLAYLIST_EXPANDED, an
     * ERROR_EXPANDING status, or onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542581.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio542581_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio542581/playlist_30";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio542581_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542581_track_files);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542581_track_titles);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542581_track_descriptions);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542581_track_types);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542581_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps the playlist into it. It then
     * restores the saved scroll position and consumes any pending auto-play request.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio542581));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if(this.playlist != null && this.audioService != null) {
                boolean isSame;
                if(this.autoPlayTrack >= 0) {
                    isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // && binds tighter than ||, so playback starts when the service is stopped, or
                    // paused on a different playlist. Example: a service paused on this same
                    // playlist gives false || (true && false), so nothing restarts, yet the
                    // request is still cleared below.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if(this.autoPlayPending) {
                    isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                        this.playTrack(0);
                    }

                    this.autoPlayPending = false;
                }

            }
        }
    }

    /**
     * Modes live in a named preference file, separate from the activity-private preferences that
     * saveListPosition uses.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.brirenex.laguikon.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to SEQUENTIAL; valueOf throws IllegalArgumentException for
     * a stored string that is no constant name. Returns null only if no preferences object is
     * available.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null?ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())):null;
    }

    /**
     * Fallback order: the stored value, then the activity playlist, then the service, then
     * SEQUENTIAL. Because the stored read already defaults to SEQUENTIAL, the later fallbacks only
     * matter when getSavedShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to both the activity playlist and the service's playlist, which may be the
     * same object after onServiceConnected adopts it. Leaving shuffle only changes the flag; no
     * order is restored here.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when its order differs from the activity's, so
                // an order the activity just produced is not shuffled a second time. With no
                // activity playlist it is always shuffled.
                boolean reshuffle;
                if(this.playlist != null) {
                    reshuffle = !servicePlaylist.hasSameOrder(this.playlist);
                } else {
                    reshuffle = true;
                }

                if(reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator, the stored mode and the optional toast follow; the menu paths pass null
        // and so show no toast.
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses the inactive tint. SHUFFLE keeps the current
     * drawable and only switches to the active tint. Any other value resets the icon, tints it
     * inactive and returns early.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveTint;
                    break;
                case SHUFFLE:
                    color = this.activeTint;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Follows the pattern of getSavedShuffleMode, with OFF as the default and REPEAT_MODE as the
     * key.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null?RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())):null;
    }

    /**
     * Uses the same fallback chain as getShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The service receives the mode through its setter and the activity playlist through its
     * field. The indicator and the stored value are updated next, then the toast if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon, ONE_TRACK the repeat-one icon. The switch
     * picks the tint, and the SRC_IN filter applied after it is the one that remains.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            int color;
            switch(repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveTint;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeTint;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeTint;
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * An argument of -1 means no explicit accent: activeTint then comes from the toolbar theme's
     * text color if the theme attribute resolves, and otherwise keeps its value. inactiveTint
     * starts equal to activeTint and is derived from the theme when one exists.
     */
    private void applyThemeColors(int newAccentColor) {
        if(newAccentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                this.activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, toolbarTheme));
            }
        } else {
            this.activeTint = newAccentColor;
        }

        this.inactiveTint = this.activeTint;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, toolbarTheme), this.activeTint);
        }

        // Play, pause, previous, next, the title and both times take the active tint. Shuffle and
        // repeat start inactive here and are re-tinted per mode by the indicator methods.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.activeTint);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.activeTint);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.activeTint);
        }

    }

    /**
     * Records statusText even when no view is found, so saved state and later comparisons still
     * see it. The view is looked up lazily because titleView is nulled in onStop and playTrack.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * Uses a lazy lookup like setTrackTitle; the cached view also serves the blink tick and
     * stopBlinking.
     */
    private void setCurrentTimeText(String str) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }

    }

    private void setTotalTimeText(String str) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }

    }

    private void updatePlayPauseButtons(boolean show) {
        // Pause is shown only when the caller says playback is on and the service plays this
        // activity's playlist. Otherwise play is shown.
        boolean showPause = show && this.isCurrentPlaylistPlaying();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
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
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Two branches. When the service plays this playlist, the seek bar is enabled, filled from the
     * service and given a drag listener. Otherwise everything is reset to 0:00 and no_track, and
     * the list is redrawn.
     */
    private void updatePlaybackUi() {
        // The seek bar is found again on every call because onStop nulls it.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when there is no
                    // cached title view, no status yet, or the status is no_track, so a title
                    // already set by a broadcast stays.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String text;
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }

                    this.setCurrentTimeText(text);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second progress loop only while playing.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this playlist, but the time text
                // follows the thumb either way. Programmatic setProgress calls pass fromUser false
                // and are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser && Audio542581.this.audioService != null) {
                            if(Audio542581.this.isCurrentPlaylistPlaying()) {
                                Audio542581.this.audioService.seekTo(progress);
                            }

                            Audio542581.this.setCurrentTimeText(TimeFormatter.format(progress));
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
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast gets the new text and is shown
     * again.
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

    // Remembers the request when the menu item is not there yet.
    private void showRefreshAction() {
        boolean menuNotReady = true;
        if(this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            menuNotReady = false;
        }

        // With no menu item yet, the flag is set so onCreateOptionsMenu calls this again; once the
        // action view is set, the flag is cleared.
        this.startProgressWhenReady = menuNotReady;
    }

    /**
     * Clears the action view and any deferred request; called when an expansion finishes or fails,
     * and from onStop.
     */
    private void hideRefreshAction() {
        if(this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Compares against the value that Environment.MEDIA_MOUNTED names, meaning external storage is
     * readable and writable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none, and
     * setTrackAsSound then refuses ringtones.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the ringtone types 1, 2 and 4 to their labels; every other value, 3 included, throws.
     * Menu group 3 is therefore translated to type 4 before it reaches setTrackAsSound.
     */
    private String getTypeLabel(int type) {
        switch(type) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            case 4:
                return this.getString(R.string.alarm_sound);
        }
    }

    /**
     * Before API 23, writing system settings needs only the manifest permission; from 23 on the
     * user must grant it, which Settings.System.canWrite checks.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    /**
     * Stores the request, then checks storage permission. If it is granted, request code 1 maps to
     * type 1, 2 to 2 and 3 to 4, and the sound is set at once. If not, either a rationale dialog
     * whose OK asks for the permission, or a direct request; both finish in
     * onRequestPermissionsResult with the same code.
     */
    private void checkPermissionThenSet(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = position;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String text = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 and -2 are the dialog's positive and negative button ids; the
                        // negative button and any other value drop the pending request.
                        switch(which) {
                            case -2:
                                Audio542581.this.pendingRequestCode = -1;
                                Audio542581.this.pendingRingtoneType = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio542581.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio542581.this.pendingRequestCode);
                                return;
                            default:
                                Audio542581.this.pendingRequestCode = -1;
                                Audio542581.this.pendingRingtoneType = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio542581.this.pendingRequestCode = -1;
                        Audio542581.this.pendingRingtoneType = -1;
                    }
                };
                this.showConfirmDialog(text, listener, cancelListener);
            } else {
                // No rationale is needed, so the system prompt appears directly.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch(requestCode) {
                case 1:
                    this.setTrackAsSound(position, 1);
                    break;
                case 2:
                    this.setTrackAsSound(position, 2);
                    break;
                case 3:
                    this.setTrackAsSound(position, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }

    }

    /**
     * Stores the request and asks for the write-settings grant first. OK opens the system screen
     * for this package with request code 50, and onActivityResult resumes through
     * checkPermissionThenSet when the grant is present.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = position;
        String text = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio542581.this.pendingRequestCode = -1;
                        Audio542581.this.pendingRingtoneType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brirenex.laguikon"));
                        Audio542581.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio542581.this.pendingRequestCode = -1;
                        Audio542581.this.pendingRingtoneType = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio542581.this.pendingRequestCode = -1;
                Audio542581.this.pendingRingtoneType = -1;
            }
        };
        this.showConfirmDialog(text, listener, cancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button id; back
     * presses and outside touches go to the cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, a valid
     * position with an item and no live stream, and for ringtones a phone. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type; each failed
     * check shows its own long toast.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if(item != null) {
                    if(item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!this.hasPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * BlinkTimer drives the tick defined in the constructor.
     */
    private void startBlinking() {
        if(this.blinkHelper != null) {
            this.blinkHelper.start();
        }

    }

    /**
     * Forces the time text visible again, since a stopped blink may have left it invisible;
     * skipped until the time view has been looked up.
     */
    private void stopBlinking() {
        if(this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Zeroes the seek bar and the time text on a stop; the bar is found again if onStop cleared
     * it.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Resolves the cached file name through the cache service and checks that the file exists;
     * false with no cache service or a null or empty name.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getItemPath(path)).exists();
    }

    // Hands the playlist to the service, keeping the track the service is on.
    private void adoptServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if(current != null) {
                Playlist.prepare();
                // If the service's playlist does not match the activity's previous playlist, it
                // must be the same as the new one or nothing changes. Example: the service plays
                // an unrelated list, isSameAs fails, and the method returns before setPlaylist.
                if(!current.matches(this.playlist)) {
                    if(!current.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept only when it still points at the service's
                    // current item. Otherwise the current item is searched in the new playlist,
                    // first as an item and then by uri, giving -1 when it is absent.
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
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

                    // An index of -1 or out of range leaves the new playlist's current index
                    // untouched.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service had a playlist, so the new
                // list reports the same playing or paused state.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Marks the position current and reads the item through the adapter. Only with an item and a
     * service is the playlist handed over and the play command sent with the index. The service is
     * started, not just bound, so it keeps running after onStop unbinds.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Class audioServiceClass = this.audioService.getClass();
            Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, audioServiceClass);
            startIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", position);
            this.startService(startIntent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            this.titleView = null;
            // Without a binding, the play intent is also used to bind, and onServiceConnected
            // refreshes the UI; with one, the UI is refreshed at once.
            if(!this.serviceBound) {
                this.bindingPending = true;
                this.bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    /**
     * True when the service holds a playlist equal to ours by isSameAs, whether or not anything is
     * playing.
     */
    boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null?this.playlist.isSameAs(this.audioService.getPlaylist()):false;
    }

    /**
     * Play hands the playlist over and sends the current index, or 0 without a playlist; pause and
     * stop just send the service action. Previous and next command the service when it plays this
     * playlist; otherwise they only move the local current index and redraw the list, without
     * starting playback.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Class serviceClass = this.audioService.getClass();
                    Intent cmd = new Intent(this.audioService.getPlayAction(), null, this, serviceClass);
                    cmd.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    cmd.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                    this.startService(cmd);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    Class serviceClass = this.audioService.getClass();
                    Intent pauseCommand = new Intent(this.audioService.getPauseAction(), null, this, serviceClass);
                    this.startService(pauseCommand);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    Class serviceClass = this.audioService.getClass();
                    Intent stopCommand = new Intent(this.audioService.getStopAction(), null, this, serviceClass);
                    this.startService(stopCommand);
                }
            } else if(id == R.id.prev) {
                if(this.isCurrentPlaylistPlaying()) {
                    Class serviceClass = this.audioService.getClass();
                    Intent prevCommand = new Intent(this.audioService.getPrevAction(), null, this, serviceClass);
                    this.startService(prevCommand);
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
                if(this.isCurrentPlaylistPlaying()) {
                    Class serviceClass = this.audioService.getClass();
                    Intent nextCommand = new Intent(this.audioService.getNextAction(), null, this, serviceClass);
                    this.startService(nextCommand);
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each with a toast.
                if(this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Negative positions are ignored; any other position starts playback of that row.
     */
    @Override
    public final void onItemClick(int position) {
        if(position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Menu entries encode the action in the group id and the list position in the item id, and
     * onContextItemSelected reads both back. Track info needs an item, the ringtone entry needs a
     * phone, and the other entries follow their show flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.showRingtoneMenu && this.hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Dispatches on the group id, using the item id as the list position. Groups 1 to 3 set the
     * ringtone, notification or alarm sound after permission checks, 4 shares, 6 opens track info,
     * and 11 to 19 drive downloads, playback and the cache. Unknown groups go straight to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        if(itemId != -1) {
            Intent cacheCommand;
            Intent serviceCommand;
            switch(item.getGroupId()) {
                case 1:
                    handled = true;
                    if(this.showRingtoneMenu) {
                        // The write-settings grant is checked before storage permission; without
                        // it the chain starts at requestWriteSettingsPermission.
                        if(this.canWriteSettings()) {
                            this.checkPermissionThenSet(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    handled = true;
                    if(this.showNotificationMenu) {
                        if(this.canWriteSettings()) {
                            this.checkPermissionThenSet(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    handled = true;
                    if(this.showAlarmMenu) {
                        if(this.canWriteSettings()) {
                            this.checkPermissionThenSet(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    handled = true;
                    if(this.showShareMenu) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if(selected != null) {
                                String text = this.buildNowPlayingText(selected);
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
                case 6:
                    handled = true;
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if(selected != null) {
                            this.pendingItem = selected;
                            // Dialog 3 is the progress dialog; onPrepareDialog starts the info
                            // fetch for pendingItem.
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    handled = true;
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if(selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                            // Group 11 downloads a non-live item and plays it afterwards. The
                            // cache service gets a PendingIntent holding a play command with the
                            // track index, the playlist id and a nested PendingIntent that reloads
                            // the playlist file. IdGenerator gives each PendingIntent its own
                            // request code, so flag 0 does not return an older one with an equal
                            // intent.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = selected.title;
                            Intent playIntent = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX", Audio542581_PlaylistManager.getPreferencesName());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.brirenex.laguikon.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio542581_PlaylistManager.createLoadIntent(this, "Audio542581_playlist.json");
                            playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if(pendingIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly; otherwise a DOWNLOAD command with AUTOPLAY true is
                                // started.
                                if(this.cacheService != null) {
                                    this.cacheService.downloadItem(selected.uri, false, true, pendingIntent);
                                } else {
                                    cacheCommand = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheCommand.putExtra("com.brirenex.laguikon.extra.FROM_URI", selected.uri);
                                    cacheCommand.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                                    cacheCommand.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(cacheCommand);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    handled = true;
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if(selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                            // Group 12 queues a download without auto-play, either directly or
                            // through a DOWNLOAD command.
                            if(this.cacheService != null) {
                                this.cacheService.requestDownload(selected.uri);
                            } else {
                                cacheCommand = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheCommand.putExtra("com.brirenex.laguikon.extra.FROM_URI", selected.uri);
                                cacheCommand.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                                this.startService(cacheCommand);
                            }
                        }
                    }
                    break;
                case 13:
                    handled = true;
                    // Group 13 cancels a download only while the cache service is bound.
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if(selected != null) {
                            this.cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    handled = true;
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    handled = true;
                    if(this.audioService != null && this.playlist != null) {
                        // Groups 16 and 17 act only when the service plays this playlist and
                        // canPlayAt accepts the position; they reset the start index and
                        // auto-start before sending pause or stop.
                        boolean shouldPause = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlayAt(itemId);
                        if(shouldPause) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            Class serviceClass = this.audioService.getClass();
                            serviceCommand = new Intent(this.audioService.getPauseAction(), null, this, serviceClass);
                            this.startService(serviceCommand);
                        }
                    }
                    break;
                case 17:
                    handled = true;
                    if(this.audioService != null && this.playlist != null) {
                        boolean shouldStop = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlayAt(itemId);
                        if(shouldStop) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            Class serviceClass = this.audioService.getClass();
                            serviceCommand = new Intent(this.audioService.getStopAction(), null, this, serviceClass);
                            this.startService(serviceCommand);
                        }
                    }
                    break;
                case 18:
                    handled = true;
                    if(this.audioService != null && this.playlist != null) {
                        boolean shouldReset = false;
                        // Group 18: on the playing playlist, the service seeks to 0 and the stored
                        // progress for that uri is zeroed; otherwise only the stored progress is
                        // zeroed, which needs the cache service. The list redraws only if
                        // something was reset.
                        if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlayAt(itemId)) {
                            shouldReset = true;
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            }
                        } else if(this.cacheService != null) {
                            shouldReset = true;
                            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }

                        if(shouldReset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    handled = true;
                    if(this.playlist != null) {
                        // Group 19 deletes the cached copy, either directly or through a DELETE
                        // command.
                        AudioItem selected = this.playlist.getItem(itemId);
                        if(selected != null) {
                            if(this.cacheService != null) {
                                this.cacheService.deleteItem(selected.uri);
                            } else {
                                cacheCommand = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheCommand.putExtra("com.brirenex.laguikon.extra.FROM_URI", selected.uri);
                                this.startService(cacheCommand);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        // Groups handled above arrive with handled true; an item id of -1 falls through to the
        // superclass.
        if(!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission used. Returning from that screen resumes
        // the stored request if the grant now exists, and otherwise drops it.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.checkPermissionThenSet(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores saved state and reads the
     * launch intent. It then either loads the playlist through the manager service or builds it
     * from resources, and finally sets the volume stream, ad, rotation and tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio542581_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(-1);
            View controls = controlsStub.inflate();
            if(controls == null) {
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

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        this.findViewById(R.id.stop).setOnClickListener(this);

        ImageButton controlButton = (ImageButton)this.findViewById(R.id.next);
        if(controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // A fixed size lets the list skip measuring itself again when the adapter's contents
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameResId == -1) {
            this.appNameResId = ActivityStringHelper.getAppNameResId(this);
        }

        // True when a track info dialog is shown or being prepared.
        boolean restoringTrackInfo = false;
        // Restoring after recreation; a saved pendingItem also counts as track info in progress.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = this.getIntent();
        // Auto-play is read only on a fresh launch, so a rotation does not restart a track.
        if(launchIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is idle, expandable playlists are loaded from file, and others are
        // built directly from the four arrays and shown at once. When it is busy, its broadcast
        // will deliver the playlist, so only the refresh state is set up.
        if(!Audio542581_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio542581_track_types, R.array.Audio542581_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 86,400,000 ms, which is 24 hours, unless track info was showing
                // or being fetched; in that case 0 is passed.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio542581/playlist_30";
                Playlist.PlaylistExpander tracksBuilder = builder.withTracks(this, R.array.Audio542581_track_files, R.array.Audio542581_track_titles, R.array.Audio542581_track_descriptions, R.array.Audio542581_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.id = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                // On a fresh start during a running load both flags are recomputed; after
                // recreation they came from the bundle.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio542581_track_types, R.array.Audio542581_track_files);
            }

            if(Audio542581_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // 3 is the platform's music stream, so the hardware volume keys change media volume on
        // this screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the active tint from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an info fetch in progress and drops references; the services are unbound in onStop,
     * not here.
     */
    @Override
    public void onDestroy() {
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The scroll offset is captured only while dialog 2 is up; the other track info fields and
     * flags are always written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service unless it is bound or a bind is pending, binds the cache service,
     * registers the three local receivers once, and then refreshes the UI from whatever service
     * reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.bindingPending) {
            this.bindingPending = true;
            Intent startIntent = new Intent("com.brirenex.laguikon.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if(!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if(this.stateReceiver == null) {
            // State, text, position, track and error broadcasts from the playback service all go
            // to AudioServiceReceiver.
            filter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.stateReceiver = new Audio542581.AudioServiceReceiver();
            if(this.stateReceiver != null) {
                this.broadcastManager.registerReceiver(this.stateReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio542581.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.brirenex.laguikon.Audio542581.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542581.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.laguikon.Audio542581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.laguikon.Audio542581.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio542581.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position and the playback index are saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds both services, unregisters the receivers, and clears cached
     * views and UI timers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio542581_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Both connections are unbound here. Because the playback service was started with
        // startService, it keeps running.
        if(this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }
        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.stateReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.stateReceiver);
            this.stateReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulling the views makes the next lookups find them again; a null seek bar also ends the
        // progress loop.
        this.titleView = null;
        this.seekBar = null;
        this.stopBlinking();
        this.hideRefreshAction();
    }

    /**
     * For expandable playlists, a manager status of EXPANDED triggers a new expansion and SAVED a
     * reload with the 24-hour max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio542581_PlaylistManager.getStatus(this);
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

    /**
     * Request codes 1, 2 and 3 map to types 1, 2 and 4, and pendingRingtoneType supplies the track
     * position. A denial, an empty result or an unknown code still clears the pending request at
     * the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * A background of -1 leaves the controls bar unchanged; the foreground color becomes the
     * active tint.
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
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio542581_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * 2 is SHOW_AS_ACTION_ALWAYS. The refresh item is kept only when needRefreshAction is set, and
     * a deferred spinner request is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.showShareAction) {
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

        if(this.needRefreshAction) {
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

    /**
     * Checks the shuffle and repeat sub-menu entries that match the current modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if(shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if(shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(this.getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if(repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if(repeatMenu != null) {
                RepeatMode mode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = repeatMenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle entries leave handled false, so the superclass also sees them; the repeat
     * entries count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text: with a service track, listening_to around its now-playing text,
                // followed by the uri for remote items; without one, the playlist's current item.
                // If nothing applies, listening_to with the app name.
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
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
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
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Class serviceClass = this.audioService.getClass();
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, serviceClass);
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            default:
                break;
        }

        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if(dialogId == 2) {
            // Dialog 2 shows the fields set in showTrackInfo. Each optional field and its heading
            // and divider are GONE when empty, and VISIBLE otherwise.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(valueText != null) {
                        valueText.setText(this.trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(valueText != null) {
                        valueText.setText(this.trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(valueText != null) {
                        valueText.setText(this.trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(valueText != null) {
                        valueText.setText(this.trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(valueText != null) {
                        valueText.setText(this.trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, so it runs after the
                        // pending layout of the filled text.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio542581.this.trackInfoScrollY);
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

                    if(valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(dialogId == 3) {
            // Dialog 3 starts the fetch for pendingItem. Live items fetch stream metadata unless
            // their uri equals lastBadHtml, asset items read from an asset descriptor, and other
            // items read from their uri.
            AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.source.isLive()) {
                    if(this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        AudioActivityItemLoadListener listener = new AudioActivityItemLoadListener(this, item);
                        TrackInfoLoader loader = new TrackInfoLoader(listener);
                        this.pendingTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    AudioActivityTrackInfoListener listener = new AudioActivityTrackInfoListener(this, item);
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.pendingTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets live under the playlist folder when one is set. Example:
                            // folder music and uri a.mp3 give music/a.mp3; an empty folder gives
                            // a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new AudioActivityItemRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        this.pendingTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if(this.handler != null) {
                // With no item, an error runnable is posted instead.
                this.handler.post(new AudioActivityErrorRunnable(this));
            }
        }

    }

    /**
     * Dialog 2 is the info view, whose OK and cancel clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the fetch and removes the dialog, so it is
     * built anew next time. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog d;
        switch(dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio542581.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio542581.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio542581.this.pendingTask != null) {
                            Audio542581.this.pendingTask.cancel(true);
                            Audio542581.this.pendingTask = null;
                            Audio542581.this.pendingItem = null;
                            Audio542581.this.removeDialog(3);
                        }

                    }
                });
                d = progress;
                break;
            default:
                d = super.onCreateDialog(dialogId);
        }

        return d;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null lastBadHtml lets every
     * non-null uri through.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Formats the title plus a bracketed list of whichever of album, artist and year are present,
     * then the uri for remote items; without a title, the uri alone. Example: title Song, album A,
     * no artist, year 1999 gives Song (A, 1999). The result is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if(haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    if(haveAlbum) {
                        title = title + album;
                        if(haveArtist) {
                            title = title + ", " + artist;
                        }

                        if(haveYear) {
                            title = title + ", " + year;
                        }
                    } else if(haveArtist) {
                        title = title + artist;
                        if(haveYear) {
                            title = title + ", " + year;
                        }
                    } else if(haveYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                text = title;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Runs on the UI thread through the handler: it closes the progress dialog, fills the info
     * fields and shows dialog 2. Stream metadata adds the song title after a blank line, plus
     * status, listener and bitrate lines joined by the system line separator. Artist, album and
     * year are cleared.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio542581.this.removeDialog(3);
                    String shoutcastText;
                    if(shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if(shoutcastInfo.getSongTitle().length() > 0) {
                            Audio542581.this.trackInfoTitle = item.title + separator + separator + shoutcastInfo.getSongTitle();
                        } else {
                            Audio542581.this.trackInfoTitle = item.title;
                        }

                        String status = Audio542581.this.getString(shoutcastInfo.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
                        String currentListeners = Audio542581.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        String peakListeners = Audio542581.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        String maxListeners = Audio542581.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        String bitRate = Audio542581.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        shoutcastText = status + separator + currentListeners + separator + peakListeners + separator + maxListeners + separator + bitRate;
                    } else {
                        Audio542581.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Audio542581.this.trackInfoShoutcast = shoutcastText;
                    Audio542581.this.trackInfoArtist = "";
                    Audio542581.this.trackInfoAlbum = "";
                    Audio542581.this.trackInfoYear = "";
                    Audio542581.this.trackInfoDescription = item.description;
                    Audio542581.this.trackInfoScrollY = 0;
                    Audio542581.this.showingTrackInfo = true;
                    Audio542581.this.showDialog(2);
                    Audio542581.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Background pass over the playlist that brings cache records in line with the settings, the
     * files on disk and playback. It returns whether anything changed, and onPostExecute then
     * redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio542581 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean)o;
            if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if(playlist != null && this.activity.cacheService != null) {
                // The keep-downloads and auto-download settings are read once per run.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if(this.activity.audioService != null) {
                    boolean isSameAsPlayingPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // Items are compared with the service's current item only when the service
                    // plays this playlist; otherwise AudioItem.empty() is compared instead.
                    AudioItem playingItem = isSameAsPlayingPlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int count = this.activity.playlist.size();

                    // The loop checks isCancelled on each step, so onStop's cancel ends it early.
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean matchesPlayingItem = AudioItem.areSame(item, playingItem);
                            if(this.activity.cacheService.isItemInCache(uri)) {
                                CacheItem cached = this.activity.cacheService.getItem(uri);
                                // Pin rules: a pinned item loses its pin unless keeping downloads
                                // is on and its file exists. A downloaded unpinned item gains a
                                // pin in that case, and otherwise falls back to NONE. Example:
                                // keeping is off and the item is downloaded, so its state is set
                                // to NONE and changed becomes true.
                                if(cached.pinned) {
                                    if(!(keepDownloads && this.activity.isCachedFileAvailable(cached.filename))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if(cached.state == CacheState.DOWNLOADED) {
                                    if(keepDownloads && this.activity.isCachedFileAvailable(cached.filename)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read from the record fetched before the updates
                                // above.
                                CacheState state = cached.state;
                                // Queued items are downloaded when auto-download is on. Items
                                // marked playing or streaming that are not the service's current
                                // item on this playlist become STOPPED.
                                if(autoDownload && state == CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.source.isLive()) {
                                        this.activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isSameAsPlayingPlaylist || !matchesPlayingItem)) {
                                    this.activity.cacheService.setItemState(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped service leaves its state alone.
                            if(isSameAsPlayingPlaylist && matchesPlayingItem) {
                                if(this.activity.audioService.isPlaying()) {
                                    this.activity.cacheService.setItemState(uri, this.activity.audioService.isStreaming()?CacheState.STREAMING:CacheState.PLAYING);
                                    changed = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemState(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the pin rules run; records that are neither
                    // pinned nor downloaded are skipped.
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.cacheService.isItemInCache(uri)) {
                                CacheItem existingItem = this.activity.cacheService.getItem(uri);
                                if(existingItem.pinned) {
                                    if(keepDownloads && this.activity.isCachedFileAvailable(existingItem.filename)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if(existingItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(keepDownloads && this.activity.isCachedFileAvailable(existingItem.filename)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheState.NONE);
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

            return Boolean.valueOf(changed);
        }
    }

    /**
     * Both ringtone outcomes are recognised but change nothing on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Turns manager broadcasts into playlist changes: a load or expansion replaces the activity
     * playlist, NOT_LOADED triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaying;
            if("com.brirenex.laguikon.Audio542581.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                isCurrentPlaying = false;
                // Computed before the playlist is replaced, so it compares the service with the
                // old list; a service with no playlist counts as following this screen. It can
                // only be true when audioService exists, which is why the later setPlaylist call
                // needs no null check.
                if(Audio542581.this.audioService != null) {
                    isCurrentPlaying = Audio542581.this.audioService.getPlaylist() == null || Audio542581.this.audioService.getPlaylist().isSameAs(Audio542581.this.playlist);
                }

                // Modes from preferences override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = Audio542581.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio542581.this.getShuffleMode();
                Playlist loadedPlaylist = Audio542581_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio542581.this.playlist = loadedPlaylist;
                    Audio542581.this.playlist.repeatMode = repeatMode;
                    Audio542581.this.playlist.shuffleMode = shuffleMode;
                    Audio542581.this.adoptServicePlaylist(Audio542581.this.playlist);
                    Audio542581.this.refreshPlaylistView();
                    Audio542581.this.updateShuffleIndicator(Audio542581.this.getShuffleMode());
                    Audio542581.this.updateRepeatIndicator(Audio542581.this.getRepeatMode());
                    // A loaded playlist is written back right away.
                    Audio542581.this.savePlaylist();
                    if(isCurrentPlaying) {
                        Audio542581.this.audioService.setPlaylist(Audio542581.this.playlist);
                        Audio542581.this.audioService.startIndex = 0;
                    }

                    Audio542581.this.updatePlaybackUi();
                    // Paused playback of this list resumes the blink after the reload.
                    if(Audio542581.this.audioService != null && Audio542581.this.isCurrentPlaylistPlaying() && Audio542581.this.audioService.getState() == PlaybackState.Paused) {
                        Audio542581.this.startBlinking();
                    }
                }
            } else if("com.brirenex.laguikon.Audio542581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio542581.this.expandPlaylist();
            } else if("com.brirenex.laguikon.Audio542581.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isCurrentPlaying = false;
                if(Audio542581.this.audioService != null) {
                    isCurrentPlaying = Audio542581.this.audioService.getPlaylist() == null || Audio542581.this.audioService.getPlaylist().isSameAs(Audio542581.this.playlist);
                }

                Playlist.RepeatMode repeatMode = Audio542581.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio542581.this.getShuffleMode();
                Playlist expandedPlaylist = Audio542581_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    Audio542581.this.playlist = expandedPlaylist;
                    Audio542581.this.playlist.repeatMode = repeatMode;
                    Audio542581.this.playlist.shuffleMode = shuffleMode;
                    Audio542581.this.adoptServicePlaylist(Audio542581.this.playlist);
                    Audio542581.this.refreshPlaylistView();
                    Audio542581.this.updateShuffleIndicator(Audio542581.this.getShuffleMode());
                    Audio542581.this.updateRepeatIndicator(Audio542581.this.getRepeatMode());
                    if(isCurrentPlaying) {
                        Audio542581.this.audioService.setPlaylist(Audio542581.this.playlist);
                        Audio542581.this.audioService.startIndex = 0;
                    }
                }

                // The spinner stops even if no playlist came back.
                Audio542581.this.hideRefreshAction();
            } else if("com.brirenex.laguikon.Audio542581.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if("com.brirenex.laguikon.Audio542581.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect; valueOf throws for a status string that is
                // no constant name.
                String statusString = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio542581.this.hideRefreshAction();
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
     * Acts only while the service plays this playlist, so broadcasts about another list leave this
     * screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio542581.this.isCurrentPlaylistPlaying()) {
                if("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
                    intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a null or unknown state string.
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    // Preparing shows the new title and the pause button from 0:00. Stopped resets
                    // the progress and blanks the title unless it already reads no_track. Playing
                    // refreshes everything, including the progress loop. Paused shows play and
                    // starts the blink. The list redraws after any state.
                    switch(state) {
                        case Preparing:
                            if(Audio542581.this.audioService != null) {
                                Audio542581.this.setTrackTitle(Audio542581.this.audioService.getNowPlayingText());
                            }

                            Audio542581.this.updatePlayPauseButtons(true);
                            Audio542581.this.stopBlinking();
                            if(Audio542581.this.seekBar != null) {
                                Audio542581.this.seekBar.setProgress(0);
                            }

                            Audio542581.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio542581.this.resetProgress();
                            Audio542581.this.updatePlayPauseButtons(false);
                            Audio542581.this.stopBlinking();
                            if(Audio542581.this.statusText != null && !Audio542581.this.statusText.equals(Audio542581.this.getString(R.string.no_track))) {
                                Audio542581.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio542581.this.updatePlaybackUi();
                            Audio542581.this.updatePlayPauseButtons(true);
                            Audio542581.this.stopBlinking();
                            break;
                        case Paused:
                            Audio542581.this.updatePlayPauseButtons(false);
                            Audio542581.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Audio542581.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio542581.this.seekBar != null) {
                        int position = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
                        Audio542581.this.seekBar.setProgress(position);
                        Audio542581.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; a stopped service whose title is not no_track
                    // blanks the line instead of taking the new text.
                    if(text == null || text.length() == 0) {
                        text = Audio542581.this.getString(R.string.no_track);
                    } else if(Audio542581.this.audioService != null && Audio542581.this.audioService.getState() == PlaybackState.Stopped && Audio542581.this.statusText != null && !Audio542581.this.statusText.equals(Audio542581.this.getString(R.string.no_track))) {
                        text = "";
                    }

                    Audio542581.this.setTrackTitle(text);
                } else if("com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action)) {
                    ;
                } else if("com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
                    // An error replaces the title line with its message.
                    String errorMessage = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio542581.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }
}
