/*
 * Runs playlist requests one at a time on the IntentService worker thread, chosen by the intent
 * action: LOAD reads a playlist file, EXPAND builds a new playlist from the current one plus four
 * string-array resources, SAVE writes the current playlist, and CANCEL stops the running job.
 * Results go out as local broadcasts and, for loads and expansions, as calls into AudioService.
 * The static currentPlaylist carries state between requests, so an EXPAND or SAVE works on
 * whatever the last successful LOAD or EXPAND left there. Each status change is also stored in
 * private SharedPreferences, which the static is-methods read without a service instance.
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
 * An {@link IntentService} subclass for managing playlists.
 * Executes request to load and cache a playlist in a separate handler thread.
 * 
 */
public class Audio542533_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;
    
    static final String ACTION_LOAD = "com.brirenex.laguikon.Audio542533.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.brirenex.laguikon.Audio542533.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.brirenex.laguikon.Audio542533.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.brirenex.laguikon.Audio542533.PlaylistManager.action.CANCEL";
    
    // Actions for broadcast messages
    private static final String ACTION_PLAYLIST_EXPANDED = "com.brirenex.laguikon.Audio542533.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.brirenex.laguikon.Audio542533.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "com.brirenex.laguikon.Audio542533.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.brirenex.laguikon.Audio542533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.brirenex.laguikon.Audio542533.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    static final String EXTRA_FILENAME = "com.brirenex.laguikon.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.brirenex.laguikon.PlaylistManager.extra.STATUS";
    
    private static final String STATUS = "STATUS";
    private static final String BASE_PREFERENCE_NAME = "com.brirenex.laguikon.Audio542533.PlaylistManager";
    /**
     * 1000*60*60*24 = 86,400,000 ms, well inside int range, so the int product does not overflow
     * before widening to long. It applies only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISEC = 1000*60*60*24;      // one day
    
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and the not-loaded broadcast copy it into the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Both jobs are reassigned by the worker thread and cancelled from onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by onStartCommand when CANCEL arrives and cleared only when the CANCEL intent reaches
     * onHandleIntent.
     */
    private volatile boolean cancelled;

    public Audio542533_PlaylistManager() {
        super("Audio542533_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service perform action LOAD with the given
     * filename and no maximum age.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio542533_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check in loadPlaylist off, so a file of any age loads;
        // leaving the extra out would apply the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    // Note: PlaylistLoader must be assigned to class field 'loader' for cancel to work.
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the read's own duration does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader that did not fail falls through both branches and sets no
                // status here; onHandleIntent then sees the cancellation and records
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with a one-day limit: a timestamp two days old gives age
                    // 172,800,000, above 86,400,000, so the status becomes STALE and null is
                    // returned without building a playlist. A negative age, meaning a timestamp
                    // later than now, also counts as stale.
                    long age = now - loader.timestamp;
                    // Check if data is older than max age then return with status STALE
                    if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The service is told only after a full read, never for stale or failed loads.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These checks read the stored status, so they work from any component with a context,
        // even when no service instance exists.
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) return true;
        else return false;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller polling either one
     * sees an expansion as busy.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING) return true;
        else return false;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING) return true;
        else return false;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(BASE_PREFERENCE_NAME, 
                Context.MODE_PRIVATE);
        // With no stored value, as before the first request, the result stays UNKNOWN; otherwise
        // the enum name written by putStatus is turned back into a constant.
        if (settings != null && settings.contains(STATUS)) {
            String s = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }
    
    /**
     * Gives the preference file name with a trailing dot appended.
     */
    public static String getPreferencePrefix() {
        return BASE_PREFERENCE_NAME + ".";
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty name fails before any write; the status is set
		// first so the error broadcast carries ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
    	setStatus(PlaylistStatus.SAVING);
    	// Save the expanded playlist
    	loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
    	try {
    		// The loader field now wraps the playlist being written, so the cancel paths in
    		// onStartCommand and onDestroy see this loader during the save.
    		loader.save(this, filename);
        	setStatus(PlaylistStatus.SAVED);
        	broadcastSaved(filename);
		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			e.printStackTrace();
		}
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set before the stored copy, and broadcastError reads the field, so every
        // error path calls setStatus before broadcasting.
        this.status = status;
        putStatus(STATUS, status);
    }
    
	private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        // The action sets the broadcast intent that will be checked by your BroadcastReceiver object
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
	}	
	
	private void putStatus(String key, PlaylistStatus status) {
		// commit writes synchronously on the worker thread, so the stored status is in place
		// before the next broadcast is sent; a null preferences object or editor just skips the
		// write.
		SharedPreferences settings = getSharedPreferences(BASE_PREFERENCE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (settings != null) editor = settings.edit();
		if (editor != null) {
    		editor.putString(key, status.name());
    		editor.commit();
		}
	}
    
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the field, so it names the status set just before this call;
        // the file name and playlist id are added only when known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
	}
	
    @Override
    public void onCreate() {
        // The broadcaster has to exist before any request is handled, since every outcome path
        // sends through it; onCreate runs before onHandleIntent.
        super.onCreate();
        // Initializes the local broadcast manager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Marks the loader cancelled only while it is loading or saving and the status is not SAVING,
     * so a write in progress is left to finish; a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
    	// Not allowed to destroy this if we are saving.
    	if (status != PlaylistStatus.SAVING && loader != null &&
    			(loader.isLoading() || loader.isSaving())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so a LOAD with no file name
                // still passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISEC);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist pl = loadPlaylist(filename, maxAge);
                // Any of the three signals turns the result into CANCELLED_LOADING, even when a
                // playlist was read. A cancelled expander left by an earlier EXPAND also counts
                // until the CANCEL intent is handled and clears it.
                if (cancelled || 
                        (loader != null && loader.isCancelled()) || 
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (pl != null) {
                    if (pl != null) {
                        // currentPlaylist is replaced only here, after the cancel check, and the
                        // broadcast carries the playlist id so receivers can match it.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = pl;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status extra tells receivers why nothing loaded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist left by the last LOAD or EXPAND; with none, the request
                // ends as ERROR_EXPANDING with no playlist id.
                Playlist plSource = currentPlaylist;
                Playlist plTarget = null;
                if (plSource != null) {
                    // All four ids must name string-array resources; a missing extra defaults to
                    // 0, and getStringArray throws Resources.NotFoundException for an id that
                    // names no resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only an empty name clears the save flag; a null name keeps it set, and
                    // savePlaylist then ends with ERROR_SAVING and an error broadcast.
                    save = save && !"".equals(filename);
                    // A CANCEL received while this request waited in the queue stops it here,
                    // before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plSource.id);
                        return;
                    }
                    if (plSource != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(plSource.id, plSource.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = plSource.description;
                                expander.copyright = plSource.copyright;
                                expander.author = plSource.author;
                                expander.version = plSource.version;
                                plTarget = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a target built by a cancelled
                    // expander is dropped and currentPlaylist keeps the source.
                    if (expander != null && expander.isCancelled()) {
                        // User cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plSource.id);
                        return;
                    } else if (plTarget != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist before currentPlaylist is replaced
                        // and the expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(plTarget);
                        if (plTarget != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = plTarget;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plTarget.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast and moves the stored status on
                        // to SAVED or ERROR_SAVING, so a later readStatus no longer shows
                        // EXPANDED.
                        if (save) savePlaylist(plTarget, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plSource.id);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever currentPlaylist holds; with none loaded, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand; the cancel covers the requests queued before it, so
            	// the ones after it run, without the cancelled expander.
            	cancelled = false;
            	expander = null;
			}
        }
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
            // CANCEL arrives here on the main thread, ahead of the queue, so it can stop the job
            // that is running now. The flag stays set until the CANCEL intent itself is handled,
            // so the intents queued before it count as cancelled.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                	expander.cancel();
            }
		}		
		// The superclass queues every intent for onHandleIntent, CANCEL included, and handling
		// that queued CANCEL is what later clears the cancelled flag.
		return super.onStartCommand(intent, flags, startId);
	}
}
