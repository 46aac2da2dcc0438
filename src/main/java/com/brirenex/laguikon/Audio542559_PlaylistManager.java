/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. A load reads a saved file and publishes the result
 * into a static shared playlist. An expand builds a fuller playlist from four string-array
 * resources, using the shared playlist's metadata. A save writes the shared playlist, or a freshly
 * expanded one, to a file. Every status change is also committed to SharedPreferences so other
 * components can poll it through the static readers. Cancellation is split between onStartCommand,
 * which stops running work at once, and a queued CANCEL request that re-arms the service.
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

public class Audio542559_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.brirenex.laguikon.Audio542559.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brirenex.laguikon.Audio542559.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brirenex.laguikon.Audio542559.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.brirenex.laguikon.Audio542559.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.laguikon.Audio542559.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.laguikon.Audio542559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.laguikon.Audio542559.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.laguikon.Audio542559.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.brirenex.laguikon.Audio542559.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.brirenex.laguikon.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.brirenex.laguikon.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86400000, so a load intent without a max-age extra accepts a saved
	 * playlist up to one day old.
	 */
	private static final long MAX_SAVED_PLAYLIST_AGE = 86400000L;

	/**
	 * Static, so it outlives each service instance. It is written by a successful load or expand
	 * and by setSharedPlaylist, and it is the input of EXPAND and SAVE.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * updates these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL in onStartCommand and cleared only when that CANCEL reaches onHandleIntent,
	 * so every request queued ahead of it sees the flag.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio542559_PlaylistManager() { super("Audio542559_PlaylistManager"); }

	/** on create **/
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** on destroy **/
	@Override
	public void onDestroy() {
		// While saving, the loader is left untouched so the write can complete; in other states a
		// loader that is still loading or saving is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_SAVED_PLAYLIST_AGE);
				Playlist p = null;
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAgeMillis);
					// A load counts as cancelled if the CANCEL flag is up, if the loader just used
					// was marked cancelled, or if an expander left from an earlier request was
					// cancelled. The last case holds until a CANCEL request clears the expander.
					if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
						if (p != null) {
							broadcastPlaylistLoaded(p, filename);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename never reaches the loader; the error broadcast
					// carries ERROR_LOADING as its status.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion reads the playlist published by an earlier load, expand or
				// setSharedPlaylist; with none, it fails with ERROR_EXPANDING and no filename or
				// id.
				final Playlist playlistToExpand = sharedPlaylist;
				if (playlistToExpand != null) {
					final String playlistToExpandId = playlistToExpand.id;
					// Each resource id defaults to 0 when its extra is missing, and getStringArray
					// cannot resolve 0, so callers must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces saving off; a null filename leaves the flag as
					// sent, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(savedFilename) ? false: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlistExpanded = null;
					// Checked before any work so that requests queued ahead of a CANCEL are
					// dropped; it returns without creating an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field so onStartCommand or onDestroy can cancel it
								// while expand runs. It takes the source playlist's id, name,
								// description, category and artwork.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.description = playlistToExpand.description;
									expander.category = playlistToExpand.category;
									expander.artwork = playlistToExpand.artwork;
									playlistExpanded = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation wins even when expand produced a playlist, so a cancelled
					// result is neither published nor saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
					} else {
						if (playlistExpanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Called with the expanded playlist.
							AudioService.onPlaylistExpanded(playlistExpanded);
							if (playlistExpanded != null) {
								broadcastPlaylistExpanded(playlistExpanded, playlistExpanded.id);
							}
							if (saveAfterExpanding) {
								savePlaylist(playlistExpanded, savedFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistToExpandId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently shared; a null shared playlist or a missing
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand; the requests after it run
				cancelled = false;
				expander = null;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so this stops a load or expand
		// already running on the worker thread instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
		}
		// CANCEL is still passed on and queued; onHandleIntent clears the flag.
		return super.onStartCommand(intent, flags, startId);
	}

	/** broadcast playlist loaded **/
	private void broadcastPlaylistLoaded(final Playlist p, final String filename) {
		if (p != null) {
			final Intent bcast = new Intent();
			bcast.setAction(BROADCAST_PLAYLIST_LOADED);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The static field is updated only on success, so later EXPAND and SAVE requests use
			// the loaded playlist.
			sharedPlaylist = p;
			bcast.putExtra(EXTRA_FILENAME, filename);
			bcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(bcast);
		}
	}

	/** broadcast playlist expanded **/
	private void broadcastPlaylistExpanded(final Playlist p, final String playlistId) {
		if (p != null) {
			final Intent bcast = new Intent();
			bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = p;
			bcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(bcast);
		}
	}

	/** broadcast playlist not loaded **/
	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can tell
		// why nothing was loaded.
		bcast.putExtra(EXTRA_STATUS, status.name());
		bcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcast);
	}

	/** broadcast error **/
	private void broadcastError(final String filename, final String playlistId) {
		final Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name so receivers can tell a cancellation from a failure; the
		// filename and id are added only when known.
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcast);
	}

	/** save playlist **/
	private void savePlaylist(final Playlist p, final String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field, where a CANCEL in onStartCommand can mark it cancelled; onDestroy
			// leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					// Only IOException is handled; the failure is reported with ERROR_SAVING and
					// the filename.
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** broadcast playlist saved **/
	private void broadcastPlaylistSaved(final String filename) {
		final Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcast);
	}

	/** load playlist **/
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from when the request
				// began.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistAge = (currentTime - loader.timestamp);
					// A max age of 0 or less accepts any age; otherwise the age must lie between 0
					// and the limit. With the limit 86400000 and a file stamped 7200000 ms before
					// now, the age 7200000 passes and the playlist is FRESH. A timestamp later
					// than now gives a negative age and STALE.
					if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						p = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass; a
				// missing file becomes NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/** status **/
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change is mirrored into shared preferences so readStatus can see it from
		// outside the service.
		saveStatus(STATUS, status);
	}

	/** save status **/
	private void saveStatus(final String name, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.brirenex.laguikon.Audio542559.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(name, status.name());
				// commit writes synchronously, so the stored status is current by the time
				// setStatus returns.
				ed.commit();
			}
		}
	}

	/** read status **/
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences("com.brirenex.laguikon.Audio542559.PlaylistManager", MODE_PRIVATE);
		// With no stored status yet, UNKNOWN is returned; stored values come from status.name(),
		// so valueOf can parse them.
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** set shared playlist **/
	static void setSharedPlaylist(final Playlist p) {
		sharedPlaylist = p;
	}

	/** get shared playlist **/
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/** is expanding **/
	static boolean isExpanding(ContextWrapper c) {
		// These checks use the stored status, which keeps the last value written even after the
		// service instance is gone.
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/** is loading or expanding **/
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** is saving or expanding **/
	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** create load intent **/
	static Intent createLoadIntent(Context context, String filename) {
		// Targets this service explicitly, so the request is queued behind any work already
		// running.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio542559_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 accepts a saved playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** get prefix **/
	public static String getPrefix() {
		// Matches the start of every action and broadcast name and the preferences file name;
		// extra keys use a different prefix without Audio542559.
		return "com.brirenex.laguikon.Audio542559.PlaylistManager.";
	}
}
