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
 * Runs load, expand and save requests one at a time on a single worker thread, except cancel,
 * which is acted on in onStartCommand; each state change is kept in memory and also written to
 * SharedPreferences so other components can read it through getStatus.
 */
public class Audio542524_PlaylistManager extends IntentService {

    // indicates the load state of the playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // set to true if the user requests cancelling the loading or expanding tasks
    private volatile boolean cancelled;

    // handles loading and saving of playlist files
    private volatile Playlist.PlaylistLoader loader;

    // handles expanding of playlist into fully populated form
    private volatile Playlist.PlaylistExpander expander;

    // broadcasts load state messages to other components of app
    private LocalBroadcastManager broadcaster;

    // we only keep 1 playlist in memory at a time
    private static Playlist loadedPlaylist;

    // unique prefix for intent action names
    public static String getPackagePrefix() { return "com.brirenex.laguikon.Audio542524.PlaylistManager."; }

    /**
     * Must stay equal to getPackagePrefix(), since both prefix the same action and broadcast
     * names.
     */
    private static final String PACKAGE_NAME = "com.brirenex.laguikon.Audio542524.PlaylistManager.";

    // name of SharedPreferences key that stores status value
    private static final String STATUS = "STATUS";

    // name of SharedPreferences file that stores load states
    private static final String SHARED_PREFS_FILE_NAME = "com.brirenex.laguikon.Audio542524.PlaylistManager";


    // unique intent action names
    private static final String ACTION_LOAD = PACKAGE_NAME + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME + "action.CANCEL";

    // intent broadcast actions
    private static final String PLAYLIST_LOADED = PACKAGE_NAME + "broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_NOT_LOADED = PACKAGE_NAME + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_EXPANDED = PACKAGE_NAME + "broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_SAVED = PACKAGE_NAME + "broadcast.PLAYLIST_SAVED";

    private static final String ERROR = PACKAGE_NAME + "broadcast.ERROR";

    // intent extra names
    private static final String EXTRA_STATUS = "com.brirenex.laguikon.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.brirenex.laguikon.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID";

    public Audio542524_PlaylistManager () {
        super("Audio542524_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     * A max age of 0 means the file is never treated as stale.
     *
     * @see IntentService
     */
    static Intent createLoadIntent (Context context, String filename) {
        // Setting the component makes this an explicit intent, so only this service receives the
        // action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio542524_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age turns off the stale check in loadPlaylist, so a file loaded through this
        // intent is always used however old its timestamp.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * load the playlist data from the specified external file.
     *
     * @param filename the playlist file to load
     * @param maxAgeMillis maximum age of cached copy of playlist file before it becomes
     *                     stale and needs to be reloaded from the external source.
     *
     * @return the playlist, or null if it is stale or could not be loaded
     *
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {

        PlaylistStatus newStatus;
        Playlist playlist = null;

        // A fresh loader is made per request and kept in a field so onStartCommand and onDestroy
        // can mark it cancelled from another thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured against when the
                // request started, not when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here, leaving LOADING in place; the caller sees
                // the cancel flags. A failed load sets ERROR_LOADING and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A timestamp in the future gives a negative age and is also treated as stale.
                    // For example, a max age of 86,400,000 ms with a file saved 90,000,000 ms ago
                    // is stale.
                    if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the PLAYLIST_LOADED broadcast goes out in
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

              } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);

            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }

         }

        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Access the shared preferences using the passed-in context
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(STATUS)) {
                // valueOf throws if the stored string is not a PlaylistStatus name, so renaming or
                // removing an enum constant breaks reading values saved earlier.
                result = PlaylistStatus.valueOf(sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }

        }

        return result;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /*
    * handle save request
    */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name or a missing playlist skips saving and falls through to the
        // ERROR_SAVING broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from also sending the error broadcast
                // below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // save request could not be processed; send error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // On failure the filename is passed as given and may be null.
        broadcastError(filename, null);

    }

    private void setStatus (PlaylistStatus status) {
        this.status = status;
        // Every status change is written with commit(), which blocks until it is on disk, so
        // getStatus in another component sees it right away.
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Saves a status value to Shared Preferences.
     *
     * @param key The shared preferences identifier to save the value to
     * @param status The load status to save
     */
    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences sharedPrefs;
        SharedPreferences.Editor prefsEditor;

        sharedPrefs = getSharedPreferences(SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            // Gets the file editor
            prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                // Write the new status value
                prefsEditor.putString(key, status.name());

                // Commits the changes
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast carries the status set just before it, so callers must call
        // setStatus before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    // returns true if expand in progress
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    // returns true if load or expand in progress
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    // returns true if save or expand in progress
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // get broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish so the file is not left half written; a load or expand
        // is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the task. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the default is one day (60 * 60 * 24 * 1000 = 86,400,000
                // ms).
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 60 * 60 * 24 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancel is checked before the result, so a playlist loaded just as cancel
                    // arrived is dropped and not broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            ( expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers calling
                            // getLoadedPlaylist see the new one.
                            loadedPlaylist = result;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            // Broadcasts the Intent to receivers in this app.
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        /*
                         * Puts the status into the Intent
                         */
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        // Broadcasts the Intent to receivers in this app.
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    // no filename was provided, so send error status
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding always works on the playlist held in memory, so a load must have
                // finished first.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String loadedPlaylistId = playlist.id;
                    // Missing resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for id 0.
                    final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check and can turn on saving; savePlaylist then
                    // rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        // filename provided, so check if save after retrieval is required
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist result = null;
                    if (cancelled) {
                        // cancelled expanding before it started
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] playlistFiles = res.getStringArray(playlistFilesResId);
                                String[] playlistTitles = res.getStringArray(playlistTitlesResId);
                                String[] playlistDescriptions = res.getStringArray(playlistDescriptionsResId);
                                String[] playlistTrackTypes = res.getStringArray(playlistTrackTypesResId);

                                expander.title = playlist.title;
                                expander.genre = playlist.genre;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                result = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                            }
                        }
                    }
                    // Cancel during expansion wins over any partial result.
                    if (expander != null && expander.isCancelled()) {
                        // user cancelled expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded result, which also replaces
                        // loadedPlaylist below.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = result;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            // Broadcasts the Intent to receivers in this app.
                            broadcaster.sendBroadcast(localIntent);
                        }
                        if (saveAfterExpanding) {
                            // When saving follows, the status goes from EXPANDED to SAVING and
                            // then to SAVED or ERROR_SAVING.
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // get the playlist kept in memory
                final Playlist playlist = loadedPlaylist;
                 // With nothing loaded, savePlaylist gets null and sends ERROR_SAVING.
                 savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancel covers the requests queued before it; the ones after it run.
                cancelled = false;
                expander = null;
            }
        }
    }

    /**
     * Cancel requests take effect at once here instead of waiting in the
     * worker thread's queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // set User Cancel flag
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
            }
        }

        // Cancel intents are also passed on to the queue; onHandleIntent clears the flag when it
        // gets there.
        return super.onStartCommand(intent,flags,startId);
    }
}
