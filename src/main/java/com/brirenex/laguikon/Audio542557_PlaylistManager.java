/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus, both in a field and in SharedPreferences, and results
 * are announced through local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL intents. A
 * successful load or expand becomes the static current playlist, which later EXPAND and SAVE
 * requests act on. Cancel intents are caught in onStartCommand on the main thread before they are
 * queued, so they can stop the request already running and mark queued ones as cancelled. Other
 * components read the persisted status through the static query methods.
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

public class Audio542557_PlaylistManager extends IntentService{

	/**
	 * Replaced by each load and each save. The main thread (onStartCommand, onDestroy) may set its
	 * state to CANCELLED while the worker thread uses it, so it is volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created for each expand request and dropped when a cancel intent is handled. The main thread
	 * may call cancel() on it while the worker thread is expanding.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to saveStatus and is what broadcasts send as EXTRA_STATUS. A
	 * new service instance starts at UNKNOWN even when the persisted status differs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a cancel intent, this stays true until onHandleIntent reaches that intent, so
	 * the loads and expands queued before it also end as cancelled.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
    
	private static final String ACTION_LOAD = "com.brirenex.laguikon.Audio542557.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brirenex.laguikon.Audio542557.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brirenex.laguikon.Audio542557.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.brirenex.laguikon.Audio542557.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.brirenex.laguikon.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.brirenex.laguikon.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.laguikon.Audio542557.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.laguikon.Audio542557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.laguikon.Audio542557.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.laguikon.Audio542557.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.brirenex.laguikon.Audio542557.PlaylistManager.broadcast.ERROR";
	private static final String SHARED_PREFERENCES = "com.brirenex.laguikon.Audio542557.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";

	/**
	 * Static so it outlives the service instance, which an IntentService stops once its queue is
	 * empty. It is set by setCurrentPlaylist and by successful load or expand broadcasts, and read
	 * by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audio542557_PlaylistManager() {
		super("Audio542557_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a LocalBroadcastManager to broadcast the playlist status
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Don't stop the loader while saving
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader
			if (loader != null) {
				// A load in progress is cancelled by setting the loader's state field directly,
				// the same way onStartCommand does.
				if ((loader.isLoading() ) || (loader.isSaving())) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		// Cancel the expander
		if (expander != null) {
			if ((expander.isRunning()) || (expander.isPending())) {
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
				// LOADING is recorded before the filename check, so isLoadingOrExpanding reports
				// true for the whole request. loadPlaylist then replaces it with the outcome.
				saveStatus(SHARED_PREF_STATUS, PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the age limit is 86400000 ms (24 hours). createLoadIntent
				// passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					// The cancel test below runs only after loading finishes, so a cancel that
					// arrived before or during this request discards a completed load.
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// If it was cancelled exit and tell the world
					if ((cancelled) || 
	 					(loader != null && loader.isCancelled()) || 
	 					(expander != null && expander.isCancelled()))
					{
						// The status is saved before broadcasting because broadcastError sends the
						// status field as EXTRA_STATUS.
						saveStatus(SHARED_PREF_STATUS, PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Broadcast message to let the world know whether the playlist was loaded
						broadcastLoaded(playlist, filename);
					}
				} else {
					// A null or empty filename never reaches the loader.
					saveStatus(SHARED_PREF_STATUS, PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				saveStatus(SHARED_PREF_STATUS, PlaylistStatus.EXPANDING);
				// Works on the playlist made current by setCurrentPlaylist or by an earlier load
				// or expand; with none, the request ends in ERROR_EXPANDING.
				final Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				if (playlist != null) {
					playlistId = playlist.id;
					// Extract the intent extras
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null and passes the empty-string test, so saving is
					// requested and savePlaylist then records ERROR_SAVING.
					if ((!"".equals(filename)) &&
						(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
						saveAfterExpanding = true;
					}
					// Expand the playlist (unless it was cancelled)
					if (cancelled) {
						// A cancel intent still waiting in the queue has already set the flag, so
						// this request ends before any expander is created.
						saveStatus(SHARED_PREF_STATUS, PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						newPlaylist = null;
						final Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field before expanding so onStartCommand or onDestroy
							// can cancel it from the main thread.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) { 
								// getStringArray needs a valid array ID, so all four resource
								// extras must be set; their default of 0 is not a valid resource
								// ID.
								final String[] files = resources.getStringArray(filesResId);
								final String[] names = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								newPlaylist = expander.expand(files, names, descriptions, trackTypes).build();
							}
						}
					}
				} else {
					// There was no playlist selected as the current playlist
					saveStatus(SHARED_PREF_STATUS, PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// If it was cancelled tell the world
				if ((expander != null && expander.isCancelled())) {
					saveStatus(SHARED_PREF_STATUS, PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (newPlaylist != null) {
						// A following save overwrites EXPANDED with SAVING and then SAVED or
						// ERROR_SAVING.
						saveStatus(SHARED_PREF_STATUS, PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							// Broadcast message to let the world know the playlist was expanded
							broadcastExpanded(newPlaylist);
						}
						// Save only if the playlist has been expanded successfully
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						// The playlist couldn't be expanded
						saveStatus(SHARED_PREF_STATUS, PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				saveStatus(SHARED_PREF_STATUS, PlaylistStatus.SAVING);
				// The current playlist may be null here, in which case savePlaylist records
				// ERROR_SAVING and broadcasts an error.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// onStartCommand() has already cancelled both the loader and the
				// expander; the requests after this one run
				cancelled = false;
				// Clearing the flag only when the cancel intent itself reaches the worker lets
				// requests queued after it run normally. Dropping the expander keeps its cancelled
				// state from marking later loads as cancelled.
				expander = null;
			}
		}	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the intent was to cancel the transfer
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// onStartCommand runs on the main thread as soon as the intent arrives, before the
			// IntentService queues it. The flag and the cancel calls therefore reach both the
			// running request and those queued ahead of the cancel.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
		}
		// The cancel intent is still queued so that onHandleIntent can reset the flag once the
		// earlier requests are done.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a load built here accepts a
	 * saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio542557_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix() {
		return SHARED_PREFERENCES + ".";
	}

	/**
	 * These read the persisted status, so they work from any component with a context and return
	 * the last status written even when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)); 
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING); 
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); 
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * A loaded playlist becomes current before PLAYLIST_LOADED is sent, so receivers can fetch it
	 * with getCurrentPlaylist. A null playlist sends PLAYLIST_NOT_LOADED with the status
	 * loadPlaylist recorded, such as STALE or NOT_FOUND.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);				
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);				
			broadcastManager.sendBroadcast(broadcastIntent);
		} else {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);				
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}	

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);				
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);				
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The filename and playlist ID extras are added only when non-null, so receivers must handle
	 * their absence; EXTRA_STATUS is always present.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());				
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);				
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);				
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so age is measured from the request's start.
				// For example, a max age of 86400000 and a timestamp 3600000 ms before now give an
				// age of 3600000, within range, so FRESH. A timestamp after now gives a negative
				// age and STALE.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
	            	final long age = now - loader.timestamp;
	            	// Do not load the playlist if it is too old
	            	if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
	            		// Load the playlist
	            		playlist = loader.createPlaylist(this);
	            		saveStatus(SHARED_PREF_STATUS, PlaylistStatus.FRESH);
	            		AudioService.onPlaylistLoaded(playlist);
	            	} else {
	            		saveStatus(SHARED_PREF_STATUS, PlaylistStatus.STALE);						
					}
				} else if (loader.hasFailed()) {
					// A loader cancelled mid-load leaves the status at LOADING here; the caller
					// then records CANCELLED_LOADING.
					saveStatus(SHARED_PREF_STATUS, PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				saveStatus(SHARED_PREF_STATUS, PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				saveStatus(SHARED_PREF_STATUS, PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			saveStatus(SHARED_PREF_STATUS, PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {	
			saveStatus(SHARED_PREF_STATUS, PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see it as saving; onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saveStatus(SHARED_PREF_STATUS, PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch(IOException e) {
				e.printStackTrace();
				saveStatus(SHARED_PREF_STATUS, PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void saveStatus(String key, PlaylistStatus value) {
		// The field is set first so later broadcasts carry the new value. commit() writes
		// synchronously on the calling thread, so getStatus sees the value once this returns.
		status = value;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
				
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(SHARED_PREF_STATUS))) {
			// valueOf needs the stored string to be the name of a PlaylistStatus constant;
			// saveStatus writes value.name().
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


}
