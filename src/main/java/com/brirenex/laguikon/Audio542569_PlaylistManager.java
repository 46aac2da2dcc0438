/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to in-process receivers through LocalBroadcastManager. onHandleIntent
 * dispatches on the intent action: loads go through loadPlaylist, expansions build a new playlist
 * from four string-array resources and may chain into savePlaylist, and saves write the static
 * current playlist. Each step records a PlaylistStatus both in a field and in a private
 * SharedPreferences file, so the static getStatus and is... helpers can report progress from any
 * component without a service instance. A cancel intent is acted on at once in onStartCommand,
 * which flags the running loader or expander. It is then queued like any other intent, so
 * onHandleIntent clears the flag only after the requests queued ahead of it have seen it.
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

public class Audio542569_PlaylistManager extends IntentService
{
    /**
     * Shared start of every action and broadcast name below; getPrefix exposes it, while the extra
     * keys use PREFIX_EXTRA instead.
     */
    private static final String PREFIX_PLAYLIST_MANAGER =
        "com.brirenex.laguikon.Audio542569.PlaylistManager.";

    // Name of the shared preferences file that holds the status
    private static final String PREFS_NAME =
        "com.brirenex.laguikon.Audio542569.PlaylistManager";

    // Extras use a prefix of their own
    private static final String PREFIX_EXTRA =
        "com.brirenex.laguikon.PlaylistManager.extra.";

    //
    // Actions
    //
    private static final String ACTION_EXPAND =
        PREFIX_PLAYLIST_MANAGER + "action.EXPAND";
    private static final String ACTION_LOAD =
        PREFIX_PLAYLIST_MANAGER + "action.LOAD";
    private static final String ACTION_SAVE =
        PREFIX_PLAYLIST_MANAGER + "action.SAVE";
    private static final String ACTION_CANCEL =
            PREFIX_PLAYLIST_MANAGER + "action.CANCEL";

    //
    // Broadcasts
    //
    private static final String ERROR_BROADCAST =
        PREFIX_PLAYLIST_MANAGER + "broadcast.ERROR";
    private static final String PLAYLIST_SAVED_BROADCAST =
        PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_BROADCAST =
        PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
        PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
        PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED";

    //
    // Extras
    //
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        PREFIX_EXTRA + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID =
        PREFIX_EXTRA + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        PREFIX_EXTRA + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        PREFIX_EXTRA + "TITLES_RES_ID";
    private static final String EXTRA_FILENAME =
        PREFIX_EXTRA + "FILENAME";
    /**
     * Age limit in milliseconds for a loaded playlist; a value of 0 or less turns the staleness
     * check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        PREFIX_EXTRA + "MAX_AGE_MILLISECS";
    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts, read from the status
     * field at the moment the intent is built.
     */
    private static final String EXTRA_STATUS =
        PREFIX_EXTRA + "STATUS";
    /**
     * Carries Playlist.id: the new playlist's id on loaded and expanded broadcasts, and the id the
     * request started from on expand errors and cancellations.
     */
    private static final String EXTRA_PLAYLIST_ID =
        PREFIX_EXTRA + "PLAYLIST_ID";
    //
    // Extras:  the following is used to tell "expand" to save the playlist
    //          it just expanded out to the file name in the
    //          EXTRA_FILENAME field
    //
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        PREFIX_EXTRA + "SAVE_AFTER_EXPANDING";

    //
    // Tasks:  loading and expanding the playlist might be
    //         long-running tasks
    //
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Both task fields are written on the worker thread in onHandleIntent and read on the main
     * thread by onStartCommand and onDestroy, hence volatile; the loader field is also reused by
     * savePlaylist.
     */
    private volatile Playlist.PlaylistExpander expander;

    // The following flag is set when a cancel action is received
    private volatile boolean cancelled;

    // The current playlist
    private static Playlist currentPlaylist;

    // The current status of the "PlaylistManger" service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //
    // LocalBroadcastManager:
    //      It is used to send the result of a load or expand op. It implements
    //          an efficient publish/subscribe protocol.
    //
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates the service.
     *
     */
    public Audio542569_PlaylistManager()
    {
        // The name labels the worker thread that IntentService creates to run onHandleIntent.
        super("Audio542569_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action
     * "load playlist" with the given parameters. If the service is already
     * performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent aimed at this service class, so it reaches onStartCommand and is then
        // queued for onHandleIntent.
        Intent retObj = new Intent
        (
            Audio542569_PlaylistManager.ACTION_LOAD, null, context,
            Audio542569_PlaylistManager.class
        );

        retObj.putExtra(Audio542569_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness test in loadPlaylist, so a playlist loaded from
        // this intent is accepted however old its timestamp; without the extra, onHandleIntent
        // would use its 86400000 ms default.
        retObj.putExtra
        (
            Audio542569_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
            0L
        );

        return(retObj);
    }

    /**
     * Returns the created playlist, or null when the load failed, was cancelled, the file was
     * missing or the playlist was stale. Every null case except cancellation also records a
     * status, which onHandleIntent then reports. The new loader is kept in the field so
     * onStartCommand and onDestroy can cancel it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist result = null;

        //
        // Load the playlist file
        //
        this.loader = new Playlist.PlaylistLoader();
        if(this.loader != null)
        {
            // FileNotFoundException is a subclass of IOException, so its handler must stay first
            // for a missing file to record NOT_FOUND rather than ERROR_LOADING.
            try
            {
                //
                // Load the playlist from the file
                //
                long startTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A failed load records ERROR_LOADING here; a cancelled one records nothing,
                // leaving onHandleIntent to set CANCELLED_LOADING.
                if(this.loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                if(this.loader.isCancelled() || this.loader.hasFailed()) return(null);
                // Age of the playlist: the time sampled before loading minus the loader's
                // timestamp, e.g. startTime 10000 and timestamp 4000 give 6000.
                long elapsedTime = startTime - this.loader.timestamp;

                // Only a positive limit is checked, and a timestamp later than startTime gives a
                // negative age that also counts as stale; with a limit of 5000, an age of 6000 or
                // of -200 sets STALE, while 3000 passes.
                if(maxAgeMilliSecs > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMilliSecs))
                {
                    //
                    // The current time is less than the "creation time"
                    // in the playlist or the elapsed time is > maxAgeMilliSecs
                    // so the playlist is too stale to use
                    //
                    this.setStatus(PlaylistStatus.STALE);

                    result = null;
                }
                else
                {
                    // The playlist is built only after the age check passes, and AudioService is
                    // notified here, before onHandleIntent checks for cancellation and broadcasts.
                    result = this.loader.createPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            }
            catch(FileNotFoundException e)
            {
                //
                // The playlist file was not found
                //
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                // Something else happened during the load
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(result);
    }

    /**
     * Reads the status that setStatus committed, so any component with a context can check
     * progress, even after the service has stopped; it returns UNKNOWN when nothing has been
     * stored yet. A stored string naming no PlaylistStatus constant would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus
    (
        ContextWrapper context)
    {
        PlaylistStatus retObj = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs =
            context.getSharedPreferences
            (
                Audio542569_PlaylistManager.PREFS_NAME,
                Context.MODE_PRIVATE
            );
        if(sharedPrefs != null)
        {
            if(sharedPrefs.contains("STATUS") == true)
            {
                String status =
                    sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                retObj = PlaylistStatus.valueOf(status);
            }
        }

        return(retObj);
    }

    /**
     * Sets the static playlist that ACTION_EXPAND expands and ACTION_SAVE writes; being static,
     * the value outlives any single service instance within the process.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio542569_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when the write throws
     * IOException, it records ERROR_SAVING and broadcasts an error carrying the filename, which
     * may be null. On success it records SAVED and broadcasts PLAYLIST_SAVED. It replaces the
     * loader field, which onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if
        (
            playlist != null && filename != null &&
            "".equals(filename) == false
        )
        {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader != null)
            {
                try
                {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastSaved(filename);
                    // Returning here keeps the success path away from the ERROR_SAVING code below,
                    // which the exception and invalid-argument cases fall through to.
                    return;
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);

        return;
    }

    /**
     * Updates the in-memory status, which broadcastError and the not-loaded broadcast read, and
     * persists it for the static queries; callers set the status before broadcasting so the extra
     * carries the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        this.saveStatus("STATUS", newStatus);

        return;
    }

    private void saveStatus
    (
        String key,
        PlaylistStatus status)
    {
        SharedPreferences sharedPrefs =
            this.getSharedPreferences
            (
                Audio542569_PlaylistManager.PREFS_NAME,
                Context.MODE_PRIVATE
            );
        if(sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, a getStatus call from
                // another component in the process sees the new value.
                editor.commit();
            }
        }

        return;
    }

    /**
     * Sends ERROR_BROADCAST with the current status name, adding the filename and playlist id only
     * when they are non-null, so receivers must treat both as optional.
     */
    private void broadcastError
    (
        String filename,
        String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        //
        // Broadcast the intent
        //
        this.broadcastManager.sendBroadcast(intent);

        return;
    }

    /**
     * Called only after a successful save, once the status is already SAVED.
     */
    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        //
        // Broadcast the intent, saying the playlist has been saved
        //
        this.broadcastManager.sendBroadcast(intent);

        return;
    }

    public static String getPrefix()
    {
        return(PREFIX_PLAYLIST_MANAGER);
    }

    static Playlist getCurrentPlaylist()
    {
        return(Audio542569_PlaylistManager.currentPlaylist);
    }

    /**
     * Like the two helpers below, reads the persisted status rather than the instance field, so it
     * works from any context; a status left from an earlier run is reported as it stands.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        boolean retObj = false;

        PlaylistStatus status = Audio542569_PlaylistManager.getStatus(context);
        if(status == PlaylistStatus.EXPANDING)
        {
            retObj = true;
        }
        return(retObj);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        boolean retObj = false;

        PlaylistStatus status = Audio542569_PlaylistManager.getStatus(context);
        if
        (
            status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING
        )
        {
            retObj = true;
        }

        return(retObj);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        boolean retObj = false;

        PlaylistStatus status = Audio542569_PlaylistManager.getStatus(context);
        if
        (
            status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING
        )
        {
            retObj = true;
        }

        return(retObj);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // IntentService calls onCreate before onStartCommand and onHandleIntent, so this field is
        // set before any broadcast method uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        return;
    }

    @Override
    public void onDestroy()
    {
        // On destruction a pending or running load is marked CANCELLED so it can stop, but not
        // while the status is SAVING, since a save also uses the loader field; a running or
        // pending expansion is cancelled as well.
        if
        (
            this.status != PlaylistStatus.SAVING &&
            this.loader != null
            &&
            (this.loader.isRunning() == true || this.loader.isPending() == true)
        )
        {
            //
            // Tell the task that it needs to stop now, because
            // we've been killed!
            //
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }

        super.onDestroy();

        return;
    }


    /**
     * Runs on the single worker thread, one queued intent at a time, so load, expand and save
     * never overlap; onStartCommand and onDestroy may change the cancel flag, loader and expander
     * from the main thread meanwhile.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Audio542569_PlaylistManager.ACTION_LOAD.equals(action))
            {
                //
                // The status is now active
                //
                this.setStatus(PlaylistStatus.LOADING);

                //
                // It's a load; get the arguments from the extras
                //
                String filename =
                    intent.getStringExtra
                    (
                        Audio542569_PlaylistManager.EXTRA_FILENAME
                    );
                // Intents without this extra get a limit of 86400000 ms (24 hours);
                // createLoadIntent always sets 0, which turns the check off.
                long maxAgeMilliSecs =
                    intent.getLongExtra
                    (
                        Audio542569_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        86400000L
                    );

                Playlist playlist = null;
                // A null or empty filename skips loading and ends the request with ERROR_LOADING
                // and an error broadcast.
                if(filename != null && "".equals(filename) == false)
                {

                    //
                    // It's a load action.  Load the playlist from disk.
                    //
                    playlist = this.loadPlaylist(filename, maxAgeMilliSecs);

                    // Checked after the load returns because a cancel can arrive mid-load; the
                    // flag also catches loads queued before the cancel intent, which still run in
                    // full and are then reported as CANCELLED_LOADING.
                    if
                    (
                        this.cancelled == true ||
                        (this.loader != null && this.loader.isCancelled() == true) ||
                        (this.expander != null && this.expander.isCancelled() == true)
                    )
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                }
                else
                {
                    //
                    // Error - No filename
                    //
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                if(playlist != null)
                {
                    //
                    // Playlist was loaded; broadcast the loaded playlist
                    //
                    if(playlist != null)
                    {
                        Intent intent2 = new Intent();

                        intent2.setAction(PLAYLIST_LOADED_BROADCAST);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is replaced before the broadcast so a receiver
                        // calling getCurrentPlaylist gets the playlist named by EXTRA_PLAYLIST_ID.
                        Audio542569_PlaylistManager.currentPlaylist = playlist;
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        //
                        // Broadcast the intent
                        //
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                    return;
                }

                //
                // Playlist was not loaded; broadcast loading not done
                //
                Intent intent3 = new Intent();

                // Reached when loadPlaylist returned null without a cancellation, so EXTRA_STATUS
                // holds NOT_FOUND, STALE or ERROR_LOADING.
                intent3.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                intent3.addCategory(Intent.CATEGORY_DEFAULT);

                intent3.putExtra(EXTRA_STATUS, this.status.name());
                intent3.putExtra(EXTRA_FILENAME, filename);

                //
                // Broadcast the intent
                //
                this.broadcastManager.sendBroadcast(intent3);

                return;
            }
            else if (Audio542569_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                //
                // The service is now expanding
                //
                this.setStatus(PlaylistStatus.EXPANDING);

                //
                // Get the playlist that we need to expand
                //
                Playlist playlist = Audio542569_PlaylistManager.currentPlaylist;
                // Expansion works on the static current playlist, so a load or setCurrentPlaylist
                // must come first; without one the request ends with ERROR_EXPANDING.
                if(playlist == null)
                {
                    //
                    // Error -- there is no current playlist
                    //
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);

                    return;
                }
                // The source id is kept because playlist is later replaced by the expanded result,
                // while the cancel and error broadcasts report the id the request started from.
                String oldPlaylistId = playlist.id;
                Playlist sourcePlaylist = playlist;

                //
                // It's an expansion of a new playlist.  Get the arguments
                // from the extras
                //
                Resources resources;
                String filename;
                // Each of the four IDs must name a string-array resource; the default 0 is never a
                // valid resource ID, so getStringArray would throw Resources.NotFoundException for
                // a missing extra.
                int filesResId =
                    intent.getIntExtra
                    (
                        Audio542569_PlaylistManager.EXTRA_FILES_RES_ID,
                        0
                    );
                int titlesResId =
                    intent.getIntExtra
                    (
                        Audio542569_PlaylistManager.EXTRA_TITLES_RES_ID,
                        0
                    );
                int descriptionsResId =
                    intent.getIntExtra
                    (
                        Audio542569_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        0
                    );
                int trackTypesResId =
                    intent.getIntExtra
                    (
                        Audio542569_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        0
                    );
                filename =
                    intent.getStringExtra
                    (
                        Audio542569_PlaylistManager.EXTRA_FILENAME
                    );

                // Saving needs the flag and a filename other than the empty string; a null
                // filename passes this test, and savePlaylist then records ERROR_SAVING.
                boolean saveAfterExpanding =
                    "".equals(filename) == false &&
                    intent.getBooleanExtra
                    (
                        Audio542569_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                        false
                    );

                //
                // Expand and save the playlist
                //
                if(this.cancelled == true)
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                }
                else
                {
                    if(playlist != null)
                    {
                        resources = this.getResources();
                        if(resources != null)
                        {
                            // Stored in the field before expanding so onStartCommand and onDestroy
                            // can cancel it while expand runs.
                            this.expander =
                                new Playlist.PlaylistExpander
                                (
                                    playlist.id,
                                    playlist.name
                                );

                            if(this.expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                //
                                // Copy playlist info
                                //
                                this.expander.title = playlist.title;
                                this.expander.author = playlist.author;
                                this.expander.description = playlist.description;
                                this.expander.version = playlist.version;

                                // The built playlist replaces the local variable; currentPlaylist
                                // still holds the source until the success branch below assigns
                                // the new one.
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                }

                // Tested before the result is used, so a cancelled expansion never replaces
                // currentPlaylist or reaches AudioService, whatever expand returned.
                if(this.expander != null && this.expander.isCancelled() == true)
                {
                    //
                    // The expansion was cancelled.
                    //
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, oldPlaylistId);

                    return;
                }

                if(playlist != null)
                {
                    //
                    // The expansion task was completed successfully
                    //
                    this.setStatus(PlaylistStatus.EXPANDED);

                    // Hand the expanded playlist to the AudioService class
                    AudioService.onPlaylistExpanded(playlist);

                    if(playlist != null)
                    {
                        Intent intent2 = new Intent();

                        intent2.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);

                        // Assigned before broadcasting so receivers see the expanded playlist
                        // through getCurrentPlaylist, matching the id in the broadcast.
                        Audio542569_PlaylistManager.currentPlaylist = playlist;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        //
                        // Broadcast the intent that the playlist has been expanded
                        //
                        this.broadcastManager.sendBroadcast(intent2);
                    }

                    // The save runs on this same thread after EXPANDED was recorded, so the stored
                    // status ends as SAVED or ERROR_SAVING rather than EXPANDED, and a saved or
                    // error broadcast follows the expanded one.
                    if(saveAfterExpanding == true)
                    {
                        //
                        // Save the expanded playlist to disk
                        //
                        Audio542569_PlaylistManager.this.savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    // Reached when resources or the expander were unavailable, or the built result
                    // was null.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, oldPlaylistId);
                }

                return;
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Set before the arguments are checked, so even a rejected save passes through
                // SAVING before savePlaylist records ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                //
                // Get the desired filename and delegate the job to a general
                // save method that can also be used internally
                //
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static current playlist is at this moment: the result of the
                // latest load, expansion or setCurrentPlaylist call.
                this.savePlaylist(Audio542569_PlaylistManager.currentPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand; the requests after it run
                this.cancelled = false;
                // Dropping the expander means a later load's cancellation test no longer sees this
                // cancelled expander.
                this.expander = null;
            }
        }

        return;
    }

    //
    //  @see android.app.Service#onStartCommand(android.content.Intent, int, int)
    //
    //      A cancel action stops the running tasks right away instead of
    //          waiting in the queue
    //
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // cancelled stays true until the queued cancel intent is handled, so each request
            // queued ahead of it ends as cancelled; with load, expand and cancel queued, both the
            // load and the expand report a cancelled status.
            if (Audio542569_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                //
                // Tell the tasks to stop running
                //
                this.cancelled = true;

                if(this.loader != null)
                {
                    // The loader may still hold a finished task; loadPlaylist and savePlaylist
                    // each create a new one before use.
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(this.expander != null)
                {
                    this.expander.cancel();
                }
            }
        }

        // The super call queues the intent, so cancel still reaches onHandleIntent, where it clears
        // the flag.
        return(super.onStartCommand(intent, flags, startId));
    }
}
