/*
 * Runs playlist load, expand, save and cancel requests as an IntentService. onStartCommand sees
 * each intent first on the main thread, then onHandleIntent handles the queued intents one at a
 * time on a worker thread. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so readStatus and the is… helpers can report progress to other components
 * without a service instance. Results go out as local broadcasts. A loaded or expanded playlist is
 * stored in the static lastPlaylist before its broadcast, and EXPAND and SAVE work on that stored
 * playlist, so a load or setLastPlaylist normally comes first.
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

public class Audio542571_PlaylistManager extends IntentService {

	/**
	 * Holds the last value passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread; broadcastError and
	 * broadcastPlaylistNotLoaded copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * It is static so it outlives each service instance: IntentService stops itself once its queue
	 * is empty, yet the next EXPAND or SAVE still finds the playlist here.
	 */
	private static Playlist lastPlaylist;
	/**
	 * A CANCEL intent sets this in onStartCommand on the main thread, and the same intent clears
	 * it when it reaches onHandleIntent, so it stays true while the requests queued earlier run.
	 */
	private volatile boolean cancelled;
	/**
	 * This is the loader of the current load or save. onStartCommand and onDestroy mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	public Audio542571_PlaylistManager() {
		super("Audio542571_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.brirenex.laguikon.Audio542571.PlaylistManager.";
	}
	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.brirenex.laguikon.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.brirenex.laguikon.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit, so a
	 * file of any age is accepted.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(Audio542571_PlaylistManager.ACTION_LOAD, null, context, Audio542571_PlaylistManager.class);
		intent.putExtra(Audio542571_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio542571_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// An in-progress save is not interrupted: the loader is marked cancelled only when the
		// status is not SAVING, because savePlaylist reuses the loader field for writing.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so work already running on
			// the worker thread sees the cancellation at once instead of after it finishes.
			if (Audio542571_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
			}
		}
		// The cancel intent is still passed on to the queue; onHandleIntent clears the flag.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();
			if (Audio542571_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio542571_PlaylistManager.EXTRA_FILENAME);
				// A missing extra means a one-day limit (24 × 60 × 60 × 1000 = 86400000 ms).
				long maxAgeMillis = intent.getLongExtra(Audio542571_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result: even a playlist that loaded fully is
					// dropped and reported as CANCELLED_LOADING.
					if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) 
						|| ((this.expander != null) && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null) {
						this.broadcastPlaylistLoaded(filename, playlist);
					}
					else {
						this.broadcastPlaylistNotLoaded(filename);
					}
				}
				else {
					// A null or empty filename skips loading entirely.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (Audio542571_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist stored by the last load, expand or
				// setLastPlaylist. With none stored, it ends in ERROR_EXPANDING with neither
				// filename nor id in the broadcast.
				Playlist playlist = Audio542571_PlaylistManager.getLastPlaylist();
				Playlist expanded = null;
				boolean saveAfterExpanding = false;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each of the four resource ids defaults to 0 when its extra is missing. They
					// select the string arrays of files, titles, descriptions and track types that
					// are passed together to expander.expand.
					int filesResId = intent.getIntExtra(Audio542571_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio542571_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio542571_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio542571_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio542571_PlaylistManager.EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then reports
					// ERROR_SAVING instead of writing.
					saveAfterExpanding =
						!"".equals(filename) 
							&& intent.getBooleanExtra(Audio542571_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel already seen for this batch stops here, before any expander is
					// built.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The metadata fields are copied from the source playlist onto the
								// expander before expand and build run.
								Playlist.PlaylistExpander expander = this.expander;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.copyright = playlist.copyright;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This is checked again after expanding because onStartCommand or onDestroy
					// may cancel the expander from the main thread while expand runs.
					if ((this.expander != null) && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first. broadcastPlaylistExpanded then stores the
						// result as lastPlaylist, so a save that follows writes the expanded
						// version.
						AudioService.onPlaylistExpanded(expanded);
						this.broadcastPlaylistExpanded(expanded);
						if (saveAfterExpanding) {
							this.savePlaylist(expanded, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (Audio542571_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Saves lastPlaylist as it stands when this intent is handled. savePlaylist
				// reports a null playlist or a null or empty filename as ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Audio542571_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(Audio542571_PlaylistManager.getLastPlaylist(), filename);
			}
			else if (Audio542571_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// The cancel covers the requests queued before it; the ones after it run.
				this.cancelled = false;
				// Dropping the expander keeps its cancelled state from making onHandleIntent treat
				// later loads as cancelled.
				this.expander = null;
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// The loader is published in the field before loading so a cancel from the main thread can
		// reach it mid-load.
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.loader != null) {
			try {
				// The time is taken before load, so the age is measured from when the request
				// started rather than from when reading ended.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before
					// now, the age exceeds the limit, so the status is STALE and null is returned.
					// A timestamp in the future gives a negative age and is also STALE unless
					// maxAgeMillis is 0 or less.
					final long ageMillis = now - this.loader.timestamp;
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						playlist = this.loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) {
				// NOT_FOUND is set and null returned, which onHandleIntent broadcasts as not
				// loaded, carrying this status.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Saving also goes through the loader field, which is why onDestroy checks for SAVING
		// before cancelling it.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
		} 
		catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		
		// Every status change is persisted immediately so that readStatus in other components sees
		// it.
		this.status = status;
		this.writeStatus("STATUS", status);	
	}
	
	private void writeStatus(String name, PlaylistStatus status) {
		
		SharedPreferences preferences = this.getSharedPreferences("com.brirenex.laguikon.Audio542571.PlaylistManager", 
			Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit returns only after the write, so the stored status is in place before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(Audio542571_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the status name so receivers can tell cancellation,
		// not-found and failure apart. The filename and id are added only when they are known.
		intent.putExtra(Audio542571_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(Audio542571_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio542571_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
	
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio542571_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// lastPlaylist is set before sending, so a receiver that calls getLastPlaylist gets
			// this playlist.
			Audio542571_PlaylistManager.lastPlaylist = playlist;
			intent.putExtra(Audio542571_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Audio542571_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(Audio542571_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio542571_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(Audio542571_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio542571_PlaylistManager.EXTRA_STATUS, this.status.name());
		intent.putExtra(Audio542571_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist expanded) {
		
		if (expanded != null) {
			Intent intent = new Intent();
			intent.setAction(Audio542571_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio542571_PlaylistManager.lastPlaylist = expanded;
			intent.putExtra(Audio542571_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Lets other code replace the playlist that EXPAND and SAVE will use.
	 */
	static void setLastPlaylist(Playlist playlist) {
		
		Audio542571_PlaylistManager.lastPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist() {
		
		return Audio542571_PlaylistManager.lastPlaylist;
	}
	
	/**
	 * These helpers read the stored status, not the field, so they work from any component and
	 * report the last step written even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		return Audio542571_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = Audio542571_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = Audio542571_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {

		// Returns UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.brirenex.laguikon.Audio542571.PlaylistManager", 
			Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));	
			}
		}
		return status;
	}
}
