/*
 * Shows one audio playlist built from track resource arrays and plays it through a bound playback
 * service, while a bound cache service tracks downloads. The playlist is either built in onCreate
 * or arrives from the playlist manager service, whose broadcasts PlaylistManagerReceiver turns
 * into a new playlist that mergeExpandedPlaylist hands to the playback service. Playback
 * broadcasts update the seek bar, times, title and play/pause buttons, but only while the service
 * plays this playlist. A track's context menu offers track info dialogs, sharing, cache actions
 * and setting the track as a system sound, which first passes write-settings and storage
 * permission steps. onStart binds and registers; onStop saves, unbinds and unregisters.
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

import com.brirenex.laguikon.AudioService.PlaybackState;
import com.brirenex.laguikon.CacheItem.CacheState;
import com.brirenex.laguikon.Playlist.RepeatMode;
import com.brirenex.laguikon.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control bar buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter, which it creates with itself in both roles. Most state lives in
 * fields shared by lifecycle callbacks, receivers, service connections and dialogs;
 * CacheSyncTask.doInBackground reads some of them from a worker thread.
 */
public class Audio542575 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * with the "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Request codes for the three sound types. The same value travels as the permission request
	 * code, as pendingRequestCode and as the switch key that picks the RingtoneManager type, so
	 * each must stay distinct.
	 */
	private static final int CONFIRM_WRITE_SETTINGS_FOR_RINGTONE = 1;
	private static final int CONFIRM_WRITE_SETTINGS_FOR_NOTIFICATION = 2;
	private static final int CONFIRM_WRITE_SETTINGS_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; activity
	 * results arrive apart from the permission results that use the codes above.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Context menu groups name the action, while each menu item id carries the playlist position.
	 * That is how onContextItemSelected recovers both from one MenuItem, so group values must stay
	 * distinct from each other.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_PLAY_ONCE = 14;
	private static final int CONTEXT_GROUP_PLAY_FOREVER = 15;
	private static final int CONTEXT_GROUP_PAUSE_ONCE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_PLAY_THIS = 18;
	private static final int CONTEXT_GROUP_DELETE_DOWNLOAD = 19;
	/**
	 * Passed as the order argument of every menu.add call, so all items share order 0 and appear
	 * in the order they are added.
	 */
	private static final int CONTEXT_ID_NONE = 0;
	/**
	 * Stays -1 until onCreate resolves it; the share actions pass it to ActivityStringHelper when
	 * no listening text is available.
	 */
	int appNameResId = -1;
	private int toolbarColor;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Carries the chosen sound type's request code across the permission dialogs and their
	 * asynchronous results. -1 means nothing is pending, and every completion or refusal path
	 * resets it.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite the name, holds the playlist position of the chosen track: callers pass the position
	 * as the trackType argument, and setRingtoneFromItem later reads it as a position. -1 means
	 * nothing is pending.
	 */
	private int pendingTrackType = -1;
	/**
	 * The activity's playlist. When the playback service already holds a non-empty playlist that
	 * isSameAs this one, the service's instance replaces it, so both share one object and one
	 * current index.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the previous one
	 * instead of stacking another toast.
	 */
	private Toast toast = null;
	/**
	 * Initial tint values; applyThemeColors replaces both at the end of onCreate and again from
	 * onToolbarSwatchReady.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound turns true only in onServiceConnected. serviceBindRequested is set when
	 * bindService is called, so onStart does not bind a second time while the first connection is
	 * still pending. onStop clears both once the connection has been made.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheBinding cacheBinding;
	/**
	 * Mirrors the title text last passed to setTitleText. Comparing it with the no_track string
	 * decides whether a title may be overwritten or blanked, and it is saved and restored with the
	 * instance state.
	 */
	private String statusText;
	/**
	 * True when the track arrays need expansion by the playlist manager service. It decides
	 * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	private SeekBar seekBar;
	private android.widget.TextView currentTimeView;
	private android.widget.TextView totalTimeView;
	private android.widget.TextView titleView;
	private boolean autoPlayFirst;
	private android.widget.ImageButton playButton;
	private android.widget.ImageButton pauseButton;
	/**
	 * The refresh menu item may not exist yet when an expansion starts. progressWhenReady records
	 * a requested animation so onCreateOptionsMenu can start it once refreshItem is found, and
	 * needRefreshAction decides whether the refresh item is kept at all.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	private boolean progressWhenReady;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInActionBar = true;
	private boolean retained;
	/**
	 * Cancelled and dropped in onStop, so a running synchronisation stops touching cache state
	 * once the activity is stopped.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted Runnables run on the main thread; the
	 * track info code uses it to change dialogs.
	 */
	private final Handler handler = new Handler();
	private View trackInfoView;
	/**
	 * The track info values are kept in fields and in the saved instance state, so the info dialog
	 * can be shown again with the same contents after the activity is recreated.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose information is being fetched. It is non-null while the progress dialog is
	 * pending and is saved as a Parcelable, so a recreated activity can resume the fetch in
	 * onPrepareDialog.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * The URL that isNewHtml compares against to decide whether a live stream's info is fetched
	 * again. It is volatile, so a write on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog refreshes.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation;
	 * -1 means none. Whichever of onServiceConnected and refreshPlaylistView first handles it also
	 * resets it, so it fires at most once.
	 */
	private int pendingAutoPlayTrack = -1;
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder is expected to be a ServiceBinder, and the service comes from its
			// reference; the null checks below cover a reference that yields nothing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refreshes first so the control bar reflects the service before the playlist
			// reconciliation below can start a track.
			refreshPlaybackUi();
			// onStop stops blinking, so a paused track of this playlist starts it again on
			// reconnect.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}
			// Reconciles the two playlists. A non-empty service playlist that isSameAs ours is
			// adopted and pushed into the adapter. An empty or missing one receives ours without
			// auto-start. A service playing a different playlist is left alone.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// adopt the service's instance of this playlist
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// An explicit track from the launch intent takes precedence over autoPlayFirst.
				// Both are cleared after use, so a reconnect does not restart playback.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// The indicators are refreshed after the possible playlist swap because the mode
			// getters can fall back to the current playlist's values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// Uses the same binder convention as the playback connection; cacheBound gates
			// unbinding in onStop.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Selects the shared cache file, then passes the activity-specific file name to
			// mergeAndDelete. Both calls run on every connect, including reconnects after a later
			// onStart.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio542575_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};
	// toggles the elapsed time view while playback is paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run flips the elapsed-time view, so two runs make one hidden/visible cycle. The
			// view may not be looked up yet, and stopBlinking always leaves it VISIBLE.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Updates the seek bar and elapsed time from the service, then reposts itself after 1000 ms
	 * while the service reports playing. Once playback stops it is not reposted, and
	 * refreshPlaybackUi posts it again when needed.
	 */
	private Runnable progressRunnable = new Runnable() {
			@Override
			public void run() {
				if (audioService == null) {
					return;
				}

				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// -1 means the service has no position. The bar still receives the value, and
					// the label shows 0:00 instead of a formatted time.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting through the seek bar keeps the loop on the main thread, next to
						// the views it changes.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		};
	
	/**
	 * Applies playback service broadcasts to the control bar; it is registered in onStart and
	 * unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Broadcasts about another playlist are dropped, so that list's playback never changes
			// this activity's controls.
			if (!isPlayingThisPlaylist()) {				// playing another playlist
				return;
			}
			if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
				intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant exactly; valueOf throws on a
				// missing or unknown name.
				switch (PlaybackState.valueOf(stateString)) {
					// While preparing, the pause button is already shown and the position resets
					// to 0:00, so the user can pause a track that is still buffering.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Resets the position and shows play. The title is blanked unless it already
					// shows the no_track text, which then stays.
					case Stopped:
						resetProgressDisplay();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
						}
						break;
					// refreshPlaybackUi reloads the duration and title and posts the progress
					// loop.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows play and starts blinking the elapsed time; the other states
					// stop the blinking.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws the rows, so per-track playing indicators follow the
				// service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra reads as 0. The position is formatted with the same
					// TimeFormatter as the progress loop uses.
					final int seekPosition = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes no_track. While the service is stopped, any other
				// text is blanked instead, the same rule the Stopped case applies.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTitleText(nowPlayingText);
			} else if ("com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
				// An error message replaces the title and, through setTitleText, also statusText.
				final String errorMessage = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Turns playlist manager results into the activity's playlist; it is registered in onStart and
	 * unregistered in onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.brirenex.laguikon.Audio542575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before `playlist` is replaced, because afterwards isSameAs would compare
				// against the new list. A service with no playlist counts as using this one.
				boolean serviceUsingCurrentPlaylist = true;
				if (audioService == null) {
					serviceUsingCurrentPlaylist = false;
				} else if (audioService.getPlaylist() == null) {
				} else if (audioService.getPlaylist().isSameAs(playlist)) {
				} else {
					serviceUsingCurrentPlaylist = false;
				}
				// The modes are read before the swap and written onto the new playlist, so a
				// loaded file does not override the saved or current modes.
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				// The manager exposes its result through a static getter; a null result leaves the
				// current playlist and view untouched.
				final Playlist newPlaylist = Audio542575_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// mergeExpandedPlaylist hands the new list to the service while keeping the
					// now-playing track. The calls below set it again when the service was on the
					// old list.
					mergeExpandedPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the loaded path saves here; the expand request itself carries
					// SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (serviceUsingCurrentPlaylist) {			// using old playlist ref
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// After the swap, a paused track of this playlist starts blinking again.
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == PlaybackState.Paused) {
								startBlinking();
							}
						}
					}
				}
			} else if ("com.brirenex.laguikon.Audio542575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded falls back to expanding the resource arrays.
				expandPlaylist();
			} else if ("com.brirenex.laguikon.Audio542575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Follows the same steps as the loaded case without saving; the refresh animation
				// that expandPlaylist started ends here.
				boolean serviceUsingCurrentPlaylist = true;
				if (audioService == null) {
					serviceUsingCurrentPlaylist = false;
				} else if (audioService.getPlaylist() == null) {
				} else if (audioService.getPlaylist().isSameAs(playlist)) {
				} else {
					serviceUsingCurrentPlaylist = false;
				}
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio542575_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeExpandedPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceUsingCurrentPlaylist) {			// using old playlist ref
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.brirenex.laguikon.Audio542575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brirenex.laguikon.Audio542575.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING needs
				// action: it stops the animation that the failed expansion would otherwise leave
				// running.
				final String statusString = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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
	 * Reconciles the cache entries of this playlist's tracks with the files on disk and with what
	 * the playback service is playing. It runs on a worker thread, and onPostExecute redraws the
	 * list when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(final Void... params) {
			// Set by every branch that alters an entry, so the list is redrawn only when needed.
			boolean changed = false;
			if (playlist == null) {
			} else if (audioCacheService == null) {
			} else {
				// This local shadows the static field of the same name. With caching disabled,
				// every file counts as missing.
				final boolean enabled = CacheSettings.isCacheEnabled();
				final boolean start = CacheSettings.isAutoDownload();
				
				if (audioService != null) {
					// playedItem is an empty item when another playlist plays, so areSame matches
					// no row of this list.
					final boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
					final AudioItem playedItem = isPlayingList ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked for each item, so cancel(true) from onStop ends the loop early;
						// onPostExecute then ignores the partial result.
						if (isCancelled()) {
							break;
						}
						final AudioItem item = playlist.getItem(i);
						if (item == null) {
						} else {
							
							final String uri = item.uri;
							final boolean isPlayed = AudioItem.areSame(item, playedItem);
							
							if (audioCacheService.isItemInCache(uri)) {
								final CacheItem cacheItem = audioCacheService.getItem(uri);
								// A pinned entry whose file is missing, or any pinned entry while
								// caching is disabled, has its flag cleared.
								if (cacheItem.pinned) {
									final boolean fileExists = enabled && isFileExisting(cacheItem.filename);
									if (!fileExists) {
										audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									// An unpinned downloaded entry gets its flag set when the file
									// exists and goes back to NONE when it does not; either
									// outcome counts as a change.
									final boolean fileExists2 = enabled && isFileExisting(cacheItem.filename);
									if (fileExists2) {
										audioCacheService.setItemFlag(uri, true);
									} else {
										audioCacheService.setItemState(uri, CacheState.NONE);
									}
									changed = true;
								}
								// Read from the cacheItem fetched above, not re-read after the
								// updates just made.
								final CacheState cacheState = cacheItem.state;
								
								// With auto-download on, queued items are requested unless they
								// are not downloadable or are live.
								if (start && cacheState == CacheState.QUEUED) {
									if (!item.isDownloadable()) {
									} else if (item.source.isLive()) {
									} else {
										audioCacheService.requestDownload(item.uri);
									}
									
								// now playing states
								} else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
									// A row still marked PLAYING or STREAMING is set to STOPPED
									// when this list is not playing or the row is not the played
									// item.
									if (!isPlayingList) {
										audioCacheService.setItemState(uri, CacheState.STOPPED);
										changed = true;
									} else if (!isPlayed) {
										audioCacheService.setItemState(uri, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// The played row gets STREAMING or PLAYING while playing and PAUSED
							// while paused; a stopped service leaves it as it is.
							if (isPlayingList && isPlayed) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setItemState(uri, CacheState.STREAMING);
									} else {
										audioCacheService.setItemState(uri, CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setItemState(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				
				} else {			// audioService = null
					// Without a playback service only the file checks run, and playing states are
					// left untouched.
					final int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = playlist.getItem(i);
						if (item == null) {
						} else {
							final String uri = item.uri;
							if (audioCacheService.isItemInCache(uri)) {
								final CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									final boolean fileExists = enabled && isFileExisting(cacheItem.filename);
									if (!fileExists) {
										audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									final boolean fileExists2 = enabled && isFileExisting(cacheItem.filename);
									if (fileExists2) {
										audioCacheService.setItemFlag(uri, true);
									} else {
										audioCacheService.setItemState(uri, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}
	
		@Override
        protected void onCancelled() {
		}
		
		/**
		 * Runs on the main thread; a cancelled task does not redraw.
		 */
		@Override
		protected void onPostExecute(final Boolean changed) {
			if (!isCancelled()) {
				if (changed) {
					if (recyclerView != null) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio542575_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Receives the storage permission result requested by setRingtoneWithStorage. The request code
	 * selects the RingtoneManager type, and pendingTrackType supplies the track position that the
	 * callback does not carry. The length check covers an interrupted request, which delivers
	 * empty arrays.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case CONFIRM_WRITE_SETTINGS_FOR_RINGTONE: {
			final boolean storageAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (storageAccepted) {
				setRingtoneFromItem(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case CONFIRM_WRITE_SETTINGS_FOR_NOTIFICATION: {
			final boolean storageAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (storageAccepted) {
				setRingtoneFromItem(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case CONFIRM_WRITE_SETTINGS_FOR_ALARM: {
			final boolean storageAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (storageAccepted) {
				setRingtoneFromItem(pendingTrackType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			// Other codes go to super; the pending values are still cleared after the switch.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// Cleared for every result, granted or not, so a later result cannot reuse a stale
		// position.
		pendingRequestCode = -1;
		pendingTrackType = -1;
	}
	
	/**
	 * Handles the return from the system write-settings screen. The result code is ignored and
	 * canWriteSettings is checked instead. When access was granted and both pending values are
	 * set, the flow continues with the storage permission step; when it was denied, the pending
	 * values are dropped.
	 */
	@Override
	public void onActivityResult(final int reqCode, final int res, final Intent data) {
		
		switch (reqCode) {
		case REQUEST_WRITE_SETTINGS: {
			final boolean got = canWriteSettings();
			if (!got) {
				pendingRequestCode = -1;
				pendingTrackType = -1;
			} else if (pendingRequestCode == -1 || pendingTrackType == -1) {
			} else {
				setRingtoneWithStorage(pendingRequestCode, pendingTrackType);
			}
			break;
		}
		default:
			break;
		}

		// super still runs for every request code.
		super.onActivityResult(reqCode, res, data);
	}
	
	/**
	 * First step when settings cannot be written. It stores the pending request, asks for
	 * confirmation and, on OK, opens the system write-settings screen, whose return arrives in
	 * onActivityResult with REQUEST_WRITE_SETTINGS.
	 */
	private void setRingtoneWithSettings(final int requestCode, final int trackType) {
		pendingRequestCode = requestCode;
		pendingTrackType = trackType;
		
		final String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(
				message,
				new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(final DialogInterface dialog, final int which) {
	                    switch (which) {
	                        case DialogInterface.BUTTON_POSITIVE:
	                        	final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	            				// The package: URI opens the screen for this application's package
	            				// instead of the general list.
	            				intent.setData(Uri.parse("package:com.brirenex.laguikon"));
	            				startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
	                            break;

	                        // The Cancel button shares this listener, so it lands here and clears
	                        // the pending request, just as the cancel listener below does.
	                        case DialogInterface.BUTTON_NEGATIVE:
	                        default:
	                        	pendingRequestCode = -1;
	                    		pendingTrackType = -1;
	                            break;
	                    }
	                }
	            },
	            new DialogInterface.OnCancelListener() {
					@Override
                    public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
	             		pendingTrackType = -1;
                    }
	            }
		);
	}

	/**
	 * Before API 23 there is no runtime check for writing system settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}
	
	/**
	 * Looked up lazily and cached. A layout without the view yields null, which setTotalTimeText
	 * tolerates.
	 */
	private TextView getTotalTimeTextView() {
		if (totalTimeView == null) {
			totalTimeView = (android.widget.TextView) findViewById(R.id.time_total);
		}
		return totalTimeView;
	}

	private void setTotalTimeText(final String text) {
		final TextView totalTime = getTotalTimeTextView();
		if (totalTime != null) {
			totalTime.setText(text);
		}
	}

	/**
	 * If the refresh item exists, its action view becomes the progress layout; otherwise
	 * progressWhenReady defers the animation to onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }
	
	/**
	 * Clears both the spinner and the deferred request, so a menu created later does not restart
	 * it.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
		progressWhenReady = false;
    }
	
	/**
	 * Shows exactly one of play and pause. Playing counts only for this playlist: with isPlaying
	 * true but the service on another list, play is shown and pause is hidden.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean playing = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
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
	 * Rebuilds the control bar from the service. With no service, or with another playlist
	 * playing, the bar is disabled and reset to 0:00 with the no_track title. Otherwise it is
	 * enabled, sized to the track duration, positioned and titled, and while playing it is driven
	 * by progressRunnable.
	 */
	private void refreshPlaybackUi() {
		// Looked up on every call because onStop nulls seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
		} else {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopBlinking();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				
				if (!audioService.hasTrack()) {
					seekBar.setProgress(0);
				} else {
					// The max is set to the duration, so positions from getPosition map directly
					// onto progress.
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the title view is not cached,
					// no status is set, or the status is no_track, so an error message survives a
					// refresh. onStop and playTrack null titleView to force an update.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					final int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					final int totalSecs = audioService.getDuration();
					// A duration of -1 shows 0:00.
					setTotalTimeText((totalSecs != -1) ? TimeFormatter.format(totalSecs) : "0:00");
					
					if (audioService.isPlaying()) {
						// posts a Runnable that advances the seek bar
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				// Set again on every refresh. A user drag seeks the service only while it plays
				// this playlist, but the elapsed label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
	
					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}
	
					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				// Button state follows the service's playing flag once the listener is attached.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private android.widget.TextView getCurrentTimeTextView() {
		if (currentTimeView == null) {
			currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
		}
		return currentTimeView;
	}
	
	private void setCurrentTimeText(final String text) {
		final android.widget.TextView currentTimeView = getCurrentTimeTextView();
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Compares with isSameAs rather than identity, so an equivalent playlist instance counts.
	 * Returns false when either side is null.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingMe = false;
		if (audioService == null) {
			playingMe = false;
		} else if (playlist == null) {
			playingMe = false;
		} else if (playlist.isSameAs(audioService.getPlaylist())) {
			playingMe = true;
		}
		return playingMe;
	}

	private android.widget.TextView getTitleTextView() {
		if (titleView == null) {
			titleView = (android.widget.TextView) findViewById(R.id.track_title);
		}
		return titleView;
	}
	
	/**
	 * statusText is stored even when the view is missing, so later comparisons and the saved state
	 * see the latest text.
	 */
	private void setTitleText(final String text) {
		statusText = text;
		final android.widget.TextView currentTitleView = getTitleTextView();
		if (currentTitleView != null) {
			currentTitleView.setText(text);
		}
	}
	
	/**
	 * Publishes the playlist through the static setCurrentPlaylist, then starts the manager
	 * service with the SAVE action and the JSON file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.brirenex.laguikon.Audio542575.PlaylistManager.action.SAVE", null, this, Audio542575_PlaylistManager.class);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542575_playlist.json");
		Audio542575_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Requests a load of the saved JSON file with a maximum age. The outcome reaches
	 * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 when
	 * track info must be restored and 86400000 otherwise.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.brirenex.laguikon.Audio542575.PlaylistManager.action.LOAD", null, this, Audio542575_PlaylistManager.class);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542575_playlist.json");
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Publishes a playlist shell without tracks that carries the key, source, current modes and
	 * id. It then asks the manager service to fill the shell from the four resource arrays and
	 * save it afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.brirenex.laguikon.Audio542575.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542575_PlaylistManager.class);
		final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.key = "Audio542575/playlist_26";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		// The class name is also the id that onCreate gives the playlist it builds directly.
		pe.id = getClass().getName();
		Audio542575_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542575_track_files);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542575_track_titles);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542575_track_descriptions);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542575_track_types);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542575_playlist.json");
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// Started after the request, so a menu item that already exists shows the spinner at once.
		startRefreshAnimation();
    }
	
	/**
	 * Gives the service a replacement playlist while keeping its now-playing position. Without a
	 * service or a list nothing happens. If the service's list matches the current playlist, only
	 * the playback state is copied before the hand-over. If the service's list is an unrelated
	 * playlist, the method returns and the service keeps it. Otherwise the current index is
	 * carried over: a service index of -1 with the playing item found at index 5 of the expanded
	 * list makes 5 the new current index.
	 */
	private void mergeExpandedPlaylist(final Playlist expandedPlaylist) {
		if (audioService == null) {
		} else if (expandedPlaylist == null) {
		} else {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(expandedPlaylist)) {
						return;
					}
					// The service's own index is reused only when its item at that index is the
					// item the service is playing. Otherwise the item is searched in the expanded
					// list, first as an item and then by uri.
					int newCurrentIndex = servicePlaylist.getCurrentIndex();
					if (newCurrentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())) {
						final AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null) {
							newCurrentIndex = expandedPlaylist.indexOf(nowPlayingItem);
							if (newCurrentIndex == -1) {
								newCurrentIndex = expandedPlaylist.indexOf(nowPlayingItem.uri);
	 						}
						} else {
							newCurrentIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the expanded list's current index
					// unchanged.
					if (expandedPlaylist.isValidIndex(newCurrentIndex)) {
						expandedPlaylist.setCurrentIndex(newCurrentIndex);
					}
				}
				// The service's playback state is copied, so the new list reports the same state
				// as the list it replaces.
				expandedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(expandedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Holds the playback mode preferences that the shuffle and repeat getters and setters share.
	 */
	private SharedPreferences getPlaybackPrefs() {
		return getSharedPreferences("com.brirenex.laguikon.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The saved preference wins. The playlist's mode, then the service's mode, and finally
	 * SEQUENTIAL apply only when getSavedShuffleMode returns null, which happens only when no
	 * preferences object is obtained.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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
	
	private Playlist.RepeatMode getRepeatMode() {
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
	 * Defaults to SEQUENTIAL when nothing is saved; valueOf throws if the stored string is not a
	 * ShuffleMode constant name.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences sp = getPlaybackPrefs();
		if (sp != null) {
			final String modeString = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return shuffleMode;
	}
	
	/**
	 * Defaults to OFF when nothing is saved; a stored string that is not a RepeatMode constant
	 * name makes valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences sp = getPlaybackPrefs();
		if (sp != null) {
			final String modeString = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}
		return repeatMode;
	}
	
	/**
	 * The same listener serves OK and Cancel, so it must branch on which. Back presses and outside
	 * taps reach the cancel listener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener confirmListener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, confirmListener)
       		.setNegativeButton(android.R.string.cancel, confirmListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * getPreferences is private to this activity class; with nothing saved, the list scrolls to
	 * row 0.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, or 0 when there is none (for instance with an empty
	 * list), along with the playlist's playback state and current index.
	 */
	private void saveScrollPosition() {
		if (layoutManager == null) {
			return;
		}
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) {
		} else {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor == null) {
			} else {
				editor.putInt("listIndex", index);
				
				if (playlist != null) {
					// playbackState must be non-null here, because name() is called on it.
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, before onPause returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Looks the seek bar up again if onStop cleared it.
	 */
	private void resetProgressDisplay() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * The receiver and the connection callbacks start blinking only in the Paused state.
	 */
	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}
	
	/**
	 * Acts only once the time view has been looked up, and leaves the view visible so a track
	 * resumed mid-blink does not keep a hidden label.
	 */
	private void stopBlinking() {
		if (blinkController == null || currentTimeView == null) {
		} else {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Setting a sound requires mounted external storage; setRingtoneFromItem checks this first.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Second step of setting a sound, which needs the storage write permission. Without the
	 * permission, either a rationale dialog precedes the request or the request goes out directly,
	 * and the result arrives in onRequestPermissionsResult under requestCode. With the permission,
	 * the sound is set at once and the pending values are cleared.
	 */
	private void setRingtoneWithStorage(final int requestCode, final int trackType) {
		pendingRequestCode = requestCode;
		pendingTrackType = trackType;
		
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
    				message,
    				new DialogInterface.OnClickListener() {
    	                @Override
						public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode equals requestCode at this point, because
                                    // it was set on entry.
                                    ActivityCompat.requestPermissions(Audio542575.this, new String[] { permission }, pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                	pendingRequestCode = -1;
                            		pendingTrackType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
						@Override
                        public void onCancel(final DialogInterface dialog) {
							pendingRequestCode = -1;
                    		pendingTrackType = -1;
                        }
                    }
                );
				// Returns with the pending values still set; the dialog buttons or the permission
				// result clear them.
				return;
			}
			// the result arrives in onRequestPermissionsResult()
			ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
			return;
		}
		
		// trackType here is the playlist position chosen in the context menu; the request code
		// picks the RingtoneManager type.
		switch (requestCode) {
		case CONFIRM_WRITE_SETTINGS_FOR_RINGTONE: {
			setRingtoneFromItem(trackType, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case CONFIRM_WRITE_SETTINGS_FOR_NOTIFICATION: {
			setRingtoneFromItem(trackType, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case CONFIRM_WRITE_SETTINGS_FOR_ALARM: {
			setRingtoneFromItem(trackType, RingtoneManager.TYPE_ALARM);
			break;
		}
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackType = -1;
		
	}
	
	/**
	 * Checks, in order, for mounted storage, a playlist, a valid position, a non-live source, and
	 * a cellular radio when the type is ringtone; the first failure shows a toast. For example, a
	 * live stream chosen as an alarm sound reports unable_to_set_live_stream with the alarm label.
	 * An item that passes every check starts SetRingtoneService with the item, the playlist folder
	 * and the type.
	 */
	private void setRingtoneFromItem(final int position, final int type) {
		if (isStorageMounted()) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else if (audioItem.source.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
				} else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A device reporting PHONE_TYPE_NONE has no cellular radio; without a TelephonyManager, the
	 * device is assumed to have one.
	 */
	private boolean hasCellularRadio() {
		boolean hasCell = false;
		final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony == null) {
			// assume it does
			hasCell = true;
		} else if (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasCell = true;
		}
		return hasCell;
	}
	
	/**
	 * Accepts only the three RingtoneManager types used in this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(final int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Pairs with onStop: binds the playback and cache services and registers the three local
	 * receivers. Each step is guarded so a repeated onStart does not bind or register twice. The
	 * UI is refreshed at once and again when the playback connection arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceBindRequested blocks a second bindService while the first connection has not yet
		// called back.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			
			final Intent intent = new Intent("com.brirenex.laguikon.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running, so binding alone is
			// enough to get a connection.
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created only when null. onStop unregisters them and sets them to null, so
		// the next onStart registers fresh ones. broadcastManager is set in onCreate, which runs
		// before onStart.
		if (audioServiceReceiver == null) {
			final IntentFilter receiverIntentFilter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
			receiverIntentFilter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverIntentFilter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
			receiverIntentFilter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
			receiverIntentFilter.addAction("com.brirenex.laguikon.broadcast.ERROR");
			receiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, receiverIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter receiverIntentFilter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
			receiverIntentFilter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
			receiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, receiverIntentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter receiverIntentFilter = new IntentFilter("com.brirenex.laguikon.Audio542575.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverIntentFilter.addAction("com.brirenex.laguikon.Audio542575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverIntentFilter.addAction("com.brirenex.laguikon.Audio542575.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverIntentFilter.addAction("com.brirenex.laguikon.Audio542575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverIntentFilter.addAction("com.brirenex.laguikon.Audio542575.PlaylistManager.broadcast.ERROR");
			receiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, receiverIntentFilter);
			}
		}
		// Shows the disabled state until onServiceConnected supplies the service.
		refreshPlaybackUi();
	}
	
	/**
	 * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
	 * expanding. The sync task is cancelled, and both services are unbound only if connected. The
	 * receivers are unregistered, cached views dropped, and the blink and refresh animations
	 * stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (Audio542575_PlaylistManager.isSavingOrExpanding(this)) {
				// don't overlap
			} else {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			// unbindService is called only after the connection was made, which is what
			// serviceBound records.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		// Dropping the cached views makes the next refreshPlaybackUi look them up again and take
		// the title from the service.
		titleView = null;
		seekBar = null;
		// Runs after titleView is dropped but while currentTimeView is still cached, so the
		// elapsed time is made visible.
		stopBlinking();
		stopRefreshAnimation();
	}
	
	@Override
	public void onDestroy() {
		// Cancels a running track info fetch and forgets the item it was for.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		
		// The service reference is dropped here rather than in onStop, so it survives stop/start
		// cycles.
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is recreated for a configuration change; onPause clears it.
		retained = true;
        return super.onRetainCustomNonConfigurationInstance();
	}

	// called from main UI thread
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Builds the two managed dialogs. The track info dialog keeps its inflated view in
		// trackInfoView for onPrepareDialog and for saving the scroll position, and closing it
		// clears showingTrackInfo. Cancelling the progress dialog stops the fetch and removes the
		// dialog, so the next request builds a new one.
		Dialog dialog;
		switch (id) {
				
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
    						showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						// removeDialog drops the managed instance, so onCreateDialog and
						// onPrepareDialog run again on the next showDialog.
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

	/**
	 * Fills the track info fields from the item and, for streams, from the ShoutcastInfo. A null
	 * info, or the object that ShoutcastInfo.empty() returns (compared by reference), gives only
	 * the item title. Otherwise a non-empty song title is appended after two line separators, so
	 * title T with song S becomes T, a blank line, then S, and a five-line status block is built.
	 * Artist, album and year are always cleared.
	 */
	private void fillTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
		if (info == null || info == ShoutcastInfo.empty()) {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		} else {
			final String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			
			// A nonzero online value selects the online text. Listener counts and bitrate are
			// formatted through string resources, one per line.
			final StringBuilder shoutcastInfoBuf = new StringBuilder()
					.append(getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate, info.bitrate));
			trackInfoShoutcast = shoutcastInfoBuf.toString();
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Returns true for a non-null URL that differs from lastBadHtml and false for a null URL.
	 */
	private boolean isNewHtml(final String url) {
		boolean doExpensive = false;
		if (url != null && !url.equals(lastBadHtml)) {
			doExpensive = true;
		}
		return doExpensive;
	}
	
	/**
	 * Resolves the cache file name to a path through the cache service. Returns false when the
	 * service is not bound or the name is null or empty.
	 */
	private boolean isFileExisting(final String uri) {
		boolean toReturn = false;
		if (audioCacheService != null && uri != null && uri.length() > 0) {
			final String filepath = audioCacheService.getItemPath(uri);
			final File cacheFile = new File(filepath);
			toReturn = cacheFile.exists();
		}
		return toReturn;
	}
	
	/**
	 * Builds the share text for an item. With title T, artist A and year Y it gives T (A, Y); with
	 * only album B it gives T (B); with no extras it gives just T. A remote item appends a space
	 * and its uri, and an item without a title falls back to its uri alone. The result is wrapped
	 * in the listening_to string.
	 */
	private String getListeningText(final AudioItem item) {
		String track = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				final String title = item.title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					track = title + " (";
					if (hasArtist) {
						track += artist;
						if (hasAlbum) {
							track += ", " + album;
						}
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasAlbum) {
						track += album;
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasYear) {
						track += year;
					}
					track += ")";
				} else {
					track = title;
				}
				if (item.isRemote()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {		// no meta data
				track = item.uri;
			}
		}
		return getString(R.string.listening_to, track);
	}
	
	/**
	 * Called by the info listeners. It clears the task references and posts the dialog changes to
	 * the main thread through handler: the progress dialog is removed, the fields filled, the
	 * scroll reset to the top and the info dialog shown.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler == null) {
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(audioItem, shoutcastInfo);
					
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewHtml(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * Sets the playlist's current index first, so the service and the adapter agree on the track.
	 * The item comes from the adapter at the same position, and a missing item or service does
	 * nothing. The service gets this playlist and a play intent with the track index. titleView is
	 * dropped so the next refresh takes the new title, and a missing binding is requested with the
	 * play intent.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		
		if (audioItem == null) {
		} else if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", position);
			startService(intent);
			
			titleView = null;
			
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * Negative positions are ignored; any other position starts that track.
	 */
	@Override
	public void onItemClick(final int position) {
		if (position < 0) {
		} else {
			playTrack(position);
			
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The menu item id carries the position and the group carries the action. Ringtone is offered
	 * only on devices with a cellular radio, and track info only for a non-null item. The menu
	 * stays empty when there is no playlist or the position is invalid.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist == null) {
		} else if (!playlist.isValidIndex(position)) {
		} else {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem == null) {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			} else {
				menu.setHeaderTitle(audioItem.title);
				
				menu.add(CONTEXT_GROUP_TRACK_INFO, position, CONTEXT_ID_NONE, R.string.audio_context_menu_track_info);
			}
			
			if (ringtoneMenuEnabled) {
				if (hasCellularRadio()) {
					menu.add(CONTEXT_GROUP_RINGTONE, position, CONTEXT_ID_NONE, R.string.audio_context_menu_ringtone);
				}
			}
			
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, CONTEXT_ID_NONE, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_GROUP_ALARM_SOUND, position, CONTEXT_ID_NONE, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled) {
				menu.add(CONTEXT_GROUP_SHARE, position, CONTEXT_ID_NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the playlist position set in onCreateItemContextMenu. -1 is not one of
		// this class's items and goes to super.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();

		AudioItem audioItem;
		switch (groupId) {
		
		// Only shows the progress dialog; onPrepareDialog reads gettingTrackInfo and starts the
		// fetch.
		case CONTEXT_GROUP_TRACK_INFO:
			audioItem = playlist == null ? null : playlist.getItem(position);
			if (audioItem == null) {
			} else {
				gettingTrackInfo = audioItem;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
			break;
		
		// When settings can already be written, the flow starts at the storage step; otherwise it
		// starts at the write-settings confirmation. Both paths end in setRingtoneFromItem.
		case CONTEXT_GROUP_RINGTONE:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithStorage(CONFIRM_WRITE_SETTINGS_FOR_RINGTONE, position);
				} else {
					setRingtoneWithSettings(CONFIRM_WRITE_SETTINGS_FOR_RINGTONE, position);
				}
			}
			break;
		case CONTEXT_GROUP_NOTIFICATION_SOUND:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithStorage(CONFIRM_WRITE_SETTINGS_FOR_NOTIFICATION, position);
				} else {
					setRingtoneWithSettings(CONFIRM_WRITE_SETTINGS_FOR_NOTIFICATION, position);
				}
			}
			break;
		case CONTEXT_GROUP_ALARM_SOUND:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithStorage(CONFIRM_WRITE_SETTINGS_FOR_ALARM, position);
				} else {
					setRingtoneWithSettings(CONFIRM_WRITE_SETTINGS_FOR_ALARM, position);
				}
			}
			break;
		case CONTEXT_GROUP_SHARE:
			if (shareMenuEnabled) {
				Intent intent = null;
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					final AudioItem item2 = playlist.getItem(position);
					if (item2 == null) {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else {
						// getListeningText wraps its text in the listening_to string; the app name
						// fallback applies only when that result is empty.
						String listeningTo = getListeningText(item2);
						if (listeningTo.length() == 0) {
							listeningTo = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
					}
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		
		// Downloads the item and plays it once the download finishes. A PLAY intent for the
		// playback service carries the track index, playlist id, manager prefix, title and a
		// PendingIntent that reloads the saved playlist. That intent is wrapped in a PendingIntent
		// and given to the cache service, either directly when bound or through a started DOWNLOAD
		// intent.
		case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
					// IdGenerator.next() supplies distinct request codes, so the two
					// PendingIntents do not match, and replace, each other or ones made with other
					// codes.
					final int requestCode = IdGenerator.next();
					final Playlist currentPlaylist = playlist;
					final String title = audioItem.title;
					final Intent playIntent = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX", Audio542575_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.brirenex.laguikon.extra.TITLE", title);
					}
					final Intent loadIntent = Audio542575_PlaylistManager.createLoadIntent(this, "Audio542575_playlist.json");
					playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					// A null PendingIntent ends in the unable_to_start_audio_service toast.
					final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
						} else {
							final Intent audioCacheIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							audioCacheIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
							audioCacheIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
							audioCacheIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(audioCacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		
		// Queues a download of a downloadable, non-live item, either through the bound cache
		// service or, when unbound, by starting that service with a DOWNLOAD intent that does not
		// autoplay.
		case CONTEXT_GROUP_DOWNLOAD:
			if (playlist == null) {
			} else {
				audioItem = playlist.getItem(position);
				if (audioItem == null) {
				} else {
					if (!audioItem.isDownloadable()) {
					} else if (audioItem.source.isLive()) {
					} else {
						if (audioCacheService == null) {
							final Intent audioCacheIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							audioCacheIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
							audioCacheIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
							startService(audioCacheIntent);
						} else {
							audioCacheService.requestDownload(audioItem.uri);
						}
					}
				}
			}
			break;
		
		// Cancelling needs the bound cache service; without it nothing happens.
		case CONTEXT_GROUP_CANCEL_DOWNLOAD:
			if (playlist == null) {
			} else if (audioCacheService == null) {
			} else {
				audioItem = playlist.getItem(position);
				if (audioItem == null) {
				} else {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Deletes the cached copy through the bound service, or through a DELETE intent when
		// unbound.
		case CONTEXT_GROUP_DELETE_DOWNLOAD:
			if (playlist == null) {
			} else {
				audioItem = playlist.getItem(position);
				if (audioItem == null) {
				} else {
					if (audioCacheService == null) {
						final Intent audioCacheIntent2 = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						audioCacheIntent2.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
						startService(audioCacheIntent2);
					} else {
						audioCacheService.deleteItem(audioItem.uri);
					}
				}
			}
			break;
		
		// Both groups play the track the same way.
		case CONTEXT_GROUP_PLAY_ONCE:
		case CONTEXT_GROUP_PLAY_FOREVER:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		
		// Pause and stop act only on the track of this playlist that the service is currently
		// playing.
		case CONTEXT_GROUP_PAUSE_ONCE:
			if (audioService != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case CONTEXT_GROUP_STOP:
			if (audioService != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
			
		// Restarts the track from zero. The service seeks to 0 when it is playing this very track,
		// and whenever the cache service is bound, its stored progress for the track's uri is
		// reset to 0. The rows are redrawn if anything changed.
		case CONTEXT_GROUP_PLAY_THIS:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService == null) {
					} else {
						final String uri = playlist.getUri(position);
						audioCacheService.setProgress2(uri, 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					final String uri = playlist.getUri(position);
					audioCacheService.setProgress2(uri, 0);
					changed = true;
				}
				if (changed) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
		}
		// Every handled group consumes the item.
		return true;
	}
	
	/**
	 * Saves the track info state and the control-bar flags that onCreate reads back, so the keys
	 * must match those reads. The scroll offset is taken from the dialog's view while it is
	 * showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onUserLeaveHint() {
        // Called when the user attempts to navigate away from your app
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}
	
	/**
	 * Each pause stores the list scroll position for restoreScrollPosition.
	 */
	@Override
	public void onPause() {
	    super.onPause();
		saveScrollPosition();
		retained = false;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}

	/**
	 * For an expandable playlist, returning from stopped re-expands when the manager's last status
	 * is EXPANDED and reloads the saved file when it is SAVED. Any other status leaves the
	 * playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio542575_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	/**
	 * Runs before every showDialog. For track info, it fills each section and hides the heading,
	 * divider and text of empty values. For the progress dialog, it starts the fetch for
	 * gettingTrackInfo according to the item's source.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (!showingTrackInfo || trackInfoView == null) {
			} else {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title shows track_has_no_title.
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is applied in a posted Runnable, so it happens after the
						// description text is laid out.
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
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			} 
			break;
			
		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem audioItem = gettingTrackInfo;
			if (audioItem != null) {
				// A live stream's info is fetched only when isNewHtml reports that the URL differs
				// from lastBadHtml; otherwise the dialog shows at once with empty stream info.
				if (audioItem.source.isLive()) {			// stream
					if (isNewHtml(audioItem.uri)) {
						gettingTrackInfo = audioItem;
						final TrackInfoTask.ResultListener metadataCallback = new Audio542575StreamInfoListener(this, audioItem);
						final TrackInfoLoader shoutcastInfoTask = new TrackInfoLoader(metadataCallback);
						trackInfoTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					gettingTrackInfo = audioItem;
					final TrackInfoListener metadataCallback = new Audio542575TrackInfoListener(this, audioItem);
					// Asset paths are relative to the playlist folder: folder "music" and uri
					// "a.mp3" give music/a.mp3, while a null or empty folder uses the uri alone.
					if (audioItem.isAsset()) {		// asset file
						final AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
						trackInfoTask = assetInfoTask;
						try {
							final String uri = audioItem.uri;
							final String dir = playlist != null ? playlist.folder : null;
							final String assetPath = ((dir == null) || ("".equals(dir))) ? uri : (dir + "/" + uri);
							final AssetFileDescriptor afd = getAssets().openFd(assetPath);
							assetInfoTask.execute(afd);
						} catch (final IOException e) {
							e.printStackTrace();
							
							// On failure, the references are cleared and the progress dialog is
							// removed through the handler, so no spinner is left waiting.
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler == null) {
							} else {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Any other non-live item is read from its uri by FileInfoTask.
						final FileInfoTask fileInfoTask = new FileInfoTask(metadataCallback);
						trackInfoTask = fileInfoTask;
						final String fileUri = audioItem.uri;
						fileInfoTask.execute(fileUri);
					}
				}
			} else {
				// With no item to fetch, the references are cleared and the progress dialog is
				// removed through the handler.
				if (handler == null) {
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}	
		default:
			break;
		}
	}
	
	/**
	 * The share item is either forced into the action bar with its icon or removed, and the
	 * refresh item is kept only when needRefreshAction is set. A deferred refresh animation starts
	 * here once refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareInActionBar) {
			final MenuItem shareOption = menu.findItem(R.id.share);
			if (shareOption != null) {
				shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareOption != null) {
				shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareOption.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Delegates to the AndromoActivity overload that takes the inflater and a flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current modes; any repeat mode other than
	 * ALL_TRACKS and ONE_TRACK checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				final int shuffleResId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem shuffleChild = shuffleMenu.findItem(shuffleResId);
				if (shuffleChild != null) {
					shuffleChild.setChecked(true);
				}
			}
		}
		
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final int repeatResId;
				switch (repeatMode) {
				case ALL_TRACKS:
					repeatResId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					repeatResId = R.id.repeat_mode_single;
					break;
				default:
					repeatResId = R.id.repeat_mode_off;
					break;
				}
				final MenuItem repeatChild = repeatMenu.findItem(repeatResId);
				if (repeatChild != null) {
					repeatChild.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The repeat entries count as handled only when there is a playlist, and the shuffle entries
	 * never do, so those items also go to super.
	 */
	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
        switch (item.getItemId()) {
        // Always reports that there is no current track.
        case R.id.goto_current_track:
        	handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			handled = true;
			saveScrollPosition();
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			break;
        case R.id.stop:
            handled = true;
            if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
            break;
            
        // Prefers the service's track: the listening text is built from its now-playing title
        // unless that title is no_track, and a remote item's uri is appended. Without a service
        // track it uses the playlist's current item, and with nothing at all it uses the app name.
        case R.id.share: {
        	handled = true;
			String listeningTo = "";
			if (audioService != null && audioService.hasTrack()) {
				final String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, title);
					}
				}
				final AudioItem item2 = audioService.getCurrentItem();
				if (item2 == null) {
				} else if (!item2.isRemote()) {
				} else {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningTo = getListeningText(playlist.getCurrentItem());
			}
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
			}
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(intent);
			break;
        }

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_single:
			if (playlist == null) {
			} else {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist == null) {
			} else {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist == null) {
			} else {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
			
		default:
			break;
        }
        if (handled) {
        	return true;
        }
		return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Sets the mode on both the activity's list and the service's list, and in SHUFFLE mode
	 * shuffles each. The service list is not shuffled again when its order already equals the
	 * activity list's, which covers the two being one shared instance. The mode is saved and an
	 * optional message toasted.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist == null) {
		} else {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				boolean changeShuffle = true;
				if (playlist != null && servicePlaylist.hasSameOrder(playlist)) {
					changeShuffle = false;
				}
				if (changeShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		final SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message == null || message.length() == 0) {
		} else {
			showToast(message);
		}
	}
	
	/**
	 * SHUFFLE keeps the current icon and takes the active color; SEQUENTIAL resets the icon and
	 * takes the inactive color.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			final int color;
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The mode goes to the service and the playlist, is saved under REPEAT_MODE, and is optionally
	 * toasted.
	 */
	private void setRepeatMode(final RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		final SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message == null || message.length() == 0) {
		} else {
			showToast(message);
		}
	}
	
	/**
	 * ONE_TRACK switches to the single-repeat icon. The active modes use activeColor, and OFF uses
	 * inactiveColor.
	 */
	private void updateRepeatIndicator(final RepeatMode mode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			final int color;
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// This filter is replaced by the activeColor filter set after the switch.
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Order matters: broadcastManager is set before onStart uses it, the control bar is inflated
	 * before its buttons are wired, and the recycler exists before refreshPlaylistView runs. Saved
	 * state restores the track info and menu flags, and the launch intent's auto-play track is
	 * read only on first creation. The playlist then comes from the manager service if it is busy
	 * or the tracks are expandable; otherwise it is built directly from the resource arrays.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio542575_activity_title);
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated view keep the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			final android.view.View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		android.widget.ImageButton button = (android.widget.ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// The stop view is dereferenced without a check, so the layout must contain it.
		findViewById(R.id.stop).setOnClickListener(this);
		button = (android.widget.ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (android.widget.ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// improve performance if we know recycler grid won't change with content
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean createHeader = false;
		
		if (appNameResId == -1) {
			appNameResId = ActivityStringHelper.getAppNameResId(this);
		}
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// createHeader turns true when a track info dialog was showing or a fetch was in
			// progress, and then forces a fresh load below.
			createHeader = showingTrackInfo;
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			createHeader = createHeader || gettingTrackInfo != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			createHeader = false;
		}
		
		final Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		
		// When the manager is already loading or expanding, no new request is sent; the running
		// request will broadcast its result, and the spinner resumes for an expansion.
		if (Audio542575_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio542575_track_types, R.array.Audio542575_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio542575_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio542575_track_types, R.array.Audio542575_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				if (showingTrackInfo || createHeader) {
					// A maximum age of 0 is passed when a track info dialog is being restored, and
					// 86400000 otherwise.
					loadPlaylist(0L);
				} else {
					loadPlaylist(86400000L);
				}
			} else {
				// A non-expandable playlist is built here from the four arrays and shown at once.
				final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.key = "Audio542575/playlist_26";
				final Playlist.PlaylistExpander pe2 = pe.withTracks(this,
					R.array.Audio542575_track_files,
					R.array.Audio542575_track_titles,
					R.array.Audio542575_track_descriptions,
					R.array.Audio542575_track_types
				);
				pe2.source = Playlist.PlaylistSource.AUTOMATIC;
				pe2.shuffleMode = getShuffleMode();
				pe2.repeatMode = getRepeatMode();
				pe2.id = getClass().getName();
				playlist = pe2.build();
				refreshPlaylistView();
			}
		}
		// The volume keys then control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout containerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, containerLayout);
        
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Records the display rotation at creation.
			lastRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout containerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, containerLayout);
	}
	
	/**
	 * A color of -1 derives activeColor from the toolbar theme's text color, and any other value
	 * is used as is. inactiveColor derives from the theme and activeColor, or equals activeColor
	 * when there is no toolbar theme. Play, pause, prev, next and the time and title labels take
	 * activeColor; the shuffle and repeat indicators take inactiveColor.
	 */
	private void applyThemeColors(final int color) {
		if (color == -1) {
			int tbTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (tbTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, tbTheme));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int tbTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (tbTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, tbTheme), activeColor);
		}
		final ImageView playIv = (ImageView) findViewById(R.id.play);
		if (playIv != null) {
			playIv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIv = (ImageView) findViewById(R.id.pause);
		if (pauseIv != null) {
			pauseIv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		android.widget.TextView textView = (android.widget.TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (android.widget.TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		final android.widget.ImageView imageView = (android.widget.ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextIv = (ImageView) findViewById(R.id.next);
		if (nextIv != null) {
			nextIv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIv != null) {
			shuffleIv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIv = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIv != null) {
			repeatIv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (android.widget.TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
	
	/**
	 * A primary color of -1 keeps the control bar's background. Any other primary color is applied
	 * to the bar before the title color is passed to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(final int usePrimary, final int useTitle) {
		if (usePrimary != -1) {
			toolbarColor = usePrimary;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(useTitle);
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll.
	 * A pending auto-play runs only when the service is stopped, or paused on another playlist,
	 * because && binds tighter than ||: a service paused on this list is not restarted. When both
	 * a playlist and a service exist, the request is consumed either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542575));
		} else {
			final PlaylistAdapter adapter2 = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter2 != null) {
				adapter2.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist == null || audioService == null) {
		} else if (pendingAutoPlayTrack >= 0) {
			final boolean playingNow = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !playingNow) {
				playTrack(pendingAutoPlayTrack);
			}
			pendingAutoPlayTrack = -1;
			autoPlayFirst = false;
		} else if (autoPlayFirst) {
			final boolean playingNow = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !playingNow) {
				playTrack(0);
			}
			autoPlayFirst = false;
		}
	}
	
	/**
	 * Routes control bar clicks. Play hands this playlist to the service and starts its current
	 * index, or index 0 when there is no playlist. Prev and next go through the service only while
	 * it plays this playlist; otherwise they move the local index and redraw the rows.
	 */
	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService == null) {
			} else {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
			
		} else if (id == R.id.pause) {
			if (audioService == null) {
				
			} else {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService == null) {
				
			} else {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			
		} else if (id == R.id.indicator_shuffle) {
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// The indicator toggles between the two modes and toasts the new state.
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			final RepeatMode mode = getRepeatMode();
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each step.
			switch (mode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	
	}
	
	/**
	 * Creates the toast once and reuses it; empty messages are ignored.
	 */
	private void showToast(final String message) {
		if (message == null || message.length() == 0) {
		} else {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast == null) {
			} else {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

}
