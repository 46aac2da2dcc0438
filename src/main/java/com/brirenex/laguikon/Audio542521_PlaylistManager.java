/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every state change goes through setStatus,
 * which updates the status field and also commits the status to shared preferences, where the
 * static getStatus, isLoading, isSaving and isExpanding read it. A successful load stores its
 * playlist in the static currentPlaylist. A later expand uses that playlist as its source and
 * replaces it, and a save writes it out, so both need an earlier load or a setCurrentPlaylist
 * call. Cancelling has two steps: onStartCommand flags the running loader and expander as soon as
 * the cancel intent arrives, and the cancel intent's own turn in the queue clears the flag again.
 */
package com.brirenex.laguikon;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542521_PlaylistManager extends IntentService {

	/**
	 * Request actions handled in onHandleIntent; CANCEL is also acted on earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.brirenex.laguikon.Audio542521.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brirenex.laguikon.Audio542521.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brirenex.laguikon.Audio542521.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.brirenex.laguikon.Audio542521.PlaylistManager.action.CANCEL";
	/**
	 * Result actions sent through LocalBroadcastManager, so only receivers registered with it in
	 * this process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.brirenex.laguikon.Audio542521.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.brirenex.laguikon.Audio542521.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.brirenex.laguikon.Audio542521.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.brirenex.laguikon.Audio542521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = "com.brirenex.laguikon.Audio542521.PlaylistManager.broadcast.ERROR";

	/**
	 * Preferences file that holds the persisted status under STATUS_STATE; getStatus reads the
	 * same file from any ContextWrapper.
	 */
	private static final String PREFS_NAME = "com.brirenex.laguikon.Audio542521.PlaylistManager";
	/**
	 * Extra keys use the shorter prefix without the Audio542521 segment, unlike the actions,
	 * PREFS_NAME and getPrefix.
	 */
	private static final String EXTRA_FILENAME = "com.brirenex.laguikon.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID= "com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS= "com.brirenex.laguikon.PlaylistManager.extra.STATUS";

	/**
	 * Array resource ids for an expand request; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS_STATE = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * These are written on the worker thread and read or cancelled on the main thread by
	 * onStartCommand and onDestroy, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it lasts across intents and service instances within the process; load, expand,
	 * save and setCurrentPlaylist all share it.
	 */
	private static Playlist currentPlaylist;

	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio542521_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		// No maximum age: a saved playlist of any age is accepted
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio542521_PlaylistManager() {
		super("Audio542521_PlaylistManager");
	}

	/**
	 * Saves only when there is a playlist and a non-empty filename. Any other input, or an
	 * IOException from the loader, ends in ERROR_SAVING and an error broadcast that carries the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		if (playlist != null && playlistFile != null && !"".equals(playlistFile)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy and onStartCommand can see the loader during a save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFile);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFile, null);
	}

	/**
	 * Returns null unless the file loads fresh. The time is taken before loading starts, so age is
	 * counted from the start of the load. With maxAge 3,600,000 and a file stamped two hours
	 * earlier, loadedAge is 7,200,000, the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String path, long maxAge) {
		Playlist playlist = null;
		long now;
		long loadedAge;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				now = System.currentTimeMillis();
				loader.load(this, path);
				// A load that was cancelled but did not fail sets no status here, so the status
				// stays LOADING, and onHandleIntent then reports it as cancelled.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					loadedAge = now - loader.timestamp;
					if (maxAge <= 0 || (loadedAge >= 0 && loadedAge <= maxAge)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * commit writes synchronously, so the stored value is current before the next step or
	 * broadcast runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_STATE, newStatus);
	}

	private void broadcastPlaylistSaved(String playlistFile) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		broadcastManager.sendBroadcast(intent);

	}

	/**
	 * The error broadcast sends the current status field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFile);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist manager status.
	 * @param context - the playlist manager service context
	 * @return status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// With no stored value the result is UNKNOWN; a stored value must match a PlaylistStatus
		// constant name for valueOf.
		if (settings != null && settings.contains(STATUS_STATE)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_STATE, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getPrefix() {
		return "com.brirenex.laguikon.Audio542521.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a loader that is loading, or saving outside
		// SAVING status, is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			Playlist playlist;
			Intent resIntent;

			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent, the default is one day (86,400,000 ms); createLoadIntent
			// always puts 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge);
				// A request counts as cancelled if any of three things is set: the service flag,
				// the loader's state or the expander's state.
				if (!(cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))) {
					if (playlist != null) {
						if (playlist != null) {
							resIntent = new Intent();
							resIntent.setAction(ACTION_PLAYLIST_LOADED);
							resIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful, uncancelled load.
							currentPlaylist = playlist;
							resIntent.putExtra(EXTRA_FILENAME, filename);
							resIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(resIntent);
						}
					} else {
						resIntent = new Intent();
						resIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						resIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason the load produced nothing, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						resIntent.putExtra(EXTRA_STATUS, status.name());
						resIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(resIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				// Reached for a null or empty filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist sourcePlaylist;
			Playlist expandedPlaylist = null;
			String sourcePlaylistId;
			setStatus(PlaylistStatus.EXPANDING);
			// Snapshot of the shared playlist; the expand works on this reference even if
			// currentPlaylist changes.
			sourcePlaylist = currentPlaylist;
			Resources res;
			if (sourcePlaylist != null) {
				sourcePlaylistId = sourcePlaylist.id;
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off the save; a null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				// The cancelled flag stays set until the CANCEL intent itself is handled, so an
				// expand queued before it is reported as cancelled.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					res = this.getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
								sourcePlaylist.title);
						if (expander != null) {
							final String[] strFiles = res
									.getStringArray(filesId);
							final String[] strTitles = res
									.getStringArray(titlesId);
							final String[] strDescriptions = res
									.getStringArray(descriptionsId);
							final String[] strTrackTypes = res
									.getStringArray(trackTypesId);
							// The source's metadata is copied over so the expanded playlist keeps
							// it.
							expander.description = sourcePlaylist.description;
							expander.author = sourcePlaylist.author;
							expander.category = sourcePlaylist.category;
							expander.version = sourcePlaylist.version;
							expandedPlaylist = expander.expand(strFiles,
									strTitles, strDescriptions, strTrackTypes).build();
						}
					}
				}
				// A cancelled expander takes precedence over any playlist it built, so that
				// playlist is dropped.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before currentPlaylist is replaced and the broadcast is
					// sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent resIntent = new Intent();
						resIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						resIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						resIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(resIntent);
					}
					// The save runs after the expanded broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			} else {
				// No current playlist exists to expand, so the error broadcast carries neither a
				// filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			setStatus(PlaylistStatus.SAVING);
			// currentPlaylist may be null, and savePlaylist then reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// Flags and commands are handled in onStartCommand() method; the cancel covers the
			// requests queued before it, so the ones after it run.
			cancelled = false;
			// Dropping the cancelled expander keeps it from tripping the isCancelled check of
			// later LOAD intents.
			expander = null;
		}
	}

	/**
	 * Replaces the shared playlist that later expand and save requests use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
