package com.brirenex.laguikon;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 * <p>
 * Progress is reported through local broadcasts, and the current status is
 * kept in the service's shared preferences.
 */
public class Audio542567_PlaylistManager extends IntentService {
	
	/**
	 * Returns an Intent that asks the manager to load the given playlist file.
	 * 
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// The extras below go under the PlaylistManager prefix, not the Audio542567 one used for
		// actions and broadcasts, so receivers must read them with the same keys.
		Intent intent = new Intent("com.brirenex.laguikon.Audio542567.PlaylistManager.action.LOAD", null, context, com.brirenex.laguikon.Audio542567_PlaylistManager.class);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", fileName);
		// A max age of zero makes loadPlaylist accept a saved playlist of any age, overriding the
		// one-day default read in onHandleIntent.
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null when the file is missing, unreadable, cancelled, failed
	 * or too old; the reason is left in the status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return (null);

		try {

			// Taken before loading so the age is measured from when the request started, not from
			// when reading finished.
			long timeNowMillis = System.currentTimeMillis();

			playlistLoader.load(this, fileName);

			// A cancelled load sets no status here, so the status stays LOADING and the
			// caller sees a null playlist.
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				
				// A timestamp in the future gives a negative age, which counts as stale unless max
				// age is zero or less.
				long savedPlaylistAge = (timeNowMillis - playlistLoader.timestamp);

				// A max age of zero or less accepts a saved playlist of any age
				if (maxAgeMillis <= 0 || (savedPlaylistAge >= 0 && savedPlaylistAge <= maxAgeMillis)) {

					// The loader is kept in the field so onDestroy and a cancel request can stop
					// it while it runs.
					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// Hand the loaded playlist to the audio service
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (!playlistLoader.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return(playlist);
		
	}
	
	/** Reads the last status saved in the shared preferences. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusStr;
		
		// The file name must match the one used by saveStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.brirenex.laguikon.Audio542567.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusStr);
		}

		return (status);
		
	}
	
	/**
	 * Get the prefix shared by this service's action and broadcast names.
	 * 
	 * @return	String	The prefix
	 */
	public static String getPreferencePrefix() {
		
		// Matches the prefix of the action and broadcast strings, but not of the extra keys, which
		// use the PlaylistManager prefix.
		return("com.brirenex.laguikon.Audio542567.PlaylistManager.");
		
	}

	/** Set the playlist shared with the callers of this service. */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {

		// A failed save reports ERROR_SAVING and broadcasts the error even when the file name is
		// null or empty.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		// Set before saving so onDestroy sees SAVING and leaves the loader running.
		setStatus(PlaylistStatus.SAVING);
		
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;

		try {

			playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);

		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		
	}
	
	/** Broadcast that a playlist has been successfully saved. */
	private void broadcastPlaylistSaved(String fileName) {
		
		Intent intent = new Intent();
		intent.setAction("com.brirenex.laguikon.Audio542567.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", fileName);
		// Sent through the local broadcast manager, so only receivers in this app get it.
		broadcastManager.sendBroadcast(intent);
		
	}
	
	/** Set the specified PlaylistManager related preference to the specified value. */
	private void saveStatus(String pref, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences("com.brirenex.laguikon.Audio542567.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				// commit writes synchronously so static readers see the new status right after
				// this returns.
				editor.commit();
			}
		}
		
	}
	
	/** Record the specified status and save it in the shared preferences. */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		saveStatus("STATUS", status);

	}

	/**
	 * Reports the current status with whichever of file name and playlist id is non-null; a null
	 * one is left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction("com.brirenex.laguikon.Audio542567.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Read after setStatus, so callers must set the failure status before calling this.
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
		
	}

	static Playlist getSharedPlaylist() {
		return(sharedPlaylist);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		return(readStatus(context) == PlaylistStatus.EXPANDING);
		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		
	}
	
	
	
	public Audio542567_PlaylistManager() {
		super("Audio542567_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any intent is handled, since every broadcast goes through this manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// Stop a load still in progress; a save is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.brirenex.laguikon.Audio542567.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME");
				// Without the extra a saved playlist older than one day (86400000 ms) is treated
				// as stale.
				final long maxAgeMillis = intent.getLongExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// Checked after LOADING is set so an empty name still leaves a final error status.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

				// Report a cancellation if it came in while loading
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
					(playlistExpander == null ||!playlistExpander.isCancelled())) {

					if (playlist != null) {
						
						if (playlist != null) {
							// Tell the calling Activity the id of the loaded playlist
							Intent intentObj = new Intent();
							intentObj.setAction("com.brirenex.laguikon.Audio542567.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intentObj.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers can fetch the playlist
							// with getSharedPlaylist.
							sharedPlaylist = playlist;
							intentObj.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", fileName);
							intentObj.putExtra("com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intentObj);
							
						}
					}
					else {
						
						Intent intentObj = new Intent();
						intentObj.setAction("com.brirenex.laguikon.Audio542567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentObj.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason the playlist was not loaded, such as STALE or
						// NOT_FOUND.
						intentObj.putExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS", status.name());
						intentObj.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(intentObj);
						
					}
					
				}
				else {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					
				}

			}
			else if ("com.brirenex.laguikon.Audio542567.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// The shared playlist is replaced once expanded, so work on the one set now
				Playlist stubPlaylist = sharedPlaylist;
				if (stubPlaylist != null) {

					// Kept for the error broadcasts
					String originalPlaylistId = stubPlaylist.id;

					// A missing resource id gives 0, and getStringArray then throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null file name passes this test, so saving may then be tried and fail with
					// ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// Set by a CANCEL intent handled in onStartCommand, which runs on the main
					// thread while this runs on the worker thread.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, stubPlaylist.id);
						return;
					}
					else {

						Resources resources = getResources();
						if (resources != null) {

							playlistExpander = new Playlist.PlaylistExpander(stubPlaylist.id, stubPlaylist.name);
							if (playlistExpander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Put the saved playlist information into the expander
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.title = stubPlaylist.title;
								expander.description = stubPlaylist.description;
								expander.author = stubPlaylist.author;
								expander.website = stubPlaylist.website;

								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Stop here if the expansion was cancelled
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					
					if (playlist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);

						// The audio service is handed the expanded playlist
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent intentObj = new Intent();
							intentObj.setAction("com.brirenex.laguikon.Audio542567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentObj.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist only after the audio service is told
							// keeps the stub id reachable until then.
							sharedPlaylist = playlist;
							intentObj.putExtra("com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intentObj);
						}

						// Saving reuses the same file name and changes the status to SAVING, then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, fileName);
						
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}

				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			}
			else if ("com.brirenex.laguikon.Audio542567.PlaylistManager.action.SAVE".equals(action)) {
					
				setStatus(PlaylistStatus.SAVING);

				// Save the shared playlist under the given file name
				savePlaylist(sharedPlaylist, intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME"));

			}
			else if ("com.brirenex.laguikon.Audio542567.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand; the requests after it run
				cancelled = false;
				playlistExpander = null;
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        if (intent != null) {
            String action = intent.getAction();
    		// Handled here because onHandleIntent runs queued intents one at a time and would only
    		// see a cancel after the current work ends.
    		if ("com.brirenex.laguikon.Audio542567.PlaylistManager.action.CANCEL".equals(action)) {
    			// Cancel any load or expansion in progress and the requests queued before this one
    			cancelled = true;
    			if (playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			// The cancel intent is still passed on and queued for onHandleIntent, where it
    			// clears the flag.
    		}
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives each service instance and stays shared between callers and later
     * intents.
     */
    private static Playlist sharedPlaylist;
    
}
