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
    private Audio542565.AudioServiceReceiver audioServiceReceiver;
    private Audio542565.SetRingtoneReceiver ringtoneReceiver;
    private Audio542565.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private String statusText;
    int appNameResId = -1;
    private int toolbarColor;
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private int autoPlayTrack = -1;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    AudioItem pendingTrackInfo;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean needsRefresh;
    private boolean retainingInstance;
    private Playlist playlist;
    private CacheBinding statusHandle;
    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Audio542565.CacheSyncTask cacheSyncTask;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service in a reference that may already be cleared, so
            // audioService can be null here even though the connection succeeded; every use below
            // checks for that.
            Audio542565.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio542565.this.serviceBound = true;
            Audio542565.this.updatePlayerControls();
            // Resumes the blinking time display when the service is paused on this same playlist,
            // matching what the Paused broadcast does.
            if(Audio542565.this.audioService != null && Audio542565.this.isPlayingCurrentPlaylist() && Audio542565.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if(Audio542565.this.blinker != null) {
                    Audio542565.this.blinker.start();
                }
            }

            if(Audio542565.this.playlist != null && Audio542565.this.audioService != null) {
                Playlist var3 = Audio542565.this.audioService.getPlaylist();
                if(var3 != null && var3.size() != 0) {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's instance so both sides share one object and the current index
                    // and state stay in step.
                    if(Audio542565.this.playlist.isSameAs(var3)) {
                        Audio542565.this.playlist = var3;
                        Audio542565.this.audioService.startIndex = 0;
                        Audio542565.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio542565.this.playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(var3);
                        }
                    }
                } else {
                    Audio542565.this.audioService.setPlaylist(Audio542565.this.playlist);
                    Audio542565.this.audioService.startIndex = 0;
                    Audio542565.this.audioService.setAutoStart(false);
                }

                // A track index passed in the launching intent wins over a pending refresh; both
                // flags are reset so the track starts only once per binding.
                if(Audio542565.this.autoPlayTrack >= 0) {
                    Audio542565.this.playTrackAt(Audio542565.this.autoPlayTrack);
                    Audio542565.this.autoPlayTrack = -1;
                    Audio542565.this.needsRefresh = false;
                } else if(Audio542565.this.needsRefresh) {
                    Audio542565.this.playTrackAt(0);
                    Audio542565.this.needsRefresh = false;
                }
            }

            Audio542565.this.updateShuffleIndicator(Audio542565.this.getShuffleMode());
            Audio542565.this.updateRepeatIndicator(Audio542565.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Audio542565.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio542565.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio542565.this.cacheServiceBound = true;
            Audio542565.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio542565.this.cacheService.mergeAndDelete("Audio542565_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Audio542565.this.cacheServiceBound = false;
            // Dropping the status handle on disconnect keeps a stale load task from being reused
            // after the cache service goes away.
            Audio542565.this.statusHandle = null;
        }
    };

    // Toggles the current time text to make it blink while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
    private boolean blinkVisible = false;
    /**
     * Gives "audio_event"; the result is not used by the callers shown.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Shuffle and repeat modes live in this private preferences file, separate from the
     * per-activity preferences that hold the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.brirenex.laguikon" + ".AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist goes to the manager through a static handoff before the service starts, so the
     * service sees the object rather than a serialized copy in the intent.
     */
    private void savePlaylist() {
        Intent var4 = new Intent("com.brirenex.laguikon" + ".Audio542565.PlaylistManager.action.SAVE", null, this, Audio542565_PlaylistManager.class);
        var4.putExtra("com.brirenex.laguikon" + ".PlaylistManager.extra.FILENAME", "Audio542565" + "_playlist.json");
        Audio542565_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(var4);
    }

    /**
     * If the menu is not built yet, refreshAnimating records the request so onCreateOptionsMenu
     * can start the animation once the refresh item exists.
     */
    private void startRefreshAnimation() {
        if(this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }

    }

    private void stopRefreshAnimation() {
        if(this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.refreshAnimating = false;
    }

    private void restoreListScroll() {
        SharedPreferences var2 = this.getPreferences(Context.MODE_PRIVATE);
        if(var2 != null) {
            int var3 = var2.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(var3);
            }
        }

    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * on an empty list; 0 is stored instead so restoring never scrolls to an invalid position.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int var2 = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(var2 == -1) {
                var2 = 0;
            }

            SharedPreferences var3 = this.getPreferences(Context.MODE_PRIVATE);
            if(var3 != null) {
                SharedPreferences.Editor var4 = var3.edit();
                if(var4 != null) {
                    var4.putInt("listIndex", var2);
                    if(this.playlist != null) {
                        var4.putString("playerState", this.playlist.playbackState.name());
                        var4.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the state is on disk before the activity may
                    // be killed after onPause.
                    var4.commit();
                }
            }
        }

    }

    /**
     * The expander is handed over without resources; the manager gets the resource array ids
     * through the intent extras and fills the playlist itself, then saves it.
     */
    private void expandPlaylist() {
        Intent var4 = new Intent("com.brirenex.laguikon" + ".Audio542565.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio542565_PlaylistManager.class);
        Playlist.PlaylistExpander var5 = new Playlist.PlaylistExpander(this);
        var5.key = "Audio542565" + "/playlist_20";
        var5.source = Playlist.PlaylistSource.AUTOMATIC;
        var5.shuffleMode = this.getShuffleMode();
        var5.repeatMode = this.getRepeatMode();
        var5.id = this.getClass().getName();
        Audio542565_PlaylistManager.setLoadedPlaylist(var5.build());
        var4.putExtra("com.brirenex.laguikon" + ".PlaylistManager.extra.FILES_RES_ID", +R.array.Audio542565_track_files);
        var4.putExtra("com.brirenex.laguikon" + ".PlaylistManager.extra.TITLES_RES_ID", +R.array.Audio542565_track_titles);
        var4.putExtra("com.brirenex.laguikon" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", +R.array.Audio542565_track_descriptions);
        var4.putExtra("com.brirenex.laguikon" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", +R.array.Audio542565_track_types);
        var4.putExtra("com.brirenex.laguikon" + ".PlaylistManager.extra.FILENAME", "Audio542565" + "_playlist.json");
        var4.putExtra("com.brirenex.laguikon" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(var4);
        this.startRefreshAnimation();
    }

    private static boolean isExternalStorageMounted() {
        String var2 = Environment.getExternalStorageState();
        return "mounted".equals(var2);
    }

    /**
     * A missing TelephonyManager is treated as having phone service; only a phone type of 0 (no
     * radio) disables the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager var2 = (TelephonyManager)this.getSystemService("phone");
        return var2 == null || var2.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * WRITE_SETTINGS became a special permission from API 23; earlier versions grant it at
     * install, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean var2 = true;
        if(Build.VERSION.SDK_INT >= 23) {
            var2 = Settings.System.canWrite(this);
        }

        return var2;
    }

    /**
     * A status is new only when it is non-null and differs from the last remembered value; a null
     * value never counts as new.
     */
    private boolean isNewStatus(String var1) {
        boolean var4;
        if(var1 != null && !var1.equals(this.lastBadHtml)) {
            var4 = true;
        } else {
            var4 = false;
        }

        return var4;
    }

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }

    @Override
    public void onSaveInstanceState(Bundle b) {

        super.onSaveInstanceState(b);
        // A pending track info item is saved so the progress dialog's lookup can be restarted
        // after recreation; onCreate treats it as a dialog being shown.
        if(this.pendingTrackInfo != null) {
            b.putParcelable("GettingTrackInfo", this.pendingTrackInfo);
        }

        b.putString("LastBad7Html", this.lastBadHtml);
        b.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise the last stored value is kept as it is.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View var2 = this.trackInfoView.findViewById(+ R.id.scrollview);
            if(var2 != null) {
                this.trackInfoScrollY = var2.getScrollY();
                b.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        b.putString("TrackInfoTitle", this.trackInfoTitle);
        b.putString("TrackInfoAlbum", this.trackInfoAlbum);
        b.putString("TrackInfoArtist", this.trackInfoArtist);
        b.putString("TrackInfoYear", this.trackInfoYear);
        b.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        b.putString("TrackInfoDescription", this.trackInfoDescription);
        // The pending refresh animation is saved so it can restart once the recreated menu
        // supplies the refresh item.
        b.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        b.putBoolean("NeedRefreshAction", this.needRefreshAction);
        b.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        b.putString("StatusText", this.statusText);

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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(+R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(+R.layout.audio_main);
    }

    @Override
    public void onStart() {

        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bindService call while the first is still connecting;
        // BIND_AUTO_CREATE starts the service if needed.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent var3 = new Intent("com.brirenex.laguikon.audio.action.START", null, this, AudioService.class);
            var3.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
            this.bindService(var3, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, so repeated onStart calls do
        // not register twice; onStop clears the fields again.
        if(this.audioServiceReceiver == null) {
            IntentFilter var7 = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
            var7.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            var7.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            var7.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            var7.addAction("com.brirenex.laguikon.broadcast.ERROR");
            var7.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio542565.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, var7);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter var8 = new IntentFilter("com.brirenex.laguikon" + ".SetRingtoneService.RINGTONE_SET");
            var8.addAction("com.brirenex.laguikon" + ".SetRingtoneService.ERROR");
            var8.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio542565.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, var8);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter var9 = new IntentFilter("com.brirenex.laguikon" + ".Audio542565.PlaylistManager.broadcast.PLAYLIST_LOADED");
            var9.addAction("com.brirenex.laguikon" + ".Audio542565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            var9.addAction("com.brirenex.laguikon" + ".Audio542565.PlaylistManager.broadcast.PLAYLIST_SAVED");
            var9.addAction("com.brirenex.laguikon" + ".Audio542565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            var9.addAction("com.brirenex.laguikon" + ".Audio542565.PlaylistManager.broadcast.ERROR");
            var9.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio542565.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, var9);
            }
        }

        this.updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop only when it is expandable and the manager is not already
        // saving or expanding, to avoid writing over a file being produced.
        if(this.playlistExpandable && !Audio542565_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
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

        // Cached views are dropped so the next update looks them up again from the current layout.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopBlinking();
        this.stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled so its callback does not post dialogs to a destroyed
        // activity.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning, an expanded playlist is expanded again, while a saved one is reloaded if
        // younger than 86400000 ms (24 hours).
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus var3 = Audio542565_PlaylistManager.getStatus(this);
            if(var3 == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(var3 == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write settings screen started from requestWriteSettingsThenSet; if the
        // grant arrived, the storage permission step continues with the remembered request,
        // otherwise the pending request is dropped.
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
     * var1 is the maximum age in milliseconds of the saved playlist file; 0 is passed when the
     * saved playlist must be reused whatever its age.
     */
    private void loadPlaylist(long var1) {
        Intent var3 = new Intent("com.brirenex.laguikon" + ".Audio542565.PlaylistManager.action.LOAD", null, this, Audio542565_PlaylistManager.class);
        var3.putExtra("com.brirenex.laguikon" + ".PlaylistManager.extra.FILENAME", "Audio542565" + "_playlist.json");
        var3.putExtra("com.brirenex.laguikon" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", var1);
        this.startService(var3);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(+R.string.Audio542565_activity_title);
        // The controls stub is inflated with an inflated id of -1 so the inflated layout keeps its
        // own id; if inflation yields nothing the stub is hidden.
        ViewStub var2 = (ViewStub)this.findViewById(+R.id.music_controls);
        if(var2 != null) {
            var2.setLayoutResource(+R.layout.music_controls);
            var2.setInflatedId(-1);
            View var3 = var2.inflate();
            if(var3 == null) {
                var2.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(+R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(+R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton var4 = (ImageButton)this.findViewById(+R.id.prev);
        if(var4 != null) {
            var4.setOnClickListener(this);
        }

        ImageButton var5 = (ImageButton)this.findViewById(+R.id.next);
        if(var5 != null) {
            var5.setOnClickListener(this);
        }

        ImageButton var6 = (ImageButton)this.findViewById(+R.id.indicator_shuffle);
        if(var6 != null) {
            var6.setOnClickListener(this);
        }

        ImageButton var7 = (ImageButton)this.findViewById(+R.id.indicator_repeat);
        if(var7 != null) {
            var7.setOnClickListener(this);
        }
        this.findViewById(+R.id.stop).setOnClickListener(this);

        this.playlistView = (RecyclerView)this.findViewById(+R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if(this.appNameResId == -1) {
            this.appNameResId = ActivityStringHelper.getAppNameResId(this);
        }

        // var9 is true when a track info dialog is shown or a lookup is pending; in that case the
        // saved playlist is loaded with no age limit so the recreated activity keeps the same
        // items.
        boolean var9 = false;
        if(b != null) {
            var9 = b.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = var9;
            this.lastBadHtml = b.getString("LastBad7Html");
            // A saved pending lookup counts as a dialog being shown.
            this.pendingTrackInfo = (AudioItem)b.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfo != null) {
                var9 = true;
            }

            this.trackInfoTitle = b.getString("TrackInfoTitle");
            this.trackInfoAlbum = b.getString("TrackInfoAlbum");
            this.trackInfoArtist = b.getString("TrackInfoArtist");
            this.trackInfoYear = b.getString("TrackInfoYear");
            this.trackInfoShoutcast = b.getString("TrackInfoShoutcast");
            this.trackInfoDescription = b.getString("TrackInfoDescription");
            this.trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
            this.statusText = b.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshAnimating = b.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = b.getBoolean("NeedRefreshAction");
            this.playlistExpandable = b.getBoolean("PlaylistIsExpandable");
        }

        Intent var11 = this.getIntent();
        if(var11 != null && b == null) {
            // -1 means no track is requested for automatic playback.
            this.autoPlayTrack = var11.getIntExtra("AutoPlayTrack", -1);
            var11.getBooleanExtra("fromNotification", false);
        }

        this.needsRefresh = false;
        // When the manager is already loading or expanding, this activity only waits for its
        // broadcast instead of starting another load.
        if(!Audio542565_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, +R.array.Audio542565_track_types, +R.array.Audio542565_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long var13 = 0L;
                if(!this.showingTrackInfo && !var9) {
                    var13 = 86400000L;
                }

                this.loadPlaylist(var13);
            } else {
                Playlist.PlaylistExpander var16 = new Playlist.PlaylistExpander(this);
                var16.key = "Audio542565" + "/playlist_20";
                var16 = var16.withTracks(this, +R.array.Audio542565_track_files, +R.array.Audio542565_track_titles, +R.array.Audio542565_track_descriptions, +R.array.Audio542565_track_types);
                var16.source = Playlist.PlaylistSource.AUTOMATIC;
                var16.shuffleMode = this.getShuffleMode();
                var16.repeatMode = this.getRepeatMode();
                var16.id = this.getClass().getName();
                this.playlist = var16.build();
                this.setupPlaylistList();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start recomputes whether the
            // playlist can expand.
            if(b == null) {
                this.playlistExpandable = Playlist.isExpandable(this, +R.array.Audio542565_track_types, +R.array.Audio542565_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio542565_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }

        }

        // 3 is STREAM_MUSIC, so the hardware volume keys control media volume in this screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(+R.id.contentAdLayout));
        WindowManager var14 = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display var15 = var14.getDefaultDisplay();
        if(var15 != null) {
            this.displayRotation = var15.getRotation();
        }
        this.applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(+R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int var1, int var2) {
        // -1 means no toolbar color was found, so the controls keep their background.
        if(var1 != -1) {
            this.toolbarColor = var1;
            LinearLayout var3 = (LinearLayout)this.findViewById(+R.id.music_controls);
            if(var3 != null) {
                var3.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(var2);
    }

    private void setTrackTitle(String var1) {
        this.statusText = var1;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(+R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(var1);
        }

    }

    private void setCurrentTimeText(String var1) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(+R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(var1);
        }

    }

    private void setTotalTimeText(String var1) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(+R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(var1);
        }

    }

    private static String TimeFormatterFormat(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, and appends the uri for
     * remote items; for a title "Song" with only year "1999" the text is "Song (1999)". With no
     * title the uri alone is used, and the result is always wrapped in the listening_to string.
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

    private void applyThemeColors(int accentValue) {
        // -1 means no accent color was supplied, so the active color comes from the toolbar theme;
        // the inactive color is then derived from the active one, which is why the order matters.
        if(accentValue == -1) {
            int var4 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(var4 != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, var4));
            }
        } else {
            this.activeColor = accentValue;
        }

        this.inactiveColor = this.activeColor;
        int var3 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(var3 != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, var3), this.activeColor);
        }

        ImageView var12 = (ImageView)this.findViewById(R.id.play);
        if(var12 != null) {
            var12.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView var13 = (ImageView)this.findViewById(R.id.pause);
        if(var13 != null) {
            var13.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView var14 = (TextView)this.findViewById(R.id.track_title);
        if(var14 != null) {
            var14.setTextColor(this.activeColor);
        }

        TextView var15 = (TextView)this.findViewById(R.id.time_current);
        if(var15 != null) {
            var15.setTextColor(this.activeColor);
        }

        ImageView var16 = (ImageView)this.findViewById(R.id.prev);
        if(var16 != null) {
            var16.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView var17 = (ImageView)this.findViewById(R.id.next);
        if(var17 != null) {
            var17.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView var18 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(var18 != null) {
            var18.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView var19 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(var19 != null) {
            var19.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView var20 = (TextView)this.findViewById(R.id.time_total);
        if(var20 != null) {
            var20.setTextColor(this.activeColor);
        }

    }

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
        // The flag tells later steps that the activity is being recreated for a configuration
        // change; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu var1) {
        MenuInflater var2 = this.getMenuInflater();
        var2.inflate(R.menu.audio_list_options_menu, var1);
        MenuItem var3;
        if(this.shareButtonEnabled) {
            var3 = var1.findItem(+R.id.share);
            if(var3 != null) {
                // The second call has the same effect as the first; 2 is SHOW_AS_ACTION_ALWAYS.
                var3.setShowAsAction(2);
                var3.setShowAsAction(2);
                var3.setIcon(+R.drawable.ic_share_black_24dp);
            }
        } else {
            var1.removeItem(+R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed; a start that was deferred
        // before the menu existed runs now.
        if(this.needRefreshAction) {
            this.refreshItem = var1.findItem(+R.id.refresh);
            if(this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            var1.removeItem(+R.id.refresh);
        }

        return super.onCreateOptionsMenu(var2, var1, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem var2 = menu.findItem(+R.id.shuffle_mode);
        if(var2 != null) {
            SubMenu var4 = var2.getSubMenu();
            if(var4 != null) {
                Playlist.ShuffleMode var5 = this.getShuffleMode();
                int var6 = +R.id.shuffle_mode_on;
                // Any mode other than SEQUENTIAL checks the shuffle on item.
                if(var5 == Playlist.ShuffleMode.SEQUENTIAL) {
                    var6 = +R.id.shuffle_mode_off;
                }

                MenuItem var8 = var4.findItem(var6);
                if(var8 != null) {
                    var8.setChecked(true);
                }
            }
        }

        MenuItem var3 = menu.findItem(+R.id.repeat_mode);
        if(var3 != null) {
            SubMenu var10 = var3.getSubMenu();
            if(var10 != null) {
                Playlist.RepeatMode var11 = this.getRepeatMode();
                int var12 = +R.id.repeat_mode_off;
                switch(var11) {
                    case ONE_TRACK:
                        var12 = +R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        var12 = +R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem var13 = var10.findItem(var12);
                if(var13 != null) {
                    var13.setChecked(true);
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                // The results of the analytics calls are not used here.
                getEventAction();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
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
                // The share text prefers the service's live track and uri, then the playlist's
                // current item, and finally a fallback text when both give nothing.
                String var3 = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String var5 = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a track title.
                    if (var5 != null && var5.length() > 0 && !var5.equals(this.getString(R.string.no_track))) {
                        var3 = this.getString(R.string.listening_to, var5);
                    }

                    AudioItem var6 = this.audioService.getCurrentItem();
                    if (var6 != null && var6.isRemote()) {
                        if (var3.length() > 0) {
                            var3 = var3 + " ";
                        }

                        var3 = var3 + var6.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    var3 = buildTrackText(this.playlist.getCurrentItem());
                }

                if (var3.length() == 0) {
                    var3 = this.getString(R.string.listening_to, ActivityStringHelper.getAppName(this, this.appNameResId));
                }

                Intent var7 = new Intent("android.intent.action.SEND");
                var7.setType("text/plain");
                var7.putExtra("android.intent.extra.TEXT", var3);
                this.startActivity(var7);
                consumed = true;
                break;
            // The shuffle cases do not set consumed, so the superclass still receives these items.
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
     * The ringtone types are 1, 2 and 4; 3 or any other value throws, so callers must map menu
     * codes 1, 2 and 3 to types 1, 2 and 4 first.
     */
    private String getRingtoneTypeName(int var1) {
        int var4 = 0;
        switch(var1) {
            case 1:
                var4 = +R.string.ringtone;
                break;
            case 2:
                var4 = +R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(var1));
            case 4:
                var4 = +R.string.alarm_sound;
        }

        return this.getString(var4);
    }

    private void setRingtoneForItem(int itemIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            int var4;
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if(item != null) {
                    // Live streams cannot become ringtones, and the ringtone type (1) also
                    // requires phone service; the other types do not.
                    if(item.source.isLive()) {
                        Toast var10 = Toast.makeText(this, this.getString(+R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        var10.show();
                    } else if(!this.hasPhoneService() && ringtoneType == 1) {
                        Toast var11 = Toast.makeText(this, +R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        var11.show();
                    } else {
                        Intent var12 = new Intent(this, SetRingtoneService.class);
                        var12.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", item);
                        var12.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        var12.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(var12);
                    }
                } else {
                    var4 = +R.string.error_could_not_get_selected_item;
                    Toast var13 = Toast.makeText(this, var4, Toast.LENGTH_LONG);
                    var13.show();
                }
            } else {
                var4 = +R.string.error_no_playlist;
                Toast var8 = Toast.makeText(this, var4, Toast.LENGTH_LONG);
                var8.show();
            }
        } else {
            Toast var6 = Toast.makeText(this, this.getString(+R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            var6.show();
        }

    }

    /**
     * The request code (1 ringtone, 2 notification, 3 alarm) and the item index are stored in
     * fields so they survive the asynchronous permission dialogs; every exit path resets both to
     * -1.
     */
    private void requestStoragePermissionThenSet(final int permissionRequestCode, int pendingRingtoneType) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;

        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                DialogInterface.OnClickListener var6 = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is the positive button and -2 the negative one; any other answer
                        // cancels the pending request.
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
                this.showConfirmDialog(this.getString(+R.string.file_save_permission_request), var6, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface var1) {
                        Audio542565.this.permissionRequestCode = -1;
                        Audio542565.this.pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
            }

        } else {
            // The permission is already held, so the request code is mapped to a ringtone type
            // right away; the item index was passed in as pendingRingtoneType.
            switch(permissionRequestCode) {
                case 1:
                    this.setRingtoneForItem(pendingRingtoneType, 1);
                    break;
                case 2:
                    byte var10 = 2;
                    this.setRingtoneForItem(pendingRingtoneType, var10);
                    break;
                case 3:
                    byte var11 = 4;
                    this.setRingtoneForItem(pendingRingtoneType, var11);
            }

            this.permissionRequestCode = -1;
            this.pendingRingtoneType = -1;

        }
    }

    /**
     * A confirmation is shown before opening the system write settings screen; the result comes
     * back in onActivityResult with request code 50.
     */
    private void requestWriteSettingsThenSet(final int permissionRequestCode, final int pendingRingtoneType) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        DialogInterface.OnClickListener var5 = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio542565.this.permissionRequestCode = -1;
                        Audio542565.this.pendingRingtoneType = -1;
                        break;
                    case -1:
                        Intent var5 = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri opens the settings page for this app only.
                        var5.setData(Uri.parse("package:" + "com.brirenex.laguikon"));
                        Audio542565.this.startActivityForResult(var5, 50);
                        break;
                    default:
                        Audio542565.this.permissionRequestCode = -1;
                        Audio542565.this.pendingRingtoneType = -1;
                }

            }
        };
        this.showConfirmDialog(this.getString(+R.string.write_settings_permission_request), var5, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface var1) {
                Audio542565.this.permissionRequestCode = -1;
                Audio542565.this.pendingRingtoneType = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button value.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] var2, int[] var3) {
        int var4 = 0;
        switch(requestCode) {
            case 1:
                // 0 is PERMISSION_GRANTED; an empty result array means the request was interrupted
                // and nothing is set.
                if(var3.length > 0 && var3[0] == var4) {
                    int var5 = this.pendingRingtoneType;
                    int var6 = 1;
                    this.setRingtoneForItem(var5, var6);
                }
                break;
            case 2:
                if(var3.length > 0 && var3[0] == var4) {
                    int var7 = this.pendingRingtoneType;
                    int var8 = 2;
                    this.setRingtoneForItem(var7, var8);
                }
                break;
            case 3:
                if(var3.length > 0 && var3[0] == var4) {
                    int var9 = this.pendingRingtoneType;
                    int var10 = 4;
                    this.setRingtoneForItem(var9, var10);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, var2, var3);
        }

        // The pending request is cleared even for codes this activity does not own.
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;

    }

    private void updatePlayPauseButtons(boolean var1) {
        // Pause is shown only when playing and the service holds this activity's playlist;
        // otherwise play is shown.
        boolean showPause = var1 && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(+R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(+R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The saved preference always supplies a mode, defaulting to OFF, so the playlist and service
     * fallbacks run only when no preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode var2 = this.readSavedRepeatMode();
        if(var2 == null) {
            if(this.playlist != null) {
                var2 = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                var2 = this.audioService.getRepeatMode();
            } else {
                var2 = Playlist.RepeatMode.OFF;
            }
        }

        return var2;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode var2 = this.readSavedShuffleMode();
        if(var2 == null) {
            if(this.playlist != null) {
                var2 = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                var2 = this.audioService.getShuffleMode();
            } else {
                var2 = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return var2;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences var2 = this.getPrefs();
        Playlist.RepeatMode var4 = null;
        if(var2 != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a current enum
            // constant.
            String var3 = var2.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            var4 = Playlist.RepeatMode.valueOf(var3);
        }

        return var4;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences var2 = this.getPrefs();
        Playlist.ShuffleMode var4 = null;
        if(var2 != null) {
            String var3 = var2.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            var4 = Playlist.ShuffleMode.valueOf(var3);
        }

        return var4;
    }

    /**
     * In shuffle mode the drawable is left as it is and only the tint changes.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton var2 = (ImageButton)this.findViewById(+R.id.indicator_shuffle);
        if(var2 != null) {
            switch(shufflemode) {
                case SEQUENTIAL:
                    var2.setImageDrawable(this.getResources().getDrawable(+R.drawable.ic_shuffle_black_24dp));
                    var2.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    var2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    var2.setImageDrawable(this.getResources().getDrawable(+R.drawable.ic_shuffle_black_24dp));
                    var2.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView var2 = (ImageView)this.findViewById(+R.id.indicator_repeat);
        if(var2 != null) {
            int var3;
            switch(repeatmode) {
                case OFF:
                    var2.setImageDrawable(this.getResources().getDrawable(+R.drawable.ic_repeat_black_24dp));
                    var3 = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    var2.setImageDrawable(this.getResources().getDrawable(+R.drawable.ic_repeat_one_black_24dp));
                    var3 = this.activeColor;
                    break;
                case ALL_TRACKS:
                    var2.setImageDrawable(this.getResources().getDrawable(+R.drawable.ic_repeat_black_24dp));
                    // This filter is replaced by the active color set after the switch.
                    var2.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    var3 = this.activeColor;
                    break;
                default:
                    var2.setImageDrawable(this.getResources().getDrawable(+R.drawable.ic_repeat_black_24dp));
                    var2.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            var2.setColorFilter(var3, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The mode goes to the service, the playlist and the preferences so that each later reader
     * sees the same value; var2 is an optional toast message.
     */
    private void setRepeatMode(Playlist.RepeatMode var1, String var2) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(var1);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = var1;
        }

        this.updateRepeatIndicator(var1);
        SharedPreferences var6 = this.getPrefs();
        if(var6 != null) {
            SharedPreferences.Editor var7 = var6.edit();
            if(var7 != null) {
                var7.putString("REPEAT_MODE", var1.name());
                var7.commit();
            }
        }

        if(var2 != null && var2.length() > 0) {
            this.showToast(var2);
        }

    }

    /**
     * The service's playlist is shuffled only when it differs from this activity's list; when both
     * share the same tracks, the list shuffled above already covers it and shuffling again would
     * only reorder it a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode var1, String var2) {
        boolean var4;
        if(this.playlist != null) {
            this.playlist.shuffleMode = var1;
            if(var1 == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist var5;
        if(this.audioService != null) {
            var5 = this.audioService.getPlaylist();
        } else {
            var5 = null;
        }

        if(var5 != null) {
            var4 = false;
            var5.shuffleMode = var1;
            if(var1 == Playlist.ShuffleMode.SHUFFLE) {
                if(this.playlist == null) {
                    var4 = true;
                } else {
                    var4 = false;
                    if(!var5.hasSameOrder(this.playlist)) {
                        var4 = true;
                    }
                }
            }

            if(var4) {
                var5.shuffle();
            }
        }

        this.updateShuffleIndicator(var1);
        SharedPreferences var6 = this.getPrefs();
        if(var6 != null) {
            SharedPreferences.Editor var7 = var6.edit();
            if(var7 != null) {
                var7.putString("PLAYLIST_MODE", var1.name());
                var7.commit();
            }
        }

        if(var2 != null && var2.length() > 0) {
            this.showToast(var2);
        }

    }

    /**
     * One Toast is reused so quick taps replace the message instead of queuing several toasts.
     */
    private void showToast(final String var1) {
        if(var1 != null && var1.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(var1);
                this.toast.show();
            }

        }
    }



    @Override
    public void onClick(View view) {

        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // The service is given this playlist and asked to play from its current index, or
                // 0 without a playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent var4 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    var4.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", currentIndex);
                    var4.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                    this.startService(var4);
                    getEventAction();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if (this.audioService != null) {
                    Intent var5 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(var5);
                }
            } else if(id == R.id.stop) {
                if (this.audioService != null) {
                    Intent var6 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(var6);
                }
            } else if(id == R.id.prev) {
                // With the service on another playlist, prev and next only move this list's
                // selection and redraw it, without sending commands to the service.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent var7 = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(var7);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter var8 = this.playlistView.getAdapter();
                    if (var8 != null) {
                        var8.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.brirenex.laguikon.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent var9 = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(var9);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter var10 = this.playlistView.getAdapter();
                    if (var10 != null) {
                        var10.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.brirenex.laguikon.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Tapping cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
     * The index is checked through the adapter; if it yields no item, or the service is not
     * connected, only the selection changes.
     */
    private void playTrackAt(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem var4 = null;
        PlaylistAdapter var5 = (PlaylistAdapter)this.playlistView.getAdapter();
        if(var5 != null) {
            var4 = (AudioItem)var5.getItem(index);
        }

        if(var4 != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent var6 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            var6.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);
            this.startService(var6);
            // The title view is looked up again on the next update.
            this.trackTitleView = null;
            // When the service is not bound, binding with the play intent also connects it so
            // controls update in onServiceConnected.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(var6, this.playerConnection, Context.BIND_AUTO_CREATE);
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

    private void setupPlaylistList() {
        if(this.playlistView != null) {
            if(this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, +R.layout.audio_list_row_audio542565));
            } else {
                PlaylistAdapter var2 = (PlaylistAdapter)this.playlistView.getAdapter();
                if(var2 != null) {
                    var2.setPlaylist(this.playlist);
                }
            }

            // Auto-play runs only when the service is active, or paused on another playlist;
            // either way the request is consumed.
            this.restoreListScroll();
            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrack >= 0) {
                    boolean var4 = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !var4) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // With no auto-play track and no pending refresh there is nothing to start.
                    if(!this.needsRefresh) {
                        return;
                    }

                    boolean var6 = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !var6) {
                        this.playTrackAt(0);
                    }
                }

                this.needsRefresh = false;
            }

        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a position no longer in the adapter, are ignored.
        if(index >= 0) {
            this.playTrackAt(index);
            getEventAction();
            this.getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Menu groups carry the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id carries the playlist index; onContextItemSelected relies on this
        // encoding.
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem var5 = this.playlist.getItem(index);
            if(var5 != null) {
                menu.setHeaderTitle(var5.title);
                menu.add(6, index, 0, +R.string.audio_context_menu_track_info);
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
                menu.add(4, index, 0, +R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean onContextItemSelected = true;

            int itemId = item.getItemId();
            // -1 is not a playlist index, so the item is left to the superclass.
            if (itemId == -1) {
                return super.onContextItemSelected(item);

            }

            if (item.getGroupId() == 6) {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.pendingTrackInfo = audioItem;
                        // Dialog 3 is the progress dialog; onPrepareDialog starts the lookup for
                        // pendingTrackInfo.
                        this.showDialog(3);
                    }
                }
                return onContextItemSelected;
            }

            Intent intent = null;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        // Without write settings access the user is first sent to the settings
                        // screen, and the storage permission is checked after returning.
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
                                String var10 = buildTrackText(audioItem);
                                if (var10.length() == 0) {
                                    var10 = this.getString(R.string.listening_to, ActivityStringHelper.getAppName(this, this.appNameResId));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", var10);
                            } else {
                                Toast var17 = Toast.makeText(this, +R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                var17.show();
                            }
                        } else {
                            Toast var15 = Toast.makeText(this, +R.string.error_no_playlist, Toast.LENGTH_LONG);
                            var15.show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    onContextItemSelected = super.onContextItemSelected(item);
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem var18 = this.playlist.getItem(itemId);
                        if (var18 != null && var18.isDownloadable() && !var18.source.isLive()) {
                            // Separate ids are drawn for the two PendingIntents so neither
                            // replaces the other, since PendingIntents with equal intents and
                            // request codes are shared.
                            int var20 = IdGenerator.next();
                            Playlist var22 = this.playlist;
                            String var23 = var18.title;
                            intent = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                            if (var22 != null) {
                                intent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", var22.id);
                            }

                            intent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX", Audio542565_PlaylistManager.getPrefix());
                            if (var23 != null && !var23.isEmpty()) {
                                intent.putExtra("com.brirenex.laguikon.extra.TITLE", var23);
                            }

                            Intent var24 = Audio542565_PlaylistManager.createLoadIntent(this, "Audio542565_playlist.json");
                            PendingIntent var25 = PendingIntent.getService(this, IdGenerator.next(), var24, 0);
                            intent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT", var25);
                            PendingIntent var26 = PendingIntent.getService(this, var20, intent, 0);
                            if (var26 != null) {
                                // The bound cache service is called directly when connected;
                                // otherwise the download is started through an intent so it still
                                // runs.
                                if (this.cacheService != null) {
                                    this.cacheService.downloadItem(var18.uri, false, true, var26);
                                } else {
                                    Intent var27 = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    var27.putExtra("com.brirenex.laguikon.extra.FROM_URI", var18.uri);
                                    var27.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                                    var27.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", var26);
                                    this.startService(var27);
                                }
                                getEventAction();
                                this.getActivityTitleForAnalytics();
                            } else {
                                int var28 = +R.string.error_unable_to_start_audio_service;
                                Toast var29 = Toast.makeText(this, var28, Toast.LENGTH_LONG);
                                var29.show();
                            }
                        }
                    }

                    break;
                case 12:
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
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrackAt(itemId);
                    getEventAction();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service holds this same playlist and the
                    // index is playable.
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
                    if (this.audioService != null && this.playlist != null) {
                        boolean var3 = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            var3 = true;
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            // Resetting the position also clears the cached progress so the row
                            // shows the track from the start.
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            }
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            var3 = true;
                        }

                        if (var3) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent var19 = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                var19.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
                                this.startService(var19);
                            }
                        }
                    }
                    break;
            }


        return onContextItemSelected;
    }



    private void stopBlinking() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The seek bar is enabled only while the service plays this playlist; otherwise every control
     * is reset to the no-track state.
     */
    private void updatePlayerControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                String var2;
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title replaces the shown text only when there is no view, no
                    // text or the no-track placeholder, so a custom status is kept.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int var6 = this.audioService.getPosition();
                    if(var6 != -1) {
                        this.seekBar.setProgress(var6);
                        var2 = TimeFormatterFormat(var6);
                    } else {
                        this.seekBar.setProgress(0);
                        var2 = "0:00";
                    }

                    this.setCurrentTimeText(var2);
                    int var7 = this.audioService.getDuration();
                    this.setTotalTimeText(var7 != -1?TimeFormatterFormat(var7):"0:00");
                    if(this.audioService.isPlaying()) {
                        // The updater posts itself again every 1000 ms while playing, and stops
                        // once playback stops.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are sent to the service; programmatic progress updates
                        // must not seek.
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
                RecyclerView.Adapter var4 = this.playlistView.getAdapter();
                if(var4 != null) {
                    var4.notifyDataSetChanged();
                }
            }

        }
    }

    // Refreshes the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio542565.this.audioService != null) {
                if(Audio542565.this.seekBar != null) {
                    // An unknown position (-1) sets the progress to -1, which the SeekBar treats
                    // as its lowest value.
                    byte var2 = -1;
                    String var3;
                    int var5 = Audio542565.this.audioService.getPosition();
                    if(var5 != -1) {
                        Audio542565.this.seekBar.setProgress(var5);
                        var3 = TimeFormatterFormat(var5);
                    } else {
                        Audio542565.this.seekBar.setProgress(var2);
                        var3 = "0:00";
                    }

                    Audio542565.this.setCurrentTimeText(var3);
                    if(Audio542565.this.audioService.isPlaying()) {
                        Audio542565.this.seekBar.postDelayed(Audio542565.this.progressUpdater, 1000L);
                    }

                }
            }
        }
    };

    // Moves the service to the given playlist, keeping the current track position where possible.
    private void updatePlaylistCounts(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the service plays another list, the new list is adopted only if it is the
                // same playlist; the current index is then carried over, found by item and then by
                // uri when the index no longer matches.
                if(!servicePlaylist.matches((Object)this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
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

                // The playback state is copied so the new playlist shows what the service is
                // doing.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Brings the cache flags and states in line with the files on disk and the service's playback,
     * off the main thread; the result is true when anything changed so the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio542565 activity;

        @Override
        protected final Object doInBackground(Object[] var1) {
            Audio542565 var11 = this.activity;
            boolean var12 = false;
            if(var11.playlist == null || this.activity.cacheService == null) {
                if(this.activity.playlist != null) {
                    AudioCacheService var3 = this.activity.cacheService;
                }
            }
            else {
                boolean autoCleanup = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                boolean isCurrent = false;
                AudioItem currentItem = null;
                if (this.activity.audioService != null) {
                    isCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    if(isCurrent) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // An empty item matches no track, so nothing in this list is treated as
                        // the current one.
                        currentItem = AudioItem.empty();
                    }

                    int size = this.activity.playlist.size();
                    boolean changed = false;
                    for(int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item1 = this.activity.playlist.getItem(i);
                        if (item1 != null) {
                            String uri = item1.uri;
                            boolean same = AudioItem.areSame(item1, currentItem);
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

                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item1.isDownloadable() && !item1.source.isLive()) {
                                        this.activity.cacheService.requestDownload(item1.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !same)) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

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



            return var12;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object var1) {
            // The cast is to Boolean; doInBackground returns false when there is no playlist or
            // cache service.
            Boolean var3 = (Boolean)var1;
            if(!this.isCancelled()) {
                if(var3.booleanValue()) {
                    if(this.activity.playlistView != null) {
                        RecyclerView.Adapter var4 = this.activity.playlistView.getAdapter();
                        if(var4 != null) {
                            var4.notifyDataSetChanged();
                        }
                    }

                }
            }
        }

        // True when the cached file of the item is present on storage.
        private boolean goodFile(CacheItem cacheitem, boolean flag) {
            // A file counts as good only when automatic cleanup is on and a named file exists at
            // the cache path; with cleanup off every cached item is treated as missing.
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

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog var3;
        switch(id) {
            case 2:
                // Dialog 2 shows track info and dialog 3 shows lookup progress; dismissing either
                // form of dialog 2 clears showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(+R.layout.audio_track_info, null);
                var3 = (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface var1, int var2) {
                        Audio542565.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface var1) {
                        Audio542565.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog var4 = new ProgressDialog(this);
                var4.setMessage(this.getString(R.string.getting_track_info));
                var4.setIndeterminate(true);
                var4.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface var1) {
                        // Cancelling the progress dialog also cancels the lookup and removes the
                        // dialog so it is recreated fresh next time.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(3);
                        }

                    }
                });
                var3 = var4;
                break;
            default:
                var3 = super.onCreateDialog(id);
        }

        return var3;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView var6 = (TextView)this.trackInfoView.findViewById(+R.id.title_text);
                if(var6 != null) {
                    // Each section (artist, album, year, stream info, description) is shown with
                    // its heading and divider only when its text is non-empty.
                    var6.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(+R.string.track_has_no_title));
                }

                View var17 = this.trackInfoView.findViewById(+R.id.artist_heading);
                View var19 = this.trackInfoView.findViewById(+R.id.artist_line);
                TextView var10 = (TextView)this.trackInfoView.findViewById(+R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(var17 != null) {
                        var17.setVisibility(View.VISIBLE);
                    }

                    if(var19 != null) {
                        var19.setVisibility(View.VISIBLE);
                    }

                    if(var10 != null) {
                        var10.setText(this.trackInfoArtist);
                        var10.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(var17 != null) {
                        var17.setVisibility(View.GONE);
                    }

                    if(var19 != null) {
                        var19.setVisibility(View.GONE);
                    }

                    if(var10 != null) {
                        var10.setVisibility(View.GONE);
                    }
                }

                View var21 = this.trackInfoView.findViewById(+R.id.album_heading);
                View var22 = this.trackInfoView.findViewById(+R.id.album_line);
                TextView var23 = (TextView)this.trackInfoView.findViewById(+R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(var21 != null) {
                        var21.setVisibility(View.VISIBLE);
                    }

                    if(var22 != null) {
                        var22.setVisibility(View.VISIBLE);
                    }

                    if(var23 != null) {
                        var23.setText(this.trackInfoAlbum);
                        var23.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(var21 != null) {
                        var21.setVisibility(View.GONE);
                    }

                    if(var22 != null) {
                        var22.setVisibility(View.GONE);
                    }

                    if(var23 != null) {
                        var23.setVisibility(View.GONE);
                    }
                }

                View var46 = this.trackInfoView.findViewById(+R.id.year_heading);
                View var48 = this.trackInfoView.findViewById(+R.id.year_line);
                TextView var49 = (TextView)this.trackInfoView.findViewById(+R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(var46 != null) {
                        var46.setVisibility(View.VISIBLE);
                    }

                    if(var48 != null) {
                        var48.setVisibility(View.VISIBLE);
                    }

                    if(var49 != null) {
                        var49.setText(this.trackInfoYear);
                        var49.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(var46 != null) {
                        var46.setVisibility(View.GONE);
                    }

                    if(var48 != null) {
                        var48.setVisibility(View.GONE);
                    }

                    if(var49 != null) {
                        var49.setVisibility(View.GONE);
                    }
                }

                View var38 = this.trackInfoView.findViewById(+R.id.shoutcast_heading);
                View var50 = this.trackInfoView.findViewById(+R.id.shoutcast_line);
                TextView var51 = (TextView)this.trackInfoView.findViewById(+R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(var38 != null) {
                        var38.setVisibility(View.VISIBLE);
                    }

                    if(var50 != null) {
                        var50.setVisibility(View.VISIBLE);
                    }

                    if(var51 != null) {
                        var51.setText(this.trackInfoShoutcast);
                        var51.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(var38 != null) {
                        var38.setVisibility(View.GONE);
                    }

                    if(var50 != null) {
                        var50.setVisibility(View.GONE);
                    }

                    if(var51 != null) {
                        var51.setVisibility(View.GONE);
                    }
                }

                View var40 = this.trackInfoView.findViewById(+R.id.description_heading);
                View var53 = this.trackInfoView.findViewById(+R.id.description_line);
                TextView var54 = (TextView)this.trackInfoView.findViewById(+R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (var40 != null) {
                        var40.setVisibility(View.VISIBLE);
                    }

                    if (var53 != null) {
                        var53.setVisibility(View.VISIBLE);
                    }

                    if (var54 != null) {
                        var54.setText(trackInfoDescription);
                        var54.setVisibility(View.VISIBLE);
                        final ScrollView var55 = (ScrollView) trackInfoView.findViewById(+R.id.scrollview);
                        if (var55 != null) {
                            // The saved scroll offset is applied after layout, since scrolling
                            // before the text is measured would be lost.
                            var55.post(new Runnable() {
                                @Override
                                public final void run() {
                                    var55.scrollTo(0, Audio542565.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(var40 != null) {
                        var40.setVisibility(View.GONE);
                    }

                    if(var53 != null) {
                        var53.setVisibility(View.GONE);
                    }

                    if(var54 != null) {
                        var54.setVisibility(View.GONE);
                    }
                }
            }

        } else if(id == 3) {
            final AudioItem var14 = this.pendingTrackInfo;
            if(var14 != null) {
                // Live streams fetch stream metadata; an item whose uri equals the last remembered
                // status shows its info without a new request.
                if(var14.source.isLive()) {
                    if(this.isNewStatus(var14.uri)) {
                        this.pendingTrackInfo = var14;
                        TrackInfoTask.ResultListener metadataCallback = new Audio542565StreamInfoListener(this, var14);
                        TrackInfoLoader metadataTask = new TrackInfoLoader(metadataCallback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{var14.uri});
                        return;
                    }

                    this.showTrackInfo(var14, ShoutcastInfo.empty());
                    return;
                }

                this.pendingTrackInfo = var14;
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
                                    // An empty tag title falls back to the item's own title.
                                    Audio542565.this.trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : var14.title;
                                    Audio542565.this.trackInfoArtist = info.artist;
                                    Audio542565.this.trackInfoAlbum = info.album;
                                    Audio542565.this.trackInfoYear = info.year;
                                    Audio542565.this.trackInfoShoutcast = "";
                                    Audio542565.this.trackInfoDescription = var14.description;
                                    Audio542565.this.trackInfoScrollY = 0;
                                    Audio542565.this.showingTrackInfo = true;
                                    Audio542565.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset files are opened from the playlist folder when one is set, otherwise from
                // the asset root.
                if(var14.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String var16 = var14.uri;
                        String var17 = this.playlist != null ? this.playlist.folder : null;
                        String var18;
                        if(var17 != null && !"".equals(var17)) {
                            var18 = var17 + "/" + var16;
                        } else {
                            var18 = var16;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(var18)});
                        return;
                    } catch (IOException var19) {
                        var19.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfo = null;
                        if(handler != null) {
                            // Show the track info without tags when the asset cannot be opened.
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio542565.this.removeDialog(3);
                                    Audio542565.this.applyTrackResult(var14, ShoutcastInfo.empty());
                                    Audio542565.this.trackInfoScrollY = 0;
                                    Audio542565.this.showingTrackInfo = true;
                                    Audio542565.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                FileInfoTask shoutcastTask = new FileInfoTask(callback);
                trackInfoTask = shoutcastTask;
                shoutcastTask.execute(new String[]{var14.uri});
                return;
            }

            // With no pending item the progress dialog is simply removed.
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
        String shoutcastText;
        if(result != null && result != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // The now playing text goes below the title after a blank line; a result equal to
            // TrackResult.empty() keeps the plain title.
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
                    // Remembers this uri so the next request for the same stream skips the
                    // metadata fetch.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean previousRepeatingPlaylist;
            Playlist var9;
            if ("com.brirenex.laguikon.Audio542565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the loaded playlist replaces this.playlist, so it reflects
                // whether the service had no list or the previous one.
                previousRepeatingPlaylist = Audio542565.this.audioService != null && (Audio542565.this.audioService.getPlaylist() == null || Audio542565.this.audioService.getPlaylist().isSameAs(Audio542565.this.playlist));
                Playlist.RepeatMode var11 = Audio542565.this.getRepeatMode();
                Playlist.ShuffleMode var10 = Audio542565.this.getShuffleMode();
                var9 = Audio542565_PlaylistManager.getLoadedPlaylist();
                if (var9 != null) {
                    Audio542565.this.playlist = var9;
                    // The saved modes are reapplied because the loaded playlist carries the ones
                    // stored in its file.
                    Audio542565.this.playlist.repeatMode = var11;
                    Audio542565.this.playlist.shuffleMode = var10;
                    Audio542565.this.updatePlaylistCounts(Audio542565.this.playlist);
                    Audio542565.this.setupPlaylistList();
                    Audio542565.this.updateShuffleIndicator(Audio542565.this.getShuffleMode());
                    Audio542565.this.updateRepeatIndicator(Audio542565.this.getRepeatMode());
                    Audio542565.this.savePlaylist();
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
                Audio542565.this.expandPlaylist();
            } else if ("com.brirenex.laguikon.Audio542565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                previousRepeatingPlaylist = Audio542565.this.audioService != null && (Audio542565.this.audioService.getPlaylist() == null || Audio542565.this.audioService.getPlaylist().isSameAs(Audio542565.this.playlist));
                Playlist.RepeatMode var5 = Audio542565.this.getRepeatMode();
                Playlist.ShuffleMode var4 = Audio542565.this.getShuffleMode();
                var9 = Audio542565_PlaylistManager.getLoadedPlaylist();
                if (var9 != null) {
                    Audio542565.this.playlist = var9;
                    Audio542565.this.playlist.repeatMode = var5;
                    Audio542565.this.playlist.shuffleMode = var4;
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {

            String var3 = intent.getAction();

            // Broadcasts about another playlist are ignored so this screen shows only its own
            // playback.
            if(!Audio542565.this.isPlayingCurrentPlaylist()) {
                return;
            }


            if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(var3)) {
                String stateName = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
                intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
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
                        Audio542565 var7 = Audio542565.this;
                        SeekBar var8 = var7.seekBar;
                        if (var7.seekBar == null) {
                            var7 = Audio542565.this;
                            var8 = var7.seekBar = (SeekBar) Audio542565.this.findViewById(R.id.seekbar);
                        }

                        if (var8 != null) {
                            var8.setProgress(0);
                        }

                        Audio542565.this.setCurrentTimeText("0:00");
                        Audio542565.this.updatePlayPauseButtons(false);
                        Audio542565.this.stopBlinking();
                        if (Audio542565.this.statusText != null && !Audio542565.this.statusText.equals(Audio542565.this.getString(R.string.no_track))) {
                            Audio542565.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio542565.this.updatePlayerControls();
                        Audio542565.this.updatePlayPauseButtons(true);
                        Audio542565.this.stopBlinking();
                        break;
                    case Paused:
                        Audio542565.this.updatePlayPauseButtons(false);
                        if (Audio542565.this.blinker != null) {
                            Audio542565.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter var6 = Audio542565.this.playlistView.getAdapter();
                if (var6 != null) {
                    var6.notifyDataSetChanged();
                }
            } else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(var3)) {
                if (Audio542565.this.seekBar != null) {
                    int position = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
                    Audio542565.this.seekBar.setProgress(position);
                    Audio542565.this.setCurrentTimeText(TimeFormatterFormat(position));
                }
            } else {
                String var11;
                if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(var3)) {
                    var11 = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
                    if (var11 != null && var11.length() != 0) {
                        // After a stop, new now playing text clears the title instead of showing
                        // stale text.
                        if (Audio542565.this.audioService != null && Audio542565.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio542565.this.statusText != null && !Audio542565.this.statusText.equals(Audio542565.this.getString(R.string.no_track))) {
                            var11 = "";
                        }
                    } else {
                        var11 = Audio542565.this.getString(R.string.no_track);
                    }

                    Audio542565.this.setTrackTitle(var11);
                } else if ("com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(var3)) {
                    ;
                } else if ("com.brirenex.laguikon.broadcast.ERROR".equals(var3)) {
                    var11 = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
                    if (var11 != null) {
                        Audio542565.this.setTrackTitle(var11);
                    }
                }
            }

        }
    }
}
