/*
 * Runs playlist requests one at a time on a background thread: loading a playlist file, expanding
 * the current playlist from string-array resources, saving it, and cancelling. onHandleIntent
 * dispatches on the intent action to loadPlaylist, the expansion steps or savePlaylist, and
 * reports each outcome through local broadcasts carrying the filename, playlist id or status.
 * Every status change goes through setStatus, which keeps it in a volatile field and in shared
 * preferences, where the static query methods read it. The playlist lives in a static field, so
 * expand and save find nothing unless a load or setCurrentPlaylist stored one first. Cancel
 * requests act in onStartCommand on the main thread, ahead of the queue.
 */
package com.brirenex.laguikon;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio542581_PlaylistManager extends IntentService {

    /**
     * Actions handled by onHandleIntent; ACTION_CANCEL is also acted on earlier, in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.brirenex.laguikon.Audio542581.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.brirenex.laguikon.Audio542581.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.brirenex.laguikon.Audio542581.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.brirenex.laguikon.Audio542581.PlaylistManager.action.CANCEL";
    
    /**
     * Sent through the local broadcast manager, so only receivers in this app process get them;
     * failures other than a load that ends without a playlist go out as BROADCAST_ERROR with the
     * status name.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.laguikon.Audio542581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.laguikon.Audio542581.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.laguikon.Audio542581.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.laguikon.Audio542581.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.brirenex.laguikon.Audio542581.PlaylistManager.broadcast.ERROR";
    
    /**
     * Extra keys used both in request intents and in broadcasts; EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID appear in both directions.
     */
    public static final String EXTRA_STATUS = "com.brirenex.laguikon.PlaylistManager.extra.STATUS";    
    public static final String EXTRA_FILENAME = "com.brirenex.laguikon.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Preferences file holding the last status under PREFERENCES_KEY_STATUS as an enum name,
     * written by putStatus and read by getStatus.
     */
    public static final String PREFERENCES_NAME = "com.brirenex.laguikon.Audio542581.PlaylistManager";
    public static final String PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read or cancel these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set by setStatus; broadcastError and the not-loaded
     * broadcast report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request in onStartCommand and cleared when that same request reaches
     * onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives a service instance; LOAD and EXPAND replace it, EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio542581_PlaylistManager() {
        // The name is given to the worker thread that IntentService starts.
        super("Audio542581_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist from the given file without
     * checking its age.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // Explicit component, so the intent starts this service; a max age of 0 makes loadPlaylist
        // skip the age check.
        Intent mIntent = new Intent(ACTION_LOAD, null, context, Audio542581_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return mIntent;
    }

    /**
     * Returns the loaded playlist, or null after cancellation, failure, a stale file or a missing
     * file, with the reason left in status. The loader is kept in a field so a cancel request can
     * reach it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        loader = new Playlist.PlaylistLoader();
        Playlist mPlaylist = null;

        if (loader != null) {

            try {
                // Taken before load, so time spent reading the file does not count toward the
                // file's age.
                long currMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                // Cancellation returns null without changing the status, so the caller still sees
                // LOADING in that case; a failure sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);

                    return null;
                }

                // Age of the saved playlist from the timestamp the loader read. Example: maxAge
                // 86,400,000 and a file written 90,000,000 ms earlier gives diff 90,000,000 >
                // maxAge, so STALE; a timestamp in the future gives a negative diff, also STALE.
                long diff = currMillisecs - loader.timestamp;

                // A non-positive maximum age disables the age check
                if (maxAge > 0L && (diff < 0 || diff > maxAge)) {

                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Built only after the cancel, failure and age checks pass; AudioService is told
                // before onHandleIntent stores the playlist and broadcasts.
                mPlaylist = loader.createPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(mPlaylist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return mPlaylist;

    }

    /**
     * Reads the stored status rather than the instance field, so callers without the service
     * instance can query it. With no stored value it returns UNKNOWN; a stored name that is no
     * enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREFERENCES_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPreferencesName() {
        return "com.brirenex.laguikon.Audio542581.PlaylistManager.";
    }

    /**
     * Lets other code put a playlist in place for later EXPAND or SAVE requests without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio542581_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reports SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast; a null
     * playlist or a null or empty filename fails at once without touching the loader.
     */
    private void savePlaylist(Playlist mPlaylist, String filename) {

        if (mPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before writing, so onDestroy leaves this save running instead of cancelling it.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader from an earlier load, so later cancels act on this save.
        loader = new Playlist.PlaylistLoader(mPlaylist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the stored value, and the broadcast helpers read the field
     * afterwards, so callers set a failing status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFERENCES_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent mIntent = new Intent();
        mIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(mIntent);
    }

    /**
     * commit finishes writing before it returns, so a static query right after a status change
     * sees it; this runs on the worker thread.
     */
    private void putStatus(String key, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Null filename or playlist id are left out of the intent rather than sent as null extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent mIntent = new Intent();
        mIntent.setAction(BROADCAST_ERROR);
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            mIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            mIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(mIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Both checks read the stored status, which keeps its last value if the process stops
        // mid-operation.
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here because onCreate runs before any intent reaches onHandleIntent, and every
        // broadcast uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING the loader is left alone, so a save in progress keeps going
        // as the service is destroyed.
        if (status != PlaylistStatus.SAVING) { 
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                // Stop a load or save that is still running
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Unlike the loader above, the expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // Cancel an expansion that is still running
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Stored before any check, so isLoadingOrExpanding reports true while this request
            // runs.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing max age defaults to one day, 86,400,000 ms; createLoadIntent passes 0 to
            // turn the check off.
            final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // Ends with ERROR_LOADING and an error broadcast before any loader is made.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);

            // A pending cancel request, a cancelled loader or an expander left cancelled by an
            // earlier request each turn this load into CANCELLED_LOADING, even when a playlist was
            // loaded.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent mIntent = new Intent();
                    mIntent.setAction(Audio542581_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast, so receivers calling getCurrentPlaylist get
                    // this playlist.
                    currentPlaylist = loadedPlaylist;
                    mIntent.putExtra(EXTRA_FILENAME, filename);
                    mIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(mIntent);
                }
            } else {
                Intent mIntent = new Intent();
                mIntent.setAction(Audio542581_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                mIntent.putExtra(EXTRA_STATUS, status.name());
                mIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(mIntent);
            }
        }

        // Builds a new playlist from the current one plus four string arrays named by resource ids
        // in the intent.
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            Playlist currentPlaylist = getCurrentPlaylist();
            
            // Without a current playlist there is nothing to expand; a load must come first.
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = currentPlaylist.id;
            Playlist expandedPlaylist = null;

            // Each id must name a string-array resource; 0 is the default when an extra is
            // missing.
            int resIdImageFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int resIdImageTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int resIdImageDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename extra is null and passes the check below; savePlaylist then ends
            // with ERROR_SAVING.
            boolean saveAfterExpanding = false;

            if (!"".equals(filename)) { // If the name of the playlist file is not defined, the expanded playlist will not be saved
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            // A cancel that arrived before this point ends the request before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {

                Resources resources = getResources();

                if (resources != null) {

                    // Kept in the field so a cancel from onStartCommand or onDestroy can stop
                    // expand while it runs.
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                    if (expander != null) {
                        String[] imageFiles = resources.getStringArray(resIdImageFiles);
                        String[] imageTitles = resources.getStringArray(resIdImageTitles);
                        String[] imageDescriptions = resources.getStringArray(resIdImageDescriptions);
                        String[] trackTypes = resources.getStringArray(resIdTrackTypes);


                        expander.description = currentPlaylist.description;
                        expander.author = currentPlaylist.author;
                        expander.copyright = currentPlaylist.copyright;
                        expander.artwork = currentPlaylist.artwork;

                        expandedPlaylist = expander.expand(imageFiles, imageTitles, 
                                imageDescriptions, trackTypes).build();
                    }
                }
            }

            // The expansion was cancelled while it was running
            if (expander != null && expander.isCancelled() == true) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // A null result without cancellation, as when getResources returned null, counts as
            // ERROR_EXPANDING.
            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // AudioService is told before the expanded playlist replaces the current one and the
            // broadcast goes out.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {

                Intent mIntent = new Intent();
                mIntent.setAction(Audio542581_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                mIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Replaces the loaded playlist, so a later SAVE writes the expanded version.
                Audio542581_PlaylistManager.currentPlaylist = expandedPlaylist;
                mIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(mIntent);
            }

            // The status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING, with
            // its own broadcast.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
            }
        }

        if (ACTION_SAVE.equals(action)) {
            // Stored before savePlaylist's checks, which also keeps onDestroy from cancelling the
            // loader.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whichever playlist is current, loaded or expanded; with none, savePlaylist
            // reports ERROR_SAVING.
            Playlist currentPlaylist = getCurrentPlaylist();
            savePlaylist(currentPlaylist, filename);
        }

        if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand; the requests after it run
            cancelled = false;
            // Dropping the expander stops its cancelled state from making the next LOAD report
            // CANCELLED_LOADING.
            expander = null;
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * reaches requests that are still running or waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // This flag is reset when this intent reaches onHandleIntent, so every load or
                // expand queued before it is reported as cancelled.
                cancelled = true;

                if (loader != null) {
                    // The state is set directly, as in onDestroy; loadPlaylist checks the loader's
                    // cancelled state once load returns.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent clears the flag.
        return super.onStartCommand(intent, flags, startId);
    }
}
