/*
 * Runs playlist loading, expanding and saving as a queued background service. Callers send LOAD,
 * EXPAND, SAVE or CANCEL intents, and onHandleIntent handles each in turn on the worker thread;
 * CANCEL is also acted on at once in onStartCommand. Progress is kept as a PlaylistStatus both in
 * a field and in shared preferences, so activities can poll it through readStatus, isLoading,
 * isExpanding and isSaving. The static currentPlaylist passes work between steps: a successful
 * load or expand stores it, and later EXPAND and SAVE requests work from it. Each outcome is
 * reported by a local broadcast carrying the filename, the playlist id or the status.
 */
package com.brirenex.laguikon;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542516_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread while loading or saving, and read on the main thread by
	 * onStartCommand and onDestroy to cancel it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true on the main thread by onStartCommand as soon as a CANCEL arrives, and cleared
	 * only when that CANCEL reaches onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * The in-memory copy of the last status; setStatus keeps it in step with the preferences value
	 * that other components read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so every instance of the service and every caller of setCurrentPlaylist share one
	 * playlist; an EXPAND or SAVE request with nothing stored here cannot proceed.
	 */
	private static Playlist currentPlaylist;

	public Audio542516_PlaylistManager() {
		super("Audio542516_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The action and broadcast names below begin with this string, but the EXTRA_ keys use a
	 * shorter prefix without it.
	 */
	public static String getPrefix() {
		return "com.brirenex.laguikon.Audio542516.PlaylistManager.";
	}

	public static final String ACTION_CANCEL = "com.brirenex.laguikon.Audio542516.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_EXPAND = "com.brirenex.laguikon.Audio542516.PlaylistManager.action.EXPAND";
	public static final String ACTION_PLAYLIST_LOAD = "com.brirenex.laguikon.Audio542516.PlaylistManager.action.LOAD";
	public static final String ACTION_PLAYLIST_SAVE = "com.brirenex.laguikon.Audio542516.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.laguikon.Audio542516.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.laguikon.Audio542516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.laguikon.Audio542516.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.laguikon.Audio542516.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.brirenex.laguikon.Audio542516.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.brirenex.laguikon.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.brirenex.laguikon.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context,  
				             Audio542516_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any saved file is
		// accepted; an intent without this extra gets the 24-hour default in onHandleIntent
		// instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// try to re-read the playlist from a file in internal storage, unless it is too old
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
    	playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started, not from when reading finished.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (! playlistFile.isCancelled() && ! playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// Example: with the default max age of 86400000 ms, a file stamped 90000000 ms
					// ago is STALE, and so is one stamped in the future (negative age); a STALE
					// result returns null, so the caller sends PLAYLIST_NOT_LOADED.
					if (maxAgeMillis > 0
							&& (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the loaded playlist here, before the LOADED
						// broadcast goes out from onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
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

	// read the status from shared preferences: works if called by activity or service
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when nothing has been saved yet; otherwise the stored string is the
		// enum name that saveStatus wrote.
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.brirenex.laguikon.Audio542516.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Only the EXPANDING status counts here, whereas isLoading and isSaving below each also
		// count EXPANDING.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	// can be called by activity or service to test if the status of the playlist is loading or expanding (which both mean we are in the middle of loading the playlist)
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.LOADING
				|| s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		// EXPANDING counts as saving too, since an expand request can end by writing the playlist
		// to file.
		return s == PlaylistStatus.SAVING
				|| s == PlaylistStatus.EXPANDING;
	}

	// save a status value to shared preferences
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.brirenex.laguikon.Audio542516.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus called right after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}

	// write a playlist to file
	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as an error, so a null playlist, a null or empty filename, or an IOException all
		// end in ERROR_SAVING and an error broadcast.
		boolean error = true;
		if (playlist != null && filename != null && ! "".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		playlistFile = new Playlist.PlaylistLoader(playlist);
    		if (playlistFile == null) {
    			return;
    		}
			try {
				playlistFile.save(this, filename);
				// The SAVED status is stored before the broadcast, so a receiver that calls
				// readStatus gets SAVED.
				setStatus(PlaylistStatus.SAVED);
				error = false;
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
    	}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// broadcasts the playlist that has been loaded
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing the playlist here is what lets later EXPAND and SAVE requests act on it.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	// broadcasts that the playlist that has been saved to file
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// broadcasts that the playlist has been expanded
	private void broadcastExpanded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the stored playlist with the expanded one, so a later SAVE writes the
			// expanded tracks.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	// transmits an error broadcast, with payload
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which step failed or was cancelled, for example
		// ERROR_SAVING or CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, but a load is marked cancelled so its result is
		// discarded.
		if (status != PlaylistStatus.SAVING) { // don't interrupt saving the playlist if possible
			if (playlistFile != null
    				&& (playlistFile.isLoading() || playlistFile.isSaving())) {
    			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = null;
				// Without a max age extra, a saved file older than one day (86400000 ms) is
				// treated as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of three signs of a CANCEL marks the load as cancelled: the flag set by
					// onStartCommand, the loader's state, or a cancelled expander.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoaded(filename, playlist);
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra tells
						// receivers which of these it was.
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadIntent.putExtra(EXTRA_STATUS, status.name());
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadIntent);
					}
				}
			} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on whatever the last load, expand or setCurrentPlaylist stored;
				// with nothing stored, it fails at once with ERROR_EXPANDING and no playlist id.
				Playlist originalPlaylist = currentPlaylist;
				Resources playlistResources = null;
				int playlistFilesResId = 0;
				int playlistTitlesResId = 0;
				int playlistDescriptionsResId = 0;
				int playlistTrackTypesResId = 0;
				String playlistId = null;
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the save flag and a filename that is not empty; a null filename
					// still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(playlistFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A CANCEL that arrived while this request was queued stops it before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						// expand the playlist using the data arrays loaded from resources
						Resources r = getResources();
						if (r != null) {
							playlistResources = r;
							// The expander is kept in a field so that onStartCommand or onDestroy
							// can cancel it from the main thread while expand is running.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (expander != null) {
								String[] playlistFiles = playlistResources.getStringArray(playlistFilesResId);
								String[] playlistTitles = playlistResources.getStringArray(playlistTitlesResId);
								String[] playlistDescriptions = playlistResources.getStringArray(playlistDescriptionsResId);
								String[] playlistTrackTypes = playlistResources.getStringArray(playlistTrackTypesResId);
								// The expanded playlist keeps the original's id, name,
								// description, author and version; only the tracks come from the
								// resource arrays.
								expander.description = originalPlaylist.description;
								expander.author = originalPlaylist.author;
								expander.version = originalPlaylist.version;
								playlist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a playlist built just as a
					// CANCEL arrived is dropped rather than broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the broadcast, and the
						// optional save runs last so that a save failure cannot undo the EXPANDED
						// report.
						AudioService.onPlaylistExpanded(playlist);
						broadcastExpanded(null, playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is stored at the time this request is handled, which may
				// have been replaced by loads or expands queued earlier.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancel covers the requests queued before it; the ones after it run.
				cancelled = false;
				expander = null;
			}
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent is delivered, before earlier queued intents
		// have been handled, which is what lets a CANCEL stop work already in progress.
		if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	    		if (playlistFile != null) {
	    			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		// Cancelled stays true until the CANCEL intent itself is handled, so the intents
	    		// queued before it are reported as cancelled.
	    	}
		}
		// The superclass call adds the intent to the worker queue, so a CANCEL is also handled
		// later in onHandleIntent, where the flag is reset.
		return super.onStartCommand(intent, flags, startId);
	}
}
