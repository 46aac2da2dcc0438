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
 * The activity itself is the click listener for every control button and both the item-click and
 * context-menu listener of the PlaylistAdapter, which is why refreshList passes this three times
 * when it builds the adapter.
 */
public class Audio542531 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/******************************************************************/
	// Fields

	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * These three receivers are non-null exactly while registered: onStart creates and registers
	 * each one only when its field is null, and onStop unregisters it and sets the field back to
	 * null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 marks the app-name resource as not yet resolved; onCreate looks it up once and the share
	 * actions pass it to ActivityStringHelper.getAppName.
	 */
	int appNameResId = -1;

	/**
	 * Together these two hold a sound request while permissions are being granted: the code is the
	 * menu group (1 ringtone, 2 notification, 3 alarm) and the index is the playlist row; -1 in
	 * either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	private int toolbarColor;

	/**
	 * Both colours start at the same value and are replaced by applyThemeColors, which onCreate
	 * calls before any icon is tinted.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/******************************************************************/
	// Player

	private AudioService audioService;
	/**
	 * Set only in onServiceConnected and cleared on disconnect or in onStop; several paths use it
	 * to decide between binding again and just refreshing the controls.
	 */
	private boolean serviceBound = false;
	/**
	 * Set the moment bindService is called, so a second onStart before the connection arrives does
	 * not bind twice; onStop clears it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;

	private CacheBinding cacheBinding;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * A CacheUpdateTask in flight; onStop cancels it and drops the reference.
	 */
	private CacheUpdateTask cacheTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;

	/**
	 * Phase of the current-time blink, flipped by each blinkTimer tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so everything posted to it
	 * runs on the main thread and may touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Last text handed to setTrackTitle; it is saved in the instance state and compared with the
	 * no_track string to decide whether a new title may replace it.
	 */
	private String statusText;

	/******************************************************************/
	// Playlist Expander

	private boolean playlistExpandable;

	/******************************************************************/
	// Menu

	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner that arrived before the options menu existed;
	 * onCreateOptionsMenu honours it once the refresh item is found.
	 */
	private boolean progressStartPending;
	/**
	 * True when the playlist can be expanded; it decides whether the refresh item stays in the
	 * options menu.
	 */
	private boolean needRefreshAction;

	/******************************************************************/
	// Orientation

	private int lastRotation = -1;

	/******************************************************************/
	// Queued Tracks

	private Playlist playlist;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; refreshList or
	 * the service connection plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/******************************************************************/
	// Track Info

	boolean showingTrackInfo;
	/**
	 * Texts shown by the track info dialog (id 2); they are saved and restored with the instance
	 * state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after the
	 * description is laid out.
	 */
	int trackInfoScrollY;

	/**
	 * Item whose details are being fetched; when non-null, preparing dialog 3 starts the fetch,
	 * and a restored value makes onCreate load the playlist file with no age limit.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml against a live item's uri; volatile so a value written on another
	 * thread is seen here.
	 */
	volatile String lastBadHtml;

	/******************************************************************/
	// UI Controls (top)

	private TextView trackTitleView;

	/**
	 * Time labels and seek bar are looked up lazily and cached; onStop drops the seek bar so it is
	 * found again after the next start.
	 */
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView totalTimeView;

	/******************************************************************/
	// Methods

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent activity is reachable only when the shared checker accepts this activity for
		// the "material" theme.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Audio542531_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static String getEventName() {
		// Lowercases the type name and appends a suffix, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/******************************************************************/
	// Save State (private)

	private boolean isPlayingPlaylist() {
		// True only when both the service and the local playlist exist and the service is playing
		// a list isSameAs this one; receivers and controls check this before acting on playback
		// state.
		return  audioService != null && playlist != null  &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private void savePlaylist() {
		// The manager service writes the playlist to the JSON file and answers with
		// PLAYLIST_SAVED.
		Intent saveIntent = new Intent("com.brirenex.laguikon.Audio542531.PlaylistManager.action.SAVE",
				null, this, Audio542531_PlaylistManager.class);

		saveIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME",
				"Audio542531_playlist.json");

		// The playlist itself travels through the manager's static slot; the intent carries only
		// the file name, so the slot must be set before the service starts.
		Audio542531_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void loadPlaylistFile(long maxAgeMillis) {
		// Asks the manager to read the saved JSON file; it answers with PLAYLIST_LOADED, or
		// PLAYLIST_NOT_LOADED which in turn triggers expandPlaylist.
		Intent expandIntent = new Intent("com.brirenex.laguikon.Audio542531.PlaylistManager.action.LOAD",
				null, this, Audio542531_PlaylistManager.class);

		expandIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME",
				"Audio542531_playlist.json");

		// The age limit is passed through as given: onCreate passes one day or zero, onRestart one
		// day.
		expandIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(expandIntent);
	}

	private void expandPlaylist() {
		// Uses the application context so the intent is not tied to this activity instance.
		Intent expandIntent = new Intent("com.brirenex.laguikon.Audio542531.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio542531_PlaylistManager.class);

		// Seeds the manager with an empty playlist that carries the key, current modes and id; the
		// manager fills it from the resource arrays named below.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.key = "Audio542531/playlist_10";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// The id is the activity's class name, the same id the default list built in onCreate
		// gets.
		expander.id = getClass().getName();

		// Must happen before startService, because the manager reads the seed from this static
		// slot.
		Audio542531_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio542531_track_files);

		expandIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio542531_track_titles);

		expandIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio542531_track_descriptions);

		expandIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio542531_track_types);

		expandIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME",
				"Audio542531_playlist.json");

		// After expanding, the manager also saves the result to the JSON file, so the next start
		// can load it instead of expanding again.
		expandIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshMenuItem();
	}

	private void refreshList() {

		if (recyclerView == null) {
			return;
		}

		// The adapter is created once with the row layout; later calls only swap its playlist,
		// which keeps the RecyclerView's adapter instance stable.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio542531));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Scroll is restored after the data changes so the saved first-visible row refers to the
		// new list.
		restoreListPosition();

		if (playlist != null && audioService != null) {

			// A track from the launching intent wins over the first-track request.
			if (autoPlayTrack >= 0) {

				// Despite its name, notNewPlaylist is true when the service already holds this
				// list. Playback starts only if the service is stopped, or paused on a different
				// list; paused on this same list, nothing is restarted.
				boolean notNewPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !notNewPlaylist)) {

					playTrackAt(autoPlayTrack);
				}

				// The request is consumed even when playback was not started, so it never fires
				// twice.
				autoPlayTrack = -1;
			}
			else if (autoPlayFirstTrack) {

				boolean notNewPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !notNewPlaylist)) {

					playTrackAt(0);
				}
			}
			else {
				// Neither request pending, so nothing needs clearing.
				return;
			}

			// Reached only after one of the auto-play branches, so the first-track request is used
			// at most once.
			autoPlayFirstTrack = false;
		}
	}

	/**
	 * Set true when the activity hands over a non-configuration instance and false again in
	 * onPause.
	 */
	private boolean retainingInstance;

	/******************************************************************/
	// Lifecycle Methods

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every receiver in this activity goes through this local manager, so only broadcasts sent
		// inside the app process arrive.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio542531_activity_title);

		// Inflate ViewStub with playback controls.

		ViewStub headerStub = (ViewStub) findViewById(
				R.id.music_controls);

		// The stub is present only on the first inflation of the layout; if inflating yields
		// nothing the stub is hidden so no empty space remains.
		if (headerStub != null) {
			headerStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the id they declare in their own layout.
			headerStub.setInflatedId(View.NO_ID);

			if (headerStub.inflate() == null) {
				headerStub.setVisibility(View.GONE);
			}
		}

		// Wire up click listeners for playback controls.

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

		// Setup list.

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, so layout can skip measuring it on data
		// changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once per instance; the field starts at -1.
		if (appNameResId == -1) {

			appNameResId = ActivityStringHelper.getAppNameResId(this);
		}

		// Set when a track info fetch was in progress at save time; it forces a fresh file load
		// below.
		boolean needExpand = false;
		int trackIndex;

		// The keys read here must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key spelling must stay identical to the one in onSaveInstanceState or the value
			// is lost on recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				needExpand = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Reapplies the saved title so the header does not briefly show an empty label.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intentFromNotification = getIntent();

		// Only on a fresh launch; after rotation the bundle is non-null and the extra is not
		// replayed.
		if (intentFromNotification != null && savedInstanceState == null) {
			autoPlayTrack = intentFromNotification.getIntExtra("AutoPlayTrack", -1);
			intentFromNotification.getBooleanExtra("fromNotification", false);
		}

		// Cleared here; auto-play then comes only from autoPlayTrack.
		autoPlayFirstTrack = false;

		// While the manager is still loading, a PLAYLIST_LOADED broadcast will deliver the list,
		// so no second request is sent.
		if (!Audio542531_PlaylistManager.isLoading(this)) {

			// Decides from the track types and files arrays whether the list must be loaded or
			// expanded rather than built directly.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio542531_track_types,
					R.array.Audio542531_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Holds a maximum age in milliseconds, not a track: 86,400,000 = 24 × 60 × 60 ×
				// 1000.
				trackIndex = 86400000;	// one day

				// With track info on screen or pending, the age limit drops to zero.
				if (showingTrackInfo || needExpand) {
					trackIndex = 0;
				}

				// The result arrives asynchronously as a PlaylistManager broadcast, so the list
				// stays empty until then.
				loadPlaylistFile(trackIndex);
			}
			else {

				// Display the default list.

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.key = "Audio542531/playlist_10";

				// A plain list is built synchronously from the four resource arrays, with the same
				// key as the expanded one.
				Playlist.PlaylistExpander builder = expander.withTracks(this,
						R.array.Audio542531_track_files,
						R.array.Audio542531_track_titles,
						R.array.Audio542531_track_descriptions,
						R.array.Audio542531_track_types
				);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();

				playlist = builder.build();

				// Sets up the adapter at once, as no broadcast will arrive for this case.
				refreshList();
			}
		}
		else {

			// After recreation the bundle already holds these flags, so the resources are
			// consulted only on a fresh launch.
			if (savedInstanceState == null) {

				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio542531_track_types,
						R.array.Audio542531_track_files);
			}

			// An expansion still in progress needs the refresh action.

			if (Audio542531_PlaylistManager.isExpanding(this)) {

				showRefreshMenuItem();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the current display rotation.
		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take colours from the toolbar theme, as no palette swatch is
		// known yet.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share action is pinned to the toolbar with its share icon;
		// otherwise it is removed from the menu.
		if (shareButtonEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists; its reference is stored so the
		// spinner can be shown or hidden later.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Honours a spinner request made before the menu existed.
			if (progressStartPending) {
				showRefreshMenuItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the base overload with the already inflated menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Shuffle Mode
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

			if (shuffleSubMenu != null) {
				// Anything other than SEQUENTIAL checks the "on" entry.
				int shuffleModeItemId =
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleSubMenu.findItem(shuffleModeItemId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// Repeat Mode
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

			if (repeatSubMenu != null) {
				// OFF is the fallback for any repeat mode not matched below.
				int repeatModeItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatModeItemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem menuItem = repeatSubMenu.findItem(repeatModeItemId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The shuffle cases leave this false, so those clicks also reach the super implementation.
		boolean handled = false;

		switch (menuItem.getItemId()) {
			case R.id.shuffle_mode_on:

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat changes apply only when a playlist exists; without one the click falls
			// through to super.
			case R.id.repeat_mode_off:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_single:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_all:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;

			// Saves the scroll first, so refreshList can restore it once the expanded list
			// arrives.
			case R.id.refresh:

				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Stop goes through the service's own stop action as a start intent, not a direct
			// call.
			case R.id.stop:

				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;

			// The share text is built in this order: the service's now-playing text, then the
			// remote uri of the current item; if the service has no track, the playlist's current
			// item; if still empty, the app name.
			case R.id.share:

				String message = "";

				if (audioService != null && audioService.hasTrack()) {

					String shoutcast = audioService.getNowPlayingText();

					// The no_track placeholder is not shared as a title.
					if (shoutcast != null && shoutcast.length() > 0 &&
							!shoutcast.equals(getString(R.string.no_track))) {

						message = getString(R.string.listening_to, shoutcast);
					}

					// Remote items add their uri, separated by one space from any text before it.
					AudioItem item = audioService.getCurrentItem();

					if (item != null && item.isRemote()) {

						if (message.length() > 0) {
							message += " ";
						}

						message += item.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {

					// Uses the local current index when the service has no track.
					AudioItem audioItem = playlist.getCurrentItem();
					message = getNowPlayingText(audioItem);
				}

				// Fallback uses the app name, e.g. the listening_to format filled with the app's
				// name.
				if (message.length() == 0) {

					String nameForShare = ActivityStringHelper.getAppName(this, appNameResId);
					message = getString(R.string.listening_to, nameForShare);
				}

				// Plain text through ACTION_SEND lets the user pick any app that accepts text.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;

			// Always answers with a toast and does not scroll the list.
			case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (handled) {

			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onStart() {

		super.onStart();

		// Refreshed on every start from the player preferences.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to audio service.
		if (!serviceBound && !serviceBindRequested) {

			// Marked before binding so repeated starts during the connection delay do not bind
			// again.
			serviceBindRequested = true;

			Intent intent = new Intent("com.brirenex.laguikon.audio.action.START", null,
					this, AudioService.class);

			// The player type sent is 0 for this activity.
			intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);

			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound whenever it is not yet connected.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Register receivers to get player state changes.
		if (audioServiceReceiver == null) {

			// The five audio service events handled by AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
			filter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
			filter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
			filter.addAction("com.brirenex.laguikon.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Also register receivers to get ringtone setter results.
		if (setRingtoneReceiver == null) {

			IntentFilter filter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// And register receivers to get playlist manager results.
		if (playlistManagerReceiver == null) {

			IntentFilter filter = new IntentFilter("com.brirenex.laguikon.Audio542531.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brirenex.laguikon.Audio542531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brirenex.laguikon.Audio542531.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brirenex.laguikon.Audio542531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brirenex.laguikon.Audio542531.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Draws the initial control state; until the service connects this shows the "no track"
		// state.
		updateControls();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saved on every pause so the list can scroll back on return or after a refresh.
		saveListPosition();

		// Cleared so the flag reflects only the current configuration change.
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists depend on the manager's file, so plain lists need no reload on
		// restart.
		if (playlistExpandable) {

			AdManager.refresh();
			// The manager's last status decides between rebuilding the list and reading the saved
			// file.
			PlaylistStatus status = Audio542531_PlaylistManager.readStatus(this);

			// An expanded list is expanded again; a saved one is loaded if it is at most one day
			// old.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {

				// 86,400,000 ms = 24 h.
				long age  = 86400000;	// 24 hours

				loadPlaylistFile(age);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The item being fetched is parcelled so onCreate can restart the fetch.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {

			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Spinner, refresh and expandable flags are restored together in onCreate.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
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

		// Marks that a configuration change is retaining state.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {

		super.onStop();

		// Saves an expandable list on every stop unless a save is already running.
		if (playlistExpandable && !Audio542531_PlaylistManager.isSaving(this)) {

			savePlaylist();
		}

		// Cancels the background cache pass, since the services it reads are unbound just below.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding resets both flags, so the next onStart binds again.
		if (serviceBound) {

			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// Unregistered in onStop to match registration in onStart; the fields go back to null so
		// onStart can register fresh receivers.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so lookups happen again after restart.
		trackTitleView = null;
		seekBar = null;
		// Stops the blink and leaves the time label visible.
		stopBlinking();

		// Also clears any pending spinner request.
		hideRefreshMenuItem();
	}

	@Override
	public void onDestroy() {

		// A fetch still running is cancelled so its result does not arrive for a destroyed
		// activity.
		if (trackInfoTask != null) {

			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/******************************************************************/
	// Service Connections

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {

			// The service comes from the binder's reference; the null checks that follow cover a
			// null result.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Now that the service is known, the controls show its real state.
			updateControls();

			// A paused service playing this list restarts the blinking time label.
			if (audioService != null && isPlayingPlaylist()) {

				if (audioService.getState() == AudioService.PlaybackState.Paused) {

					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {

				Playlist audioPlaylist = audioService.getPlaylist();

				// When the service already holds a non-empty list equivalent to ours, its instance
				// replaces ours so the rows show the service's current index and state; a
				// different list is left alone.
				if (audioPlaylist != null && audioPlaylist.size() != 0) {

					if (playlist.isSameAs(audioPlaylist)) {

						playlist = audioPlaylist;

						// startIndex 0 and no auto-start: handing over or adopting a list must not
						// start playback by itself.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else {

					// A service with no list, or an empty one, receives ours.
					audioService.setPlaylist(playlist);

					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// Pending auto-play requests are served here when the service connects after the
				// list was built.
				if (autoPlayTrack >= 0) {

					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirstTrack = false;
				}
				else if (autoPlayFirstTrack) {

					playTrackAt(0);
					autoPlayFirstTrack = false;
				}
			}

			// Icons reflect the persisted modes, not the service's.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIcon(shuffleMode);

			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {

			// Only the bound flag is cleared; serviceBindRequested stays set, so onStart does not
			// bind again until onStop resets both.
			serviceBound = false;
		}
	};

	/******************************************************************/
	// Broadcast Receivers

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent receivedIntent) {

			// Every event is dropped when the service is playing some other list, so other
			// screens' playback never touches this one.
			String action = receivedIntent.getAction();

			// Ignore actions unless we are playing a playlist.
			if (!isPlayingPlaylist()) {

				return;
			}

			if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {

				String state = receivedIntent.getStringExtra("com.brirenex.laguikon.extra.STATE");
				receivedIntent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or names no PlaybackState constant.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState) {

					// Preparing shows the new title and the pause button and resets time and seek
					// bar to zero.
					case Preparing:

						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						// Reset the interface to a waiting state.
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					case Playing:

						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused shows the play button and starts blinking the time label.
					case Paused:

						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}

						break;

					case Stopped:

						// onStop drops the seek bar, so it may need to be found again here.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						// Reset the interface to a waiting state.

						updatePlayPauseButtons(false);
						stopBlinking();

						// The title is blanked after a stop unless it already shows the no_track
						// placeholder.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {

							setTrackTitle("");
						}

						break;

					default:
						break;
				}

				// Rows are redrawn so per-row playback state matches the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {

				// Positions are applied only when the seek bar is known; the label is formatted
				// through TimeFormatter.
				if (seekBar != null) {
					int seekPosition = receivedIntent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);

					String currentTime = getActivityFormat(seekPosition);
					setCurrentTimeText(currentTime);
				}
			}
			else if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText = receivedIntent.getStringExtra(
						"com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track placeholder; a text arriving while the
				// service is stopped is blanked unless the placeholder is showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {

					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null) {
					if (!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if (!"com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action) &&
					"com.brirenex.laguikon.broadcast.ERROR".equals(action)) {

				// Only ERROR reaches here; TRACK_CHANGED passes the filter but matches no branch.
				// A null message leaves the title unchanged.
				String message = receivedIntent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");

				if (message != null) {

					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records for every playlist item with the files on disk and
	 * with the current playback state, and tells the adapter to redraw when anything changed. It
	 * reads the outer activity's playlist and services through its activity field, which must be
	 * set before execute.
	 */
	final class CacheUpdateTask extends AsyncTask {

		Audio542531 activity;

		/**
		 * Runs on a background thread and reads the activity's fields directly.
		 */
		@Override
		protected final Object doInBackground(Object[] args) {

			// Becomes true whenever a cache record was changed, which triggers a list redraw in
			// onPostExecute.
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {

				// Settings are read once per pass, so a change during the pass takes effect on the
				// next one.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownload();

				if (activity.audioService != null) {

					// Extract the current playlist and current track.

					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another list is playing, the comparison item is AudioItem.empty()
					// instead of the service's current item.
					AudioItem currentItem = playingPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					int numberOfItems = activity.playlist.size();

					// Checks cancellation before each item so onStop's cancel ends the loop early.
					for (int index = 0; index < numberOfItems && !isCancelled(); ++index) {

						AudioItem item = activity.playlist.getItem(index);

						if (item != null) {

							// Cache records are keyed by the item's uri.
							String key = item.uri;
							boolean currentTrack = AudioItem.areSame(item, currentItem);

							// We only work on cached items.

							if (activity.audioCacheService.isItemInCache(key)) {

								CacheItem cacheItem = activity.audioCacheService.getItem(key);

								// A pinned item keeps its flag only while caching is enabled and a
								// non-empty filename resolves to an existing file; otherwise the
								// flag is cleared.
								if (cacheItem.pinned) {
									boolean reset = true;

									if (cacheEnabled) {

										if (activity.audioCacheService != null &&
												cacheItem.filename != null &&
												cacheItem.filename.length() > 0 &&
												new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists()) {
											reset = false;
										}
									}

									if (reset) {

										activity.audioCacheService.setItemFlag(key,
												false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									// The file has been downloaded, check for presence of file.

									boolean reset = true;

									// Same file check for downloaded items: a missing file resets
									// the state to NONE, a present one sets the flag; either way
									// the list is redrawn.
									if (cacheEnabled) {

										if (activity.audioCacheService != null &&
												cacheItem.filename != null &&
												cacheItem.filename.length() > 0 &&
												new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists()) {

											reset = false;
										}
									}

									if (reset) {

										// This item is no longer cached.

										activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
									}
									else {

										// This item is still cached.

										activity.audioCacheService.setItemFlag(key, true);
									}

									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued items resume only with auto-download on, and only when
								// the item is downloadable and its source is not live.
								if (autoDownloadEnabled &&
										cacheState == CacheItem.CacheState.QUEUED) {

									// Resume queued downloads, if any.

									if (item.isDownloadable() && !item.source.isLive()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								}

								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!playingPlaylist || !currentTrack)) {

									// A record still marked playing or streaming for an item that
									// is not the current track of this list is set to STOPPED.
									activity.audioCacheService.setItemState(key,
											CacheItem.CacheState.STOPPED);

									changed = true;
								}
							}

							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, unchanged otherwise.
							if (playingPlaylist && currentTrack) {

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(key,
												CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemState(key,
												CacheItem.CacheState.PLAYING);
									}

									changed = true;
								}
								else if (activity.audioService.isPaused()) {

									activity.audioCacheService.setItemState(key,
											CacheItem.CacheState.PAUSED);

									changed = true;
								}
							}

						}
					}
				}
				else {

					// Without a service only the disk checks run; no playback state is written.
					int numberOfItems = activity.playlist.size();

					for (int index = 0; index < numberOfItems && !isCancelled(); ++index) {

						AudioItem item = activity.playlist.getItem(index);

						if (item != null) {

							String key = item.uri;

							// We only work on cached items.

							if (activity.audioCacheService.isItemInCache(key)) {

								CacheItem cacheItem = activity.audioCacheService.getItem(key);

								if (cacheItem.pinned) {
									boolean reset = true;

									if (cacheEnabled) {

										if (activity.audioCacheService != null &&
												cacheItem.filename != null &&
												cacheItem.filename.length() > 0 &&
												new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists()) {
											reset = false;
										}
									}

									if (reset) {

										activity.audioCacheService.setItemFlag(key,
												false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									// The file has been downloaded, check for presence of file.

									boolean reset = true;

									if (cacheEnabled) {

										if (activity.audioCacheService != null &&
												cacheItem.filename != null &&
												cacheItem.filename.length() > 0 &&
												new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists()) {
											reset = false;
										}
									}

									if (reset) {

										// This item is no longer cached.

										activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
									}
									else {

										// This item is still cached.

										activity.audioCacheService.setItemFlag(key, true);
									}

									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {

				AudioCacheService cacheService = activity.audioCacheService;
			}

			// Autoboxed to Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {

			// Runs on the main thread, so the adapter can be notified directly.
			boolean updateList = (Boolean) result;

			// A cancelled pass never redraws the list.
			if (!isCancelled() && updateList) {

				if (activity.recyclerView != null) {

					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}

	/******************************************************************/
	// Ringtone Setter

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent receivedIntent) {

			String action = receivedIntent.getAction();

			if (!"com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action)) {

				"com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/******************************************************************/
	// Service Connections (cache)

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {

			// Marks the cache as bound only when the connection arrives, not when bindService is
			// called.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The shared cache file is selected first, then the activity-specific file name is
			// handed to mergeAndDelete.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio542531_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Clearing the flag lets the next onStart bind again.
			cacheBound = false;
			cacheBinding = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent receivedIntent) {

			// Nothing to update.
		}
	}

	/******************************************************************/
	// Receiver for Playlist Manager Service

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent receivedIntent) {

			String action = receivedIntent.getAction();

			if ("com.brirenex.laguikon.Audio542531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before the playlist field is replaced: reset when the service has no
				// list or holds one equivalent to the old local list.
				boolean shouldReset = false;

				if (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {

					shouldReset = true;
				}

				// The persisted modes are applied to the received list, so the user's choice
				// overrides what the file holds.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded list arrives through the manager's static slot, not through the
				// broadcast intent.
				Playlist receivedPlaylist = Audio542531_PlaylistManager.getCurrentPlaylist();

				if (receivedPlaylist != null) {

					playlist = receivedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Hands the list to the service, carrying over its current track when the
					// service plays an equivalent list.
					syncServicePlaylist(playlist);

					refreshList();

					Playlist.ShuffleMode newShuffleMode = getShuffleMode();
					updateShuffleIcon(newShuffleMode);

					Playlist.RepeatMode newRepeatMode = getRepeatMode();
					updateRepeatIcon(newRepeatMode);

					// Saved straight back so the file carries the current modes.
					savePlaylist();

					// A service that was playing nothing, or the old list, gets the new list with
					// no pending start.
					if (shouldReset) {

						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();

					if (audioService != null && isPlayingPlaylist()) {

						if (audioService.getState() == AudioService.PlaybackState.Paused) {

							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.brirenex.laguikon.Audio542531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is expanded from the resource arrays instead.
				expandPlaylist();
			}
			else if ("com.brirenex.laguikon.Audio542531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same handling as a load, except nothing is saved here, as the manager saves
				// after expanding.
				boolean shouldReset = false;

				if (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {

					shouldReset = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist receivedPlaylist = Audio542531_PlaylistManager.getCurrentPlaylist();

				if (receivedPlaylist != null) {

					playlist = receivedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					Playlist.ShuffleMode newShuffleMode = getShuffleMode();
					updateShuffleIcon(newShuffleMode);

					Playlist.RepeatMode newRepeatMode = getRepeatMode();
					updateRepeatIcon(newRepeatMode);

					if (shouldReset) {

						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner is hidden even when no list arrived.
				hideRefreshMenuItem();
			}
			else if ("com.brirenex.laguikon.Audio542531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.brirenex.laguikon.Audio542531.PlaylistManager.broadcast.ERROR".equals(action)) {

				String trackStatus = receivedIntent.getStringExtra(
						"com.brirenex.laguikon.PlaylistManager.extra.STATUS");

				if (trackStatus != null) {

					// valueOf throws if the status extra names no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(trackStatus);

					switch (status) {
						case ERROR_EXPANDING:

							hideRefreshMenuItem();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the service, keeping the current track
	// when the service plays an equivalent playlist.
	private void syncServicePlaylist(Playlist receivedPlaylist) {

		// Nothing happens without a service or a list; with no list in the service, the new one is
		// handed over as is.
		if (audioService != null && receivedPlaylist != null) {

			Playlist currentPlaylist = audioService.getPlaylist();

			if (currentPlaylist != null) {

				Playlist.prepare();

				// Both callers assign the received list to the playlist field first, so this tests
				// the service's list against the received one.
				if (!currentPlaylist.matches(playlist)) {

					// A service playing an unrelated list keeps it untouched.
					if (!currentPlaylist.isSameAs(receivedPlaylist)) {
						return;
					}

					// Transfer the current track index to the new playlist.

					int newIndex = currentPlaylist.getCurrentIndex();

					// Example: the service list's index is 3 but the track playing is "b.mp3",
					// which sits at 5 in the received list; lookup by item, then by uri, yields 5.
					if (newIndex == -1 ||
							!AudioItem.areSame(currentPlaylist.getItem(newIndex),
									audioService.getCurrentItem())) {

						AudioItem currentTrack = audioService.getCurrentItem();

						if (currentTrack != null) {

							newIndex = receivedPlaylist.indexOf(currentTrack);

							if (newIndex == -1) {
								newIndex = receivedPlaylist.indexOf(currentTrack.uri);
							}
						}
						else {
							newIndex = -1;
						}
					}

					// An index of -1 or one outside the new list leaves its current index
					// unchanged.
					if (receivedPlaylist.isValidIndex(newIndex)) {
						receivedPlaylist.setCurrentIndex(newIndex);
					}
				}

				// The received list takes over the service's playback state so rows render it
				// correctly.
				receivedPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(receivedPlaylist);
			// The start index is reset so the newly handed-over playlist has no pending start.
			audioService.startIndex = 0;
		}
	}

	/******************************************************************/
	// Receivers

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 50 is the write-settings screen opened by
			// requestWriteSettingsPermission; the result code is ignored and the permission is
			// checked again.
			case 50:

				// With permission granted, the stored choice continues into the storage permission
				// step, which clears the pending values itself.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					// Permission still missing: the pending request is dropped.
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {

			// Request codes 1 to 3 are the ringtone types passed by setSoundWithPermission; an
			// empty result array, as on cancellation, sets nothing.
			case 1: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setSound(pendingTrackIndex, 1);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setSound(pendingTrackIndex, 2);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Type 3 (alarm) maps to setter 4, the value getSoundTypeName expects for
					// alarm sounds.
					setSound(pendingTrackIndex, 4);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

		// Cleared after every result, including codes handled by super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public final void onItemClick(int position) {

		// Negative positions, such as a row no longer bound, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		// Each entry's group id selects the action and its item id carries the row position, which
		// onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {

				menu.setHeaderTitle(item.title);

				// Track info is offered only when the row's item exists.
				menu.add(6,
						position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled) {

				// The ringtone entry appears only on devices reporting a phone type.
				if (hasPhoneService()) {

					menu.add(1,
							position, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationMenuEnabled) {
				menu.add(2,
						position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3,
						position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4,
						position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the playlist row the menu was built for.
		int index = item.getItemId();

		// An id of -1 is not a row and goes to super.
		if (index != -1) {

			switch (item.getGroupId()) {
				case 1:

					if (ringtoneMenuEnabled) {
						// Settings write access is needed first; without it the user is asked and
						// the choice waits in the pending fields.
						if (canWriteSettings()) {

							setSoundWithPermission(1, index);
						}
						else {
							requestWriteSettingsPermission(1, index);
						}
					}

					break;

				case 2:

					if (notificationMenuEnabled) {
						if (canWriteSettings()) {

							setSoundWithPermission(2, index);
						}
						else {
							requestWriteSettingsPermission(2, index);
						}
					}

					break;

				case 3:

					if (alarmMenuEnabled) {
						if (canWriteSettings()) {

							setSoundWithPermission(3, index);
						}
						else {
							requestWriteSettingsPermission(3, index);
						}
					}

					break;

				case 4:

					if (shareMenuEnabled) {

						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null) {

								String message = getNowPlayingText(audioItem);

								// Falls back to the app name when no text could be built.
								if (message.length() == 0) {

									String nameForShare = ActivityStringHelper.getAppName(this, appNameResId);
									message = getString(R.string.listening_to, nameForShare);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {

							startActivity(intent);
						}
					}

					break;

				case 6:

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							// Stored so preparing dialog 3 knows which item to fetch details for.
							trackInfoItem = audioItem;

							showDialog(3);
						}
					}

					break;

				case 11:

					// Download the track, then play it.

					if (playlist != null) {

						AudioItem requestedItem = playlist.getItem(index);

						if (requestedItem != null && requestedItem.isDownloadable() &&
								!requestedItem.source.isLive()) {

							// A fresh id is used as the PendingIntent request code so separate
							// download requests do not share one PendingIntent.
							final int jobId = IdGenerator.next();

							Playlist currentPlaylist = playlist;
							String itemTitle = requestedItem.title;

							Intent serviceIntent = new Intent("com.brirenex.laguikon.audio.action.PLAY",
									null, this, AudioService.class);

							serviceIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);
							serviceIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null) {
								serviceIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							serviceIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX",
									Audio542531_PlaylistManager.getActionPrefix());

							if (itemTitle != null && !itemTitle.isEmpty()) {
								serviceIntent.putExtra("com.brirenex.laguikon.extra.TITLE", itemTitle);
							}

							// A second PendingIntent, with its own id, starts the manager's load
							// of the same JSON file.
							Intent loadIntent = Audio542531_PlaylistManager.createLoadIntent(this,
									"Audio542531_playlist.json");

							serviceIntent.putExtra(
									"com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							// The play request is wrapped so it can be fired after the download
							// finishes.
							PendingIntent autoPlayIntent = PendingIntent.getService(this,
									jobId, serviceIntent, 0);

							if (autoPlayIntent != null) {

								// When bound, the cache service is called directly; otherwise an
								// intent starts it with the uri and the auto-play PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.downloadItem(requestedItem.uri, false, true,
											autoPlayIntent);
								}
								else {
									Intent downloadIntent = new Intent(
											"com.brirenex.laguikon.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									downloadIntent.putExtra(
											"com.brirenex.laguikon.extra.FROM_URI", requestedItem.uri);
									downloadIntent.putExtra(
											"com.brirenex.laguikon.extra.AUTOPLAY", true);
									downloadIntent.putExtra(
											"com.brirenex.laguikon.extra.AUTOPLAY_INTENT", autoPlayIntent);

									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}

					break;

				case 12:

					// Download the track.

					if (playlist != null) {

						AudioItem requestedItem = playlist.getItem(index);

						if (requestedItem != null && requestedItem.isDownloadable() &&
								!requestedItem.source.isLive()) {

							// Same two ways as above, but without auto-play.
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent(
										"com.brirenex.laguikon.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra(
										"com.brirenex.laguikon.extra.FROM_URI", requestedItem.uri);
								downloadIntent.putExtra(
										"com.brirenex.laguikon.extra.AUTOPLAY", false);

								startService(downloadIntent);
							}
							else {
								audioCacheService.requestDownload(requestedItem.uri);
							}
						}
					}

					break;

				case 13:

					// Cancelling works only while the cache service is bound; otherwise nothing
					// happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					break;

				case 14:
				case 15:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:

					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());

						// Pause applies only to the row that is the current track of the list the
						// service is playing.
						if (playingPlaylist && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;

				case 17:

					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());

						if (playingPlaylist && playlist.isCurrentIndex(
								index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;

				case 18:

					// Reset the saved position of the track.

					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean reset = false;

						// For the current track the service also seeks to 0; the cache's stored
						// progress for the uri is set to 0 in both branches when the cache is
						// bound.
						if (playingPlaylist && playlist.isCurrentIndex(
								index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(
									0);

							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(index),
										0);
							}

							reset = true;
						}
						else if (audioCacheService != null) {
							// A track that is not playing has only its stored progress reset.
							audioCacheService.setProgress2(playlist.getUri(index),
									0);

							reset = true;
						}

						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;

				case 19:

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {

							// Deletion goes through a DELETE intent when the cache service is not
							// bound.
							if (audioCacheService == null) {
								Intent serviceIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);

								serviceIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI",
										audioItem.uri);

								startService(serviceIntent);
							}
							else {
								audioCacheService.deleteItem(audioItem.uri);
							}
						}
					}

					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/******************************************************************/
	// UI Elements

	private boolean autoPlayFirstTrack;

	/**
	 * Replaces the refresh item with a progress view; with no menu yet, the request is remembered
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshMenuItem() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressStartPending = false;
		}
		else {
			progressStartPending = true;
		}
	}

	private void hideRefreshMenuItem() {

		if (refreshMenuItem != null) {

			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		// Cleared even when no menu exists, so a later menu creation shows no spinner.
		progressStartPending = false;
	}

	private void setCurrentTimeText(String participant) {

		// Looked up once and cached; if the view is missing, the call does nothing.
		if (currentTimeView == null) {

			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {

			currentTimeView.setText(participant);
		}
	}

	private void setTotalTimeText(String participant) {

		if (totalTimeView == null) {

			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {

			totalTimeView.setText(participant);
		}
	}

	private void playTrackAt(int audioItemIndex) {

		if (playlist != null) {
			// The local index moves even if playback cannot start below.
			playlist.setCurrentIndex(audioItemIndex);
		}

		AudioItem audioItem = null;

		// The item comes from the adapter, so the adapter must already be set; without a service
		// nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(audioItemIndex);
		}

		if (audioItem != null && audioService != null) {

			// The service gets this list with no pending start, then an explicit PLAY with the row
			// index.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			serviceIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", audioItemIndex);
			startService(serviceIntent);

			// Forces setTrackTitle to look the title view up again.
			trackTitleView = null;

			// Without a binding the same intent is used to bind; otherwise the controls are
			// refreshed right away.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}

	/******************************************************************/
	// Update UI

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			// Inactive tint unless the mode is SHUFFLE, which keeps the current drawable and takes
			// the active colour.
			int shuffleColor = inactiveColor;

			switch (shuffleMode) {
				case SHUFFLE:
					shuffleColor = activeColor;
					break;

				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;

				default:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			// Only ONE_TRACK and ALL_TRACKS get the active colour; OFF and unknown modes use the
			// inactive one.
			int repeatColor = inactiveColor;

			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatColor = activeColor;
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this,
							R.attr.colorPrimary));
					repeatColor = activeColor;
					break;

				default:
					repeatButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setTrackTitle(String title) {
		// Recorded even when no view is found, so the text is still saved with the instance state.
		statusText = title;

		if (trackTitleView == null) {

			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

		if (playlist != null) {

			// The local list is updated and shuffled first.
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist;

		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		else {
			audioPlaylist = null;
		}

		if (audioPlaylist != null) {

			audioPlaylist.shuffleMode = shuffleMode;

			// The service's list is shuffled only when hasSameOrder says it differs from the local
			// list, or when there is no local list.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {

				audioPlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences pref = getAppPreferences();

		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();

			if (edit != null) {

				// commit writes synchronously, so the next getShuffleMode call reads the new
				// value.
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {

			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		if (audioService != null) {

			// Repeat mode goes to the service directly, then to the local list and preferences.
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences pref = getAppPreferences();

		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();

			if (edit != null) {

				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {

			showToast(message);
		}
	}

	private boolean isNewHtml(String html) {

		if (html != null) {

			// True only for a non-null text different from lastBadHtml; null gives false.
			if (!html.equals(lastBadHtml)) {

				return true;
			}
		}

		return false;
	}

	private String getSoundTypeName(int soundChoice) {

		int resourceId;

		// Setter codes are 1, 2 and 4; any other value, including the menu's alarm code 3, throws.
		switch (soundChoice) {
			case 1:
				resourceId = R.string.ringtone;
				break;

			case 2:
				resourceId = R.string.notification_sound;
				break;

			case 4:
				resourceId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundChoice);
		}

		return getString(resourceId);
	}

	/******************************************************************/
	// Service Helper

	private static boolean isExternalStorageMounted() {
		// External storage counts as available only in the MEDIA_MOUNTED state.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setSound(int trackIndex, int setter) {

		// Without mounted external storage the sound cannot be set and a toast names the sound
		// type.
		if (!isExternalStorageMounted()) {

			Toast.makeText(this,
								getString(R.string.unable_to_set_no_external_storage,
											getSoundTypeName(setter)),
						Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {

			AudioItem audioItem = null;

			if (playlist.isValidIndex(trackIndex)) {

				audioItem = playlist.getItem(trackIndex);
			}

			if (audioItem != null) {

				// Live streams cannot become sounds, and the ringtone needs a phone; other cases
				// start SetRingtoneService with the item, the list folder and the setter code.
				if (audioItem.source.isLive()) {

					Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
											getSoundTypeName(setter)),
							Toast.LENGTH_LONG).show();
				}
				else if (!hasPhoneService() && setter == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else {

					Intent serviceIntent = new Intent(this,
							SetRingtoneService.class);

					serviceIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", audioItem);
					serviceIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", setter);
					startService(serviceIntent);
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

	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {

		// Kept so the result from the settings screen can resume the same request.
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener clickListener =
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:

								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the system write-settings page for this package; the
								// result returns with request code 50.
								intent.setData(Uri.parse("package:com.brirenex.laguikon"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// A negative click clears the pending request, as does cancelling
								// the dialog.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				clickListener, cancelListener);
	}

	private void setSoundWithPermission(int ringtoneType, int trackIndex) {

		// Stored first so both the rationale dialog and the permission result can read them.
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// The rationale dialog runs only when the system says one should be shown; otherwise
			// the permission is requested right away.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener clickListener =
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:

										// The request code is read when the button is clicked, so
										// a cleared request sends -1.
										ActivityCompat.requestPermissions(Audio542531.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						clickListener, cancelListener);
			}
			else {
				// Request the permission. The callback is
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else {
			// The permission is already granted.

			switch (ringtoneType) {
				// Menu code 3 (alarm) becomes setter 4; codes other than 1 to 3 do nothing.
				case 1:
					setSound(trackIndex, 1);
					break;

				case 2:
					setSound(trackIndex, 2);
					break;

				case 3:
					setSound(trackIndex, 4);
					break;

				default:
					break;
			}

			// Cleared once the sound request has been handed on.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/******************************************************************/
	// Storage

	private SharedPreferences getAppPreferences() {
		// Modes live in this named file, separate from the activity-private preferences that hold
		// the list position.
		return getSharedPreferences(
				"com.brirenex.laguikon.AudioActivity", Context.MODE_PRIVATE);
	}

	private void saveListPosition() {

		if (layoutManager != null) {

			// -1 means no row is fully visible, e.g. an empty list or a row taller than the
			// screen; 0 is stored instead.
			int firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleRow == -1) {
				firstVisibleRow = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {

					editor.putInt("listIndex", firstVisibleRow);

					if (playlist != null) {

						// With a playlist, its playback state and current index are stored
						// alongside the row.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			// Missing entries scroll to row 0.
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/******************************************************************/
	// Strings

	private static String getActivityFormat(int serviceType) {
		// Formats a playback position or duration from the service through TimeFormatter.
		return TimeFormatter.format(serviceType);
	}

	private String getNowPlayingText(AudioItem item) {
		// Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)"; a
		// remote item appends a space and its uri. The result is then placed into the listening_to
		// string.
		String nowPlayingText = "";

		if (item != null) {
			nowPlayingText = item.title;

			if (nowPlayingText != null && nowPlayingText.length() > 0) {

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				// Empty strings count as missing, like null.
				boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
				boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
				boolean hasYear = (year != null && year.length() > 0) ? true : false;

				if (hasAlbum || hasArtist || hasYear) {

					nowPlayingText += " (";

					if (hasAlbum) {
						nowPlayingText += album;

						if (hasArtist) {

							nowPlayingText += ", " + artist;
						}

						if (hasYear) {

							nowPlayingText += ", " + year;
						}
					}
					else if (hasArtist) {
						nowPlayingText += artist;

						if (hasYear) {

							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear) {

						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}

				// Remote items always carry their uri so the shared text points to the stream.
				if (item.isRemote()) {

					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}

					nowPlayingText += item.uri;
				}
			}
			else {
				// Without a title, the uri is the only text.
				String shoutcast = item.uri;

				if (shoutcast != null && shoutcast.length() > 0) {

					nowPlayingText = item.uri;
				}
			}
		}

		// A null item still yields the listening_to string with an empty part.
		return getString(R.string.listening_to, nowPlayingText);
	}

	/******************************************************************/
	// Dialog

	private void showConfirmDialog(String messageText,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {

		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(messageText);

		builder.setPositiveButton(android.R.string.ok, clickListener);
		// Both buttons share one listener, which tells them apart by the which argument.
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch(id) {

			case 2:

				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setView(trackInfoView);

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {

						// Closing the dialog by button or cancel clears the flag, so it is not
						// shown again after recreation.
						showingTrackInfo = false;
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {

						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;

			case 3:

				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {

						// Cancelling stops the fetch and removes the dialog, so the next
						// showDialog(3) builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {

		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == 2) {

			// Dialog 2 is filled only while info is meant to be shown and its view exists.
			if (!showingTrackInfo || trackInfoView == null) return;

			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

			if (title != null) {

				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {

					title.setText(trackInfoTitle);
				}
				else {
					title.setText(getString(R.string.track_has_no_title));
				}
			}

			View artistHeadingView = (View) trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = (View) trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

			// Each section hides its heading, line and text when its value is null or empty; the
			// same pattern repeats for album, year, stream info and description.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

				if (artistHeadingView != null) {

					artistHeadingView.setVisibility(View.VISIBLE);
				}

				if (artistLineView != null) {

					artistLineView.setVisibility(View.VISIBLE);
				}

				if (artistView != null) {

					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeadingView != null) {

					artistHeadingView.setVisibility(View.GONE);
				}

				if (artistLineView != null) {

					artistLineView.setVisibility(View.GONE);
				}

				if (artistView != null) {

					artistView.setVisibility(View.GONE);
				}
			}

			View albumHeadingView = (View) trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = (View) trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

				if (albumHeadingView != null) {

					albumHeadingView.setVisibility(View.VISIBLE);
				}

				if (albumLineView != null) {

					albumLineView.setVisibility(View.VISIBLE);
				}

				if (albumView != null) {

					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeadingView != null) {

					albumHeadingView.setVisibility(View.GONE);
				}

				if (albumLineView != null) {

					albumLineView.setVisibility(View.GONE);
				}

				if (albumView != null) {

					albumView.setVisibility(View.GONE);
				}
			}

			View yearHeadingView = (View) trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = (View) trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {

				if (yearHeadingView != null) {

					yearHeadingView.setVisibility(View.VISIBLE);
				}

				if (yearLineView != null) {

					yearLineView.setVisibility(View.VISIBLE);
				}

				if (yearView != null) {

					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeadingView != null) {

					yearHeadingView.setVisibility(View.GONE);
				}

				if (yearLineView != null) {

					yearLineView.setVisibility(View.GONE);
				}

				if (yearView != null) {

					yearView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeadingView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

				if (shoutcastHeadingView != null) {

					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}

				if (shoutcastLineView != null) {

					shoutcastLineView.setVisibility(View.VISIBLE);
				}

				if (shoutcastView != null) {

					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeadingView != null) {

					shoutcastHeadingView.setVisibility(View.GONE);
				}

				if (shoutcastLineView != null) {

					shoutcastLineView.setVisibility(View.GONE);
				}

				if (shoutcastView != null) {

					shoutcastView.setVisibility(View.GONE);
				}
			}

			View descriptionHeadingView = (View) trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = (View) trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

				if (descriptionHeadingView != null) {

					descriptionHeadingView.setVisibility(View.VISIBLE);
				}

				if (descriptionLineView != null) {

					descriptionLineView.setVisibility(View.VISIBLE);
				}

				if (descriptionView != null) {

					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);

					// Scrolling is posted so it runs after the description has been laid out.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null) {

						scrollView.post(new Runnable() {
							@Override
							public final void run() {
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

				if (descriptionView != null) {

					descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (dialogId == 3) {

			// Dialog 3 starts the fetch for the stored item; live sources, assets and files use
			// different tasks.
			final AudioItem item = trackInfoItem;

			if (item != null) {

				if (item.source.isLive()) {

					// A live uri equal to lastBadHtml gets empty info at once instead of another
					// fetch.
					if (!isNewHtml(item.uri)) {

						showTrackInfo(item, ShoutcastInfo.empty());
					}

					else {

						// Otherwise the stream info loader runs on the uri and reports through the
						// stream info listener.
						trackInfoItem = item;

						TrackInfoTask.ResultListener listener = new Audio542531StreamInfoListener(this, item);

						TrackInfoLoader task = new TrackInfoLoader(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
				else {

					trackInfoItem = item;

					TrackInfoListener listener = new Audio542531TrackInfoListener(this, item);

					if (item.isAsset()) {

						AssetInfoTask task = new AssetInfoTask(listener);

						trackInfoTask = task;

						try {

							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" give the asset path
							// "audio/a.mp3"; without a folder the uri is used as is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e) {
							// If the asset cannot be opened, the dialog falls back to what the
							// item itself knows.
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {

								// Show what the item itself knows.
								handler.post(new Runnable() {

									@Override
									public final void run() {

										// The fallback is posted so the progress dialog is removed
										// before the info dialog opens.
										removeDialog(3);

										trackInfoTitle = item.title;
										trackInfoAlbum = item.album;
										trackInfoArtist = item.artist;
										trackInfoYear = item.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else {

						// Non-asset items are read through FileInfoTask using the uri.
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {

				// No item to fetch: the progress dialog is removed on the next main-thread turn.
				if (handler != null) {

					handler.post(new Runnable() {

						@Override
						public final void run() {

							removeDialog(3);
						}
					});
				}
			}
		}
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clears the fetch state first so a later dialog 3 does not start from a finished task.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {

			// Results are posted to the main thread before the dialogs are switched.
			handler.post(new Runnable() {

				@Override
				public final void run() {

					removeDialog(3);

					String shoutcast;

					String description = "";

					// The empty info object is recognised by identity, not content.
					if (info != null && info != ShoutcastInfo.empty()) {

						final String lineSep = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							// Example: item "Radio" with song "Tune" gives "Radio", two line
							// separators, then "Tune" as the title.
							description = item.title + lineSep + lineSep + info.getSongTitle();
						}
						else {
							description = item.title;
						}

						// An online value of 0 means offline; the other lines report listener
						// counts and bitrate.
						String status = getString(info.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
						String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

						shoutcast = status + lineSep + currentListeners + lineSep + peakListeners + lineSep + maxListeners + lineSep + bitrate;
					}
					else {
						description = item.title;
						shoutcast = "";
					}

					trackInfoTitle = description;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Artist, album and year are blanked, since stream info does not supply them.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void showToast(String message) {

		if (message != null && message.length() > 0) {

			// One Toast is reused so a new message replaces the old one instead of queueing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {

				toast.setText(message);
				toast.show();
			}
		}
	}

	/******************************************************************/
	// Timer

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {

			// Each tick toggles visibility, so the label blinks once per two ticks; with no label
			// cached nothing happens.
			if (currentTimeView != null) {

				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// The flag flips after use, so the next tick shows the opposite state.
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void stopBlinking() {

		// Needs a cached label; otherwise the timer keeps running.
		if (blinkTimer != null && currentTimeView != null) {

			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			if (audioService != null) {

				if (seekBar != null) {
					// A position of -1 leaves the label at "0:00".
					int seekPosition = audioService.getPosition();
					String currentTime = "0:00";

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						currentTime = getActivityFormat(seekPosition);
					}
					else {
						seekBar.setProgress(seekPosition);
					}

					setCurrentTimeText(currentTime);

					// Reschedules itself every 1000 ms while the service is playing; once playback
					// stops the chain ends.
					if (audioService.isPlaying()) {

						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/******************************************************************/
	// Click Listener

	@Override
	public void onClick(View v) {

		if (v != null) {
			switch(v.getId()) {

				case R.id.play:

					// Play hands this list to the service and starts the local current index, or 0
					// without a list.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						Intent intent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}

					break;

				case R.id.pause:

					if (audioService != null) {

						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}

					break;

				case R.id.stop:

					if (audioService != null) {

						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}

					break;

				case R.id.prev:

					// While this list plays, prev and next go to the service; otherwise they only
					// move the local index and redraw the rows.
					if (isPlayingPlaylist()) {

						Intent intent = new Intent(audioService.getPrevAction(),
								null, this, audioService.getClass());
						startService(intent);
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

					break;

				case R.id.next:

					if (isPlayingPlaylist()) {

						Intent intent = new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());
						startService(intent);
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

					break;

				case R.id.indicator_shuffle:

					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
					// state.
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

						// Shuffle
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					}
					else {

						// Unshuffle
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}

					break;

				case R.id.indicator_repeat:

					Playlist.RepeatMode repeatMode = getRepeatMode();

					// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
					switch (repeatMode) {
						case OFF:

							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:

							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:

							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}

					break;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeatMode = null;
		SharedPreferences pref = getAppPreferences();

		if (pref != null) {
			// valueOf throws if the stored name matches no RepeatMode constant; a missing entry
			// defaults to OFF.
			repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		// Reached only when the preferences are unavailable; the list's mode wins over the
		// service's.
		if (repeatMode == null) {

			repeatMode = playlist != null ?
					playlist.repeatMode :
					(audioService != null ?
							audioService.getRepeatMode() :
							Playlist.RepeatMode.OFF);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences pref = getAppPreferences();

		if (pref != null) {
			// Same rule as getRepeatMode, with SEQUENTIAL as the default.
			playlistMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (playlistMode == null) {

			playlistMode = playlist != null ?
					playlist.shuffleMode :
					(audioService != null ?
							audioService.getShuffleMode() :
							Playlist.ShuffleMode.SEQUENTIAL);
		}

		return playlistMode;
	}

	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing telephony manager counts as having a phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {

		boolean can_write = true;

		// Before Android 6.0 writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			can_write = Settings.System.canWrite(this);
		}

		return can_write;
	}

	private void updateControls() {

		// Looked up on every call, since onStop drops the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			// Without a service playing this list, every control resets to zero and the title
			// shows no_track.
			if (audioService == null || !isPlayingPlaylist()) {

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
			else {

				seekBar.setEnabled(true);

				// The seek bar range is the track duration; with no track only the progress is
				// reset.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when no view is cached, nothing
					// is recorded, or the placeholder is showing.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {

						setTrackTitle(audioService.getNowPlayingText());
					}

					String timeMark;
					// -1 for position or duration shows "0:00".
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						timeMark = getActivityFormat(position);
					}
					else {
						seekBar.setProgress(0);
						timeMark = "0:00";
					}

					setCurrentTimeText(timeMark);

					int duration = audioService.getDuration();

					if (duration != -1) {
						timeMark = getActivityFormat(duration);
					}
					else {
						timeMark = "0:00";
					}

					setTotalTimeText(timeMark);

					// Starts the once-per-second progress updates.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener is set on every refresh; user drags seek the service only while
				// this list is playing.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {

						if (fromUser && audioService != null) {

							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							String currentTime = getActivityFormat(progress);

							setCurrentTimeText(currentTime);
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
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing and the service holds this list; otherwise play
		// shows.
		boolean showPause = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {

			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {

			if (showPause) {

				pauseButton.setVisibility(View.VISIBLE);
			}
			else {

				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/******************************************************************/
	// Toolbar

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {

		// -1 means no swatch colour, so the header background is left as it is.
		if (swatchColor != -1) {

			toolbarColor = swatchColor;

			LinearLayout headerView = (LinearLayout) findViewById(R.id.music_controls);
			if (headerView != null) {
				headerView.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleColor);
	}

	private void applyThemeColors(int swatchTextColor) {

		// -1 takes the text colour of the toolbar theme, if the attribute resolves.
		if (swatchTextColor == -1) {

			int resourceId = ThemeUtils.resolveAttr(this,
					R.attr.toolbar_theme);

			if (resourceId != 0) {

				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, resourceId));
			}
		}
		else {

			activeColor = swatchTextColor;
		}

		// Inactive starts equal to active and is derived from the theme when the toolbar theme
		// resolves.
		inactiveColor = activeColor;

		int resourceId = ThemeUtils.resolveAttr(this,
				R.attr.toolbar_theme);

		if (resourceId != 0) {

			inactiveColor =
					ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, resourceId), activeColor);
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch them when a mode is on.
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
}
