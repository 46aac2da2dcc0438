/*
 * Runs playlist load, expand, save and cancel requests one intent at a time on the IntentService
 * worker thread and reports each outcome as a local broadcast. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static helpers can read
 * progress from any component. The static sharedPlaylist holds the last playlist loaded or
 * expanded; EXPAND reads it and SAVE writes it to a file. Cancellation begins in onStartCommand on
 * the main thread, which sets a flag and stops the active loader or expander; the flag is cleared
 * when the queued CANCEL intent later reaches onHandleIntent.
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
 * An {@link IntentService} subclass for handling asynchronous playlist-related
 * requests in a service on a separate handler thread.
 * <p/>
 * used for expanding playlist and fill audioService with items.
 */
public class Audio542555_PlaylistManager extends IntentService {
    /**
     * Serves as the preference file name and as the base of every action and broadcast name; the
     * extra keys use their own prefix instead.
     */
    private static final String PREFS_NAME = "com.brirenex.laguikon.Audio542555.PlaylistManager";

    private static final String PREFIX = PREFS_NAME + ".";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";
    private static final String EXTRA_PREFIX = "com.brirenex.laguikon.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance; only setSharedPlaylist and the loaded and
     * expanded broadcast helpers assign it.
     */
    private static Playlist sharedPlaylist; // Last loaded or expanded playlist

    /**
     * In-memory copy of the status last written by setStatus; onDestroy reads it to decide whether
     * the loader may be cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio542555_PlaylistManager() {
        super("Audio542555_PlaylistManager");
    }


    /**
     * Returns UNKNOWN when no status has been saved yet; a stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper depends on this, and the framework calls onCreate before any
        // intent is delivered.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms, one day, when the extra is absent; createLoadIntent
                // passes 0, which disables the age check.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null or empty filename ends the request at once with ERROR_LOADING and an
                // error broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation overrides the result even if a playlist was loaded, so it is then
                // neither broadcast nor stored in sharedPlaylist; the expander test also sees an
                // expander left from an earlier EXPAND.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // No playlist and no cancellation: loadPlaylist has already set STALE,
                    // NOT_FOUND or ERROR_LOADING, or left LOADING, and that status goes out in the
                    // broadcast.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field, so a later reassignment does not change the
                // playlist being expanded.
                Playlist oldPlaylist = sharedPlaylist;

                Playlist newPlaylist = null;
                boolean saveAfterExpanding = false;
                String filename = null;
                if (oldPlaylist != null) {
                    Resources resources = null;
                    // Each resource id defaults to 0 when missing, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null && (resources = getResources()) != null) {
                        // Stored in the field before expanding so a CANCEL arriving in
                        // onStartCommand can reach it mid-expansion; the new playlist keeps the
                        // old id, name and metadata.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.category = oldPlaylist.category;
                            expander.version = oldPlaylist.version;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Checked after expansion so a cancel that landed while expand ran wins over any
                // result it produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the new playlist before the broadcast replaces
                    // sharedPlaylist with it.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastPlaylistExpanded(newPlaylist);
                    // Saving runs after the expanded broadcast, so listeners see EXPANDED before
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever sharedPlaylist holds at the moment this intent runs; a null
                // playlist gives ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand; the requests after it run
                cancelled = false;
                // Dropping the expander keeps its cancelled state from turning the next LOAD into
                // CANCELLED_LOADING.
                expander = null;
            }
        }
    }

    /**
     * Exposes the name prefix so other components can build matching keys or filters.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it can interrupt work
            // already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancelled flag stays set until this intent reaches onHandleIntent, so the
                // LOAD and EXPAND intents queued before it also end as cancelled.
            }
        }
        // The CANCEL intent is still queued here, so it later reaches onHandleIntent and resets
        // the flag.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the loader doing the save, so it is left alone; an
        // expander still pending or running is cancelled in every case.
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
     * Builds the LOAD request; the zero age extra means any saved playlist counts as fresh however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio542555_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // No age limit
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Stores the new loader in the field so onStartCommand can cancel it; returns a playlist only
     * when the load succeeded, was not cancelled and passed the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Taken before loading so the time spent reading does not add to the computed age.
            long referenceMilliseconds = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                boolean stale = false;
                final long actualAgeMilliseconds = referenceMilliseconds - loader.timestamp;
                // Example: with a limit of 86,400,000 ms and a file stamped 90,000,000 ms before
                // the reference time, the age exceeds the limit and the file is stale; a stamp
                // later than the reference time gives a negative age and is stale too.
                if (maxAgeMilliseconds > 0L) {
                    if (actualAgeMilliseconds < 0L || actualAgeMilliseconds > maxAgeMilliseconds) {
                        stale = true;
                    }
                }
                if (!stale) {
                    // Only a fresh playlist is built and handed to AudioService; sharedPlaylist is
                    // assigned later by broadcastPlaylistLoaded.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {

                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {

            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Also stores the playlist in sharedPlaylist, so a loaded playlist becomes shared only through
     * this call.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that explains why no playlist came back, such as STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the shared playlist after AudioService has already received the expanded
            // one.
            sharedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Updates memory and preferences together so readStatus in other components matches the
     * service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is always included; filename and playlist id are added only when known, so
        // receivers must allow for either being absent.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING without
        // passing through SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {

            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist to write, which is why
            // onDestroy skips cancelling it while SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is set and announced only when save returns without an IOException;
                    // otherwise the error path below runs.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reports only the filename; receivers read the saved playlist through getSharedPlaylist.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


}
