/*
 * Shows one audio playlist as a scrolling list with transport controls, and drives playback
 * through a bound AudioService and download state through a bound AudioCacheService. The playlist
 * is either built at once from resource arrays or, when those arrays need expanding, loaded or
 * expanded by the PlaylistManager service, whose replies come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * undoes those steps, so playback calls must allow for a service that is null. Shuffle and repeat
 * choices are stored in shared preferences and pushed to both the activity's and the service's
 * playlist.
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

public class Audio542518 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Set by serviceConnection once the bind completes and dropped in onDestroy. Until then it is
     * null, and nearly every control handler checks it before sending an action.
     */
    private AudioService audioService;
    /**
     * Records that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu reads it and shows the spinner then. It is also saved in the instance
     * bundle so a rotation in the middle of an expand keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Flashes the current-time label while playback of this playlist is paused. It is started on a
     * Paused state and stopped through stopBlinking whenever playback resumes, stops or the
     * activity stops.
     */
    private BlinkTimer blinker;
    private static boolean displayEnabled;
    /**
     * A value of -1 means the app-name string resource has not been looked up yet. onCreate
     * resolves it once. The share actions use it as their fallback text.
     */
    int appNameResId;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is
     * compared against the no_track string to decide whether service text may overwrite it, and it
     * is saved across recreation.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    /**
     * These trackInfo fields hold the contents of dialog 2. showTrackInfo fills them,
     * onPrepareDialog copies them into the inflated view, and onSaveInstanceState and onCreate
     * carry them across recreation, so a rotated screen reopens the same details.
     */
    String trackInfoDescription;
    String trackInfoShoutcast;
    private static AndromoActivity.ParentChecker activityHelper;
    private int toolbarColor;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * True while the track-info dialog is on screen. The dialog's OK button and cancel clear it,
     * and onCreate uses it to pick a zero max-age playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the description area. onSaveInstanceState reads it from the live
     * view, and it is reapplied by a posted scrollTo after the dialog is prepared.
     */
    int trackInfoScrollY;
    protected LinearLayoutManager layoutManager;
    private boolean retainedForConfigChange;
    /**
     * Despite its name, this holds the playlist index of the track waiting to become a ringtone,
     * notification sound or alarm. Callers pass it as the first, index argument of setRingtone. A
     * value of -1 means nothing is pending.
     */
    private int pendingRingtoneType;
    /**
     * When set, the next service connection or adapter refresh starts track 0 if the service is
     * idle. Both paths clear it after acting.
     */
    private boolean refreshPending;
    private CacheBinding cacheHolder;
    /**
     * True when the track resource arrays describe a playlist that must be expanded by
     * PlaylistManager. It selects the load path in onCreate, saving in onStop and reloading in
     * onRestart. It survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Track whose details are being fetched for dialog 3. onPrepareDialog reads it to start the
     * fetch. It is stored in the bundle under GettingTrackInfo so a fetch that is interrupted by
     * rotation restarts.
     */
    AudioItem pendingTrackItem;
    /**
     * The background metadata fetch in flight, if any. Cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask metadataTask;
    /**
     * A live-stream uri compared by isNewBadHtml. A live item whose uri equals it skips the
     * network lookup and shows empty stream details. Being volatile, it can be read safely from
     * the listener thread.
     */
    volatile String lastBadHtml;
    private AudioCacheService audioCacheService;
    private boolean refreshNeeded;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private int displayRotationValue;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch. A
     * value of -1 means none. It is consumed once by the service connection or refreshAdapter.
     */
    private int autoPlayTrack;
    /**
     * The context-menu action awaiting permission: 1 is ringtone, 2 is notification sound and 3 is
     * alarm, and -1 means none. It doubles as the permission request code, so
     * onRequestPermissionsResult can tell the three apart.
     */
    private int pendingRequestCode;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType streamType;
    /**
     * A single Toast reused by showToast, so quick repeated shuffle or repeat taps replace the
     * message shown instead of queueing several.
     */
    private Toast toast;
    /**
     * Tint for enabled controls and text, and inactiveColor tints shuffle and repeat when they are
     * off. Both start at the same constructor value and are replaced by applyThemeColors.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound is true between onServiceConnected and unbind. serviceBinding marks a bind
     * already requested, so onStart and playTrack do not issue a second bindService while the
     * first is pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These flags gate both adding the context-menu entries and acting on them. They are all true
     * from the constructor.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareAsAction;
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the activity's own thread. Track-info listeners
     * running elsewhere use it to get their results onto the UI thread.
     */
    private final Handler handler;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Updates the seek bar once a second while the service is playing.
     */
    private Runnable progressRunnable;
    
    static {
        Audio542518.displayEnabled = true;
        Audio542518.activityHelper = new AndromoActivity.ParentChecker();
    }
    
    /**
     * Sets the defaults that later code relies on: -1 for every "none" index or code, the STREAM
     * player type, and all four context-menu features enabled. It also builds the blinker, service
     * connections and progress loop as inner objects that reach back into this activity.
     */
    public Audio542518() {
        this.audioService = null;
        this.appNameResId = -1;
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
        this.showingTrackInfo = false;
        this.autoPlayTrack = -1;
        this.cacheBound = false;
        this.streamType = PlayerType.STREAM;
        this.localBroadcastManager = null;
        this.statusText = null;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.cacheHolder = null;
        this.cacheSyncTask = null;
        this.startProgressWhenReady = false;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareAsAction = true;
        this.refreshPending = false;
        this.refreshNeeded = false;
        this.refreshMenuItem = null;
        this.blinkVisible = false;
        // Each tick alternates the label between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps
        // the label's space in the layout, so the controls around it do not shift while it
        // flashes.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio542518.this.currentTimeView != null) {
                    int visibility;
                    if (Audio542518.this.blinkVisible) {
                        visibility = 0;
                    }
                    else {
                        visibility = 4;
                    }
                    Audio542518.this.currentTimeView.setVisibility(visibility);
                    Audio542518.this.blinkVisible = !Audio542518.this.blinkVisible;
                }
            }
        });
        this.playlistExpandable = false;
        this.handler = new Handler();
        this.displayRotationValue = -1;
        // Runs on each successful bind. It refreshes the controls, resumes blinking for a paused
        // session of this playlist, and reconciles which playlist instance the service and the
        // activity share. It then consumes any pending autoplay or refresh and repaints the
        // shuffle and repeat indicators from the stored modes.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is expected to be this app's ServiceBinder. The reference it holds
                // may yield null, which is why the checks below test audioService again.
                Audio542518.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio542518.this.serviceBound = true;
                Audio542518.this.refreshPlaybackUi();
                if (Audio542518.this.audioService != null && Audio542518.this.isPlayingThisPlaylist() && Audio542518.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio542518.this.blinker != null) {
                    Audio542518.this.blinker.start();
                }
                if (Audio542518.this.playlist != null && Audio542518.this.audioService != null) {
                    final Playlist playlist = Audio542518.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        // When the service already holds an equivalent playlist, the activity
                        // adopts the service's instance so both see one current index and playback
                        // state, and the adapter is pointed at it. A different, non-empty service
                        // playlist is left alone.
                        if (Audio542518.this.playlist.isSameAs(playlist)) {
                            Audio542518.this.playlist = playlist;
                            Audio542518.this.audioService.startIndex = 0;
                            Audio542518.this.audioService.setAutoStart(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio542518.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        // An empty or missing service playlist is replaced by the activity's own.
                        // Autostart is off, so nothing plays until a track is chosen.
                        Audio542518.this.audioService.setPlaylist(Audio542518.this.playlist);
                        Audio542518.this.audioService.startIndex = 0;
                        Audio542518.this.audioService.setAutoStart(false);
                    }
                    // A launch-time autoplay index wins over a pending refresh. Both are cleared
                    // so a later reconnect does not start playback again.
                    if (Audio542518.this.autoPlayTrack >= 0) {
                        Audio542518.this.playTrack(Audio542518.this.autoPlayTrack);
                        Audio542518.this.autoPlayTrack = -1;
                        Audio542518.this.refreshPending = false;
                    }
                    else if (Audio542518.this.refreshPending) {
                        Audio542518.this.playTrack(0);
                        Audio542518.this.refreshPending = false;
                    }
                }
                Audio542518.this.updateShuffleIndicator(Audio542518.this.getShuffleMode());
                Audio542518.this.updateRepeatIndicator(Audio542518.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio542518.this.serviceBound = false;
            }
        };
        // On connect, the service is pointed at the shared cache file first, then given this
        // activity's own cache file through mergeAndDelete.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio542518.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio542518.this.cacheBound = true;
                Audio542518.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Audio542518.this.audioCacheService.mergeAndDelete("Audio542518_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio542518.this.cacheBound = false;
                Audio542518.this.cacheHolder = null;
            }
        };
        // Reschedules itself every 1000 ms only while the service reports playing, so the loop
        // ends on its own at pause or stop. refreshPlaybackUi starts it again. A position of -1
        // means unknown and shows 0:00, and the seek bar clamps the -1 progress to its minimum.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio542518.this.audioService != null && Audio542518.this.seekBar != null) {
                    final int position = Audio542518.this.audioService.getPosition();
                    if (position != -1) {
                        Audio542518.this.seekBar.setProgress(position);
                        Audio542518.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio542518.this.seekBar.setProgress(position);
                        Audio542518.this.setCurrentTimeText("0:00");
                    }
                    if (Audio542518.this.audioService.isPlaying()) {
                        Audio542518.this.seekBar.postDelayed(Audio542518.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Returns "audio_event", the analytics event name used by the play actions.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * True only for the exact "mounted" state. A read-only or absent external storage makes
     * ringtone setting show the no-storage message.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }
    
    /**
     * Builds the share text for a playlist item. A titled item becomes the title followed by
     * whichever of artist, album and year exist, in parentheses and comma-separated. For example,
     * title "Song" with artist "A" and year "1999" gives "Song (A, 1999)". Remote items then get a
     * space and their uri. An untitled item falls back to its uri alone, and a null item to "".
     * Every result is wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String string2 = title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String s = title + " (";
                    if (hasArtist) {
                        String string3 = s + artist;
                        if (hasAlbum) {
                            string3 = string3 + ", " + album;
                        }
                        String s2 = string3;
                        if (hasYear) {
                            s2 = string3 + ", " + year;
                        }
                        s = s2;
                    }
                    else if (hasAlbum) {
                        String string4 = s + album;
                        String s3 = string4;
                        if (hasYear) {
                            s3 = string4 + ", " + year;
                        }
                        s = s3;
                    }
                    else if (hasYear) {
                        s = s + year;
                    }
                    string2 = s + ")";
                }
                string = string2;
                if (audioItem.isRemote()) {
                    String s4 = string2;
                    if (string2.length() > 0) {
                        s4 = string2 + " ";
                    }
                    string = s4 + audioItem.uri;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    string = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, string);
    }
    
    /**
     * Write-settings access is granted at install below API 23. From 23 on it must be switched on
     * per app, which Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    
    /**
     * Maps the ringtone type codes 1, 2 and 4 to their user-visible names. Any other code throws,
     * so callers must only pass these three.
     */
    private String getRingtoneTypeName(final int n) {
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }
    
    private boolean hasCellularRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // Treats the device as phone-capable when the TelephonyManager is missing. It is not
        // phone-capable only when the phone type is PHONE_TYPE_NONE.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * The guard most controls use. It is true only when the service is bound and holds a playlist
     * equivalent to the one shown here, so service state is applied to this screen only when it
     * describes this list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    /**
     * True for any non-null uri that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }
    
    /**
     * Needs the bound cache service and a non-empty file name. It then checks the actual file on
     * disk, so a cache entry whose file was removed reports false.
     */
    private boolean isCachedFilePresent(final String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0 && new File(this.audioCacheService.getItemPath(filename)).exists();
    }
    
    // Hands the given playlist to the service, keeping the service's current track and state.
    private void syncServicePlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's playlist already matches the activity's current one, index
                // carry-over is skipped and only the playback state is copied.
                if (!current.matches(this.playlist)) {
                    // A service playlist that is neither matching nor equivalent to the incoming
                    // one belongs to another list. The method returns before touching the service,
                    // which keeps playing its own list.
                    if (!current.isSameAs(playlist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // is playing. Otherwise the current item is searched in the new playlist,
                    // first as an item and then by uri. For example, after re-expansion reorders
                    // tracks, the playing track found at position 4 makes 4 the new current index.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOf(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, when the item is absent or nothing is playing, leaves the
                    // new playlist's current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the list rows and saved state show the real
                // playing or paused status.
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * Asks PlaylistManager to load the saved JSON playlist, passing the maximum age of the saved
     * copy in milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers a full expand.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.brirenex.laguikon.Audio542518.PlaylistManager.action.LOAD", null, this, Audio542518_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542518_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }
    
    /**
     * Reads the stored name, defaulting to OFF. valueOf throws if the stored text is not an enum
     * name. null comes back only when the preferences object itself is null.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode valueOf;
        if (prefs != null) {
            valueOf = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            valueOf = null;
        }
        return valueOf;
    }
    
    private Playlist.ShuffleMode loadShuffleModePref() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode valueOf;
        if (prefs != null) {
            valueOf = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            valueOf = null;
        }
        return valueOf;
    }
    
    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. An autoplay or refresh request starts a track only if the service
     * is stopped, or paused on some other playlist. For example, with another list playing, the
     * autoplay index is simply dropped.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio542518));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // No autoplay and no refresh pending means there is nothing to start.
                if (!this.refreshPending) {
                    return;
                }
                final boolean matches2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches2)) {
                    this.playTrack(0);
                }
            }
            this.refreshPending = false;
        }
    }
    
    /**
     * Because the preference read defaults to OFF, the stored value wins whenever preferences
     * exist. The playlist, then the service, then OFF are used only when the preferences object is
     * null. getShuffleMode follows the same order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        if ((repeatMode = this.loadRepeatModePref()) == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Uses a named preferences file, which holds the shuffle and repeat modes. The list position
     * instead goes to this activity's private preferences through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.brirenex.laguikon.AudioActivity", Context.MODE_PRIVATE);
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        if ((shuffleMode = this.loadShuffleModePref()) == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 if none was
     * saved.
     */
    private void restoreListScroll() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
    }
    
    /**
     * Saves the list position so restoreListScroll can return to it.
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
     * stored as 0. commit writes synchronously, so the value is on disk before the activity pauses
     * further.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Looks the view up lazily because onStop and playTrack reset cached views. Nothing is done
     * when the layout lacks the view. setTotalTimeText below works the same way.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Applies the mode to the service and the playlist, repaints the indicator and persists the
     * mode so getRepeatMode returns it next time. Menu callers pass null to skip the toast, and
     * the repeat button passes a message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Starts a fresh expansion. It publishes an empty playlist shell carrying the current modes as
     * the manager's current playlist, passes the ids of the four track resource arrays, asks for
     * the result to be saved to the JSON file, and shows the refresh spinner. The reply arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.brirenex.laguikon.Audio542518.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio542518_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio542518/playlist_1";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio542518_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542518_track_files);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542518_track_titles);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542518_track_descriptions);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542518_track_types);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542518_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }
    
    /**
     * SEQUENTIAL restores the plain icon with the inactive tint. SHUFFLE keeps the current icon
     * with the active tint. Any other value falls back to the inactive look and returns early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Called by the track-info listeners once details are known, possibly off the UI thread, so
     * the work is posted to handler. The runnable closes the progress dialog 3, fills the
     * trackInfo fields and opens dialog 2. The task and pending item are cleared at once, before
     * the post runs.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        final Runnable handlerTask = new Runnable() {
            @Override
            public final void run() {
                Audio542518.this.removeDialog(3);
                String shoutcast;
                // Compared by reference, so only the very instance returned by empty() means there
                // are no stream details. Then only the item's title shows, and the stream section
                // is blank.
                if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                    Audio542518.this.trackInfoTitle = audioItem.title;
                    shoutcast = "";
                }
                else {
                    // For a stream with details, the title gains the current song on a line after
                    // a blank line. The stream section stacks online status, listeners, peak,
                    // maximum and bitrate, one per line.
                    final String lineSeparator = System.getProperty("line.separator");
                    String s;
                    if (shoutcastInfo.getSongTitle().length() > 0) {
                        s = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                    }
                    else {
                        s = audioItem.title;
                    }
                    Audio542518.this.trackInfoTitle = s;
                    String string;
                    if (shoutcastInfo.online != 0) {
                        string = Audio542518.this.getString(R.string.metadata_status_online);
                    }
                    else {
                        string = Audio542518.this.getString(R.string.metadata_status_offline);
                    }
                    shoutcast = string + lineSeparator + Audio542518.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator + Audio542518.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator + Audio542518.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator + Audio542518.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                }
                Audio542518.this.trackInfoShoutcast = shoutcast;
                // Artist, album and year are blanked so onPrepareDialog hides those rows for this
                // kind of result.
                Audio542518.this.trackInfoArtist = "";
                Audio542518.this.trackInfoAlbum = "";
                Audio542518.this.trackInfoYear = "";
                Audio542518.this.trackInfoDescription = audioItem.description;
                Audio542518.this.trackInfoScrollY = 0;
                Audio542518.this.showingTrackInfo = true;
                Audio542518.this.showDialog(2);
                Audio542518.this.isNewBadHtml(audioItem.uri);
            }
        };
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(handlerTask);
        }
    }
    
    /**
     * OFF shows the plain repeat icon, inactive. ONE_TRACK shows the repeat-one icon, active.
     * ALL_TRACKS shows the plain icon, active. The shared setColorFilter after the switch sets the
     * final tint, and unknown values take the inactive default and return.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Stores the text first so it is saved and restorable even when the title view is not in the
     * layout.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the which argument (-1 positive,
     * -2 negative). Back or outside-touch goes to the cancel listener.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Takes the playlist index first and the ringtone type second. Checks run in order: external
     * storage mounted, playlist present, valid index, not a live stream, and, for type 1 only, a
     * phone radio. For example, on a device with no radio, a notification sound (2) proceeds but a
     * ringtone (1) shows the Wi-Fi message. The work is done by SetRingtoneService, which reports
     * back through SetRingtoneReceiver.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (this.hasCellularRadio() || ringtoneType != 1) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    private void setRingtoneWithPermission(final int pendingRequestCode, final int pendingRingtoneType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        // Until permission is granted, the pending fields stay set so
        // that onRequestPermissionsResult can finish the job.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the user has refused before, a rationale dialog comes first. Its OK requests
            // the permission with the pending code, and its negative button or cancel clears the
            // pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            case -2: {
                                Audio542518.this.pendingRequestCode = -1;
                                Audio542518.this.pendingRingtoneType = -1;
                                break;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio542518.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio542518.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio542518.this.pendingRequestCode = -1;
                                Audio542518.this.pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio542518.this.pendingRequestCode = -1;
                        Audio542518.this.pendingRingtoneType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // Permission is already held, so the request code maps straight to a type: 1 to
            // ringtone (1), 2 to notification (2), 3 to alarm (4).
            switch (pendingRequestCode) {
                case 1: {
                    this.setRingtone(pendingRingtoneType, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingRingtoneType, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingRingtoneType, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }
    
    /**
     * Shuffles the activity's playlist, then the service's only when it is a different playlist,
     * so a playlist the two share is not shuffled twice. It then repaints the indicator, stores
     * the mode and toasts the message when one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.isSameAs(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs;
        if ((prefs = this.getPrefs()) != null) {
            final SharedPreferences.Editor edit;
            if ((edit = prefs.edit()) != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Explains the need for write-settings access. OK opens the system page for this package with
     * request code 50, and onActivityResult resumes the ringtone flow when the user returns. The
     * negative button or cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingRingtoneType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -2: {
                        Audio542518.this.pendingRequestCode = -1;
                        Audio542518.this.pendingRingtoneType = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brirenex.laguikon"));
                        Audio542518.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio542518.this.pendingRequestCode = -1;
                        Audio542518.this.pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio542518.this.pendingRequestCode = -1;
                Audio542518.this.pendingRingtoneType = -1;
            }
        });
    }
    
    /**
     * Moves the playlist cursor, then, if the adapter has an item at n and the service is known,
     * hands the playlist to the service and sends a play action carrying the index. Clearing
     * trackTitleView makes refreshPlaybackUi take the title from the service again. An unbound
     * service is bound now, and the connection callback refreshes the controls.
     */
    private void playTrack(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(n) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", n);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }
    
    /**
     * Re-reads the seek bar because onStop drops it. When this playlist is the one in the service,
     * it sets range, position, times and title and restarts the progress loop while playing.
     * Otherwise it disables the bar, resets everything to 0:00 and no_track, stops blinking and
     * redraws the list.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // Service text replaces the title only when no real title is showing, so an
                    // error message or other status stays until playback changes it.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String currentTimeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    this.setCurrentTimeText(currentTimeText);
                    final int duration = this.audioService.getDuration();
                    String totalTimeText;
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    }
                    else {
                        totalTimeText = "0:00";
                    }
                    this.setTotalTimeText(totalTimeText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // User drags seek the service only when this playlist is the one loaded. The time
                // label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio542518.this.audioService != null) {
                            if (Audio542518.this.isPlayingThisPlaylist()) {
                                Audio542518.this.audioService.seekTo(progress);
                            }
                            Audio542518.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Publishes the activity's playlist as the manager's current one, then starts the SAVE action
     * for the JSON file. A PLAYLIST_SAVED or ERROR broadcast follows.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.brirenex.laguikon.Audio542518.PlaylistManager.action.SAVE", null, this, Audio542518_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542518_playlist.json");
        Audio542518_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * A value of -1 means no explicit color: the active color is then the toolbar theme's text
     * color. The inactive color is derived from the theme and the active color, or equals it when
     * the theme attribute is missing. Shuffle and repeat start inactive here, until their
     * indicator updates set the real state.
     */
    private void applyThemeColors(final int n) {
        if (n == -1) {
            final int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, themeRes));
            }
        }
        else {
            this.activeColor = n;
        }
        this.inactiveColor = this.activeColor;
        final int themeRes2 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes2 != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, themeRes2), this.activeColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }
    
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * Shows a spinning action view on the refresh item. If the menu is not created yet, it only
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }
    
    /**
     * Removes the spinner and drops any deferred request, so a later menu creation does not show
     * it again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Stops the flashing and forces the label visible, since the blinker may stop on an invisible
     * tick.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Shows pause only while playing this playlist, and play otherwise. For example, a true
     * argument while the service plays another list still shows play.
     */
    private void updatePlayPauseButtons(final boolean b) {
        final boolean b2 = b && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Negative positions, such as from a row already removed, are ignored.
     */
    @Override
    public final void onItemClick(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        final String eventName = getEventName();
        final String activityTitleForAnalytics = this.getActivityTitleForAnalytics();
    }
    
    /**
     * Each entry's group id is the action code that onContextItemSelected switches on, and its
     * item id is the track index. Track info is offered only for a real item. The ringtone entry
     * also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(n)) {
                final AudioItem item = this.playlist.getItem(n);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneMenuEnabled && this.hasCellularRadio()) {
                    contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationMenuEnabled) {
                    contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmMenuEnabled) {
                    contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareMenuEnabled) {
                    contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio542518_activity_title);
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
        return Audio542518.activityHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 is the write-settings page. The result code is not used. canWriteSettings is
     * checked again, and, when access was granted and a request is pending, the flow moves on to
     * the storage-permission step. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(final int n, final int n2, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Dispatches taps on the transport and indicator buttons. Prev and next go through the service
     * only while this playlist is playing. Otherwise they just move the local cursor and redraw
     * the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the activity's playlist to the service and resumes at its current
                    // index, or at 0 with no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    final String eventName = getEventName();
                    final String activityTitleForAnalytics = this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * The item id is the track index set when the menu was built, and -1 falls through to the
     * superclass. Groups 1 to 3 first pass the write-settings check and then the
     * storage-permission check. The cache groups use the bound cache service when it is available,
     * and otherwise send the same request as an intent.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                // Opening dialog 3 triggers onPrepareDialog, which starts the metadata fetch for
                // this item.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.pendingTrackItem = item;
                            this.showDialog(3);
                        }
                    }
                    return true;
                }
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                }
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item2 = this.playlist.getItem(itemId);
                            if (item2 != null) {
                                String s;
                                // An empty share text falls back to "listening to" the app name.
                                if ((s = this.buildNowPlayingText(item2)).length() == 0) {
                                    s = this.getString(R.string.listening_to, ActivityStringHelper.getAppName(this, this.appNameResId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", s);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    return true;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item3 = this.playlist.getItem(itemId);
                        if (item3 != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(item3.uri);
                            }
                            else {
                                final Intent intent2 = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.brirenex.laguikon.extra.FROM_URI", item3.uri);
                                this.startService(intent2);
                            }
                        }
                    }
                    return true;
                }
                // Resets the stored progress of the track to 0. When this playlist is loaded in
                // the service and the track can play, the live position is also sought to 0. The
                // list is redrawn only if something changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean b = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlayAt(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            }
                            b = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            b = true;
                        }
                        if (b) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlayAt(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                }
                // Pause and stop act only when this playlist is in the service and the track can
                // play, so they cannot stop a different list.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlayAt(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                }
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    final String eventName = getEventName();
                    final String activityTitleForAnalytics = this.getActivityTitleForAnalytics();
                    return true;
                }
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item4 = this.playlist.getItem(itemId);
                        if (item4 != null) {
                            this.audioCacheService.cancelDownload(item4.uri);
                        }
                    }
                    return true;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item5 = this.playlist.getItem(itemId);
                        if (item5 != null && item5.isDownloadable() && !item5.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(item5.uri);
                            }
                            else {
                                final Intent intent3 = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.brirenex.laguikon.extra.FROM_URI", item5.uri);
                                intent3.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                                this.startService(intent3);
                            }
                        }
                    }
                    return true;
                }
                // Downloads the track and plays it when the download finishes. The play request is
                // wrapped in a PendingIntent that carries the playlist id, manager prefix, title
                // and a second PendingIntent able to reload the playlist. Each PendingIntent gets
                // a fresh request code, because with flags 0 an existing match would be returned
                // with its old extras.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item6 = this.playlist.getItem(itemId);
                        if (item6 != null && item6.isDownloadable() && !item6.source.isLive()) {
                            final int next = IdGenerator.next();
                            final Playlist playlist = this.playlist;
                            final String title = item6.title;
                            final Intent intent4 = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this, AudioService.class);
                            intent4.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", itemId);
                            intent4.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent4.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent4.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX", Audio542518_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent4.putExtra("com.brirenex.laguikon.extra.TITLE", title);
                            }
                            final Intent newLoadIntent = Audio542518_PlaylistManager.newLoadIntent(this, "Audio542518_playlist.json");
                            intent4.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), newLoadIntent, 0));
                            final PendingIntent service = PendingIntent.getService(this, next, intent4, 0);
                            if (service != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadItem(item6.uri, false, true, service);
                                }
                                else {
                                    final Intent intent5 = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent5.putExtra("com.brirenex.laguikon.extra.FROM_URI", item6.uri);
                                    intent5.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                                    intent5.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", service);
                                    this.startService(intent5);
                                }
                                final String eventName = getEventName();
                                final String activityTitleForAnalytics = this.getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return super.onContextItemSelected(menuItem);
    }
    
    /**
     * Order matters here: inflate the controls stub, wire the button listeners and list, restore
     * saved dialog and refresh state, read the autoplay extra, then choose how to get the
     * playlist. Autoplay is read only when there is no saved bundle, so a rotation does not start
     * a track again. If PlaylistManager is already loading or expanding, no new request is sent,
     * and the spinner is shown when it is expanding.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio542518_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) leaves the inflated root with its own layout id.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.findViewById(R.id.stop).setOnClickListener(this);
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = ActivityStringHelper.getAppNameResId(this);
        }
        boolean showingTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                // A pending track-info fetch counts as showing info, which forces the fresh,
                // zero-age playlist load below.
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        if (!Audio542518_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio542518_track_types, R.array.Audio542518_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    // 86400000 ms is 24 hours: a saved playlist older than that is not used. With
                    // track info showing, 0 is passed instead.
                    this.loadPlaylist(86400000L);
                }
                else {
                    this.loadPlaylist(0L);
                }
            }
            else {
                // A playlist that does not need expanding is built directly from the four resource
                // arrays with the stored modes, and the list is filled at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio542518/playlist_1";
                final Playlist.PlaylistExpander withResources = playlistExpander.withTracks(this, R.array.Audio542518_track_files, R.array.Audio542518_track_titles, R.array.Audio542518_track_descriptions, R.array.Audio542518_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.id = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshAdapter();
            }
        }
        else {
            if (bundle == null) {
                // The manager is busy, so its result will arrive by broadcast. On a fresh launch
                // the expandable and refresh flags are recomputed, since there is no bundle to
                // restore them from.
                this.refreshNeeded = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio542518_track_types, R.array.Audio542518_track_files));
            }
            if (Audio542518_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotationValue = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }
    
    /**
     * Dialog 2 inflates the track-info view and keeps it in trackInfoView for onPrepareDialog to
     * fill. Its OK button and cancel clear showingTrackInfo. Dialog 3 is the indeterminate
     * progress shown while details load. Cancelling it aborts the fetch and removes the dialog so
     * it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio542518.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio542518.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio542518.this.metadataTask != null) {
                            Audio542518.this.metadataTask.cancel(true);
                            Audio542518.this.metadataTask = null;
                            Audio542518.this.pendingTrackItem = null;
                            Audio542518.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    /**
     * Share is forced into the toolbar, or removed when shareAsAction is off. The refresh item
     * exists only for expandable playlists, and a spinner requested earlier is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareAsAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        }
        else {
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
     * Cancels any metadata fetch so it cannot post into a dead activity, and drops the service
     * reference.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * Share text prefers the service's now-playing text plus the uri of a remote track. Without a
     * track in the service, it uses buildNowPlayingText on the playlist's current item, and it
     * falls back to the app name. Refresh saves the list position before expanding. The shuffle
     * items return false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b;
        switch (menuItem.getItemId()) {
            default: {
                b = false;
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String s = nowPlayingText;
                        if (nowPlayingText.length() > 0) {
                            s = nowPlayingText + " ";
                        }
                        nowPlayingText = s + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String s2;
                if ((s2 = nowPlayingText).length() == 0) {
                    s2 = this.getString(R.string.listening_to, ActivityStringHelper.getAppName(this, this.appNameResId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s2);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();
                final String eventName = getEventName();
                final String activityTitleForAnalytics = this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * Saves the list position each time the screen leaves the foreground, so restoreListScroll
     * returns there.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainedForConfigChange = false;
    }
    
    /**
     * Dialog 2 fills each section from the trackInfo fields and hides the heading, divider and
     * text of any empty one. Dialog 3 starts the fetch. A live stream with a new uri uses
     * TrackInfoLoader, and one whose uri equals lastBadHtml gets empty details at once. An asset
     * is opened with the playlist folder as prefix, and other items use FileInfoTask. With no
     * pending item, an error runnable is posted instead.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        switch (n) {
            case 2: {
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }
                    final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (viewById != null) {
                            viewById.setVisibility(View.VISIBLE);
                        }
                        if (viewById2 != null) {
                            viewById2.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(this.trackInfoArtist);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (viewById != null) {
                            viewById.setVisibility(View.GONE);
                        }
                        if (viewById2 != null) {
                            viewById2.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                    final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                    final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (viewById3 != null) {
                            viewById3.setVisibility(View.VISIBLE);
                        }
                        if (viewById4 != null) {
                            viewById4.setVisibility(View.VISIBLE);
                        }
                        if (textView3 != null) {
                            textView3.setText(this.trackInfoAlbum);
                            textView3.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (viewById3 != null) {
                            viewById3.setVisibility(View.GONE);
                        }
                        if (viewById4 != null) {
                            viewById4.setVisibility(View.GONE);
                        }
                        if (textView3 != null) {
                            textView3.setVisibility(View.GONE);
                        }
                    }
                    final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                    final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (viewById5 != null) {
                            viewById5.setVisibility(View.VISIBLE);
                        }
                        if (viewById6 != null) {
                            viewById6.setVisibility(View.VISIBLE);
                        }
                        if (textView4 != null) {
                            textView4.setText(this.trackInfoYear);
                            textView4.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (viewById5 != null) {
                            viewById5.setVisibility(View.GONE);
                        }
                        if (viewById6 != null) {
                            viewById6.setVisibility(View.GONE);
                        }
                        if (textView4 != null) {
                            textView4.setVisibility(View.GONE);
                        }
                    }
                    final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (viewById7 != null) {
                            viewById7.setVisibility(View.VISIBLE);
                        }
                        if (viewById8 != null) {
                            viewById8.setVisibility(View.VISIBLE);
                        }
                        if (textView5 != null) {
                            textView5.setText(this.trackInfoShoutcast);
                            textView5.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (viewById7 != null) {
                            viewById7.setVisibility(View.GONE);
                        }
                        if (viewById8 != null) {
                            viewById8.setVisibility(View.GONE);
                        }
                        if (textView5 != null) {
                            textView5.setVisibility(View.GONE);
                        }
                    }
                    final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                    final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (viewById9 != null) {
                            viewById9.setVisibility(View.VISIBLE);
                        }
                        if (viewById10 != null) {
                            viewById10.setVisibility(View.VISIBLE);
                        }
                        if (textView6 != null) {
                            textView6.setText(this.trackInfoDescription);
                            textView6.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text, when scrollTo has a real height to move within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio542518.this.trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    else {
                        if (viewById9 != null) {
                            viewById9.setVisibility(View.GONE);
                        }
                        if (viewById10 != null) {
                            viewById10.setVisibility(View.GONE);
                        }
                        if (textView6 != null) {
                            textView6.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            }
            case 3: {
                final AudioItem pendingTrackItem = this.pendingTrackItem;
                if (pendingTrackItem != null) {
                    if (pendingTrackItem.source.isLive()) {
                        if (this.isNewBadHtml(pendingTrackItem.uri)) {
                            this.pendingTrackItem = pendingTrackItem;
                            final Audio542518StreamInfoListener handlerTask = new Audio542518StreamInfoListener(this, pendingTrackItem);
                            final TrackInfoLoader trackInfoLoader = new TrackInfoLoader(handlerTask);
                            this.metadataTask = trackInfoLoader;
                            trackInfoLoader.execute(new String[] { pendingTrackItem.uri });
                            return;
                        }
                        this.showTrackInfo(pendingTrackItem, ShoutcastInfo.empty());
                        return;
                    }
                    this.pendingTrackItem = pendingTrackItem;
                    final Audio542518TrackInfoListener handlerTask2 = new Audio542518TrackInfoListener(this, pendingTrackItem);
                    if (pendingTrackItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(handlerTask2);
                        this.metadataTask = assetInfoTask;
                        try {
                            final String uri = pendingTrackItem.uri;
                            // Assets live under the playlist folder when one is set. For example,
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            final String folder = (this.playlist != null) ? this.playlist.folder : null;
                            String string;
                            if (folder != null && !"".equals(folder)) {
                                string = folder + "/" + uri;
                            }
                            else {
                                string = uri;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(string) });
                            return;
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio542518EmptyTrackInfoRunnable(this, pendingTrackItem));
                            }
                            return;
                        }
                    }
                    final FileInfoTask fileInfoTask = new FileInfoTask(handlerTask2);
                    this.metadataTask = fileInfoTask;
                    fileInfoTask.execute(new String[] { pendingTrackItem.uri });
                    return;
                }
                if (this.handler != null) {
                    this.handler.post(new Audio542518TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }
    
    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int n = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Codes 1, 2 and 3 map to types 1, 2 and 4. A result of 0 in the first slot means granted. The
     * pending pair is cleared on every outcome, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 1);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 2);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }
    
    /**
     * Only expandable playlists are refreshed here. An EXPANDED status from the manager triggers a
     * new expand, and SAVED triggers a load that accepts a copy up to 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio542518_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * The scroll offset is taken from the live view only while the dialog is showing. Otherwise
     * the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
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
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Re-reads the player type, then binds the audio service with a START action unless a bind is
     * already done or pending, and binds the cache service. It registers each of the three
     * receivers only if not already registered, then repaints the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.brirenex.laguikon.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.laguikon.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.brirenex.laguikon.Audio542518.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.brirenex.laguikon.Audio542518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.brirenex.laguikon.Audio542518.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.brirenex.laguikon.Audio542518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.brirenex.laguikon.Audio542518.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.refreshPlaybackUi();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * cache syncing, unbinds both services and unregisters every receiver, and resets the flags so
     * onStart can bind again. Cached views are dropped so they are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio542518_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopBlinking();
        this.hideRefreshAction();
    }
    
    /**
     * A first argument of -1 leaves the controls' background unchanged. The second is passed on,
     * where -1 means derive the colors from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int n, final int n2) {
        if (n != -1) {
            this.toolbarColor = n;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n2);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Ignores every broadcast unless the service is playing this playlist, so events from another
     * list never change this screen. STATE_CHANGED maps each state to button, blinking and
     * seek-bar changes and then redraws the list. Its valueOf throws on a missing or unknown state
     * name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio542518.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
                intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (Audio542518.this.audioService != null) {
                            Audio542518.this.setTrackTitle(Audio542518.this.audioService.getNowPlayingText());
                        }
                        Audio542518.this.updatePlayPauseButtons(true);
                        Audio542518.this.stopBlinking();
                        if (Audio542518.this.seekBar != null) {
                            Audio542518.this.seekBar.setProgress(0);
                        }
                        Audio542518.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio542518.this.seekBar == null) {
                            Audio542518.this.seekBar = (SeekBar)Audio542518.this.findViewById(R.id.seekbar);
                        }
                        if (Audio542518.this.seekBar != null) {
                            Audio542518.this.seekBar.setProgress(0);
                        }
                        Audio542518.this.setCurrentTimeText("0:00");
                        Audio542518.this.updatePlayPauseButtons(false);
                        Audio542518.this.stopBlinking();
                        if (Audio542518.this.statusText != null && !Audio542518.this.statusText.equals(Audio542518.this.getString(R.string.no_track))) {
                            Audio542518.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio542518.this.refreshPlaybackUi();
                        Audio542518.this.updatePlayPauseButtons(true);
                        Audio542518.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio542518.this.updatePlayPauseButtons(false);
                        if (Audio542518.this.blinker != null) {
                            Audio542518.this.blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio542518.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio542518.this.seekBar != null) {
                    final int intExtra2 = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
                    Audio542518.this.seekBar.setProgress(intExtra2);
                    Audio542518.this.setCurrentTimeText(TimeFormatter.format(intExtra2));
                }
                return;
            }
            if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String string;
                // Empty text shows no_track. Text that arrives after playback stopped, while a
                // real title is shown, blanks the title instead of restoring the old track name.
                if ((string = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT")) == null || string.length() == 0) {
                    string = Audio542518.this.getString(R.string.no_track);
                }
                else if (Audio542518.this.audioService != null && Audio542518.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio542518.this.statusText != null && !Audio542518.this.statusText.equals(Audio542518.this.getString(R.string.no_track))) {
                    string = "";
                }
                Audio542518.this.setTrackTitle(string);
                return;
            }
            // TRACK_CHANGED needs no handling here. Only ERROR shows its message as the title.
            if (!"com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action) && "com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Audio542518.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }
    
    /**
     * Brings cache entries of this playlist in line with the disk and with playback. Its activity
     * field must be set before execute. Pinned entries lose the pin when caching is off or the
     * file is gone, and DOWNLOADED entries become pinned or reset to NONE. QUEUED entries are
     * requested when auto-download is on, and PLAYING or STREAMING entries of other tracks become
     * STOPPED. The playing track gets STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio542518 activity;
        
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownload();
                if (this.activity.audioService != null) {
                    final boolean matches = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // If the service holds another playlist, comparing against an empty item means
                    // no row counts as current.
                    final AudioItem currentItem = matches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    for (int n = 0; n < size && !this.isCancelled(); n++) {
                        final AudioItem item = this.activity.playlist.getItem(n);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = AudioItem.areSame(item, currentItem);
                            if (this.activity.audioCacheService.isItemInCache(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && this.activity.isCachedFilePresent(cacheItem.filename))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.filename)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        this.activity.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isCurrent)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is written on every pass. A service that
                            // is neither playing nor paused leaves it as it is.
                            if (matches && isCurrent) {
                                final CacheItem.CacheState playState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemState(uri, playState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the pin and download checks run. No
                    // playback state is written.
                    final int size2 = this.activity.playlist.size();
                    for (int n2 = 0; n2 < size2 && !this.isCancelled(); n2++) {
                        final AudioItem item3 = this.activity.playlist.getItem(n2);
                        if (item3 != null) {
                            final String uri2 = item3.uri;
                            if (this.activity.audioCacheService.isItemInCache(uri2)) {
                                final CacheItem item4 = this.activity.audioCacheService.getItem(uri2);
                                if (item4.pinned) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(item4.filename)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri2, false);
                                }
                                else {
                                    if (item4.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFilePresent(item4.filename)) {
                                        this.activity.audioCacheService.setItemFlag(uri2, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Redraws the list only when the background pass changed an entry and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean)o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Receives PlaylistManager results. For LOADED and EXPANDED, the playlist comes from the
     * manager's static hand-off and takes the stored modes. It is then synced with the service,
     * shown and, after a load, saved again. NOT_LOADED starts an expand, and an ERROR with
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.brirenex.laguikon.Audio542518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided before the playlist is replaced: the service is updated only if it is
                // bound and its playlist is empty or equivalent to the one being replaced. A
                // service playing another list keeps it.
                if (Audio542518.this.audioService == null || Audio542518.this.audioService.getPlaylist() != null && !Audio542518.this.audioService.getPlaylist().isSameAs(Audio542518.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio542518.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio542518.this.getShuffleMode();
                final Playlist playlist = Audio542518_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio542518.this.playlist = playlist;
                    Audio542518.this.playlist.repeatMode = repeatMode;
                    Audio542518.this.playlist.shuffleMode = shuffleMode;
                    Audio542518.this.syncServicePlaylist(Audio542518.this.playlist);
                    Audio542518.this.refreshAdapter();
                    Audio542518.this.updateShuffleIndicator(Audio542518.this.getShuffleMode());
                    Audio542518.this.updateRepeatIndicator(Audio542518.this.getRepeatMode());
                    Audio542518.this.savePlaylist();
                    if (updateService) {
                        // updateService can be true only with a bound service, so audioService is
                        // not null here.
                        Audio542518.this.audioService.setPlaylist(Audio542518.this.playlist);
                        Audio542518.this.audioService.startIndex = 0;
                    }
                    Audio542518.this.refreshPlaybackUi();
                    if (Audio542518.this.audioService != null && Audio542518.this.isPlayingThisPlaylist() && Audio542518.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio542518.this.blinker != null) {
                        Audio542518.this.blinker.start();
                    }
                }
                return;
            }
            if ("com.brirenex.laguikon.Audio542518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio542518.this.expandPlaylist();
                return;
            }
            if ("com.brirenex.laguikon.Audio542518.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio542518.this.audioService == null || Audio542518.this.audioService.getPlaylist() != null && !Audio542518.this.audioService.getPlaylist().isSameAs(Audio542518.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio542518.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio542518.this.getShuffleMode();
                final Playlist playlist2 = Audio542518_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    Audio542518.this.playlist = playlist2;
                    Audio542518.this.playlist.repeatMode = repeatMode2;
                    Audio542518.this.playlist.shuffleMode = shuffleMode2;
                    Audio542518.this.syncServicePlaylist(Audio542518.this.playlist);
                    Audio542518.this.refreshAdapter();
                    Audio542518.this.updateShuffleIndicator(Audio542518.this.getShuffleMode());
                    Audio542518.this.updateRepeatIndicator(Audio542518.this.getRepeatMode());
                    if (updateService) {
                        Audio542518.this.audioService.setPlaylist(Audio542518.this.playlist);
                        Audio542518.this.audioService.startIndex = 0;
                    }
                }
                Audio542518.this.hideRefreshAction();
                return;
            }
            if (!"com.brirenex.laguikon.Audio542518.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.brirenex.laguikon.Audio542518.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio542518.this.hideRefreshAction();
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
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if (!"com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }
}
