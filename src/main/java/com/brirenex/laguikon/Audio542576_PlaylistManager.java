/*
 * Runs playlist loading, expanding and saving as queued requests on one background worker thread,
 * and reports each outcome as a local broadcast. A load reads a file through a PlaylistLoader and
 * checks its age; on success it publishes the playlist into the static currentPlaylist. An expand
 * then builds a larger playlist from four string-array resources on top of that current playlist,
 * and a save writes the current playlist to a file. Every stage change goes through setStatus into
 * shared preferences, so static helpers can read the state without a service instance. A cancel
 * request acts at once on the main thread, and is cleared later when its own queued copy reaches
 * the worker.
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

public class Audio542576_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.brirenex.laguikon.Audio542576.PlaylistManager.";
    /**
     * These ACTION_ constants are the only actions onHandleIntent handles; an intent with any
     * other action does nothing.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.brirenex.laguikon.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When this extra is absent a load uses a one-day limit; a value of 0 or less turns the age
     * check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name on NOT_LOADED and ERROR broadcasts, so receivers can tell
     * which stage failed or why a load returned nothing.
     */
    private static final String EXTRA_STATUS = "com.brirenex.laguikon.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Name of the shared preferences file that holds the last status under PREFS_STATUS;
     * readStatus reads the same file.
     */
    private static final String DATA_PREFIX = "com.brirenex.laguikon.Audio542576.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Written on the worker thread, and read or cancelled from the main thread in onStartCommand
     * and onDestroy; each load or save replaces it with a new loader.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the persisted status; the broadcasts take their status name from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance and by the static accessors and outlives this
     * service while the process runs; a successful load or expand broadcast sets it, and expand
     * and save read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread by a cancel request and cleared only when the worker reaches that
     * cancel intent, so load and expand requests handled before that point still see it as true.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio542576_PlaylistManager()
    {
        super("Audio542576_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcaster exists before the first
        // broadcast.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, a save in progress is left alone; otherwise a loader that is
        // loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING)
            if (this.playlistFile != null && (this.playlistFile.isLoading() || this.playlistFile.isSaving()))
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // Abort
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
            this.playlistExpander.cancel(); // Abort
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, which is how a cancel reaches work
        // already running; IntentService would otherwise hand it over only after the current
        // request finished.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if (this.playlistFile != null)
                    this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (this.playlistExpander != null)
                    this.playlistExpander.cancel();
            }
        }
        // The cancel intent is still queued; onHandleIntent clears the flag for it.
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Creates an intent for starting this service with action ACTION_LOAD.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 turns off the freshness check in loadPlaylist, so a load started from
        // this intent accepts a playlist of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio542576_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * This method is invoked on the worker thread with a request to process.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            // LOADING is persisted before any validation, so isLoadingOrExpanding reports true for
            // the whole request.
            setStatus(PlaylistStatus.LOADING);
            // Extract parameters from the intent.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24); // Default: 1 day
            // Null and empty names both fail at once with ERROR_LOADING; for null the error
            // broadcast carries no filename.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                // Load the playlist
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                // never broadcasts a playlist, and CANCELLED_LOADING replaces whatever status
                // loadPlaylist wrote.
                if (this.cancelled
                        || (this.playlistFile != null && this.playlistFile.isCancelled())
                        || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
                { // User cancelled the load operation
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Broadcast event
                if (playlist != null)
                    broadcastPlaylistLoaded(filename, playlist);
                else
                    broadcastPlaylistNotLoaded(filename);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Load the expanded resource files
            Playlist playlist = null;
            // Get basic data from the currently loaded playlist
            Playlist currentPlaylist = Audio542576_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = currentPlaylist.id;

            // Each resource ID is 0 when its extra is missing; getStringArray throws
            // Resources.NotFoundException for an ID that names no string-array resource.
            int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off whatever the extra says; a null filename does
            // not, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Unlike a load, an expand checks the cancel flag before doing any work.
            if (this.cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            }
            else if (currentPlaylist != null)
            {
                Resources res = this.getResources();
                if (res != null)
                {
                    this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    if (this.playlistExpander != null)
                    {
                        String[] filesResArray = res.getStringArray(filesRes);
                        String[] titlesResArray = res.getStringArray(titlesRes);
                        String[] descriptionsResArray = res.getStringArray(descriptionsRes);
                        String[] trackTypesResArray = res.getStringArray(trackTypesRes);
                        // Set base attributes from the currently loaded playlist
                        this.playlistExpander.description = currentPlaylist.description;
                        this.playlistExpander.category = currentPlaylist.category;
                        this.playlistExpander.author = currentPlaylist.author;
                        this.playlistExpander.version = currentPlaylist.version;
                        playlist = this.playlistExpander.expand(filesResArray, titlesResArray, descriptionsResArray, trackTypesResArray).build();
                    }
                }
            }
            // Checked after building, so a cancel that arrives during expand throws the result
            // away.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled())
            { // User cancelled the expand operation
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Broadcast event
            if (playlist != null)
            {
                // On success the status, the AudioService handoff and the broadcast all come
                // before any save; broadcastPlaylistExpanded also replaces currentPlaylist, so a
                // later ACTION_SAVE writes the expanded playlist.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist); // Pass the playlist to the service
                broadcastPlaylistExpanded(playlist);
                // savePlaylist overwrites EXPANDED with SAVED or ERROR_SAVING, so the persisted
                // status ends as the result of the save.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds now; if nothing has been loaded it is null, and
            // savePlaylist broadcasts ERROR_SAVING.
            savePlaylist(Audio542576_PlaylistManager.currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        { // The requests after the cancel run
            // Dropping the expander also keeps its cancelled state from making a later load look
            // cancelled, since the load branch checks playlistExpander.isCancelled().
            this.cancelled = false;
            this.playlistExpander = null;
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;
        // Stored in the field before load runs, so a cancel from the main thread can mark this
        // loader while it is loading.
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile == null)
            return result;
        try
        {
            // now is taken before load, so the time spent loading does not add to the age.
            long now = System.currentTimeMillis();
            this.playlistFile.load(this, filename);
            if (this.playlistFile.isCancelled()) // User cancelled load
                return result;
            if (this.playlistFile.hasFailed()) // Error loading
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }
            // Example with the one-day default of 86,400,000 ms: a file stamped 172,800,000 ms
            // before now is stale, and a timestamp in the future gives a negative age and is stale
            // too.
            long playlistAge = now - this.playlistFile.timestamp;
            if (maxAgeMillisecs > 0)
            { // Check if the playlist is fresh enough
                if (playlistAge < 0 || playlistAge > maxAgeMillisecs)
                { // Stale playlist
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
            }
            // Only a fresh or unchecked file reaches createPlaylist; only this path sets FRESH,
            // and it hands the playlist to AudioService before onHandleIntent broadcasts it.
            result = this.playlistFile.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result); // Pass the loaded playlist to the service
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // yield NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // processed stays false when the playlist or filename is missing or save throws
        // IOException, and each of those cases ends in an ERROR_SAVING broadcast.
        boolean processed = false;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile lets onDestroy and a cancel request reach this save.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile == null)
                return;
            try
            { // Now try to save the playlist to file
                this.playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                processed = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        if (!processed)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change passes through here and updates both the in-memory field used by the
     * broadcasts and the persisted copy read by the static helpers.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        putStatus(PREFS_STATUS, newStatus);
    }

    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = this.getSharedPreferences(DATA_PREFIX, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(key, value.name());
                // commit writes synchronously, so a component that calls readStatus after
                // receiving a broadcast sees the new value.
                edit.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Publishing currentPlaylist here is what makes a later ACTION_EXPAND or ACTION_SAVE
        // possible.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        // Used for every failure and every cancel; the filename and playlist id extras are added
        // only when known.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio542576_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Returns UNKNOWN until setStatus has run at least once; valueOf needs the stored text to
        // match a constant name exactly, which setStatus ensures by storing name().
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(DATA_PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
        {
            String val = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(val);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);

    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // These helpers read the persisted value, so they report the last status written even
        // after the service has stopped.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
