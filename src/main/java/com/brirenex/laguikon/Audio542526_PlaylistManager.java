/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome through local broadcasts. Load, expand and save work through
 * Playlist.PlaylistLoader or Playlist.PlaylistExpander, and AudioService is told of loaded and
 * expanded playlists. The last loaded or expanded playlist is kept in a static field, and later
 * expand and save requests act on it. Each step writes a PlaylistStatus both to a field and to
 * shared preferences, so other components can poll it through the static getStatus helpers. Cancel
 * intents are seen early in onStartCommand on the main thread, so the worker-thread job in
 * progress and the requests queued before the cancel all end as cancelled.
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

public class Audio542526_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives one service instance; it is written by setCurrentPlaylist and by the
     * loaded and expanded broadcasts, and it is read at the start of each expand and save request.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; every broadcast method needs it, so they cannot run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String PREFIX = "com.brirenex.laguikon.Audio542526.PlaylistManager.";
    /**
     * Exposes the common prefix so receivers can rebuild the full action names declared below.
     */
    public static String getPrefix() { return PREFIX; }

private static final String ACTION_LOAD = PREFIX + "action.LOAD";
private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
private static final String ACTION_SAVE = PREFIX + "action.SAVE";
private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

private static final String PLAYLIST_LOADED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
private static final String PLAYLIST_SAVED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
private static final String ERROR_BROADCAST_ACTION = PREFIX + "broadcast.ERROR";

/**
 * Keys for intent extras, not actions; they use a prefix that differs from PREFIX.
 */
private static final String MAX_AGE_MILLISECS = "com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS";
private static final String FILENAME = "com.brirenex.laguikon.PlaylistManager.extra.FILENAME";
private static final String FILES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID";
private static final String TITLES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID";
private static final String DESCRIPTIONS_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
private static final String TRACK_TYPES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
private static final String PLAYLIST_ID = "com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID";
private static final String SAVE_AFTER_EXPANDING = "com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
private static final String STATUS = "com.brirenex.laguikon.PlaylistManager.extra.STATUS";

/**
 * 1000*60*60*24 = 86,400,000, which still fits in an int before it is widened to long.
 */
private static final long DEFAULT_MAX_AGE_MILLISEC = 1000*60*60*24;	// 24 hours 


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    public Audio542526_PlaylistManager() {
        super("Audio542526_PlaylistManager");
    }

    /**
     * The max age is put as 0, and loadPlaylist skips the staleness check when the max age is not
     * above zero, so this intent loads a file of any age; the 24-hour default applies only when
     * the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio542526_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader == null) return null;

        try {
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled()==true) return null;
            if (loader.hasFailed()==true) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }
            // The time is read before load, so loading time does not count toward the age; with a
            // max age of 86,400,000 and a saved timestamp 100,000,000 ms before now, the age
            // exceeds the limit and the result is STALE with a null playlist.
            long age = now - loader.timestamp;
            // A negative age (a timestamp later than now) is also treated as stale.
            if (maxAgeMilliSec>0 && (age<0 || age>maxAgeMilliSec)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);            
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so callers can check progress without binding to
     * the service; Enum.valueOf throws IllegalArgumentException if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences("com.brirenex.laguikon.Audio542526.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);

    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status==PlaylistStatus.EXPANDING);

    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);

    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is left alone, so the save can finish; otherwise a
        // loader that is loading or saving is marked cancelled.
        if (status!=PlaylistStatus.SAVING) {
            if (loader!=null && (loader.isLoading()==true || loader.isSaving()==true)) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander!=null && (expander.isRunning()==true || expander.isPending()==true)) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {        
        if (intent!=null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                final long maxAgeMilliSec = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISEC);
                Playlist playlist;
                // A null or empty filename ends the request as ERROR_LOADING with an error
                // broadcast, and nothing is loaded.
                if (filename!=null && "".equals(filename)==false) {
                    playlist = loadPlaylist(filename, maxAgeMilliSec);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation overrides the result: even a playlist that did load is reported as
                // CANCELLED_LOADING.
                if (cancelled==true || (loader!=null && loader.isCancelled()==true) || (expander!=null && expander.isCancelled()==true)) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, and
                // the not-loaded broadcast carries that status.
                if (playlist!=null) {
                    Audio542526_PlaylistManager.this.broadcastPlaylistLoaded(playlist, filename);
                } else {
                    Audio542526_PlaylistManager.this.broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();                
                setStatus(PlaylistStatus.EXPANDING);

                if (currentPlaylist==null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                // The id is captured before expansion so the later error broadcasts can still name
                // the playlist.
                final String playlistId = currentPlaylist.id;
                
                // A missing extra gives 0, which is not a valid resource id, so getStringArray
                // below would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(FILENAME);
                // An empty filename disables saving. A null filename still reads the flag, because
                // "".equals(null) is false, but savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename)==false ? intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false) : false;
 
                if (cancelled==true) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes the current playlist's id and name, and its other
                        // metadata is copied over, so the expanded playlist keeps the same
                        // identity.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = currentPlaylist.description;
                            expander.created = currentPlaylist.created;
                            expander.author = currentPlaylist.author;                        
                            expander.created = currentPlaylist.created;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // A cancel that arrives while expand runs discards the built playlist and reports
                // CANCELLED_EXPANDING.
                if (expander!=null && expander.isCancelled()==true) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;                                     
                }          
                
                if (playlist!=null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service and the broadcast both receive the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);                    
                    Audio542526_PlaylistManager.this.broadcastPlaylistExpanded(playlist);
                    // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding==true) Audio542526_PlaylistManager.this.savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                // Saves whichever playlist the static field holds; savePlaylist turns a null
                // playlist or null filename into ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand; the requests after it run.
                cancelled = false;
                // Clearing the expander keeps its cancelled state from making the cancellation
                // check in a later load request report CANCELLED_LOADING.
                expander = null;
            }
        }
    }
    
    /**
     * Runs on the main thread as soon as an intent is delivered, before it is queued, so a cancel
     * can reach the job currently running on the worker thread.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// The flag stays set until this intent reaches onHandleIntent, so the intents
				// queued before it also end as cancelled.
				cancelled = true;
				// The loader state is set directly, and the loader check after load then makes the
				// request end as cancelled.
				if (loader!=null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander!=null) expander.cancel();
			}
		}
		
		// The superclass queues every intent, cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * A new loader wrapping the playlist replaces the field, so onStartCommand and onDestroy act
     * on the saving loader rather than an earlier one.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && "".equals(filename) == false) {
            // SAVING is set again here because the expand path calls this method directly, without
            // the SAVING step of the save request.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);                
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the status extras in broadcasts, while the persisted copy serves getStatus;
     * both are updated together so they agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);    
    }

    /**
     * commit writes synchronously, so the status is in preferences before the next step, such as a
     * broadcast, runs.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.brirenex.laguikon.Audio542526.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (settings != null && (editor = settings.edit()) != null) {
            editor.putString(key, status.name());

            editor.commit();
        }

    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why no playlist came back, such as STALE or NOT_FOUND.
        intent.putExtra(STATUS, status.name());
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist==null) return;
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Storing the playlist here makes it the one later expand and save requests act on.
        currentPlaylist = playlist;
        intent.putExtra(FILENAME, filename);
        intent.putExtra(PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }    

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist==null) return;
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the current one, so a later save writes the expanded
        // version.
        currentPlaylist = playlist;
        intent.putExtra(PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are optional; each is added only when not null, and the status
     * always is.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) intent.putExtra(FILENAME, filename);
        if (playlistId != null) intent.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

}
