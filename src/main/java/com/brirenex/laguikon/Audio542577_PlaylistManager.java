/*
 * Runs playlist work one request at a time on an IntentService worker thread. LOAD reads a saved
 * playlist file and checks its age. EXPAND builds a fuller playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so the static status
 * helpers can read it from any Context. Results go out as local broadcasts, and the loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE later read, while CANCEL acts
 * in onStartCommand ahead of the queue.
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

/**
 * A background service that manages a playlist, by loading and expanding it.
 */
public class Audio542577_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread but read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; loadPlaylist and savePlaylist each replace it, so it holds the latest load
	 * or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast report
	 * its name, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate, which IntentService runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by a CANCEL intent in onStartCommand and cleared when onHandleIntent reaches it, so every
	 * LOAD or EXPAND queued before it reports cancellation.
	 */
	private volatile boolean cancelled = false;

	public Audio542577_PlaylistManager() {
		super(Audio542577_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; an intent lacking
	 * this extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.brirenex.laguikon.Audio542577.PlaylistManager.action.LOAD", null, context,
				Audio542577_PlaylistManager.class);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Returns the playlist only when loading succeeded and the data is fresh enough, and hands it
	 * to AudioService first. On cancel it sets no status and returns null, leaving the caller's
	 * LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
					// exceeds the limit and the result is STALE. A timestamp in the future gives a
					// negative age and is also STALE, and maxAgeMillis 0 skips the check.
					if ((maxAgeMillis > 0)
							&& ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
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
		return result;
	}

	/**
	 * Reads the same preferences file and key that putStatus writes, so any component can query
	 * the service's last state without binding to it.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.brirenex.laguikon.Audio542577.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Prefix of the action and broadcast names; the extra keys use a different prefix without the
	 * Audio542577 part.
	 */
	public static String getActionPrefix() {
		return "com.brirenex.laguikon.Audio542577.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
	 * broadcast; a successful save returns early so that error path is not reached.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				// Exception handling is below
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored copy in step; every state change in this class goes through
	 * here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.brirenex.laguikon.Audio542577.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.brirenex.laguikon.Audio542577.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so a readStatus right after
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell cancellation from failure; filename
	 * and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.brirenex.laguikon.Audio542577.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading too, so callers see a busy state for both requests.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService delivers intents here one at a time, so LOAD, EXPAND and SAVE never overlap
	 * and run in the order they were sent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.brirenex.laguikon.Audio542577.PlaylistManager.action.LOAD".equals(action)) {
				// Load a saved playlist.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is one day, 24 × 60 × 60 × 1000 = 86400000 ms.
				long maxAgeMillis = intent.getLongExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of three signals marks the load cancelled: the flag set by
					// onStartCommand, the loader's own state, or a cancelled expander.
					if (cancelled
							|| (loader != null && loader
									.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Broadcast whether the playlist could be loaded.
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.brirenex.laguikon.Audio542577.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so a receiver that calls
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.brirenex.laguikon.Audio542577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example STALE
							// or NOT_FOUND.
							broadcast.putExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if ("com.brirenex.laguikon.Audio542577.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so a concurrent setCurrentPlaylist cannot change the
				// playlist midway.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// These must name string-array resources; getStringArray throws
					// Resources.NotFoundException for an id such as the default 0 that names none.
					int filesResId = intent.getIntExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test; savePlaylist then ends in
					// ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(filename)
									&& intent.getBooleanExtra(
											"com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist result = null;

					// A CANCEL that arrived before this EXPAND stops it before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								result = expander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// Checked before the result so a cancel during expansion is reported as
					// cancellation even if a partial result came back.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(result);

						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.brirenex.laguikon.Audio542577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so later EXPAND or SAVE requests work
							// on the expanded playlist.
							currentPlaylist = result;
							broadcast.putExtra("com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID",
									result.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a loaded playlist there is nothing to expand, so no playlist id can
					// be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.brirenex.laguikon.Audio542577.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME"));
			} else if ("com.brirenex.laguikon.Audio542577.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand; the requests after it run.
				cancelled = false;
				expander = null;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before earlier queued work finishes, so
		// CANCEL can stop the running loader or expander at once.
		if (intent != null && "com.brirenex.laguikon.Audio542577.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
		}
		// The superclass queues the intent, so CANCEL also later reaches onHandleIntent, which
		// clears the flag for requests sent after it.
		return super.onStartCommand(intent, flags, startId);
	}
}
