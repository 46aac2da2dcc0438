/*
 * Drives an audio playlist screen: it builds or loads a playlist from track resource arrays or a
 * saved JSON file through a playlist-manager service, shows it in a RecyclerView, and controls
 * playback by binding to AudioService and sending it action intents. The service's state comes
 * back through local broadcasts handled by the inner receivers, which update the seek bar, time
 * labels, title and play/pause buttons, and a one-second runnable keeps progress moving while
 * playing. Shuffle and repeat modes are written to the service's playlist, the local playlist and
 * shared preferences. Context-menu entries open a track info dialog fed by background metadata
 * tasks, or set a track as ringtone, notification or alarm sound once the write-settings and
 * storage permissions are obtained. onStart binds the services and registers the receivers and
 * onStop undoes both, so the receivers only act while the activity is started.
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

public class Audio542565 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and set back to null in onStop, so a start after a stop registers a fresh one
     * and two starts in a row never register twice.
     */
    private Audio542565.AudioServiceReceiver audioServiceReceiver;
    private Audio542565.SetRingtoneReceiver ringtoneReceiver;
    private Audio542565.PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister the three receivers through
     * it, so local broadcasts from the audio, ringtone and playlist-manager services reach this
     * activity only between onStart and onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Text last put in the track title line by setTrackTitle, kept even when the view is missing.
     * It is saved as "StatusText", put back in onCreate, and compared with the no_track string to
     * decide whether a service title should replace it.
     */
    private String statusText;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once and the
     * share paths use it for their fallback message.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Both hold -1 when no ringtone request is pending. While the write-settings or storage
     * permission flow runs, permissionRequestCode keeps the context-menu group (1 ringtone, 2
     * notification, 3 alarm) and pendingRingtoneType keeps the playlist index of the chosen item,
     * because the flow continues later in onActivityResult or onRequestPermissionsResult.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Replaced in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast is created lazily and reused by showToast, so repeated mode changes replace the
     * text on screen instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors, which onCreate calls with -1 and onToolbarSwatchReady calls
     * with the accent; inactiveColor is then derived from activeColor through the toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * These flags decide which entries onCreateItemContextMenu adds, whether onContextItemSelected
     * acts on them, and whether the share action appears in the toolbar; nothing in this class
     * changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Created with the activity on the main thread, so work posted to it from track-info callbacks
     * runs on that thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate; -1 means it was never read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is read only
     * on a fresh creation and consumed once, by setupPlaylistList or by onServiceConnected,
     * whichever finds both the playlist and the service present, and then set back to -1.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null whenever the refresh action is not in the menu; startRefreshAnimation and
     * stopRefreshAnimation swap its action view for the progress layout and back.
     */
    private MenuItem refreshItem;
    /**
     * True means a refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * replays the request, and the flag is saved across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll position.
     */
    View trackInfoView;
    int trackInfoScrollY;
    /**
     * Values shown by the track info dialog. They are filled by the track-info callback or
     * applyTrackResult before showDialog(2), and saved and restored with the instance state so a
     * recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be on screen; set before showDialog(2) and
     * cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose track info lookup is in progress. It is saved as a parcelable so onCreate can
     * tell a lookup was pending, and cleared once the lookup ends or is cancelled.
     */
    AudioItem pendingTrackInfo;
    /**
     * Running metadata task for pendingTrackInfo; cancelled by the progress dialog's cancel
     * listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewStatus returns false for a uri equal to this value, which makes a live-stream lookup
     * open the dialog with empty stream info instead of starting a task. Being volatile, a write
     * from one thread is seen by the next read on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that is loaded, expanded and saved through
     * Audio542565_PlaylistManager rather than built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Whether the menu keeps the refresh action; set together with playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next point at which both the playlist and the service are available starts
     * playback at track 0; onCreate sets it to false and each start path clears it once used.
     */
    private boolean needsRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Playlist shown in the list. It may become the very object the service holds, when
     * onServiceConnected adopts the service's copy of the same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding statusHandle;
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect; serviceBinding is
     * true from the bindService call until onStop, and together they keep onStart from binding
     * twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding = false;
    /**
     * Cache service reached through cacheConnection; several context-menu actions call it directly
     * when it is bound and send an intent to AudioCacheService otherwise.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cancelled and dropped in onStop so a background cache pass does not outlive the visible
     * activity.
     */
    private Audio542565.CacheSyncTask cacheSyncTask;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() may yield null, which the
            // checks below allow for. Marking the service bound before updatePlayerControls lets
            // the controls read its state right away.
            Audio542565.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio542565.this.serviceBound = true;
            Audio542565.this.updatePlayerControls();
            // A service already paused on this screen's playlist makes the current time blink at
            // once, without waiting for a Paused broadcast.
            if(Audio542565.this.audioService != null && Audio542565.this.isPlayingCurrentPlaylist() && Audio542565.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if(Audio542565.this.blinker != null) {
                    Audio542565.this.blinker.start();
                }
            }

            // Reconciles the two playlists. A non-empty service playlist that is the same playlist
            // replaces the local object, so the list, the service and later shuffle changes share
            // one instance; an empty or missing one receives the local playlist. A non-empty
            // service playlist of a different playlist is left in place, so playback from
            // elsewhere carries on. startIndex 0 and setAutoStart(false) keep the handover from
            // starting playback by itself.
            if(Audio542565.this.playlist != null && Audio542565.this.audioService != null) {
                Playlist servicePlaylist = Audio542565.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Audio542565.this.playlist.isSameAs(servicePlaylist)) {
                        Audio542565.this.playlist = servicePlaylist;
                        Audio542565.this.audioService.startIndex = 0;
                        Audio542565.this.audioService.setAutoStart(false);
                        // The adapter may not exist yet if the list has not been shown;
                        // setupPlaylistList later creates it from this.playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio542565.this.playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio542565.this.audioService.setPlaylist(Audio542565.this.playlist);
                    Audio542565.this.audioService.startIndex = 0;
                    Audio542565.this.audioService.setAutoStart(false);
                }

                // An explicit auto-play index wins over needsRefresh; both are cleared so neither
                // fires again when the service reconnects.
                if(Audio542565.this.autoPlayTrack >= 0) {
                    Audio542565.this.playTrackAt(Audio542565.this.autoPlayTrack);
                    Audio542565.this.autoPlayTrack = -1;
                    Audio542565.this.needsRefresh = false;
                } else if(Audio542565.this.needsRefresh) {
                    Audio542565.this.playTrackAt(0);
                    Audio542565.this.needsRefresh = false;
                }
            }

            // The indicators are refreshed from getShuffleMode and getRepeatMode, which read the
            // stored preferences first.
            Audio542565.this.updateShuffleIndicator(Audio542565.this.getShuffleMode());
            Audio542565.this.updateRepeatIndicator(Audio542565.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here.
            Audio542565.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the player connection. The cache service is then pointed at
            // "audio_cache.dat" and handed this screen's own "Audio542565_cache.dat" name through
            // mergeAndDelete, in that order.
            Audio542565.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio542565.this.cacheServiceBound = true;
            Audio542565.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio542565.this.cacheService.mergeAndDelete("Audio542565_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // statusHandle is dropped together with the connection.
            Audio542565.this.cacheServiceBound = false;
            Audio542565.this.statusHandle = null;
        }
    };

    // Toggles the current time text to make it blink while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the view if blinkVisible is set and hides it otherwise, then flips
            // the flag. Starting from false, the first tick hides the time, the second shows it,
            // and so on; stopBlinking forces it visible again. Nothing happens before the time
            // view has been looked up.
            if(Audio542565.this.currentTimeView != null) {
                if(Audio542565.this.blinkVisible) {
                    Audio542565.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio542565.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio542565.this.blinkVisible = !Audio542565.this.blinkVisible;
            }

        }
    });
    /**
     * Declared after blinker but only read when the runnable runs, so its initial false is in
     * place by then.
     */
    private boolean blinkVisible = false;
    /**
     * Builds "audio_event" from the lower-cased type name.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Named after the package plus ".AudioActivity", not after this class, and holds REPEAT_MODE
     * and PLAYLIST_MODE; the list position and playback state go to getPreferences instead, a
     * separate file per activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.brirenex.laguikon" + ".AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist object travels through the static setLoadedPlaylist, not the intent, so it must
     * be set before startService; the intent carries only the SAVE action and the file name
     * "Audio542565_playlist.json".
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.brirenex.laguikon" + ".Audio542565.PlaylistManager.action.SAVE", null, this, Audio542565_PlaylistManager.class);
        saveIntent.putExtra("com.brirenex.laguikon" + ".PlaylistManager.extra.FILENAME", "Audio542565" + "_playlist.json");
        Audio542565_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * With the menu item present the spinner shows at once and nothing stays pending; without it
     * the request is remembered in refreshAnimating so onCreateOptionsMenu can show it later.
     */
    private void startRefreshAnimation() {
        if(this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }

    }

    /**
     * Clears the pending flag even when no menu item exists, so a spinner requested earlier is not
     * shown later.
     */
    private void stopRefreshAnimation() {
        if(this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.refreshAnimating = false;
    }

    /**
     * Scrolls to the row index stored by saveListState, or to 0 when none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Called from onPause and before a manual refresh. findFirstCompletelyVisibleItemPosition
     * gives -1 when no row is fully on screen, for instance with an empty list, and that is stored
     * as 0. commit writes synchronously, so the values are on disk before the method returns.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Playback state and current index are stored with the scroll position only
                    // when a playlist exists.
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
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays. The
     * shell built here carries the key, the current modes and the class-name id but no tracks; it
     * is handed over through setLoadedPlaylist, while the resource ids and file name go in the
     * intent and SAVE_AFTER_EXPANDING asks the manager to save the result. The spinner started
     * here is stopped by the PLAYLIST_EXPANDED branch or by an ERROR carrying ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.brirenex.laguikon" + ".Audio542565.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio542565_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio542565" + "/playlist_20";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio542565_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.brirenex.laguikon" + ".PlaylistManager.extra.FILES_RES_ID", R.array.Audio542565_track_files);
        expandIntent.putExtra("com.brirenex.laguikon" + ".PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542565_track_titles);
        expandIntent.putExtra("com.brirenex.laguikon" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542565_track_descriptions);
        expandIntent.putExtra("com.brirenex.laguikon" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542565_track_types);
        expandIntent.putExtra("com.brirenex.laguikon" + ".PlaylistManager.extra.FILENAME", "Audio542565" + "_playlist.json");
        expandIntent.putExtra("com.brirenex.laguikon" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, the state of storage mounted with read
     * and write access.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a device reporting
     * PHONE_TYPE_NONE is treated as unable to ring, which blocks the ringtone choice but not
     * notification or alarm sounds.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so writing is taken as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Null is never new; a value equal to lastBadHtml is not new either, and any other value is.
     */
    private boolean isNewStatus(String status) {
        boolean isNew;
        if(status != null && !status.equals(this.lastBadHtml)) {
            isNew = true;
        } else {
            isNew = false;
        }

        return isNew;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything needed to redraw the track info dialog and resume a pending lookup after
     * recreation. The dialog's scroll offset is read from the live view only while it is showing;
     * otherwise no scroll key is written and onCreate falls back to 0. The key "LastBad7Html" must
     * stay identical to the one onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        if(this.pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfo);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" name.
        return parentChecker.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Binds both services and registers the three local receivers each time the activity becomes
     * visible; onStop undoes all of it. The final updatePlayerControls draws the controls from
     * whatever service reference is held now, and onServiceConnected draws them again once the
     * binding completes.
     */
    @Override
    public void onStart() {

        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bindService call while the first is still connecting;
        // BIND_AUTO_CREATE starts the service if needed.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.brirenex.laguikon.audio.action.START", null, this, AudioService.class);
            // The bind intent names the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            startIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Only cacheServiceBound guards this bind; it turns true in cacheConnection's
        // onServiceConnected.
        if(!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            // Player events: state, now-playing text, position, track and error;
            // AudioServiceReceiver drops them unless the service is playing this screen's
            // playlist.
            IntentFilter audioFilter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.brirenex.laguikon.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio542565.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            // Results of SetRingtoneService, which setRingtoneForItem starts.
            IntentFilter ringtoneFilter = new IntentFilter("com.brirenex.laguikon" + ".SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brirenex.laguikon" + ".SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio542565.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistReceiver == null) {
            // Answers from Audio542565_PlaylistManager to the load, save and expand requests sent
            // by loadPlaylist, savePlaylist and expandPlaylist.
            IntentFilter playlistFilter = new IntentFilter("com.brirenex.laguikon" + ".Audio542565.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brirenex.laguikon" + ".Audio542565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brirenex.laguikon" + ".Audio542565.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brirenex.laguikon" + ".Audio542565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brirenex.laguikon" + ".Audio542565.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio542565.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        this.updatePlayerControls();
    }

    /**
     * Order: save an expandable playlist unless the manager is still saving or expanding it,
     * cancel the cache pass, unbind both services, unregister the receivers, then reset view
     * state.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(this.playlistExpandable && !Audio542565_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // serviceBinding is cleared only here, together with serviceBound, so the next onStart can
        // bind again.
        if(this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if(this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping the cached title and seek bar forces fresh lookups; a null trackTitleView also
        // makes updatePlayerControls take the now-playing text from the service again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopBlinking();
        this.stopRefreshAnimation();
    }

    /**
     * The track info task is cancelled and the service reference dropped before super.onDestroy,
     * so no lookup started by this instance keeps running.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Only expandable playlists are refreshed on return. If the manager last reported EXPANDED the
     * playlist is expanded again; if SAVED the saved file is loaded with an 86400000 ms (24 h) age
     * limit; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio542565_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. If the
     * permission is now granted and a request is pending, the flow moves on to the storage
     * permission with the same menu group and item index; otherwise the pending values are
     * cleared. The result code is not consulted, since canWriteSettings checks the outcome
     * directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.permissionRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.requestStoragePermissionThenSet(this.permissionRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * maxAgeMillis is the maximum age in milliseconds of the saved playlist file; 0 is passed when the
     * saved playlist must be reused whatever its age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager loads "Audio542565_playlist.json" and answers with PLAYLIST_LOADED, or with
        // PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from resources
        // instead.
        Intent loadIntent = new Intent("com.brirenex.laguikon" + ".Audio542565.PlaylistManager.action.LOAD", null, this, Audio542565_PlaylistManager.class);
        loadIntent.putExtra("com.brirenex.laguikon" + ".PlaylistManager.extra.FILENAME", "Audio542565" + "_playlist.json");
        loadIntent.putExtra("com.brirenex.laguikon" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Sets up the controls from a stub, the click listeners, the RecyclerView and the restored
     * dialog state, then the playlist. An expandable playlist is requested from the manager and
     * arrives later by broadcast; a fixed one is built synchronously and shown at once. Binding to
     * the services happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio542565_activity_title);
        // The controls stub is inflated with an inflated id of -1 so the inflated layout keeps its
        // own id; if inflation yields nothing the stub is hidden.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if(controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because updatePlayPauseButtons toggles their
        // visibility often.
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
        // Unlike the other controls, the stop button and the recycler below are used without a
        // null check, so the layout must contain both.
        this.findViewById(R.id.stop).setOnClickListener(this);

        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize declares that adapter changes do not alter the RecyclerView's own size.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // Looked up once; -1 marks it as not yet done.
        if(this.appNameResId == -1) {
            this.appNameResId = ActivityStringHelper.getAppNameResId(this);
        }

        // dialogShowing is true when a track info dialog is shown or a lookup is pending; in that case the
        // saved playlist is loaded with no age limit so the recreated activity keeps the same
        // items.
        boolean dialogShowing = false;
        if(savedInstanceState != null) {
            // A pending lookup also counts as a showing dialog, because its progress dialog was on
            // screen when the state was saved.
            dialogShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = dialogShowing;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfo != null) {
                dialogShowing = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restored status text goes straight back into the title line.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Intent extras are read only on a fresh creation, so a rotation does not replay an
        // auto-play request.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // needsRefresh starts out false on every creation.
        this.needsRefresh = false;
        // When the manager is not already busy with this playlist, the resources decide the path:
        // an expandable playlist is loaded from the saved file, and a fixed one is built here. A
        // busy manager broadcasts its result anyway, so in that case only the flags are recomputed
        // on a fresh creation and the spinner is shown if it is expanding.
        if(!Audio542565_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio542565_track_types, R.array.Audio542565_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 0 reuses the saved file whatever its age, which keeps the items behind a
                // restored track info dialog unchanged; otherwise the limit is 86400000 ms, that
                // is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = 0L;
                if(!this.showingTrackInfo && !dialogShowing) {
                    maxAgeMillis = 86400000L;
                }

                this.loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist gets its tracks from the four resource arrays right away, with
                // the stored modes and the class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio542565" + "/playlist_20";
                expander = expander.withTracks(this, R.array.Audio542565_track_files, R.array.Audio542565_track_titles, R.array.Audio542565_track_descriptions, R.array.Audio542565_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.setupPlaylistList();
            }
        } else {
            // After recreation the saved flags are kept; they were restored above.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio542565_track_types, R.array.Audio542565_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio542565_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }

        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 means no accent is known yet; the colours come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        this.applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means no swatch, and the controls keep their background. The accent is passed on even
     * when it is -1, which makes applyThemeColors fall back to the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(accentColor);
    }

    /**
     * statusText is stored before the view lookup, so the text survives for onSaveInstanceState
     * even when the title view does not exist.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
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

    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Thin wrapper used by the listeners, the progress runnable and updatePlayerControls to turn a
     * position or duration into display text.
     */
    private static String TimeFormatterFormat(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Composes the share text for an item. With a title, the present album, artist and year follow
     * in parentheses separated by commas, and a remote item adds its uri after a space; without a
     * title the uri alone is used. Example: title "Song", no album, artist "Ann", year "1999",
     * local item gives "Song (Ann, 1999)". The result always goes through the listening_to format
     * string.
     */
    private String buildTrackText(AudioItem audioItem) {
        String trackText = "";
        if(audioItem != null) {
            String title = audioItem.title;
            if(title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackText = title;
                if(hasAlbum || hasArtist || hasYear) {
                    trackText = title + " (";
                    if(hasAlbum) {
                        trackText = trackText + album;
                        if(hasArtist) {
                            trackText = trackText + ", " + artist;
                        }

                        if(hasYear) {
                            trackText = trackText + ", " + year;
                        }
                    } else if(hasArtist) {
                        trackText = trackText + artist;
                        if(hasYear) {
                            trackText = trackText + ", " + year;
                        }
                    } else if(hasYear) {
                        trackText = trackText + year;
                    }

                    trackText = trackText + ")";
                }

                // Remote items append their address so the shared text points at the source.
                if(audioItem.isRemote()) {
                    if(trackText.length() > 0) {
                        trackText = trackText + " ";
                    }

                    trackText = trackText + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if(uri != null && uri.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * accentValue -1 takes the toolbar theme's text colour when the theme attribute resolves, and
     * otherwise keeps the current activeColor. The inactive colour is derived from the theme and
     * the active colour. Play, pause, prev, next, title and times get the active colour; shuffle
     * and repeat start inactive and are recoloured per mode by updateShuffleIndicator and
     * updateRepeatIndicator.
     */
    private void applyThemeColors(int accentValue) {
        if(accentValue == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, themeId));
            }
        } else {
            this.activeColor = accentValue;
        }

        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, toolbarThemeId), this.activeColor);
        }

        ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if(titleText != null) {
            titleText.setTextColor(this.activeColor);
        }

        TextView timeCurrentText = (TextView)this.findViewById(R.id.time_current);
        if(timeCurrentText != null) {
            timeCurrentText.setTextColor(this.activeColor);
        }

        ImageView prevImage = (ImageView)this.findViewById(R.id.prev);
        if(prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)this.findViewById(R.id.next);
        if(nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null) {
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatImage != null) {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalText = (TextView)this.findViewById(R.id.time_total);
        if(timeTotalText != null) {
            timeTotalText.setTextColor(this.activeColor);
        }

    }

    /**
     * The list position is saved on every pause so restoreListScroll has a recent value;
     * retainingInstance is reset here and set again only by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration change, after onPause, so the flag tells that this
        // instance is being recreated rather than finished.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Share is forced into the toolbar with its icon, or removed when disabled. The refresh item
     * is kept only when needRefreshAction is set, and a spinner requested before the menu existed
     * is replayed now that refreshItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if(this.shareButtonEnabled) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the current modes: shuffle_mode_on unless the mode is
     * SEQUENTIAL, and repeat off unless ONE_TRACK or ALL_TRACKS selects single or all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int shuffleItemId = R.id.shuffle_mode_on;
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                }

                MenuItem checkedShuffleItem = shuffleMenu.findItem(shuffleItemId);
                if(checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedRepeatItem = repeatMenu.findItem(repeatItemId);
                if(checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int shareText1 = item.getItemId();
        boolean consumed = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch(shareText1) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // setupPlaylistList can restore it.
                this.saveListState();
                this.expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries are consumed only when a playlist exists; otherwise the item
                // falls through to super.
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text, skipping it when it
                // equals no_track, plus the uri of a remote current item; without a service track
                // it describes the playlist's current item; with nothing at all it names the app.
                String shareMessage = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        shareMessage = this.getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }

                        shareMessage = shareMessage + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareMessage = buildTrackText(this.playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = this.getString(R.string.listening_to, ActivityStringHelper.getAppName(this, this.appNameResId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                this.startActivity(shareIntent);
                consumed = true;
                break;
            // Shuffle entries change the mode but leave consumed false, so
            // super.onOptionsItemSelected also receives them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // The stop action and class come from the bound instance, so the intent
                    // reaches the same service.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                consumed = true;
                break;
            default:
                break;
        }


    return consumed || super.onOptionsItemSelected(item);
}

    /**
     * Maps the types used here to display names: 1 ringtone, 2 notification sound, 4 alarm sound.
     * 3 and every other value throw IllegalArgumentException, so callers must pass one of the
     * three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId = 0;
        switch(ringtoneType) {
            case 1:
                nameResId = R.string.ringtone;
                break;
            case 2:
                nameResId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            case 4:
                nameResId = R.string.alarm_sound;
        }

        return this.getString(nameResId);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live source, and for type 1 a phone service; each failure shows its own toast. When all
     * pass, SetRingtoneService receives the item, the playlist folder and the type, and reports
     * back with the actions SetRingtoneReceiver listens for.
     */
    private void setRingtoneForItem(int itemIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            int messageResId;
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if(item != null) {
                    // Live sources are refused with a toast naming the requested type.
                    if(item.source.isLive()) {
                        Toast liveStreamToast = Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        liveStreamToast.show();
                    } else if(!this.hasPhoneService() && ringtoneType == 1) {
                        Toast wifiToast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        wifiToast.show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(ringtoneIntent);
                    }
                } else {
                    messageResId = R.string.error_could_not_get_selected_item;
                    Toast itemErrorToast = Toast.makeText(this, messageResId, Toast.LENGTH_LONG);
                    itemErrorToast.show();
                }
            } else {
                messageResId = R.string.error_no_playlist;
                Toast playlistErrorToast = Toast.makeText(this, messageResId, Toast.LENGTH_LONG);
                playlistErrorToast.show();
            }
        } else {
            Toast storageToast = Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            storageToast.show();
        }

    }

    /**
     * Records the pending request first so every later outcome can find or clear it. Without the
     * storage permission, a rationale dialog is shown when the system asks for one, otherwise the
     * permission is requested directly; either way the answer comes to onRequestPermissionsResult
     * under permissionRequestCode. With the permission already granted the sound is set at once
     * and the pending values are cleared.
     */
    private void requestStoragePermissionThenSet(final int permissionRequestCode, int pendingRingtoneType) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;

        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE;
                        // showConfirmDialog attaches this listener to both buttons. Anything but
                        // OK drops the pending request.
                        switch(which) {
                            case -2:
                                Audio542565.this.permissionRequestCode = -1;
                                Audio542565.this.pendingRingtoneType = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio542565.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio542565.this.permissionRequestCode);
                                break;
                            default:
                                Audio542565.this.permissionRequestCode = -1;
                                Audio542565.this.pendingRingtoneType = -1;
                        }

                    }
                };
                // Dismissing the dialog with back also drops the request.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), confirmListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio542565.this.permissionRequestCode = -1;
                        Audio542565.this.pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
            }

        } else {
            // Menu group to sound type: 1 → 1, 2 → 2, 3 → 4 (alarm); pendingRingtoneType carries
            // the item index here.
            switch(permissionRequestCode) {
                case 1:
                    this.setRingtoneForItem(pendingRingtoneType, 1);
                    break;
                case 2:
                    byte notificationType = 2;
                    this.setRingtoneForItem(pendingRingtoneType, notificationType);
                    break;
                case 3:
                    byte alarmType = 4;
                    this.setRingtoneForItem(pendingRingtoneType, alarmType);
            }

            this.permissionRequestCode = -1;
            this.pendingRingtoneType = -1;

        }
    }

    /**
     * Asks, through a confirm dialog, to open the system screen that grants write-settings to this
     * package. OK starts it with request code 50, and onActivityResult continues with the storage
     * step while the pending values are still set; cancel, back or any other button clears them.
     */
    private void requestWriteSettingsThenSet(final int permissionRequestCode, final int pendingRingtoneType) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio542565.this.permissionRequestCode = -1;
                        Audio542565.this.pendingRingtoneType = -1;
                        break;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:" + "com.brirenex.laguikon"));
                        Audio542565.this.startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        Audio542565.this.permissionRequestCode = -1;
                        Audio542565.this.pendingRingtoneType = -1;
                }

            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), confirmListener, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio542565.this.permissionRequestCode = -1;
                Audio542565.this.pendingRingtoneType = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1, 2 and 3 are the menu groups, turned into sound types 1, 2 and 4 with
     * pendingRingtoneType as the item index. A denied or empty result sets nothing, and other
     * codes go to super. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 0 equals PackageManager.PERMISSION_GRANTED; grantResults is empty when the request was
        // interrupted, hence the length checks below.
        int grantedCode = 0;
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == grantedCode) {
                    int itemIndex = this.pendingRingtoneType;
                    int ringtoneType = 1;
                    this.setRingtoneForItem(itemIndex, ringtoneType);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == grantedCode) {
                    int itemIndex = this.pendingRingtoneType;
                    int ringtoneType = 2;
                    this.setRingtoneForItem(itemIndex, ringtoneType);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == grantedCode) {
                    int itemIndex = this.pendingRingtoneType;
                    int ringtoneType = 4;
                    this.setRingtoneForItem(itemIndex, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;

    }

    /**
     * Pause shows only when the service plays and its playlist is this screen's; for any other
     * playlist the play button stays visible so the user can switch to this one.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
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
     * True only with a bound service, a local playlist, and isSameAs judging the service playlist
     * to be the same playlist; most UI updates from the service are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Stored preference first, then the local playlist, the service, and OFF. readSavedRepeatMode
     * supplies OFF when nothing is stored, so the later fallbacks apply only when it returns null,
     * that is when no preferences object was obtained.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.readSavedRepeatMode();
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

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default and the last resort.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.readSavedShuffleMode();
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

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if(preferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name,
            // so only names written by setRepeatMode belong under this key.
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if(preferences != null) {
            // The same holds here for ShuffleMode names written by setShuffleMode.
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    /**
     * SEQUENTIAL and any other mode show the shuffle icon in the inactive colour; SHUFFLE only
     * tints with the active colour and keeps whatever icon is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch(shufflemode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active colour applied after the switch. Any other
     * mode returns early with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            int color;
            switch(repeatmode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The mode goes to the service, the playlist and the preferences so that each later reader
     * sees the same value; message is an optional toast message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit is synchronous, so the new mode is on disk before the method returns.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Sets the mode on the local playlist and the service's playlist and stores it under
     * PLAYLIST_MODE. For SHUFFLE the local playlist is shuffled, and the service playlist is
     * shuffled too when there is no local playlist or its order differs from the local one; when
     * both already share an order it is left as is. SEQUENTIAL only changes the mode fields; no
     * list is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        boolean shuffleServicePlaylist;
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            shuffleServicePlaylist = false;
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if(this.playlist == null) {
                    shuffleServicePlaylist = true;
                } else {
                    shuffleServicePlaylist = false;
                    if(!servicePlaylist.hasSameOrder(this.playlist)) {
                        shuffleServicePlaylist = true;
                    }
                }
            }

            if(shuffleServicePlaylist) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = this.getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Empty or null messages show nothing; otherwise the single reused toast gets the text and is
     * shown again.
     */
    private void showToast(final String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }

        }
    }



    /**
     * Dispatches the control buttons by view id. Every service action goes as an intent built from
     * the bound service's own action names and class, so play, pause and stop send nothing while
     * the service is not bound.
     */
    @Override
    public void onClick(View view) {

        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands this screen's playlist to the service, replacing any
                    // other, and starts from the playlist's current index; without a playlist
                    // index 0 is sent.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventAction();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if(id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if(id == R.id.prev) {
                // Prev and next move the service when it plays this playlist; otherwise they only
                // move the local current index and redraw the list, so the next play starts from
                // there.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.brirenex.laguikon.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.brirenex.laguikon.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its toast.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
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
     * Marks the index as current, then, only when the adapter yields an item and the service is
     * bound, gives the service this playlist and a play intent for that index. Clearing
     * trackTitleView makes the next updatePlayerControls take the title from the service. If the
     * service is not bound, the same intent is used to bind, and onServiceConnected refreshes the
     * controls.
     */
    private void playTrackAt(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerControls();
            }
        }

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542565_activity_title);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. With a bound service, a pending auto-play index or needsRefresh starts
     * playback only if the service is stopped, or paused on a different playlist; a service that
     * is playing, or paused on this playlist, is left alone. When the service is not bound yet,
     * the request waits for onServiceConnected.
     */
    private void setupPlaylistList() {
        if(this.playlistView != null) {
            if(this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio542565));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListScroll();
            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // && binds tighter than ||, so this reads: stopped, or (paused and on another
                    // playlist).
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    // Cleared even when playback was not started, so the request is used at most
                    // once.
                    this.autoPlayTrack = -1;
                } else {
                    if(!this.needsRefresh) {
                        return;
                    }

                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrackAt(0);
                    }
                }

                this.needsRefresh = false;
            }

        }
    }

    /**
     * Negative indexes, such as a row without a position, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if(index >= 0) {
            this.playTrackAt(index);
            getEventAction();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * The group id names the action and the item id carries the playlist index, which
     * onContextItemSelected reads back. Group 6 is track info (only when the item exists), 1
     * ringtone (only with phone service), 2 notification sound, 3 alarm sound and 4 share, each
     * also subject to its menu flag.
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
            if(this.ringtoneMenuEnabled && this.hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Item id -1 goes to super. Otherwise the group id picks the action and the item id is the
     * playlist index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean onContextItemSelected = true;

            int itemId = item.getItemId();
            if (itemId == -1) {
                return super.onContextItemSelected(item);

            }

            // Track info: the item is remembered and the progress dialog (id 3) shown;
            // onPrepareDialog then starts the lookup.
            if (item.getGroupId() == 6) {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.pendingTrackInfo = audioItem;
                        this.showDialog(3);
                    }
                }
                return onContextItemSelected;
            }

            Intent intent = null;
            switch (item.getGroupId()) {
                case 1:
                    // Without write-settings permission the user is first sent to the system
                    // screen; with it, the storage permission is checked next. Either way the item
                    // index rides along as pendingRingtoneType.
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionThenSet(1, itemId);
                        } else {
                            this.requestWriteSettingsThenSet(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, itemId);
                        } else {
                            requestWriteSettingsThenSet(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, itemId);
                        } else {
                            requestWriteSettingsThenSet(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = buildTrackText(audioItem);
                                // Falls back to the app-name message when the built text is empty.
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, ActivityStringHelper.getAppName(this, this.appNameResId));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast itemErrorToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                itemErrorToast.show();
                            }
                        } else {
                            Toast playlistErrorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            playlistErrorToast.show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    // Unknown groups are left to super, whose answer is returned.
                    onContextItemSelected = super.onContextItemSelected(item);
                    break;
                case 11:
                    // Group 11 downloads a downloadable, non-live item and plays it when the
                    // download completes. The play intent names the track index, playlist id,
                    // manager prefix and title, and carries a PendingIntent that reloads the saved
                    // playlist. Each PendingIntent gets a fresh IdGenerator code, because intents
                    // that differ only in extras and share a request code would resolve to one
                    // PendingIntent.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            int playRequestCode = IdGenerator.next();
                            Playlist itemPlaylist = this.playlist;
                            String title = audioItem.title;
                            intent = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                            if (itemPlaylist != null) {
                                intent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", itemPlaylist.id);
                            }

                            intent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX", Audio542565_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.brirenex.laguikon.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio542565_PlaylistManager.createLoadIntent(this, "Audio542565_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true carries the same play PendingIntent.
                                if (this.cacheService != null) {
                                    this.cacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }
                                getEventAction();
                                this.getActivityTitleForAnalytics();
                            } else {
                                int messageResId = R.string.error_unable_to_start_audio_service;
                                Toast errorToast = Toast.makeText(this, messageResId, Toast.LENGTH_LONG);
                                errorToast.show();
                            }
                        }
                    }

                    break;
                case 12:
                    // Group 12 queues a download without autoplay, with the same direct-call or
                    // intent fallback.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.requestDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Group 13 can cancel only through a bound cache service.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both play the item.
                case 15:
                    this.playTrackAt(itemId);
                    getEventAction();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Groups 16 and 17 pause or stop only when the item is the current track of
                    // the playlist the service is playing.
                    if (this.audioService != null && this.playlist != null && (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 18:
                    // Group 18 rewinds: a current item is sought to 0 and its cached progress
                    // reset; for any other item only the cached progress is reset, which needs the
                    // cache service. The list is redrawn when something was reset.
                    if (this.audioService != null && this.playlist != null) {
                        boolean progressReset = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            progressReset = true;
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            }
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            progressReset = true;
                        }

                        if (progressReset) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Group 19 deletes the cached copy, directly or through a DELETE intent.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
            }


        return onContextItemSelected;
    }



    /**
     * Does nothing until the time view has been looked up; otherwise stops the timer and leaves
     * the time visible, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Redraws the whole control strip. When the service plays this playlist, the seek bar is
     * enabled with the track's duration as maximum, position and times come from the service, the
     * title is refreshed if it is unset or still no_track, and the progress runnable is scheduled
     * while playing. Otherwise the strip is reset to no_track with zero times and the list is
     * redrawn.
     */
    private void updatePlayerControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                String timeText;
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    // -1 means the service has no position yet; the bar and label then show the
                    // start.
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatterFormat(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1?TimeFormatterFormat(duration):"0:00");
                    if(this.audioService.isPlaying()) {
                        // One second; progressUpdater keeps rescheduling itself while isPlaying
                        // stays true.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener replaces any earlier one on each redraw.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the thumb in either case.
                        if(fromUser && Audio542565.this.audioService != null) {
                            if(Audio542565.this.isPlayingCurrentPlaylist()) {
                                Audio542565.this.audioService.seekTo(progress);
                            }

                            Audio542565.this.setCurrentTimeText(TimeFormatterFormat(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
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
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    // Refreshes the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Stops silently when the service or seek bar is gone, for instance after onStop
            // cleared seekBar, which ends the one-second chain.
            if(Audio542565.this.audioService != null) {
                if(Audio542565.this.seekBar != null) {
                    byte unknownPosition = -1;
                    String timeText;
                    int position = Audio542565.this.audioService.getPosition();
                    if(position != -1) {
                        Audio542565.this.seekBar.setProgress(position);
                        timeText = TimeFormatterFormat(position);
                    } else {
                        // -1 lies below the bar's range; ProgressBar clamps it to the minimum.
                        Audio542565.this.seekBar.setProgress(unknownPosition);
                        timeText = "0:00";
                    }

                    Audio542565.this.setCurrentTimeText(timeText);
                    // Reschedules only while playing, so pausing or stopping ends the chain until
                    // updatePlayerControls starts it again.
                    if(Audio542565.this.audioService.isPlaying()) {
                        Audio542565.this.seekBar.postDelayed(Audio542565.this.progressUpdater, 1000L);
                    }

                }
            }
        }
    };

    // Moves the service to the given playlist, keeping the current track position where possible.
    private void updatePlaylistCounts(Playlist newPlaylist) {
        // Both callers assign this.playlist before calling, so newPlaylist and this.playlist are
        // the same object here. A service playlist that matches it is simply replaced. One that
        // does not match but isSameAs it keeps its current track: the service's index is used when
        // its item is the service's current item, else that item is searched in the new list,
        // first as an item and then by uri. A service playlist of another playlist returns early
        // untouched; with none, the new one is handed over directly.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
                            // Example: the service was on track X at index 3, but the reloaded
                            // list has X at index 5; indexOf finds 5 and that becomes the current
                            // index. If X is missing both searches give -1 and no index is set.
                            index = newPlaylist.indexOf(current);
                            if(index == -1) {
                                index = newPlaylist.indexOf(current.uri);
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

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Background pass that brings cache entries in line with the playlist and the player. The
     * activity field must be set before execute, since doInBackground reads it without a check.
     * The result is a Boolean telling whether any entry changed, and onPostExecute redraws the
     * list only then and only if not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio542565 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Audio542565 audioActivity = this.activity;
            boolean result = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if(audioActivity.playlist == null || this.activity.cacheService == null) {
                if(this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }
            }
            else {
                // autoCleanup is passed to goodFile, where false makes every file count as bad.
                boolean autoCleanup = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                boolean isCurrent = false;
                AudioItem currentItem = null;
                if (this.activity.audioService != null) {
                    isCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // For another playlist an empty item is used, so no entry is treated as the
                    // current track.
                    if(isCurrent) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int size = this.activity.playlist.size();
                    boolean changed = false;
                    // isCancelled is checked per item, so onStop's cancel ends the loop early.
                    for(int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item1 = this.activity.playlist.getItem(i);
                        if (item1 != null) {
                            String uri = item1.uri;
                            boolean same = AudioItem.areSame(item1, currentItem);
                            if (this.activity.cacheService.isItemInCache(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // Flagged entries whose file is no longer good lose the flag;
                                // downloaded unflagged entries gain it when the file is good and
                                // fall back to NONE when not. Example: autoCleanup false makes
                                // goodFile false, so every flagged entry is unflagged and every
                                // DOWNLOADED one reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!this.goodFile(cacheItem, autoCleanup)) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.goodFile(cacheItem, autoCleanup)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a QUEUED downloadable non-live item is
                                // requested again. An entry left PLAYING or STREAMING that is not
                                // the service's current track becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item1.isDownloadable() && !item1.source.isLive()) {
                                        this.activity.cacheService.requestDownload(item1.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !same)) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player changes nothing
                            // here.
                            if (isCurrent && same) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                    return changed;
                }
                else {
                    // Without a bound player only the flag and file checks run.
                    int size = this.activity.playlist.size();
                    boolean changed = false;
                    for(int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item1 = this.activity.playlist.getItem(i);
                        if (item1 != null) {
                            String uri = item1.uri;
                            if (this.activity.cacheService.isItemInCache(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!this.goodFile(cacheItem, autoCleanup)) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.goodFile(cacheItem, autoCleanup)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }

                    return changed;
                }
            }



            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed Boolean on every path, so the cast and unboxing hold.
            Boolean changed = (Boolean)result;
            if(!this.isCancelled()) {
                if(changed.booleanValue()) {
                    if(this.activity.playlistView != null) {
                        RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
            }
        }

        // True when the cached file of the item is present on storage.
        private boolean goodFile(CacheItem cacheitem, boolean flag) {
            // Also requires the flag argument, a bound cache service and a non-empty filename; if
            // any is missing the answer is false.
            boolean newFile1 = true;
            if (flag && this.activity.cacheService != null && cacheitem.filename != null && cacheitem.filename.length() > 0) {
                String path = this.activity.cacheService.getItemPath(cacheitem.filename);
                File newFile = new File(path);
                newFile1 = true;
                if (newFile.exists()) {
                } else {
                    newFile1 = false;
                }
            } else {
                newFile1 = false;
            }

            return newFile1;
        }
    }

    /**
     * Id 2 is the track info dialog, whose view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK and cancel both clear showingTrackInfo. Id 3 is the indeterminate
     * progress dialog shown during a lookup; cancelling it cancels the task and removes the dialog
     * so the next showDialog(3) builds a new one. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog createdDialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                createdDialog = (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio542565.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio542565.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(3);
                        }

                    }
                });
                createdDialog = progressDialog;
                break;
            default:
                createdDialog = super.onCreateDialog(id);
        }

        return createdDialog;
    }

    /**
     * Runs before each showing. For id 2 it fills the reused dialog from the trackInfo fields; for
     * id 3 it starts the lookup for pendingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Each section is shown only when its value is non-empty and hidden otherwise, because
            // the same dialog view is reused and a section from an earlier track must not remain.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
                            // Posted so the saved offset is applied after the new text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio542565.this.trackInfoScrollY);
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

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }

        } else if(id == 3) {
            final AudioItem item = this.pendingTrackInfo;
            if(item != null) {
                // Live streams use the stream metadata loader unless isNewStatus finds the uri
                // equal to lastBadHtml, in which case the dialog opens with empty stream info.
                if(item.source.isLive()) {
                    if(this.isNewStatus(item.uri)) {
                        this.pendingTrackInfo = item;
                        // The listener is given this activity and the item.
                        TrackInfoTask.ResultListener metadataCallback = new Audio542565StreamInfoListener(this, item);
                        TrackInfoLoader metadataTask = new TrackInfoLoader(metadataCallback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                this.pendingTrackInfo = item;
                // Non-live items: the callback clears the task and pending item, then posts to the
                // handler to close the progress dialog, copy the tags with the item's own title as
                // fallback, and open dialog 2 scrolled to the top.
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        Audio542565.this.trackInfoTask = null;
                        Audio542565.this.pendingTrackInfo = null;
                        if(Audio542565.this.handler != null) {
                            Audio542565.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio542565.this.removeDialog(3);
                                    Audio542565.this.trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    Audio542565.this.trackInfoArtist = info.artist;
                                    Audio542565.this.trackInfoAlbum = info.album;
                                    Audio542565.this.trackInfoYear = info.year;
                                    Audio542565.this.trackInfoShoutcast = "";
                                    Audio542565.this.trackInfoDescription = item.description;
                                    Audio542565.this.trackInfoScrollY = 0;
                                    Audio542565.this.showingTrackInfo = true;
                                    Audio542565.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened relative to the playlist folder. Example: folder "audio" and
                // uri "a.mp3" give "audio/a.mp3"; a null or empty folder uses the uri alone.
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String assetName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath;
                        if(folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetName;
                        } else {
                            assetPath = assetName;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfo = null;
                        if(handler != null) {
                            // Show the track info without tags when the asset cannot be opened.
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio542565.this.removeDialog(3);
                                    Audio542565.this.applyTrackResult(item, ShoutcastInfo.empty());
                                    Audio542565.this.trackInfoScrollY = 0;
                                    Audio542565.this.showingTrackInfo = true;
                                    Audio542565.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item goes to the file metadata task by uri.
                FileInfoTask shoutcastTask = new FileInfoTask(callback);
                trackInfoTask = shoutcastTask;
                shoutcastTask.execute(new String[]{item.uri});
                return;
            }

            // With no item to look up, the progress dialog is removed by a posted task, which runs
            // after the current showDialog call has finished.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio542565.this.removeDialog(3);
                    }
                });
            }
        }

    }

    // Fills the track info fields from the stream metadata, or with the plain item data when there is none.
    private void applyTrackResult(AudioItem item, ShoutcastInfo result) {
        // result counts as stream metadata unless it is null or the very object
        // ShoutcastInfo.empty() returns. With a song title the dialog title becomes the item
        // title, a blank line, then the song, so "Radio" and "Tune" give "Radio", two line
        // separators, "Tune". The stream text lists online status, current and unique listeners,
        // peak, maximum and bitrate, one per line. Artist, album and year are always cleared.
        String shoutcastText;
        if(result != null && result != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once and posts the dialog change to the handler's thread: remove
     * progress dialog 3, fill the fields from the stream result, reset the scroll, show dialog 2.
     * onPrepareDialog calls it for a live stream with empty stream info.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        this.trackInfoTask = null;
        this.pendingTrackInfo = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio542565.this.removeDialog(3);
                    Audio542565.this.applyTrackResult(item, result);
                    Audio542565.this.trackInfoScrollY = 0;
                    Audio542565.this.showingTrackInfo = true;
                    Audio542565.this.showDialog(2);
                    Audio542565.this.isNewStatus(item.uri);
                }
            });
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's answers to the requests this activity sends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean previousRepeatingPlaylist;
            Playlist loadedPlaylist;
            if ("com.brirenex.laguikon.Audio542565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is free or already on the current playlist is decided before
                // this.playlist is replaced, since afterwards the comparison would be against the
                // new object.
                previousRepeatingPlaylist = Audio542565.this.audioService != null && (Audio542565.this.audioService.getPlaylist() == null || Audio542565.this.audioService.getPlaylist().isSameAs(Audio542565.this.playlist));
                Playlist.RepeatMode repeatMode = Audio542565.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio542565.this.getShuffleMode();
                loadedPlaylist = Audio542565_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio542565.this.playlist = loadedPlaylist;
                    // The loaded playlist takes the modes from getRepeatMode and getShuffleMode,
                    // so stored preferences override whatever the file held.
                    Audio542565.this.playlist.repeatMode = repeatMode;
                    Audio542565.this.playlist.shuffleMode = shuffleMode;
                    Audio542565.this.updatePlaylistCounts(Audio542565.this.playlist);
                    Audio542565.this.setupPlaylistList();
                    Audio542565.this.updateShuffleIndicator(Audio542565.this.getShuffleMode());
                    Audio542565.this.updateRepeatIndicator(Audio542565.this.getRepeatMode());
                    Audio542565.this.savePlaylist();
                    // Only a service that was free or on this playlist is moved to the new object;
                    // one playing another playlist keeps it.
                    if (previousRepeatingPlaylist) {
                        Audio542565.this.audioService.setPlaylist(Audio542565.this.playlist);
                        Audio542565.this.audioService.startIndex = 0;
                    }

                    Audio542565.this.updatePlayerControls();
                    if (Audio542565.this.audioService != null && Audio542565.this.isPlayingCurrentPlaylist() && Audio542565.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio542565.this.blinker != null) {
                            Audio542565.this.blinker.start();
                        }
                    }
                }
            } else if ("com.brirenex.laguikon.Audio542565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from resources, which ends
                // in PLAYLIST_EXPANDED or an expansion error.
                Audio542565.this.expandPlaylist();
            } else if ("com.brirenex.laguikon.Audio542565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except for the save, which expandPlaylist
                // already asked of the manager through SAVE_AFTER_EXPANDING; the spinner stops
                // even when no playlist arrived.
                previousRepeatingPlaylist = Audio542565.this.audioService != null && (Audio542565.this.audioService.getPlaylist() == null || Audio542565.this.audioService.getPlaylist().isSameAs(Audio542565.this.playlist));
                Playlist.RepeatMode repeatMode = Audio542565.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio542565.this.getShuffleMode();
                loadedPlaylist = Audio542565_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio542565.this.playlist = loadedPlaylist;
                    Audio542565.this.playlist.repeatMode = repeatMode;
                    Audio542565.this.playlist.shuffleMode = shuffleMode;
                    Audio542565.this.updatePlaylistCounts(Audio542565.this.playlist);
                    Audio542565.this.setupPlaylistList();
                    Audio542565.this.updateShuffleIndicator(Audio542565.this.getShuffleMode());
                    Audio542565.this.updateRepeatIndicator(Audio542565.this.getRepeatMode());
                    if (previousRepeatingPlaylist) {
                        Audio542565.this.audioService.setPlaylist(Audio542565.this.playlist);
                        Audio542565.this.audioService.startIndex = 0;
                    }
                }

                Audio542565.this.stopRefreshAnimation();
            } else if ("com.brirenex.laguikon.Audio542565.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.brirenex.laguikon.Audio542565.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; valueOf throws IllegalArgumentException
                // for a status string that is not a PlaylistStatus name.
                String status = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio542565.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!("com.brirenex.laguikon" + ".SetRingtoneService.RINGTONE_SET").equals(action)) {
                ("com.brirenex.laguikon" + ".SetRingtoneService.ERROR").equals(action);
            }

        }
    }

    /**
     * Mirrors player broadcasts in the controls, but only while the service plays this screen's
     * playlist; events for any other playlist are dropped before the action is examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();

            if(!Audio542565.this.isPlayingCurrentPlaylist()) {
                return;
            }


            if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
                // The state name must be an AudioService.PlaybackState constant; any other string,
                // or a missing extra, makes valueOf throw.
                String stateName = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
                intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing: the new title, the pause button, no blink, and a zeroed seek bar
                    // and time.
                    case Preparing:
                        if (Audio542565.this.audioService != null) {
                            Audio542565.this.setTrackTitle(Audio542565.this.audioService.getNowPlayingText());
                        }

                        Audio542565.this.updatePlayPauseButtons(true);
                        Audio542565.this.stopBlinking();
                        if (Audio542565.this.seekBar != null) {
                            Audio542565.this.seekBar.setProgress(0);
                        }

                        Audio542565.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped: the seek bar is looked up again when onStop has cleared it,
                        // then reset with the time; the play button shows, the blink stops, and a
                        // real title is replaced by empty text while a no_track message stays.
                        Audio542565 audioActivity = Audio542565.this;
                        SeekBar currentSeekBar = audioActivity.seekBar;
                        if (audioActivity.seekBar == null) {
                            audioActivity = Audio542565.this;
                            currentSeekBar = audioActivity.seekBar = (SeekBar) Audio542565.this.findViewById(R.id.seekbar);
                        }

                        if (currentSeekBar != null) {
                            currentSeekBar.setProgress(0);
                        }

                        Audio542565.this.setCurrentTimeText("0:00");
                        Audio542565.this.updatePlayPauseButtons(false);
                        Audio542565.this.stopBlinking();
                        if (Audio542565.this.statusText != null && !Audio542565.this.statusText.equals(Audio542565.this.getString(R.string.no_track))) {
                            Audio542565.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing: a full redraw also restarts the progress runnable.
                        Audio542565.this.updatePlayerControls();
                        Audio542565.this.updatePlayPauseButtons(true);
                        Audio542565.this.stopBlinking();
                        break;
                    case Paused:
                        // Paused: the current time starts blinking.
                        Audio542565.this.updatePlayPauseButtons(false);
                        if (Audio542565.this.blinker != null) {
                            Audio542565.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list.
                RecyclerView.Adapter adapter = Audio542565.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio542565.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
                    Audio542565.this.seekBar.setProgress(position);
                    Audio542565.this.setCurrentTimeText(TimeFormatterFormat(position));
                }
            } else {
                String text;
                if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A text arriving while the service
                    // is stopped and the title holds a real title clears the title instead.
                    if (text != null && text.length() != 0) {
                        if (Audio542565.this.audioService != null && Audio542565.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio542565.this.statusText != null && !Audio542565.this.statusText.equals(Audio542565.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio542565.this.getString(R.string.no_track);
                    }

                    Audio542565.this.setTrackTitle(text);
                } else if ("com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action)) {
                    ;
                } else if ("com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
                    // Errors replace the title line with the service's message; a null message
                    // leaves it unchanged.
                    text = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
                    if (text != null) {
                        Audio542565.this.setTrackTitle(text);
                    }
                }
            }

        }
    }
}
