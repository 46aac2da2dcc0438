/*
 * Runs playlist work on one background worker: load requests read a playlist file and keep it only
 * if it is young enough, expand requests build a larger playlist from string-array resources, and
 * save requests write the in-memory playlist to a file. The accepted playlist lives in a static
 * field that other code reaches through getCurrentPlaylist and setCurrentPlaylist, and
 * AudioService is told of each successful load and expansion. Each step writes its status to
 * shared preferences, so the static helpers can report it from any context, and results go out as
 * local broadcasts. A cancel request takes effect at once on the main thread and is cleared when
 * the worker reaches it in the queue.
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

/**
 * Handles loading, expanding and saving of playlists
 */
public class Audio542518_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; it is replaced only after a successful load or
     * expansion, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * every write goes through setStatus, so the stored preference matches it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // <-- Default status.

	
    /**
     * The loader or saver most recently made by loadPlaylist or savePlaylist, kept in a field so
     * onStartCommand and onDestroy on the main thread can mark it cancelled while the worker is
     * using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set on the main thread by a cancel request and cleared on the worker when that same cancel
     * intent is dequeued, so requests dequeued in between see it.
     */
    private volatile boolean cancelled;

    // Sends the progress, status and error broadcasts to the activities.
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public static final String PLAYLIST_ACTION_PREFIX = "com.brirenex.laguikon.Audio542518.PlaylistManager.action.";
    public static final String LOAD_PLAYLIST = PLAYLIST_ACTION_PREFIX + "LOAD";
    public static final String EXPAND_PLAYLIST = PLAYLIST_ACTION_PREFIX + "EXPAND";
    public static final String SAVE_PLAYLIST = PLAYLIST_ACTION_PREFIX + "SAVE";
    public static final String CANCEL_PLAYLIST_TASK = PLAYLIST_ACTION_PREFIX + "CANCEL";
    public static final String PLAYLIST_BROADCAST_PREFIX = "com.brirenex.laguikon.Audio542518.PlaylistManager.broadcast.";
    public static final String ERROR_BROADCAST = PLAYLIST_BROADCAST_PREFIX + "ERROR";
    public static final String PLAYLIST_LOADED_BROADCAST = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String FILENAME_EXTRA_KEY = "com.brirenex.laguikon.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_ID_EXTRA_KEY = "com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID";
    public static final String MAX_AGE_MILLISECS_EXTRA_KEY = "com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID_EXTRA_KEY = "com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA_KEY = "com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA_KEY = "com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA_KEY = "com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA_KEY = "com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String STATUS_EXTRA_KEY = "com.brirenex.laguikon.PlaylistManager.extra.STATUS";
    /**
     * setStatus stores the enum's name under this key in the preferences file named by
     * PREFERENCES_KEY.
     */
    public static final String STATUS_PREFERENCE_KEY = "STATUS";
    /**
     * Used only when a load intent has no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // <-- default to 24 hours
    public static final String PREFERENCES_KEY = "com.brirenex.laguikon.Audio542518.PlaylistManager";

    /**
     * Builds an explicit load intent for this service. The age is put in as 0 so that the 24-hour
     * default applied when the extra is absent never takes effect, and any file age is accepted.
     */
    static Intent newLoadIntent(Context context, String filename) {
		Intent result = new Intent(LOAD_PLAYLIST, null, context, Audio542518_PlaylistManager.class);
		result.putExtra(FILENAME_EXTRA_KEY, filename);
		long maxAgeMillisecs = 0; // <-- 0 means no age limit.
		result.putExtra(MAX_AGE_MILLISECS_EXTRA_KEY, maxAgeMillisecs);
		return result;
	}

    public Audio542518_PlaylistManager() {
        super("Audio542518_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		String filenameOrUrl = null;
		Playlist playlist = null;
		
		if (LOAD_PLAYLIST.equals(action)) {
			// Load the specified playlist into memory.
			setStatus(PlaylistStatus.LOADING);
			filenameOrUrl = intent.getStringExtra(FILENAME_EXTRA_KEY);
			final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA_KEY, DEFAULT_MAX_AGE_MILLISECS);
			// A missing or empty filename fails at once, without creating a loader.
			if (filenameOrUrl == null || "".equals(filenameOrUrl)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filenameOrUrl, null);
			}
			else {
			    playlist = loadPlaylist(filenameOrUrl, maxAgeMillisecs);
			    // Cancellation is checked after the load returns, so even a playlist that was
			    // built is dropped as CANCELLED_LOADING if the flag, the loader or a leftover
			    // expander is marked cancelled.
			    if (cancelled ||
			        ((playlistFile != null) && playlistFile.isCancelled()) ||
			        ((playlistExpander != null) && playlistExpander.isCancelled())
			    ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
			        broadcastError(filenameOrUrl, null);
			    }
			    else if (playlist != null) {
	                if (playlist != null) {
    		            Intent broadcastIntent = new Intent();
    		            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
    		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		            // Set before the broadcast goes out, so receivers that call
    		            // getCurrentPlaylist see the new playlist.
    		            currentPlaylist = playlist;
    		            broadcastIntent.putExtra(FILENAME_EXTRA_KEY, filenameOrUrl);
    		            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA_KEY, playlist.id);
    		            broadcastManager.sendBroadcast(broadcastIntent);
	                }
			    }
			    else {
                    // Reached when loadPlaylist returned null without cancellation; the status
                    // extra carries the reason it set, such as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	            broadcastIntent.putExtra(STATUS_EXTRA_KEY, status.name());
                    broadcastIntent.putExtra(FILENAME_EXTRA_KEY, filenameOrUrl);
                    broadcastManager.sendBroadcast(broadcastIntent);
			    }
			}
		}
		else if (EXPAND_PLAYLIST.equals(action)) {
			// Expand the playlist in memory.
			setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local so the whole expansion works on one playlist even if
			// setCurrentPlaylist runs meanwhile.
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist != null) {
	            String oldPlaylistId = oldPlaylist.id;
	            // A resource id is 0 when its extra is absent.
	            int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA_KEY, 0);
	            int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA_KEY, 0);
	            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_KEY, 0);
	            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_KEY, 0);
	            filenameOrUrl = intent.getStringExtra(FILENAME_EXTRA_KEY);
	            // Saving needs the flag and a filename that is not empty; a null filename passes
	            // this test and is turned down later in savePlaylist with ERROR_SAVING.
	            boolean saveAfterExpanding = (!"".equals(filenameOrUrl) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_KEY, false));
			    // A cancel that arrived before this expansion began ends it here without touching
			    // resources.
			    if (cancelled) {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, oldPlaylist.id);
	                return;
			    }
			    else if (oldPlaylist != null) {
    		        // The expander is stored in the field before it runs, so a cancel from
    		        // onStartCommand can reach it mid-expansion.
    		        Resources resources = getResources();
    		        if (resources != null) {
    		            // We have a valid playlist and can access its resources.
        	            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
        	            String[] files = null;
        	            String[] titles = null;
        	            String[] descriptions = null;
        	            String[] trackTypes = null;
        	            if (playlistExpander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            // Id and title go to the constructor; these four values are copied so
                            // the expanded playlist keeps the old playlist's metadata.
                            expander.description = oldPlaylist.description;
                            expander.genre = oldPlaylist.genre;
                            expander.author = oldPlaylist.author;
                            expander.website = oldPlaylist.website;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
        	            }
    		        }
			    }
			    // Cancellation of the expander overrides a playlist that was already built.
			    if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
			    }
			    else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is told before currentPlaylist is replaced and before the
                    // broadcast.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA_KEY, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
			        // The save runs after the expanded broadcast, so receivers get
			        // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error.
			        if (saveAfterExpanding) {
				        savePlaylist(playlist, filenameOrUrl);
			        }
			    }
			    else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, oldPlaylistId);
			    }
			}
			else {
			    // There is no playlist in memory to expand.
			    setStatus(PlaylistStatus.ERROR_EXPANDING);
                // No playlist exists, so neither a filename nor an id is attached.
                broadcastError(null, null);
			}
		}
		else if (SAVE_PLAYLIST.equals(action)) {
			// Save the playlist in memory to a permanent file.
			setStatus(PlaylistStatus.SAVING);
			filenameOrUrl = intent.getStringExtra(FILENAME_EXTRA_KEY);
			// Saves whatever playlist is current; if none is, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filenameOrUrl);
		}
		else if (CANCEL_PLAYLIST_TASK.equals(action)) {
			// The cancel covers the requests queued before it; the ones after it run.
			cancelled = false;
			// Drops the expander so a later onDestroy or cancel doesn't act on an old one.
			playlistExpander = null;
		}
    }

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * cancel reaches the work in progress instead of waiting behind it. The loader is cancelled by
	 * setting its state directly, the expander through cancel().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_PLAYLIST_TASK.equals(action)) {
				// Cancel any running load or expansion and the requests queued before this one.
				cancelled = true;
				if (playlistFile != null) {
				    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
				    playlistExpander.cancel();
				}
			}
		}
	    // The cancel intent is still queued; onHandleIntent clears the flag when it gets there.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * onCreate runs before any intent is delivered, so the broadcast manager exists before
	 * onHandleIntent uses it.
	 */
	@Override 
	public void onCreate() {
	    super.onCreate();
	    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * IntentService destroys itself once its queue drains. The loader is left alone while SAVING
	 * because the same field then holds the saver.
	 */
	@Override
	public void onDestroy() {
        // Stop a running loader unless a save is in progress.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // <-- Cancel a working loader.
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel(); // <-- Cancel a working expander.
        }
        super.onDestroy();
	}
	
	/**
	 * Matches the start of both action and broadcast prefixes and equals PREFERENCES_KEY followed
	 * by a dot.
	 */
	public static String getPrefix() {
	    return "com.brirenex.laguikon.Audio542518.PlaylistManager.";
	}
	
	/**
	 * Returns a playlist only when the load finished, wasn't cancelled or failed, and the file is
	 * fresh; otherwise null with the status set. The time is taken before loading, so with the
	 * 24-hour limit a file stamped 2 hours earlier has age 7,200,000 and is FRESH, one stamped 25
	 * hours earlier is STALE, and a stamp later than now gives a negative age, stale unless the
	 * limit is 0 or less. A cancelled load leaves the status at LOADING, and the caller reports
	 * it.
	 */
	private Playlist loadPlaylist(String filenameOrUrl, long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (playlistFile != null) {
			try {
			    final long now = System.currentTimeMillis();
				playlistFile.load(Audio542518_PlaylistManager.this, filenameOrUrl);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				    long age = (now - playlistFile.timestamp); // <-- Age of the file when tested.
				    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
    					result = playlistFile.createPlaylist(Audio542518_PlaylistManager.this);
    					setStatus(PlaylistStatus.FRESH);
    		            AudioService.onPlaylistLoaded(result); // Update the service.
				    }
	                else {
	                    setStatus(PlaylistStatus.STALE);
	                }
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return result;
	}

	/**
	 * Succeeds only with a playlist and a filename that is not empty; every other path, including
	 * an IOException, falls through to ERROR_SAVING and an error broadcast. The new saver replaces
	 * playlistFile, which the SAVING check in onDestroy relies on.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	        playlistFile = new Playlist.PlaylistLoader(playlist);
	        if (playlistFile != null) {
	            try {
	                playlistFile.save(Audio542518_PlaylistManager.this, filename);
	                setStatus(PlaylistStatus.SAVED);
	                broadcastPlaylistSaved(filename);
	                return;
	            }
	            catch (IOException e) {
	                e.printStackTrace();
	            }
	        } 
	    }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}
	
	/**
	 * The field is set first, then the preference is written with commit, which is synchronous, so
	 * readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
	    status = newStatus;
	    saveStatus(STATUS_PREFERENCE_KEY, status);
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet; otherwise it parses the name saveStatus
	 * stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
	    if (prefs != null && prefs.contains(STATUS_PREFERENCE_KEY)) {
	        String value = prefs.getString(STATUS_PREFERENCE_KEY, result.name());
	        result = PlaylistStatus.valueOf(value);
	    }
	    return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
	    return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
	    SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
	    if (prefs != null) {
    	    SharedPreferences.Editor editor = prefs.edit();
    	    if (editor != null) {
    	        editor.putString(key, status.name());
    	        editor.commit();
    	    }
	    }
	}

    /**
     * Sent only after a save completes without an exception.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA_KEY, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * The status extra comes from the field, so callers call setStatus before this; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA_KEY, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA_KEY, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA_KEY, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
