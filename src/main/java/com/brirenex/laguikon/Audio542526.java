/*
 * Shows a playlist of audio tracks in a RecyclerView with a transport bar (play, pause, stop,
 * previous, next, shuffle, repeat and a seek bar), and drives playback through a bound
 * AudioService. onStart binds the audio and cache services and registers local receivers for
 * playback, ringtone and playlist-manager broadcasts; onStop releases all of these again. The
 * playlist is either built directly from resource arrays or, when expandable, loaded or expanded
 * by Audio542526_PlaylistManager in a service, which hands it back through its static
 * current-playlist slot and a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Long-press menu
 * actions cover track info dialogs, setting a track as ringtone, notification or alarm sound
 * behind permission steps, sharing, and cache commands. Shuffle and repeat modes are stored in
 * SharedPreferences and applied to both this screen's playlist and the service's.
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

public class Audio542526 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of the class; isParentReachable asks it whether a parent screen can
     * be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int toolbarColor;
	/**
	 * Playlist index to start automatically, or -1 for none. It is read from the launching intent
	 * only on a fresh create. It is then consumed and reset to -1 by whichever of
	 * onServiceConnected and refreshList first has both a playlist and a service.
	 */
	private int autoPlayTrackIndex;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner is requested before the refresh menu item exists, so
	 * onCreateOptionsMenu can start it once the item is found. It is saved in the instance state,
	 * so a pending spinner survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it ends up true only for an
	 * expandable playlist.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private boolean labelVisible;
    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
	private PlayerType playerType;
	private String statusText;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    private int rotation;
	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding is set as soon as bindService
	 * is called, so onStart does not issue a second bind while the first is still connecting.
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private AudioService audioService;
    private CacheBinding pendingAudioHandle;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
    /**
     * Holds the long-press request across a permission prompt or the system write-settings screen.
     * The code is 1 for ringtone, 2 for notification or 3 for alarm, and the type is the playlist
     * index it applies to. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingRequestType;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private Toast toastView;
	/**
	 * True while the track info dialog is open. It is saved in the instance state, so a recreated
	 * onCreate passes a zero max age when it loads the playlist.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	int trackInfoScrollY;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask pendingInfoTask;
	/**
	 * Compared by isNewErrorHtml against a live item's URL; a match skips the network fetch and
	 * shows an info dialog with empty stream info. Saved and restored under the "LastBad7Html"
	 * key.
	 */
	volatile String lastBadHtml;
	int appNameResId;
	private int primaryColor;
	private int iconColor;
    private final Handler handler;
	private static boolean enabled = true;

	/**
	 * Lower-cases the fixed type name and appends "_event", giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542526_activity_title);
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean isParentReachable() {
		return Audio542526.sharedHelper.isReachable(this, "material");
    }

	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets the sentinels that the lifecycle methods test. -1 marks no auto-play track, no pending
     * permission request, an unresolved app-name resource and an unknown rotation. Every menu flag
     * starts enabled and the player type starts as STREAM.
     */
    public Audio542526() {
        retainingInstance = false;
		trackTitleText = null;
		appNameResId = -1;
        playerType = PlayerType.STREAM;
		labelVisible = false;
        autoPlayTrackIndex = -1;
		ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        pendingRequestCode = -1;
        pendingRequestType = -1;
        toastView = null;
        // Placeholder colours; applyToolbarColors, called at the end of onCreate, replaces both
        // before any control is tinted.
        primaryColor = -536870913;
        iconColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        // Created during construction, so the handler is tied to the looper of the thread that
        // builds the activity. The dialog code posts dialog removal and display through it.
        handler = new Handler();
        rotation = -1;
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio542526_activity_title);
		// The transport bar lives in a ViewStub. An inflated id of NO_ID keeps whatever id the
		// inflated layout declares, and the stub is hidden if inflation yields nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility later. Each button is null-checked, since findViewById returns null for an id
		// that is absent from the layout.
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
		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size. The
		// LinearLayoutManager is kept in a field because saveListScroll and restoreListScroll read
		// and set the first visible row through it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks the app-name resource as not yet resolved. The share actions use it when they
		// have no track text.
		if (appNameResId == -1) {
			appNameResId = ActivityStringHelper.getAppNameResId(this);
		}
		boolean showingTrackInfoBeforeRecreating = false;
		// Restores the track-info, refresh and title state written by onSaveInstanceState. A
		// pending track-info request also counts as showing info, which makes the playlist load
		// below use a zero max age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfoBeforeRecreating = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingTrackInfoBeforeRecreating = true;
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
		}
		// Extras are honoured only on a fresh create, so after a rotation the auto-play track is
		// not started a second time.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared on every create. Only onServiceConnected and refreshList read it.
		autoPlayPending = false;
        // When the playlist manager is idle, the playlist is set up now. An expandable playlist is
        // loaded asynchronously from the saved JSON file, and the result comes back as a
        // broadcast. Otherwise the playlist is built synchronously from the four resource arrays
        // and shown at once.
        if (!Audio542526_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio542526_track_types,
					R.array.Audio542526_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
                long maxAgeMillisecs;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. A zero age is passed instead when
				// track info was showing before recreation; how the age is applied is left to the
				// playlist manager.
				if (!showingTrackInfo && !showingTrackInfoBeforeRecreating) {
					maxAgeMillisecs = 86400000L;
				}
				else {
					maxAgeMillisecs = 0L;
				}
				loadPlaylist(maxAgeMillisecs);
			}
			else {
				// Shuffle and repeat come from the stored preferences. The key
				// "Audio542526/playlist_7", the AUTOMATIC source and the class-name id are the
				// same values that expandPlaylist gives its playlist.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio542526/playlist_7";
				Playlist.PlaylistExpander tracks = builder.withTracks(this, R.array.Audio542526_track_files,
						R.array.Audio542526_track_titles, R.array.Audio542526_track_descriptions,
						R.array.Audio542526_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		}
		else {
			// The manager is already loading or expanding, so its broadcast will deliver the
			// playlist. Only on a fresh create are the expandable and refresh flags recomputed
			// here, because a recreated activity restored them above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio542526_track_types,
						R.array.Audio542526_track_files);
                needRefreshAction = playlistExpandable;
			}
			// Restarts the refresh spinner for an expansion that was already under way when the
			// activity was created.
			if (Audio542526_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The display rotation is recorded; it stays -1 if no default display is returned.
			rotation = display.getRotation();
		}
        // -1 asks applyToolbarColors to take its colours from the toolbar theme rather than from
        // an explicit value.
        applyToolbarColors(-1);
	}

	@Override
    protected void onToolbarSwatchReady(int bgColor, int primaryColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout masterContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (masterContainer != null) {
                masterContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(primaryColor);
	}

	@Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
    public void onStart() {
		super.onStart();
        // Read on every start, so a change made elsewhere takes effect when the user returns to
        // this screen.
        playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
			Intent intent = new Intent("com.brirenex.laguikon.audio.action.START", null, this,
					AudioService.class);
            // The service intent carries the START action and player type 0. BIND_AUTO_CREATE
            // creates the service if it is not already running.
            intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound independently of the audio service; cacheServiceConnection sets cacheServiceBound
		// when it connects.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
		// reach these receivers.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.brirenex.laguikon.broadcast.STATE_CHANGED");
			filter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
			filter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
			filter.addAction("com.brirenex.laguikon.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
        // Results from SetRingtoneService: a ringtone was set, or an error occurred.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
		// Playlist manager results: loaded, not loaded, saved, expanded, or an error with a
		// status.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.brirenex.laguikon.Audio542526.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brirenex.laguikon.Audio542526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brirenex.laguikon.Audio542526.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brirenex.laguikon.Audio542526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brirenex.laguikon.Audio542526.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// While audioService is still null, as on a fresh start before the asynchronous bind
		// completes, this shows the idle state; onServiceConnected calls it again once the service
		// is connected.
		updatePlayerControls();
    }

	/**
	 * Asks the playlist manager service to load the playlist saved as Audio542526_playlist.json.
	 * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
	 * fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.brirenex.laguikon.Audio542526.PlaylistManager.action.LOAD", null, this,
                Audio542526_PlaylistManager.class);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542526_playlist.json");
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
            updatePlayerControls();
            // Resumes the blinking elapsed time if the service is paused on this screen's
            // playlist.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles the two playlists. A service without a playlist, or with an empty one,
            // takes this screen's list without auto-start. A service already holding the same list
            // supplies its own instance, which carries the live current index and state, to this
            // screen and to the adapter. A service playing some other list is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    final Playlist playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        audioService.setPlaylist(Audio542526.this.playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else {
                        if (Audio542526.this.playlist.isSameAs(playlist)) {
                            Audio542526.this.playlist = playlist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                PlaylistAdapter adapter = (PlaylistAdapter) a;
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }
                    // A requested auto-play track takes precedence over a pending auto-play of the
                    // first track. Both are cleared afterwards, so each fires once.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
			// The icons reflect the stored modes now that the service can supply a fallback.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
        }

		@Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// On each connection, points the cache service at the shared audio_cache.dat file and
		// passes this screen's Audio542526_cache.dat to mergeAndDelete.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio542526_cache.dat");
        }

		@Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingAudioHandle = null;
        }
    };

	/**
	 * A cached file counts only when the cache service is bound, the name is non-empty, and a file
	 * exists at the item path the service reports.
	 */
	private boolean isCachedFileAvailable(String localFilename) {
		return audioCacheService != null && localFilename != null && localFilename.length() > 0
				&& new File(audioCacheService.getItemPath(localFilename)).exists();
	}

	/**
	 * Background pass over every track of the playlist that reconciles its cache entry with the
	 * cache settings and with the player's state. It returns Boolean true when any entry changed,
	 * so onPostExecute can redraw the list. The activity field must be set before execute, because
	 * doInBackground reads it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio542526 activity;

		@Override
        protected Object doInBackground(Object[] params) {
			if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    // keepFiles says whether caching is enabled. resumeFiles says whether queued
                    // downloads should be requested again.
                    boolean keepFiles = CacheSettings.isCacheEnabled();
                    boolean resumeFiles = CacheSettings.isAutoDownload();
                    CacheItem.CacheState playerState;
                    if (activity.audioService != null) {
                        // When the service is playing another list, currentTrack is
                        // AudioItem.empty(), so isCurrentTrack is false for every item of this
                        // one.
                        boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                        AudioItem currentTrack = currentPlaylist ? activity.audioService.getCurrentItem()
                                : AudioItem.empty();
                        boolean changed = false;
                        int count = activity.playlist.size();
                        // The loop also stops early once the task is cancelled; onStop cancels it.
                        for (int i = 0; i < count && !isCancelled(); ++i) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.uri;
                                boolean isCurrentTrack = AudioItem.areSame(item, currentTrack);
                                if (activity.audioCacheService.isItemInCache(url)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                    boolean keepThisFile;
                                    // A pinned entry stays pinned only while caching is on and its
                                    // file still exists; otherwise the flag is cleared. For
                                    // example, with caching switched off and the file still on
                                    // disk, keepFiles is false and the entry is unpinned.
                                    if (cacheItem.pinned) {
                                        keepThisFile = keepFiles && activity.isCachedFileAvailable(cacheItem.filename);
                                        if (!keepThisFile) {
                                            activity.audioCacheService.setItemFlag(url, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        keepThisFile = keepFiles && activity.isCachedFileAvailable(cacheItem.filename);
                                        if (keepThisFile) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemState(url,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                    playerState = cacheItem.state;
                                    // Queued entries are requested again when auto-download is on,
                                    // skipping live sources and items that are not downloadable.
                                    if (resumeFiles && playerState == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.source.isLive()) {
                                            activity.audioCacheService.requestDownload(item.uri);
                                        }
                                    } else if ((playerState == CacheItem.CacheState.PLAYING
                                            || playerState == CacheItem.CacheState.STREAMING)
                                            && (!currentPlaylist || !isCurrentTrack)) {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                                // The service's current track gets STREAMING, PLAYING or PAUSED
                                // from the player, whether or not it already had a cache entry. A
                                // stopped player leaves that entry unchanged.
                                if (currentPlaylist && isCurrentTrack) {
                                    boolean playerPlaying = activity.audioService.isPlaying();
                                    boolean playerStreaming = false;
                                    boolean playerPaused = false;
                                    // isStreaming is consulted only while the player is playing,
                                    // so STREAMING takes precedence over PLAYING.
                                    if (playerPlaying) {
                                        if (activity.audioService.isStreaming()) {
                                            playerStreaming = true;
                                        }
                                    } else {
                                        playerPaused = activity.audioService.isPaused();
                                    }
                                    if (playerStreaming) {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else if (playerPlaying) {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    } else if (playerPaused) {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        return changed;
                    } else {
                        // Without a service, the same pin and unpin rules apply, but playback
                        // states are left untouched.
                        boolean changed = false;
                        int count = activity.playlist.size();
                        for (int i = 0; i < count && !isCancelled(); ++i) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.uri;
                                if (activity.audioCacheService.isItemInCache(url)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                    if (cacheItem.pinned) {
                                        boolean keepThisFile = keepFiles
                                                && activity.isCachedFileAvailable(cacheItem.filename);
                                        if (keepThisFile) {
                                            continue;
                                        }
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keepThisFile = keepFiles
                                                && activity.isCachedFileAvailable(cacheItem.filename);
                                        if (keepThisFile) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemState(url,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                        return changed;
                    }
                } else {
                    AudioCacheService service = activity.audioCacheService;
                }
			}
			return false;
        }

		@Override
        protected void onPostExecute(Object result) {
            // doInBackground returns false when there is no playlist or no cache service. The list
            // is redrawn only after a non-cancelled pass that changed something.
            boolean changed = (Boolean) result;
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
     * Publishes the playlist through the manager's static current-playlist slot before starting
     * the SAVE action, so the service has the object to write to Audio542526_playlist.json.
     */
    private void savePlaylist() {
		Intent intent = new Intent("com.brirenex.laguikon.Audio542526.PlaylistManager.action.SAVE", null, this,
                Audio542526_PlaylistManager.class);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542526_playlist.json");
		Audio542526_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a newly loaded playlist to the audio service, keeping its current track if it is the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new list. A service with no playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				// matches is checked against the playlist field, which both callers have already
				// set to newPlaylist. When there is no match and the service's list is not the
				// same playlist as the new one, the method returns and leaves the service on its
				// own list.
				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Carries the service's current track across. If the service list's current
					// index is unset, or points at an item other than the one playing, the playing
					// item is looked up in the new list, first as an item and then by URI. For
					// example, an item playing at index 4 of the old list that sits at index 6 of
					// the new one gives trackIndex 6.
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							trackIndex = newPlaylist.indexOf(currentAudioItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(currentAudioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, or one out of range for the new list, leaves the new list's
					// current index as it was.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's playback state whenever the service had a
				// playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			// As in every other place where this class hands the service a playlist, startIndex is
			// reset to 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// Blinks the elapsed time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick shows the label if labelVisible is true and hides it otherwise, then flips the
		// flag, so the elapsed time alternates between shown and hidden.
		@Override
		public final void run() {
            if (currentTimeText != null) {
                int visibility;
                if (labelVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeText.setVisibility(visibility);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Stopping mid-cycle could leave the label hidden, so it is forced visible. Before
     * currentTimeText has been looked up, nothing happens.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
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
			// Every broadcast is ignored while the service plays a different playlist, so these
			// controls follow only this screen's list.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			String text;
			if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant, because Enum.valueOf throws
                // for a null or unknown name.
                String state = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
				intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
                        // Preparing takes the title from the service, shows the pause button,
                        // stops the blink and resets the position to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
						stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
						setCurrentTime("0:00");
						break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Paused shows the play button and starts blinking the elapsed time.
						updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
						break;
					case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
                        // The title is blanked unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                            setTrackTitle(text);
                        }
						break;
					default:
						break;
				}
                // Rows are redrawn after any state change so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
			else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is used directly as seek bar progress, so it shares units
                // with the maximum that updatePlayerControls takes from getDuration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
			}
			else if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the no-track string. While the service is
                // stopped, a new text is blanked unless the title currently shows the no-track
                // string.
                text = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a null message is ignored.
                String message = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
				if (message != null) {
                    setTrackTitle(message);
                }
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED take the new playlist from the manager's static slot, reapply the stored
	 * shuffle and repeat modes, hand the list to the service through syncServicePlaylist, and
	 * redraw. They differ in saving and in spinner handling.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.laguikon.Audio542526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the previous list. It is false only when a service exists and has no playlist or
                // the same one, which also guarantees audioService is non-null where the value is
                // negated below.
                boolean differentAudioPlaylist = audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));
                // The stored preferences take precedence over whatever modes the loaded list
                // carries.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist audioPlaylist = Audio542526_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back at once through savePlaylist.
                    savePlaylist();
                    // A service on the previous list, or on none, is switched to the new instance
                    // even when syncServicePlaylist returned early.
                    if (!differentAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerControls();
                    // Resumes blinking when playback of this list is paused.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.brirenex.laguikon.Audio542526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.brirenex.laguikon.Audio542526.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without a save, because expandPlaylist asked
                // the manager to save after expanding. The spinner stops here whether or not a
                // list arrived.
                boolean differentAudioPlaylist = audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist audioPlaylist = Audio542526_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (!differentAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.brirenex.laguikon.Audio542526.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.brirenex.laguikon.Audio542526.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect: it ends the spinner. The status
                // string must name a PlaylistStatus constant, or valueOf throws.
                String statusString = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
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
	 * Seeds the manager's static slot with a playlist built without withTracks, carrying the key,
	 * source, modes and id. It then asks the manager service to expand that playlist from the four
	 * resource arrays and save it afterwards, and starts the spinner. PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status ends the spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.brirenex.laguikon.Audio542526.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio542526_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio542526/playlist_7";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio542526_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio542526_track_files);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio542526_track_titles);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio542526_track_descriptions);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio542526_track_types);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542526_playlist.json");
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Binds the playlist to the adapter, creating the adapter on first use with this activity as
	 * its click and context-menu listener, and restores the scroll position. With a service bound,
	 * it then performs any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        if (recyclerAdapter == null) {
            recyclerAdapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio542526);
            recyclerView.setAdapter(recyclerAdapter);
        }
		else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerAdapter;
            adapter.setPlaylist(playlist);
		}
		restoreListScroll();
		if (playlist != null) {
			if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    final Playlist playlist = audioService.getPlaylist();
                    // differentAudioPlaylist here holds the result of isSameAs, so it is true when
                    // both lists are the same. The track starts when the service is stopped, or
                    // when it is paused on some other list. For example, a service paused on this
                    // same list gives true, !true is false, and the service stays paused.
                    boolean differentAudioPlaylist = this.playlist.isSameAs(playlist);
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !differentAudioPlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // The requested track is cleared even when it was not played.
                    autoPlayTrackIndex = -1;
                }
                else if (autoPlayPending) {
                    final Playlist playlist = audioService.getPlaylist();
                    boolean differentAudioPlaylist = this.playlist.isSameAs(playlist);
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !differentAudioPlaylist)) {
                        playTrack(0);
                    }
                }
                else {
                    return;
                }
                // Reached only through one of the two auto-play branches.
                autoPlayPending = false;
            }
		}
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
	public void onPause() {
		super.onPause();
		// Saving on every pause records the first visible row and the current track for
		// restoreListScroll, including just before a recreation.
		saveListScroll();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning from a stop refreshes an expandable list according to the manager's last
		// status. EXPANDED expands again from resources, SAVED reloads the file with a one-day max
		// age, and any other status does nothing. Ads are refreshed as well.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio542526_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * The mode preferences live in a named file; the scroll position uses getPreferences, which is
	 * private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
                "com.brirenex.laguikon.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			// Falls back to SEQUENTIAL when nothing is stored. valueOf throws if the stored string
			// is not a constant name.
			String modeAsString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeAsString);
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			String modeAsString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeAsString);
		}
		return mode;
	}

	/**
	 * loadShuffleMode returns null only when the prefs object is null, since the lookup otherwise
	 * has a default. In that case the playlist's mode, the service's mode and SEQUENTIAL are tried
	 * in turn.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same fallback order as getShuffleMode, ending at OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Scrolls to the row saved by saveListScroll, or to the top when nothing was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int itemIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(itemIndex);
			}
		}
	}

	private void saveListScroll() {
		if (layoutManager != null) {
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is completely visible; it is stored as 0.
			itemIndex = itemIndex == RecyclerView.NO_POSITION ? 0 : itemIndex;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemIndex);
                    // The playback state and current index are stored with the scroll position
                    // whenever a playlist exists. commit writes synchronously.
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
		// The keys mirror those read in onCreate. The pending track item is stored only when it is
		// set, so its absence reads back as null.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while the track info dialog is showing;
		// otherwise no offset is written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();
        if (playlistExpandable) {
            if (!Audio542526_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
		if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
		if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
		// Cached views are dropped so they are looked up again. The null seekBar also ends the
		// progressUpdater loop at its next tick.
		trackTitleText = null;
		seekBar = null;
		stopBlinking();
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingTrackItem = null;
        audioService = null;
		super.onDestroy();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code of the write-settings screen opened by
            // requestWriteSettingsPermission. If writing is now allowed, the saved request resumes
            // through checkPermissionThenSetAs; otherwise it is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        checkPermissionThenSetAs(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * True only when a service is bound and its playlist is the same as this screen's; most
	 * control updates depend on this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Brings the transport bar in line with the service, looking up the seek bar on each call so
	 * it works again after onStop cleared it. With the service on this list, the bar is enabled
	 * and scaled to the track duration, the position and both times are shown, and the progress
	 * loop starts while playing. Otherwise the bar is disabled and the screen reads 0:00 with no
	 * track.
	 */
	private void updatePlayerControls() {
		int duration;
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is taken from the service only when none has been set, or when it
					// shows the no-track text, so an error message set by the receiver stays
					// visible.
					if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else if (statusText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else if (statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
					String s;
					// A position or duration of -1 is shown as 0:00.
					if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        s = TimeFormatter.format(currentPosition);
					}
					else {
						seekBar.setProgress(0);
						s = "0:00";
					}
					setCurrentTime(s);
                    int duration1 = audioService.getDuration();
                    if (duration1 != -1) {
                        s = TimeFormatter.format(duration1);
                    }
                    else {
                        s = "0:00";
                    }
					setTotalTime(s);
					// The updater re-posts itself every 1000 ms for as long as the service keeps
					// playing.
					if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
				}
				else {
					seekBar.setProgress(0);
				}
				// Only drags by the user seek, so progress set by code does not feed back into the
				// service. The elapsed time follows the drag even when the service is on another
				// list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
			}
			else {
				// Idle layout for the case where the service is missing or plays another list.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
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
	 * Ticks once per second while the service plays: it copies the service position into the seek
	 * bar and elapsed time, then re-posts itself. The loop ends when playback stops, audioService
	 * is null, or onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					String s;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						s = TimeFormatter.format(currentPosition);
					}
					else {
						seekBar.setProgress(currentPosition);
						s = "0:00";
					}
					setCurrentTime(s);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
			}
		}
	};

	private void setTrackTitle(String s) {
		// statusText keeps the last title even when the view is missing. It is saved in the
		// instance state and compared against the no-track string by the receivers and
		// updatePlayerControls.
		statusText = s;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(s);
		}
	}

	private void setCurrentTime(String s) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(s);
		}
	}

	private void setTotalTime(String s) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(s);
		}
	}

	/**
	 * Builds the share text for an item. A titled item gives the title followed, in parentheses,
	 * by whichever of album, artist and year are non-empty, and a remote item then gets its URI
	 * appended. An item without a title uses its URI alone. For example, title "Song", no album,
	 * artist "Ann" and year "1999" give "Song (Ann, 1999)". The result is always passed through
	 * the listening_to format.
	 */
	private String getListeningText(AudioItem item) {
		String s = "";
		if (item != null) {
			String filename = item.uri;
			String title = item.title;
			if (title != null) {
				if (title.length() > 0) {
					String album = item.album;
					String artist = item.artist;
					// The local named shoutcast holds the item's year field.
					String shoutcast = item.year;
					boolean haveAlbum = album != null ? album.length() > 0 : false;
					boolean haveArtist = artist != null ? artist.length() > 0 : false;
					boolean haveShoutcast = shoutcast != null ? shoutcast.length() > 0 : false;
					if (haveAlbum || haveArtist || haveShoutcast) {
						s = title + " (";
						if (haveAlbum) {
							s += album;
							if (haveArtist) {
								s += ", " + artist;
							}
							if (haveShoutcast) {
								s += ", " + shoutcast;
							}
						}
						else {
							if (haveArtist) {
								s+= artist;
								if (haveShoutcast) {
									s += ", " + shoutcast;
								}
							}
							else if (haveShoutcast) {
								s += shoutcast;
							}
						}
						s += ")";
					}
					else {
						s = title;
					}
                    if (item.isRemote()) {
						if (s.length() > 0) {
							s += " ";
						}
						s += item.uri;
					}
				}
				else if (filename != null && filename.length() > 0) {
					s = item.uri;
				}
			}
			else if (filename != null && filename.length() > 0) {
				s = item.uri;
			}
		}
		// An item with no title and no URI, or a null item, is formatted with an empty string.
		return getString(R.string.listening_to, s);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater inflater;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						 showingTrackInfo = false;
					}
				}).create();
				break;
			case GET_TRACK_INFO_DIALOG_ID:
				// Indeterminate progress shown while track info is fetched. Cancelling it cancels
				// the task, clears the pending item and removes the dialog, so the next request
				// builds a fresh one.
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					 @Override
					 public void onCancel(DialogInterface dialog) {
						 if (pendingInfoTask != null) {
							 pendingInfoTask.cancel(true);
							 pendingInfoTask = null;
							 pendingTrackItem = null;
							 removeDialog(GET_TRACK_INFO_DIALOG_ID);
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
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// Nothing is filled unless the info is flagged as showing and its view exists.
				boolean trackInfoShown = showingTrackInfo && trackInfoView != null;
				if (trackInfoShown) {
					TextView trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackInfoTitleText != null) {
						trackInfoTitleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// The same show-or-hide pattern repeats below for album, year, shoutcast and
					// description.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the description has been laid
							// out, restoring the offset saved in onSaveInstanceState.
							// showTrackInfoDialog sets the offset to 0 for a new request.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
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
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case GET_TRACK_INFO_DIALOG_ID:
				// The fetch starts on prepare, so a progress dialog shown again after recreation
				// restarts the fetch for the restored item.
				final AudioItem item = pendingTrackItem;
				boolean waitingForTrackInfo = item != null;
				if (waitingForTrackInfo) {
					// For a live item, TrackInfoLoader queries the stream URL unless the URL
					// equals lastBadHtml; in that case the info dialog opens at once with empty
					// stream info.
					if (item.source.isLive()) {
						String url = item.uri;
						if (isNewErrorHtml(url)) {
							pendingTrackItem = item;
							TrackInfoTask.ResultListener trackInfoHandler = new Audio542526StreamInfoListener(this, item);
							TrackInfoLoader loader = new TrackInfoLoader(trackInfoHandler);
							pendingInfoTask = loader;
							loader.execute(new String[] {
                                    url
                            });
						}
						else {
							showTrackInfoDialog(item, ShoutcastInfo.empty());
						}
					}
					else {
						// Non-live items have their info read from an asset or from a file, and
						// the listener receives the result.
						pendingTrackItem = item;
						TrackInfoListener trackInfoHandler = new Audio542526TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(trackInfoHandler);
							pendingInfoTask = task;
							try {
								String assetFilename = item.uri;
								// Assets are read from the playlist's folder when one is set. For
								// example, folder "music" and URI "a.mp3" open "music/a.mp3".
								String audioFolderId = playlist != null ? playlist.folder : null;
								if (audioFolderId != null && !"".equals(audioFolderId)) {
									assetFilename = audioFolderId + "/" + assetFilename;
								}
								AssetFileDescriptor assetInfo = getAssets().openFd(assetFilename);
								task.execute(new AssetFileDescriptor[] { assetInfo });
							}
							catch (IOException e) {
								// An asset that cannot be opened clears the request and removes
								// the progress dialog. The removal is posted so it runs after
								// onPrepareDialog has returned.
								e.printStackTrace();
								pendingInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
						}
						else {
							FileInfoTask task = new FileInfoTask(trackInfoHandler);
							pendingInfoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				}
				else {
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed.
					if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
				}
				break;
		}
    }

    /**
     * Takes fetched stream info or ShoutcastInfo.empty(). The pending request is cleared at once.
     * Then, on the handler, the progress dialog is removed, the trackInfo fields are filled and
     * the info dialog is shown.
     */
    void showTrackInfoDialog(final AudioItem item,
                             final ShoutcastInfo info) {
		pendingInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    String trackTitle = "";
                    // With real stream info, the current song is added after a blank line beneath
                    // the item title. The shoutcast section lists, one per line, the online
                    // status, current and unique listeners, peak, maximum and bitrate.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + nl + nl + info.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }
                        String shoutcast = "";
                        String status = getString(info.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += status + nl;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + nl;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoTitle = trackTitle;
                        trackInfoShoutcast = shoutcast;
                    }
                    else {
                        trackTitle = item.title;
                        trackInfoTitle = trackTitle;
                        trackInfoShoutcast = "";
                    }
                    // Tag fields are cleared because this path carries no tag data. The
                    // description comes from the item, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewErrorHtml(item.uri);
                }
            });
        }
	}

    /**
     * True when the URL is non-null and differs from lastBadHtml. A null URL gives false, so a
     * live item with no URL never starts a fetch.
     */
    private boolean isNewErrorHtml(String html) {
		boolean haveNewErrorHtml;
        if (html != null) {
            haveNewErrorHtml = !html.equals(lastBadHtml);
        } else {
            haveNewErrorHtml = false;
        }
		return haveNewErrorHtml;
	}

    /**
     * Ids shared by showDialog, removeDialog and the create and prepare switches.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Starts SetRingtoneService for the track at itemId with the given RingtoneManager type.
	 * Before that it checks, in order, that external storage is mounted, that a playlist exists,
	 * that the index is valid, that the item is not live, and that a ringtone is set only on a
	 * device with telephony. Each failed check shows a long toast instead.
	 */
	private void setAsRingtone(int itemId, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
				if (item != null) {
					if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
					else {
                        boolean abortSettingRingtone = !hasTelephony()
                                && type == RingtoneManager.TYPE_RINGTONE;
                        if (abortSettingRingtone) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", item);
                            String folderId = playlist.folder;
                            intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", folderId);
                            intent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
				else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
			else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
		else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
	}

	/**
	 * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so the result
	 * stays true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
		return canWrite;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The first argument is the long-press action (1 ringtone, 2 notification, 3 alarm); the
	 * second, named type, carries the playlist index, and both are saved as pending. Without
	 * storage permission, a rationale dialog or the system prompt follows, with the action number
	 * doubling as the permission request code. With permission, the matching setAsRingtone runs at
	 * once and the pending request is cleared.
	 */
	private void checkPermissionThenSetAs(final int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending code as it stands when OK is tapped.
                                ActivityCompat.requestPermissions(Audio542526.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
				showRationaleDialog(message, dialogClickListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
			}
		}
		else {
			switch (requestCode) {
				case 1:
					setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
					break;
                case 2:
                    setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
			}
            pendingRequestCode = -1;
            pendingRequestType = -1;
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Explains why the write-settings permission is needed, and on OK opens the system screen for
     * this package with request code 50, which onActivityResult handles. Cancel or dismissal drops
     * the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                         Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                         Uri uri = Uri.parse("package:com.brirenex.laguikon");
                         intent.setData(uri);
                         startActivityForResult(intent, 50);
                         break;
                     case DialogInterface.BUTTON_NEGATIVE:
                         pendingRequestCode = -1;
                         pendingRequestType = -1;
                         break;
                     default:
                         pendingRequestCode = -1;
                         pendingRequestType = -1;
                         break;
                 }
             }
         };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showRationaleDialog(message, dialogClickListener, cancelListener);
    }

	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 */
	private void showRationaleDialog(String message,
                                     final DialogInterface.OnClickListener dialogClickListener,
                                     DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

	/**
	 * Puts a progress view in place of the refresh icon. If the menu does not exist yet,
	 * startProgressWhenReady records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
		startProgressWhenReady = refreshMenuItem == null;
	}

	/**
	 * Restores the normal refresh icon and drops any deferred spinner request.
	 */
	private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
		startProgressWhenReady = false;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
		else {
            menu.removeItem(R.id.share);
        }
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean needAddAd = false;
        // needAddAd is false, so the base class is asked not to add an ad item.
        return super.onCreateOptionsMenu(inflater, menu, needAddAd);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
		if (playlist != null) {
            if (!playlist.isValidIndex(itemId)) {
                return;
            }
            int groupId;
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                groupId = 6;
				int itemOrder = 0;
                int titleResource = R.string.audio_context_menu_track_info;
                menu.add(groupId, itemId, itemOrder, titleResource);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, the same condition
            // setAsRingtone enforces.
            if (ringtoneMenuEnabled) {
				if (hasTelephony()) {
					groupId = 1;
					menu.add(groupId, itemId, 0, R.string.audio_context_menu_ringtone);
				}
			}
            if (notificationMenuEnabled) {
                groupId = 2;
                menu.add(groupId, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                groupId = 3;
                menu.add(groupId, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                groupId = 4;
                menu.add(groupId, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Telephony is assumed present when no TelephonyManager is returned; otherwise a phone type of
     * PHONE_TYPE_NONE means it is absent.
     */
    private boolean hasTelephony() {
		boolean telephonyEnabled = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			telephonyEnabled = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return telephonyEnabled;
	}

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        int itemId = menuItem.getItemId();
        boolean consumed = false;
        if (itemId != -1) {
            int type = menuItem.getGroupId();
            switch (type) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetAs(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    consumed = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetAs(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    consumed = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetAs(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    consumed = true;
                    break;
				case 4:
					if (shareMenuEnabled) {
						// -1 means no error. An empty text falls back to the app name before
						// sharing.
						int errorStringId = -1;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = getListeningText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ActivityStringHelper.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errorStringId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorStringId = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            if (errorStringId != -1) {
                                Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    consumed = true;
					break;
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            pendingTrackItem = item;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    consumed = true;
                    break;
                // For a non-live downloadable item, asks the cache service for a download with
                // autoplay, passing a PLAY PendingIntent for the audio service. That intent
                // carries the index, playlist id, manager prefix, title and a second PendingIntent
                // that reloads the saved playlist. The request goes to the bound cache service
                // directly, or through a DOWNLOAD intent otherwise.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (item.isDownloadable()) {
                                if (!item.source.isLive()) {
                                    // Each PendingIntent gets a fresh request code from
                                    // IdGenerator. PendingIntents are matched without comparing
                                    // extras, so reusing a code with flags 0 would return an
                                    // existing one carrying older extras.
                                    int requestCode = IdGenerator.next();
                                    Intent receiverIntent = new Intent(
                                            "com.brirenex.laguikon.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    receiverIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", itemId);
                                    receiverIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        receiverIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID",
                                                playlist.id);
                                    }
                                    receiverIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio542526_PlaylistManager.getPrefix());
                                    String itemTitle = item.title;
                                    if (itemTitle != null && !itemTitle.isEmpty()) {
                                        receiverIntent.putExtra("com.brirenex.laguikon.extra.TITLE",
                                                itemTitle);
                                    }
                                    Intent loadIntent = Audio542526_PlaylistManager.createLoadIntent(
                                            this, "Audio542526_playlist.json");
                                    receiverIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(),
                                                    loadIntent, 0));
                                    PendingIntent playIntent = PendingIntent.getService(
                                            this, requestCode, receiverIntent, 0);
                                    if (playIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadItem(
                                                    item.uri,
                                                    false, true, playIntent);
                                        } else {
                                            String url = item.uri;
                                            Intent cacheDownloadFileIntent =
                                                    new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD",
                                                            null, getApplicationContext(),
                                                            AudioCacheService.class);
                                            cacheDownloadFileIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI",
                                                    url);
                                            cacheDownloadFileIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY",
                                                    true);
                                            cacheDownloadFileIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT",
                                                    playIntent);
                                            startService(cacheDownloadFileIntent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    consumed = true;
                    break;
                // Queues a download of a non-live downloadable item without autoplay, directly or
                // through a DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String url = item.uri;
                            if (item.isDownloadable()) {
                                if (!item.source.isLive()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.requestDownload(url);
                                    } else {
                                        Intent cacheDownloadFileIntent
                                                = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheDownloadFileIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI",
                                                url);
                                        cacheDownloadFileIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY",
                                                false);
                                        startService(cacheDownloadFileIntent);
                                    }
                                }
                            }
                        }
                    }
                    consumed = true;
                    break;
                // Cancelling a download needs the bound cache service; without it nothing is sent.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String url = item.uri;
                                audioCacheService.cancelDownload(url);
                            }
                        }
                    }
                    consumed = true;
                    break;
				// Both groups play the track at the index.
				case 14:
				case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
					consumed = true;
					break;
                // Pause and stop act only on the row that is the service's current track within
                // this same playlist.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    consumed = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    consumed = true;
                    break;
                // Rewinds a track. The service's current track in this list seeks to 0 and its
                // cached progress is reset. For any other row only the cached progress is reset,
                // which needs the cache service. The list is redrawn when something changed.
                case 18:
                    boolean refreshDisplay = false;
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            refreshDisplay = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            refreshDisplay = true;
                        }
                        if (refreshDisplay) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;
                // Deletes the cached file, through the bound service or through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(url);
                            } else {
                                Intent deleteFileIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteFileIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI",
                                        url);
                                startService(deleteFileIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else {
            consumed = super.onContextItemSelected(menuItem);
        }
        return consumed;
    }

    /**
     * Marks position as current, looks the item up through the adapter, then hands this playlist
     * to the service and sends its play action with the index. Nothing plays when the adapter has
     * no item there or no service is bound yet.
     */
    private void playTrack(int position) {
		if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter a = recyclerView.getAdapter();
        AudioItem item = null;
        if (a != null) {
            PlaylistAdapter adapter = (PlaylistAdapter) a;
            item = (AudioItem) adapter.getItem(position);
        }
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
				intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", position);
				startService(intent);
				// Cleared so the next title update looks the view up again. If the binding has
				// been lost, the play intent is reused to bind; otherwise the controls refresh at
				// once.
				trackTitleText = null;
                if (!serviceBound) {
					serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
					updatePlayerControls();
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF. Each change shows a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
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
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				consumed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
			case R.id.stop:
                consumed = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
				break;
            // The shuffle items leave consumed false, so the superclass is also called. The repeat
            // items count as consumed only when a playlist exists and are ignored otherwise.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
			// The scroll is saved first so the rebuilt list can restore it; the list is then
			// expanded again from resources with a spinner.
			case R.id.refresh:
                consumed = true;
                saveListScroll();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
				break;
			case R.id.share:
				consumed = true;
				String text = "";
                // With a track in the service, the share text is its now-playing text, unless that
                // is empty or the no-track string, followed by the URI of a remote item. Otherwise
                // the playlist's current item is described by getListeningText. Empty text falls
                // back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null) {
                        if (s.length() > 0) {
                            if (!s.equals(getString(R.string.no_track))) {
                                text = getString(R.string.listening_to, s);
                            }
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            text = getListeningText(audioItem);
                        }
                    }
                }
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							ActivityStringHelper.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
            default:
				// Nothing to do
        }
        // Anything not consumed above is passed to the superclass.
        return consumed || super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			// OFF uses the plain repeat drawable tinted with the inactive iconColor. ONE_TRACK
			// switches to the repeat-one drawable. Both ONE_TRACK and ALL_TRACKS end tinted with
			// primaryColor.
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                // SHUFFLE keeps the current drawable and changes only its tint to primaryColor;
                // SEQUENTIAL resets the drawable and uses the inactive colour.
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing and while the service holds this playlist;
        // otherwise the play button shows.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
		if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
    
	/**
	 * Applies the mode to this playlist, shuffling it for SHUFFLE, and to the service's playlist.
	 * The service's list is shuffled only when its order differs from this one's, or when there is
	 * no local list. The mode is then stored under PLAYLIST_MODE and the optional status toast is
	 * shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
    }

	/**
	 * Sets the mode on the service and on the local list, updates the icon, stores the mode under
	 * REPEAT_MODE and shows the optional toast. Unlike shuffle, it changes no list order.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
    }

	/**
	 * -1 takes primaryColor from the toolbar theme's text colour, keeping the current value when
	 * no theme attribute resolves; any other value is used as given. iconColor becomes the theme's
	 * inactive variant of primaryColor, or primaryColor itself without a theme.
	 */
	private void applyToolbarColors(final int toolbarPrimaryColor) {
        if (toolbarPrimaryColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, theme));
            }
        }
        else {
            primaryColor = toolbarPrimaryColor;
        }
        iconColor = primaryColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, theme), primaryColor);
        }
        // Play, pause, previous, next and both times use primaryColor; shuffle and repeat start
        // with iconColor as their idle tint.
        ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
        imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
            textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
            textView.setTextColor(primaryColor);
		}
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
            textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Reuses a single Toast, replacing its text each time. Null or empty text shows nothing.
	 */
	private void showToast(String s) {
        if (s != null) {
            if (s.length() > 0) {
				if (toastView == null) {
					toastView = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toastView != null) {
					toastView.setText(s);
					toastView.show();
				}
			}
		}
	}

}
