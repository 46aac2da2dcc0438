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

import static com.brirenex.laguikon.PlaylistStatus.*;

/**
 * An {@link IntentService} subclass for managing playlist loading, expansion and saving. Requests to load playlists can be made using   
 * {@link #createLoadIntent(Context, String)}.
 * When a playlist is loaded a broadcast message is sent with {@link
 * #PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED} as intent action and the playlist id of the loaded playlist and the playlist filename as string extras       
 * with {@link #PLAYLIST_MANAGER_INTENT_EXTRA_PLAYLIST_ID} and {@link #PLAYLIST_MANAGER_INTENT_EXTRA_FILENAME} as keys respectively.
 * When there is an error, an error broadcast message is sent.  The type of error can be obtained from the {@link PlaylistStatus} by calling
 * {@link #getStatus(ContextWrapper)} after receiving an error broadcast message.
 */
public class Audio542527_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance of the service. It is set by a successful load or expand and read
     * by the SAVE and EXPAND actions, so it outlives the service that loaded it.
     */
    private static Playlist currentPlaylist = null;

    /////////////////////////////////////////////////////////////////
    // Configuration - Start
    /////////////////////////////////////////////////////////////////

    private static final String PLAYLIST_MANAGER_PREF_NAME = "com.brirenex.laguikon.Audio542527.PlaylistManager";

    /**
     * Intent action to load a playlist.  The filename is supplied as string extra with {@link #PLAYLIST_MANAGER_INTENT_EXTRA_FILENAME} as key and
     * a time duration in milliseconds can be supplied as long extra with {@link #PLAYLIST_MANAGER_INTENT_EXTRA_MAX_AGE_MILLISECS} as key.
     * If supplied, the value of the max age long extra is used as the maximum allowable age of the loaded playlist;
     * a value of zero or less disables the age check.
     * Otherwise, {@link #DEFAULT_MAX_TRACK_STALENESS} is used as the maximum allowable age.
     * If the loaded playlist is older than the maximum allowable age, then it will not be loaded.
     */
    public static final String PLAYLIST_MANAGER_INTENT_ACTION_LOAD = 
        "com.brirenex.laguikon.Audio542527.PlaylistManager.action.LOAD";

    /**
     * EXPAND, SAVE and CANCEL are private, and no factory method builds their intents here. Only
     * code inside this class can name them.
     */
    private static final String PLAYLIST_MANAGER_INTENT_ACTION_EXPAND = 
        "com.brirenex.laguikon.Audio542527.PlaylistManager.action.EXPAND";

    private static final String PLAYLIST_MANAGER_INTENT_ACTION_SAVE = 
        "com.brirenex.laguikon.Audio542527.PlaylistManager.action.SAVE";

    private static final String PLAYLIST_MANAGER_INTENT_ACTION_CANCEL = 
        "com.brirenex.laguikon.Audio542527.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_MANAGER_INTENT_EXTRA_FILENAME =
        "com.brirenex.laguikon.PlaylistManager.extra.FILENAME";

    private static final String PLAYLIST_MANAGER_INTENT_EXTRA_MAX_AGE_MILLISECS =
        "com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PLAYLIST_MANAGER_INTENT_EXTRA_FILES_RES_ID =
        "com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID";

    private static final String PLAYLIST_MANAGER_INTENT_EXTRA_TITLES_RES_ID =
        "com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID";

    private static final String PLAYLIST_MANAGER_INTENT_EXTRA_DESCRIPTIONS_RES_ID =
        "com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String PLAYLIST_MANAGER_INTENT_EXTRA_TRACK_TYPES_RES_ID =
        "com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String PLAYLIST_MANAGER_INTENT_EXTRA_SAVE_AFTER_EXPANDING =
        "com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_MANAGER_INTENT_EXTRA_STATUS =
        "com.brirenex.laguikon.PlaylistManager.extra.STATUS";

    private static final String PLAYLIST_MANAGER_INTENT_EXTRA_PLAYLIST_ID =
        "com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = 
        "com.brirenex.laguikon.Audio542527.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = 
        "com.brirenex.laguikon.Audio542527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = 
        "com.brirenex.laguikon.Audio542527.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = 
        "com.brirenex.laguikon.Audio542527.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = 
        "com.brirenex.laguikon.Audio542527.PlaylistManager.broadcast.ERROR";

    /**
     * Key under which every status change is persisted, so other components can read the latest
     * status through getStatus without binding to the service.
     */
    private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";

    // One day in milliseconds.
    private static final long DEFAULT_MAX_TRACK_STALENESS = 86400000L;


    /**
     * Matches the start of the action and broadcast names, but not of the extra keys, which lack
     * the Audio542527 segment.
     */
    public static String getPrefix() { return ("com.brirenex.laguikon.Audio542527.PlaylistManager."); }
    
    /////////////////////////////////////////////////////////////////
    // Configuration - End
    /////////////////////////////////////////////////////////////////    

    private LocalBroadcastManager broadcastManager = null;

    /**
     * These fields are written on the worker thread in onHandleIntent and read or changed on the
     * main thread in onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    public Audio542527_PlaylistManager()
    {
        super("Audio542527_PlaylistManager");
    }

    /**
     * Perform the load operation.
     * @param filename The name of the playlist file to load.
     * @param maxAgeMillis When positive, used as the upper limit on the age of the loaded playlist.
     * @return The loaded playlist, or null when it could not be loaded or is stale.
     */ 
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // A constructor never yields null, so this test always passes; the assignment publishes
        // the loader so that a cancel can reach it.
        if ((loader = new Playlist.PlaylistLoader()) != null)
        {
            try
            {
                // The time is taken before the load, so the time spent reading the file does not
                // count toward the playlist's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                // When the loader is cancelled, no status is set here and null is returned; the
                // caller detects the cancellation itself. A failure without an exception sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // A negative staleness means the saved timestamp is in the future; it is
                    // treated as stale unless the age check is off. Example: maxAgeMillis 86400000
                    // with staleness 90000000 gives STALE.
                    long staleness = currentTime - loader.timestamp;

                    if ((maxAgeMillis <= 0) || ((staleness >= 0) && (staleness <= maxAgeMillis)))
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(STALE);
                    }
                }
                else if (loader.hasFailed() && !loader.isCancelled())
                {
                    setStatus(ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnfe)
            {
                // Must come before the IOException catch, since FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return (playlist);
    }

    /**
     * Reads the last persisted status, or UNKNOWN if none was ever written. A stored name that is
     * no longer a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus versionStatus = UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);

        if (pref != null)
        {
            if (pref.contains(PLAYLIST_MANAGER_PREF_STATUS))
            {
                 String versionStatusName = pref.getString(PLAYLIST_MANAGER_PREF_STATUS, UNKNOWN.name());
                 versionStatus = PlaylistStatus.valueOf(versionStatusName);
            }
        }

        return (versionStatus);
    }
   
   /**
    * Sets the currently loaded playlist.
    * @param playlist The current playlist.
    */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }    

   /**
    * Saves the argument playlist using the filename argument.  When the playlist is null,
    * the filename is null or empty, or saving fails, the status is set to
    * {@link PlaylistStatus#ERROR_SAVING} and an error broadcast message is sent.
    * @param playlist The playlist to save.
    * @param filename The playlist filename.
    */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = false;

        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            error = true;
        }
        else
        {
            // A SAVE intent has already set SAVING, but a save chained after expanding arrives
            // with EXPANDED, so the status is set again here.
            setStatus(SAVING);
            // Replaces any loader from an earlier load, so a later cancel marks this saving
            // loader. onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
 
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch(IOException ioe)
                {
                    ioe.printStackTrace();
                    error = true;
                }
            }
        }

        if (error)
        {
            setStatus(ERROR_SAVING);
            // The playlist id is never included, even when a playlist was given.
            broadcastError(filename, null);
        }
    }


    /**
     * The field is what broadcasts read. The preference is what other components read through
     * getStatus. Both must change together.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(PLAYLIST_MANAGER_PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_INTENT_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String prefKey, PlaylistStatus playlistStatus)
    {
        SharedPreferences sharedPref =
            getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);

        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();

            if (editor != null)
            {
                editor.putString(prefKey, playlistStatus.name());
                // commit writes synchronously, so the status is on disk before any broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status name, so setStatus must run before this call for the broadcast
        // to carry the right error.
        intent.putExtra(PLAYLIST_MANAGER_INTENT_EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(PLAYLIST_MANAGER_INTENT_EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(PLAYLIST_MANAGER_INTENT_EXTRA_PLAYLIST_ID, playlistId);
        
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return (currentPlaylist); }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == EXPANDING);
    }

    /**
     * EXPANDING counts as loading and also as saving, since an expand can end in a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == LOADING) || (status == EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == SAVING) || (status == EXPANDING));
    }

    /**
     * @return An intent for loading a playlist.  
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent startServiceIntent = new Intent(PLAYLIST_MANAGER_INTENT_ACTION_LOAD, null, context, Audio542527_PlaylistManager.class);
        startServiceIntent.putExtra(PLAYLIST_MANAGER_INTENT_EXTRA_FILENAME, playlistFilename);
        startServiceIntent.putExtra(PLAYLIST_MANAGER_INTENT_EXTRA_MAX_AGE_MILLISECS, 0L); // No age limit.
        return (startServiceIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left to finish; only load and expand work is cancelled when the
        // service is destroyed.
        if (status != SAVING)
        {
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
            {
                // Stop loading.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            // Stop expanding.
            expander.cancel();
        }

        super.onDestroy();
    }
 
    
    /**
        Process an intent to perform an action.

        Actions LOAD, EXPAND and SAVE are processed here; CANCEL is handled in
        onStartCommand.  Other actions are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService runs this on one worker thread, one intent at a time. A CANCEL reaches the
        // queue only after the work it aimed at has already ended.
        if (intent != null)
        {
            String action = intent.getAction();

            if (PLAYLIST_MANAGER_INTENT_ACTION_LOAD.equals(action))
            {
                setStatus(LOADING);
                String filename = intent.getStringExtra(PLAYLIST_MANAGER_INTENT_EXTRA_FILENAME);

                long maxAgeMillisMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_INTENT_EXTRA_MAX_AGE_MILLISECS, 
                                                                 DEFAULT_MAX_TRACK_STALENESS);

                Playlist loadedPlaylist = null;

                if ((filename == null) || "".equals(filename))
                {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisMillisecs);

                    // The cancelled flag stays set until the CANCEL intent itself is handled, and
                    // an expander left over from an earlier intent is still checked. Either one
                    // makes this load report CANCELLED_LOADING.
                    if (cancelled || (loader != null && (loader.isCancelled())) || 
                        (expander != null && expander.isCancelled()))
                    {
                        // Loading was cancelled.
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (loadedPlaylist != null)
                        {
                            if (loadedPlaylist != null)
                            {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so that receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = loadedPlaylist;
                                loadedIntent.putExtra(PLAYLIST_MANAGER_INTENT_EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(PLAYLIST_MANAGER_INTENT_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND or ERROR_LOADING.
                            loadedIntent.putExtra(PLAYLIST_MANAGER_INTENT_EXTRA_STATUS, status.name());
                            loadedIntent.putExtra(PLAYLIST_MANAGER_INTENT_EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            }
            else if (PLAYLIST_MANAGER_INTENT_ACTION_EXPAND.equals(action))
            {
                setStatus(EXPANDING);
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                Resources resources = null;
                Playlist expandedPlaylist = null;

                // Read once into a local, so a concurrent setCurrentPlaylist cannot change the
                // playlist partway through expanding.
                Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    filesResId = intent.getIntExtra(PLAYLIST_MANAGER_INTENT_EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_INTENT_EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PLAYLIST_MANAGER_INTENT_EXTRA_FILENAME);

                    // A null filename passes this test, so saving may be requested with no name.
                    // savePlaylist then reports ERROR_SAVING.
                    if (!("".equals(filename)))
                        saveAfterExpanding = intent.getBooleanExtra(PLAYLIST_MANAGER_INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

                    String[] filesArray = null;
                    String[] titlesArray = null; 
                    String[] descriptionsArray = null;
                    String[] trackTypesArray = null;

                    if (cancelled)
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        resources = getResources();

                        if (resources != null)
                        {
                            if ((this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null)
                            {
                                // An id extra left out stays 0, which is not a valid resource id.
                                // getStringArray then throws Resources.NotFoundException.
                                filesArray = resources.getStringArray(filesResId);
                                titlesArray = resources.getStringArray(titlesResId);
                                descriptionsArray = resources.getStringArray(descriptionsResId);
                                trackTypesArray = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expandedPlaylist = expander.expand(filesArray,  titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Checked after expanding, since a CANCEL from the main thread can mark the
                    // expander while expand runs.
                    if ((expander != null) && expander.isCancelled())
                    {
                        // Expanding was cancelled.
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(EXPANDED);
                        // Receives the expanded playlist, the same one currentPlaylist then moves
                        // to.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast and before any save, so receivers and the
                            // chained save both use the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            loadedIntent.putExtra(PLAYLIST_MANAGER_INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }

                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (PLAYLIST_MANAGER_INTENT_ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again only on the valid path; with a bad argument this
                // value is soon replaced by ERROR_SAVING.
                setStatus(SAVING);
                String filename = intent.getStringExtra(PLAYLIST_MANAGER_INTENT_EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (PLAYLIST_MANAGER_INTENT_ACTION_CANCEL.equals(action))
            {
                // This action is used in onStartCommand; the requests after it run.
                cancelled = false;
                expander = null;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (PLAYLIST_MANAGER_INTENT_ACTION_CANCEL.equals(action))
            {
                // Runs on the main thread, before IntentService queues the intent, so the work
                // already running is flagged at once and not after it ends.
                cancelled = true;

                if (loader != null)
                {
                   loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) 
                {
                    expander.cancel();
                }
            }
        }

        // The super call still queues the CANCEL intent; onHandleIntent clears the flag.
        return (super.onStartCommand(intent, flags, startId));
    }
}
