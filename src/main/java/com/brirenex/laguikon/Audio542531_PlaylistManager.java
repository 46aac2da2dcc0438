/*
 * Runs playlist load, save and expand requests one at a time on the background thread of an
 * Android IntentService and reports each outcome through local broadcasts. Each request records
 * its progress as a PlaylistStatus, kept both in a field and in private shared preferences so the
 * static isLoading, isExpanding and isSaving checks can read it without the service. Loading and
 * expanding hand their result to AudioService and store it as the static current playlist, which
 * later SAVE and EXPAND requests read. A CANCEL intent is acted on in onStartCommand as soon as it
 * arrives, ahead of the requests already queued.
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

public class Audio542531_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
			"com.brirenex.laguikon.Audio542531.PlaylistManager.";

	private static final String EXTRA_PREFIX =
			"com.brirenex.laguikon.PlaylistManager.";

	/**
	 * Preferences file holding the persisted status under the key PREFERENCES_STATUS.
	 */
	private static final String PREFERENCES_NAME =
			"com.brirenex.laguikon.Audio542531.PlaylistManager";

	/** Default maximum playlist age: one day. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so these reach only receivers registered in this app's
	 * process.
	 */
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Extra keys are built on EXTRA_PREFIX, not ACTION_PREFIX, so they do not share the action
	 * names' prefix.
	 */
	static final String EXTRA_FILES_RES_ID             = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID            = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID       = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME                 = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_STATUS                   = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID              = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS        = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_STATUS     = "STATUS";

	/**
	 * Shared by every caller in the process: set by the loaded and expanded broadcasts just before
	 * sending, and read by SAVE and EXPAND requests as their input.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Broadcasts copy this name into EXTRA_STATUS; volatile because onDestroy reads it on the main
     * thread while requests update it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

    /**
     * Replaced at the start of each load or save and left in place afterwards, so onStartCommand
     * and onDestroy can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent and reset when that intent reaches onHandleIntent, so every intent
	 * queued before it sees it.
	 */
	private volatile boolean cancelled;

	public Audio542531_PlaylistManager() {
        super("Audio542531_PlaylistManager");
    }

    @Override
	public void onCreate() {
        super.onCreate();
		// Obtained here because every broadcast method depends on it, and onCreate runs before any
		// intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * A running load is stopped by marking its loader CANCELLED, but only when the status is not
	 * SAVING, so a save in progress is left to finish; a pending or running expansion is cancelled
	 * in every case.
	 */
	@Override
	public void onDestroy() {

		// If we're currently saving, do not interrupt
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

	/**
	 * Create a Intent for launching the service for loading a playlist.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Audio542531_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness test in loadPlaylist, so this load accepts a
		// file of any age; the one-day default applies only when the extra is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }

	/**
	 * Runs on the worker thread, one intent at a time in arrival order; a null intent or an
	 * unknown action does nothing.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loading returns: the cancel flag, the loader's own state or an
				// expander that reports cancelled each turn the result into CANCELLED_LOADING,
				// even if a playlist was built.
				if (cancelled || (
						(loader != null && loader.isCancelled())
						||
						(expander != null && expander.isCancelled())
						))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
					return;
				}

				// Reached when loadPlaylist returned null without cancellation; EXTRA_STATUS then
				// says why, e.g. STALE, NOT_FOUND or ERROR_LOADING.
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
            }

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist, not one carried by the intent; savePlaylist
				// reports ERROR_SAVING when none is set.
				final Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
            }

			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// The expanded playlist keeps this playlist's id, title, author, version,
				// description and created values, with tracks taken from four string-array
				// resources named by the intent.
				final Playlist originalPlaylist = getCurrentPlaylist();

				if (originalPlaylist != null) {
					final String playlistId    = originalPlaylist.id;
					final int filesResId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId      = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename      = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one passes this test and is left
					// to savePlaylist, which rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A CANCEL received before this request was handled stops it before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = originalPlaylist.author;
								expander.version = originalPlaylist.version;
								expander.description = originalPlaylist.description;
								expander.created = originalPlaylist.created;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// expander.cancel() from onStartCommand or onDestroy can land while expand
					// runs; this reports that as CANCELLED_EXPANDING instead of using the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
						
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);
						}

						// Saving runs within this same request after EXPANDED has been broadcast,
						// so the status then moves on to SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            }

			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand(); the requests after it run.
				cancelled = false;
				// Dropping the expander keeps a later LOAD from seeing its cancelled state in the
				// check after loading.
				expander = null;
            }
        }
    }

	/**
	 * Runs on the main thread as each intent arrives, before the superclass queues it, so a CANCEL
	 * takes effect at once even while another request is busy on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}
		}

		// The CANCEL intent is still queued and later reaches onHandleIntent, where it clears
		// the flag.
		return super.onStartCommand(intent, flags, startId);
	}



	/**
	 * Returns the playlist, or null with the status telling why: STALE, NOT_FOUND or
	 * ERROR_LOADING; only a success sets FRESH and informs AudioService.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return null;
		}

		try {
			// Taken before loading, so the age is measured from the start of the request.
			final long now = System.currentTimeMillis();
			loader.load(Audio542531_PlaylistManager.this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {

                // Validate loaded playlist: if it's too old, we won't use it
                final long age = now - loader.timestamp;
                // With the one-day limit of 86400000 and a file stamped two days earlier, age is
                // 172800000, over the limit, so the result is STALE and null; a timestamp ahead of
                // now gives a negative age and is stale too, while a limit of 0 skips the test.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.createPlaylist(Audio542531_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);

				// Hand the loaded playlist to AudioService
				AudioService.onPlaylistLoaded(playlist);
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before its parent IOException, so a missing file
			// reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
		}

		// Stored in the loader field so a CANCEL arriving during the save can reach it.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(Audio542531_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Get the status of the currently loaded playlist.
	 */
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	// Reads the status last committed by setStatus, or UNKNOWN when none was stored; a stored
    	// string that is no PlaylistStatus name makes valueOf throw IllegalArgumentException.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFERENCES_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREFERENCES_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
    	return status;
    }

	/**
	 * Every status change goes through here, so the field and the stored copy stay equal.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFERENCES_STATUS, status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences settings = 
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor preferencesEditor = settings.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before the next step,
				// such as a broadcast, runs.
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * EXPANDING counts as loading here and, in isSaving, as saving as well.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus storedStatus = readStatus(cw);
		return (storedStatus == PlaylistStatus.LOADING) ||
				(storedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus storedStatus = readStatus(cw);
		return (storedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus storedStatus = readStatus(cw);
		return (storedStatus == PlaylistStatus.SAVING) ||
				(storedStatus == PlaylistStatus.EXPANDING);
	}



	/**
	 * EXTRA_STATUS takes the field's value when the broadcast is built, so callers set the status
	 * first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sets the current playlist before sending, so a receiver calling getCurrentPlaylist
		// already sees the new one.
		setCurrentPlaylist(playlist);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sent only after save returned without an IOException; it carries just the filename.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
}
