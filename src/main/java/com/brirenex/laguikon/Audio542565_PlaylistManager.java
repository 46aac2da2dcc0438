/*
 * Runs playlist requests one at a time on a worker thread. LOAD reads a playlist file, EXPAND
 * builds a larger playlist from string-array resources, SAVE writes one, and CANCEL stops the
 * current work. Progress is kept in a status field and copied into shared preferences, so other
 * components can read it through the static status checks. The latest playlist lives in a static
 * field: LOAD and EXPAND set it, and EXPAND and SAVE read it. Each outcome is sent as a local
 * broadcast carrying the file name or playlist id. onStartCommand runs on the main thread, so a
 * CANCEL can reach work already running before it is queued.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio542565_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel work. It holds the loader from the last load or save.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the status; setStatus also writes it to shared preferences. onDestroy
	 * reads it to avoid interrupting a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread when CANCEL arrives, and cleared only when that CANCEL intent reaches
	 * onHandleIntent. Requests handled in between see it as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives each request and each service instance. An EXPAND or SAVE uses
	 * whatever the last LOAD, EXPAND or setLoadedPlaylist left here.
	 */
	private static Playlist loadedPlaylist;

    /**
     * Creates an IntentService.
     */
    public Audio542565_PlaylistManager() {
        super("Audio542565_PlaylistManager");
    }

	/**
	 * Returns the prefix that this service's action and broadcast names begin with.
	 */
	public static String getPrefix() {
		return "com.brirenex.laguikon.Audio542565.PlaylistManager.";
	}

	/**
	 * The max age is 0, and loadPlaylist treats 0 as no limit, so a file loaded through this
	 * intent is used whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context,
	                               final String fileName) {
		final Intent result = new Intent(
				"com.brirenex.laguikon.Audio542565.PlaylistManager.action.LOAD", null,
				context, Audio542565_PlaylistManager.class);
		result.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", fileName);
		result.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

    /**
     * Returns a playlist only when the status ends as FRESH; every other path returns null. A
     * cancelled load that did not fail leaves the status at LOADING, and onHandleIntent then
     * reports it as cancelled.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		this.fileTask = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (this.fileTask != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the
				// request. Example: now 1,000,000 and timestamp 900,000 gives an age of 100,000,
				// which is accepted under a one-day limit of 86,400,000.
				final long now = System.currentTimeMillis();
				this.fileTask.load(this, fileName);
				if (!this.fileTask.isCancelled() && !this.fileTask.hasFailed()) {
					final long age = now - this.fileTask.timestamp;
					// A negative age means the file's timestamp lies in the future, and it is also
					// treated as stale. A max age of 0 or less skips this check.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = this.fileTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the LOADED broadcast is sent.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (this.fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the status that saveStatus stored, using the same preferences file and key. It returns
	 * UNKNOWN if nothing has been stored yet, so any ContextWrapper can check progress without
	 * binding to the service.
	 */
	static PlaylistStatus getStatus(final ContextWrapper owner) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = owner.getSharedPreferences(
						"com.brirenex.laguikon.Audio542565.PlaylistManager",
						Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				result = PlaylistStatus.valueOf(
						sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isExpanding(final ContextWrapper owner) {
		return getStatus(owner) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper owner) {
		final PlaylistStatus status = getStatus(owner);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper owner) {
		final PlaylistStatus status = getStatus(owner);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file is finished. A load, or a save the status does
		// not show, is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (this.fileTask != null &&
					(this.fileTask.isLoading() ||
							this.fileTask.isSaving())) {
				this.fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (this.expander != null &&
				(this.expander.isRunning() ||
						this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brirenex.laguikon.Audio542565.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName =
						intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME");
				// This default of one day, 86,400,000 ms, applies only when the intent lacks the
				// max-age extra.
				final short DEFAULT_MAX_AGE_DAYS = 1;
				final long maxAgeMillis =
						intent.getLongExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DEFAULT_MAX_AGE_DAYS * 86400000);
				// A null or empty name is reported as ERROR_LOADING. broadcastError leaves out the
				// null name.
				if (fileName != null && !"".equals(fileName)) {
	                final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation counts from three sources: the flag, a loader marked cancelled,
					// or an expander still cancelled from an earlier request.
					if (!(this.cancelled || (this.fileTask != null && this.fileTask.isCancelled()
							|| (this.expander != null
							&& this.expander.isCancelled())))) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast_intent = new Intent();
								broadcast_intent.setAction("com.brirenex.laguikon.Audio542565.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast_intent.addCategory("android.intent.category.DEFAULT");
								// The playlist is stored before the broadcast, so receivers
								// calling getLoadedPlaylist find it.
								loadedPlaylist = playlist;
								broadcast_intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", fileName);
								broadcast_intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								this.broadcastManager.sendBroadcast(broadcast_intent);
							}
						} else {
							// The STATUS extra carries whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							final Intent broadcast_intent = new Intent();
							broadcast_intent.setAction("com.brirenex.laguikon.Audio542565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast_intent.addCategory("android.intent.category.DEFAULT");
							broadcast_intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS", this.status.name());
							broadcast_intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", fileName);
							this.broadcastManager.sendBroadcast(broadcast_intent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
	            } else {
	                setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
            } else if ("com.brirenex.laguikon.Audio542565.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist playlist = null;
				String fileName;
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps this request on one playlist even if setLoadedPlaylist
				// replaces the static field meanwhile.
				final Playlist loaded = Audio542565_PlaylistManager.loadedPlaylist;
				if (loaded != null) {
					final String id = loaded.id;
					final int filesArrayResId =
							intent.getIntExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResId =
							intent.getIntExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayResId =
							intent.getIntExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =
							intent.getIntExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					fileName =
							intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME");
					// equals returns false for a null name, so a null name does not block saving.
					// savePlaylist then reports that case as ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(fileName) && intent.getBooleanExtra(
									"com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					if (!this.cancelled) {
						if (loaded != null) {
							final Resources resources = getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(
										loaded.id, loaded.name);
								if (this.expander != null) {
									final String[] files = resources.getStringArray(filesArrayResId);
									final String[] titles = resources.getStringArray(
											titlesArrayResId);
									final String[] descriptions = resources.getStringArray(
											descriptionsArrayResId);
									final String[] trackTypes = resources.getStringArray(
											trackTypesResId);
									// The constructor takes only the id and name, so the other
									// metadata is copied onto the expander before expand runs.
									this.expander.title = loaded.title;
									this.expander.artwork = loaded.artwork;
									this.expander.description = loaded.description;
									this.expander.artwork = loaded.artwork;
									playlist =
											this.expander
													.expand(files, titles, descriptions,
															trackTypes)
													.build();
								}
							}
						}
					} else {
						// This cancel arrived before expansion began, so the request ends with no
						// result broadcast.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;
					}
					// Catches a cancel that arrived while the expansion ran.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcast_intent = new Intent();
							broadcast_intent.setAction("com.brirenex.laguikon.Audio542565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast_intent.addCategory("android.intent.category.DEFAULT");
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							loadedPlaylist = playlist;
							broadcast_intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(broadcast_intent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// There is no playlist to expand yet, so the error carries neither a name nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if ("com.brirenex.laguikon.Audio542565.PlaylistManager.action.SAVE".equals(action)) {
				final Playlist playlist = loadedPlaylist;
				// savePlaylist sets SAVING again itself. Setting it here makes isSavingOrExpanding
				// true before the path is checked.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist,
						intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME"));
			}	else if ("com.brirenex.laguikon.Audio542565.PlaylistManager.action.CANCEL".equals(action)) {
				// This is handled in onStartCommand; the requests after it run
				this.cancelled = false;
				// Dropping the expander keeps a cancelled one from making later LOAD requests look
				// cancelled through the check in the LOAD branch.
				this.expander = null;
			}
        }
    }

	/**
	 * Every path ends in exactly one broadcast. Success sends SAVED with a PLAYLIST_SAVED
	 * broadcast and returns early. A null playlist, a null or empty path, or an IOException falls
	 * through to ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist,
	                          final String path) {

		if (playlist != null && path != null && !"".equals(path)) {
			setStatus(PlaylistStatus.SAVING);
			this.fileTask = new Playlist.PlaylistLoader(playlist);
			if (this.fileTask != null) {
				try {
					this.fileTask.save(this, path);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(path);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
	}

	/**
	 * Updates the field first, because broadcastError reads it for the STATUS extra, so callers
	 * must set the status before broadcasting.
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		saveStatus("STATUS", this.status);
	}

	/**
	 * Used for load, expand and save failures and cancellations. The name or id is added only when
	 * it is non-null.
	 */
	private void broadcastError(final String path,
	                            final String id) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.brirenex.laguikon.Audio542565.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS",
				this.status.name());
		if (path != null) {
			broadcastIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME",
					path);
		}
		if (id != null) {
			broadcastIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID",
					id);
		}

		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(final String fileName) {
		final Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.brirenex.laguikon.Audio542565.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast_intent.addCategory("android.intent.category.DEFAULT");
		broadcast_intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME",
				fileName);
		this.broadcastManager.sendBroadcast(broadcast_intent);
	}

	/**
	 * commit writes synchronously, so the stored value matches the field once setStatus returns.
	 * That is acceptable on the worker thread.
	 */
	private void saveStatus(final String name, final PlaylistStatus playlistStatus) {
		final SharedPreferences sharedPreferences = getSharedPreferences(
						"com.brirenex.laguikon.Audio542565.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(name, playlistStatus.name());
				preferencesEditor.commit();
			}
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued. This lets CANCEL
		// reach a request already running on the worker thread. The cancelled flag is cleared
		// when this intent reaches onHandleIntent.
		if (intent != null && "com.brirenex.laguikon.Audio542565.PlaylistManager.action.CANCEL".equals(
				intent.getAction())) {
			this.cancelled = true;
			if (this.fileTask != null) {
				// Marking the loader cancelled makes isCancelled true once load returns, so
				// loadPlaylist skips the result.
				fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
		}
		// CANCEL is still passed on and queued, where onHandleIntent clears the flag.
		return super.onStartCommand(intent, flags, startId);
	}
}
