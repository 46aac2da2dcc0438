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
 * Handles load, expand, save and cancel requests on one worker thread, one intent at a time. The
 * last status is kept in shared preferences so that other components can poll it through the
 * static helpers, and results go out as local broadcasts.
 */
public class Audio542522_PlaylistManager extends IntentService
{
    // Broadcast manager used to send local broadcast intents.
    private LocalBroadcastManager broadcastManager;

    // The Playlist to load or save.
    private static Playlist currentPlaylist;

    // The current status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loader to use if loading or saving a playlist.
    private volatile Playlist.PlaylistLoader loader;

    // Expander to use if expanding a playlist.
    private volatile Playlist.PlaylistExpander expander;

    // Flag set when a cancel request has been received.
    private volatile boolean cancelled;

    /**
     * Constructs a PlaylistManager with a short name for use in debugging.
     */
    public Audio542522_PlaylistManager()
    {
        super("Audio542522_PlaylistManager");
    }

    /**
     * Create an intent to be handled by the service that requests the
     * playlist be loaded with the specified filename.
     * 
     * @param c
     *        The context of the sender.
     * @param filename
     *        The filename of the playlist file to load.
     * @return The Intent.
     */
    static Intent createLoadIntent(final Context c, final String filename)
    {
        // Intents built here always carry a maximum age of 0, which turns the age check off.
        // Intents sent without that extra fall back to 86400000 ms (24 hours).
        Intent i = new Intent(Audio542522_PlaylistManager.getPrefix()
                + "action.LOAD", null, c, Audio542522_PlaylistManager.class);
        i.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Loads a playlist from the specified filename.
     * 
     * @param filename
     *        The filename to load.
     * @param maxAgeMillis
     *        The maximum age in milliseconds that the file is allowed
     *        to be. If the file was last modified more than this many
     *        milliseconds ago, or in the future, then the file is
     *        rejected and this method returns null. If the maximum age
     *        is given as 0 or less, the age is not checked.
     * @return The Playlist if it was loaded successfully, or null if
     *         an error occurred or the playlist was too old.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillis)
    {
        long currentTimeMillis;
        long age;

        // The loader is kept in a field so that onStartCommand and onDestroy can mark it cancelled
        // from another thread while readFile runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        try {
            // The time is taken before the read, so the time spent reading does not count toward
            // the file's age.
            currentTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);

            // A cancelled read returns null without changing the status, and the caller then
            // reports the cancel. A failed read sets ERROR_LOADING before returning null.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // Get the age of the playlist so we know whether to load it.
            age = currentTimeMillis - loader.timestamp;

            // Check if we are maintaining a maximum age.
            if (maxAgeMillis > 0) {
                // Check if the playlist is too old based on the last modified
                // time.
                if (age < 0 || age > maxAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            // Parse the playlist from the file.
            Playlist p = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Let the audio service know about the loaded playlist.
            AudioService.onPlaylistLoaded(p);
            return p;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // Any IOException other than FileNotFoundException ends here. FileNotFoundException is
            // a subclass, so it must be caught first to keep its own NOT_FOUND status.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Retrieves the status of the last playlist save or load operation from
     * the shared preferences.
     * 
     * @param c
     *        The current context to use.
     * @return The playlist status.
     */
    static PlaylistStatus getStatus(final ContextWrapper c)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;

        // This file name must match the one used in storeStatus, or
        // readers will only ever see UNKNOWN.
        prefs = c.getSharedPreferences("com.brirenex.laguikon.Audio542522.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusStr = prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                // A stored string that does not name a PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }

    /**
     * Gets the prefix to use with a broadcast intent's action.
     * 
     * @return The prefix, which the actions in this file share.
     */
    public static String getPrefix()
    {
        return "com.brirenex.laguikon.Audio542522.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }
    
    /**
     * Saves the given playlist to the specified filename.
     * 
     * @param p
     *        The Playlist.
     * @param filename
     *        The filename to save to.
     */
    private void savePlaylist(final Playlist p, final String filename)
    {
        // A null or empty filename, or a null playlist, skips the save and goes straight to
        // ERROR_SAVING with an error broadcast.
        if ( p != null
            && filename != null
            && !filename.equals("") ) {
            // The save has started.
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field. Because the status is SAVING at this point,
            // onDestroy leaves this loader alone, while a CANCEL intent still marks it.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current status of the service and stores it into the shared
     * preferences.
     * 
     * @param newStatus
     *        The new status.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        // The preference is written synchronously, so the status is visible to getStatus from
        // other components before any broadcast that follows.
        storeStatus("STATUS", newStatus);
    }

    /**
     * Sends an an intent to broadcast that a playlist was saved.
     * 
     * @param filename
     *        The name of the playlist file.
     */
    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction(getPrefix()
                + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.brirenex.laguikon.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores the specified status for the specified preference. This is used
     * to track the status of playlist save and restore.
     * 
     * @param pref
     *        The name to use for the preference.
     * @param status
     *        The status to store.
     */
    private void storeStatus(String pref, PlaylistStatus status)
    {
        int mode = Context.MODE_PRIVATE;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        prefs = getSharedPreferences("com.brirenex.laguikon.Audio542522.PlaylistManager", mode);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit() blocks until the write is done. That is acceptable here because
                // setStatus runs on the worker thread or in handlers.
                editor.commit();
            }
        }
    }

    /**
     * Sends an an intent to broadcast that there was an error.
     * 
     * @param filename
     *        The name of the playlist file.
     * @param playlistId
     *        The playlist id.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction(getPrefix()
                + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast reports the status field, so setStatus must be called before this
        // method for the receiver to see the cause.
        broadcastIntent.putExtra(
                "com.brirenex.laguikon.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent
                    .putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME",
                            filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                    "com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Getter for current Playlist.
     * 
     * @return The Playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns whether the playlist is being expanded.
     * 
     * @param c
     *        The context.
     * @return True if the playlist is being expanded, otherwise false.
     */
    static boolean isExpanding(ContextWrapper c)
    {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the playlist is being loaded or expanded.
     * 
     * @param c
     *        The context.
     * @return True if loading or expanding, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the playlist is being saved or expanded.
     * 
     * @param c
     *        The context.
     * @return True if saving or expanding, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get a broadcast manager instance so that we can send local
        // broadcast intents.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled when the service is destroyed. Only loading or
        // parsing is marked CANCELLED.
        if (loader != null && status != PlaylistStatus.SAVING) {
            // Cancel loading or parsing.
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            // Cancel expanding.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final Resources resources;
        final String[] files;
        final String[] titles;
        final String[] descs;
        final String[] types;
        int filesResId;
        int titlesResId;
        int descsResId;
        int typesResId;
        String filename;
        boolean saveAfterExpanding;
        long maxAgeMillis;
        String action;
        Playlist p;
        Playlist expandedPlaylist;
        Intent broadcastIntent;
        String playlistId;

        p = null;
        if (intent != null) {
            action = intent.getAction();
            // Actions are matched by their full prefixed string. Any other or unknown action is
            // ignored.
            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(
                        "com.brirenex.laguikon.PlaylistManager.extra.FILENAME");
                maxAgeMillis = intent.getLongExtra(
                        "com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // Test for invalid parameter.
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the specified playlist file.
                    p = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        // Check if the playlist is valid.
                        if (p != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(getPrefix()
                                            + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            // Store the playlist for future use.
                            currentPlaylist = p;

                            broadcastIntent.putExtra(
                                    "com.brirenex.laguikon.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcastIntent.putExtra(
                                    "com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID",
                                    p.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result with no cancel covers the STALE, NOT_FOUND, ERROR_LOADING
                        // and failed-read cases. Receivers tell these apart by the STATUS extra.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix()
                                + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                "com.brirenex.laguikon.PlaylistManager.extra.STATUS", status
                                .name());
                        broadcastIntent.putExtra(
                                "com.brirenex.laguikon.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist kept from an earlier load, or on the one set
                // through setCurrentPlaylist. Without one, it fails with ERROR_EXPANDING.
                p = currentPlaylist;
                if (p != null) {
                    playlistId = p.id;
                    // A missing extra defaults to resource id 0. getStringArray then throws
                    // Resources.NotFoundException on the worker thread.
                    filesResId = intent.getIntExtra(
                            "com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(
                            "com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descsResId = intent.getIntExtra(
                            "com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId = intent.getIntExtra(
                            "com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra(
                            "com.brirenex.laguikon.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving after the expand. A null filename does
                    // not, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    "com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    expandedPlaylist = null;

                    // If a cancel was received from the main thread, then stop
                    // the expand.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        expandedPlaylist = null;
                        return;
                    } else if (p != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Build the playlist expander using the current
                            // playlist.
                            expander = new Playlist.PlaylistExpander(p.id,
                                    p.name);
                            if (expander != null) {
                                files = resources
                                        .getStringArray(filesResId);
                                titles = resources
                                        .getStringArray(titlesResId);
                                descs = resources
                                        .getStringArray(descsResId);
                                types = resources
                                        .getStringArray(typesResId);

                                // Copy the current playlist's fields.
                                expander.description = p.description;
                                expander.author = p.author;
                                expander.category = p.category;
                                expander.created = p.created;

                                // Add the tracks from the resource arrays
                                // and build the expanded playlist.
                                expandedPlaylist = expander.expand(files, titles, descs,
                                        types).build();
                            }
                        }
                    }

                    // The cancel check comes before the result check, so an expand cancelled
                    // midway is reported as cancelled rather than as an error.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Let the audio service know about the playlist
                        // that was expanded.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Check if the playlist is valid.
                        if (expandedPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(getPrefix()
                                            + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            // Store the playlist for future use.
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(
                                    "com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // If the playlist was expanded and has to be saved,
                        // then save it.
                        if (saveAfterExpanding) {
                            // The save runs only after currentPlaylist has been replaced, so the
                            // expanded playlist is the one written.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                // Save uses currentPlaylist. If nothing has been loaded or expanded, it ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(
                        "com.brirenex.laguikon.PlaylistManager.extra.FILENAME");
                p = currentPlaylist;
                savePlaylist(p, filename);
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand; the cancel covers the requests
                // queued before it, so the ones after it run.
                cancelled = false;
                expander = null;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if ((getPrefix() + "action.CANCEL").equals(action)) {
                // CANCEL is handled here on the main thread because onHandleIntent only sees it
                // after the current work on the worker thread has finished. The flag and the
                // states set here are what the worker polls.
                cancelled = true;
                if (loader != null) {
                    // Cancel loading or parsing.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    // Cancel expanding.
                    expander.cancel();
                }
            }
        }

        // The CANCEL intent is still queued and later reaches onHandleIntent, where it clears
        // the flag.
        return super.onStartCommand(intent, flags, startId);
    }
}
