/*
 * Runs playlist load, expand and save requests on a background worker thread, one at a time, and
 * reports each outcome to in-process receivers through local broadcasts. A LOAD reads a playlist
 * file through Playlist.PlaylistLoader, checks its age, and keeps the result in a static field
 * that EXPAND and SAVE later read. EXPAND builds a larger playlist from four string-array
 * resources through Playlist.PlaylistExpander and can save it straight after. Each step records a
 * PlaylistStatus both in memory and in shared preferences, so other components can query progress
 * through the static helpers without holding this service. A CANCEL is acted on twice:
 * onStartCommand on the main thread flags it and stops the running loader or expander at once, and
 * when the CANCEL reaches the worker queue the flag is cleared so later requests run normally.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio542564_PlaylistManager extends IntentService {
    /**
     * Shared start of every action and broadcast name below, so receivers can tell this service's
     * intents apart.
     */
    private static final String ACTION_PREFIX = "com.brirenex.laguikon.Audio542564.PlaylistManager.";
    /**
     * Name of the preferences file that holds the persisted status; readStatus opens the same
     * file, so both must use this constant.
     */
    private static final String SHARED_PREF_PREFIX = "com.brirenex.laguikon.Audio542564.PlaylistManager";
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";

    /**
     * Extras use a prefix that differs from the action prefix, so keys must be built from these
     * constants rather than from getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.brirenex.laguikon.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCR_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Outcomes sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Static so the last loaded or expanded playlist outlives this instance, which IntentService
     * stops once its queue is empty; EXPAND and SAVE both read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError copies its name into the error intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set from onStartCommand(), which runs on the main thread. Until the CANCEL intent reaches
     * onHandleIntent, every LOAD or EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    // Actions this service handles
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private LocalBroadcastManager broadcastManager;

    public Audio542564_PlaylistManager() {
        super("Audio542564_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns the staleness check off; a LOAD intent lacking this extra
     * gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String uri) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio542564_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, uri);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null on every outcome except a fresh load, leaving the reason in status (STALE,
     * NOT_FOUND, ERROR_LOADING); a cancelled load leaves status at LOADING for the caller to
     * replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // We consider the current time to be the exact moment the playlist is loaded
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Check for stale playlist
                    long age = now - playlistStore.timestamp;
                    // With maxAge one day (86,400,000 ms), a file stamped 25 hours before now is
                    // STALE, one stamped 30 minutes before is FRESH, and one stamped in the future
                    // gives a negative age and is STALE too.
                    if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } else {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and before loadedPlaylist is updated.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Keeps the in-memory and persisted copies in step; commit() writes synchronously, so a
     * readStatus call after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(SHARED_PREF_KEY_STATUS, newStatus);
    }

    private void writeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences preferences =
                                getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Static so activities can read progress without binding; yields UNKNOWN until the first
     * setStatus, otherwise maps the stored name back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(SHARED_PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
      return status;
    }

    /**
     * These three helpers read the persisted status, not the instance field, so they work while no
     * service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells receivers which file the playlist was written to.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers set status first, because its name is what receivers get as the reason; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the framework runs onCreate before any intent is handled, and every
        // broadcast method needs it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops a running load or expansion when the service is torn down; a loader is left alone
     * while status is SAVING, since savePlaylist then holds the saving loader in playlistStore.
     */
    @Override
    public void onDestroy() {
        // Cancel any ongoing playlist load or expansion task
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, handling queued intents one by one in arrival
     * order; a null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // 60 * 60 * 24 * 1000 = 86,400,000, which fits in an int before widening to long.
        final long ONE_DAY_IN_MILLISECS = 60 * 60 * 24 * 1000;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE, ONE_DAY_IN_MILLISECS);
                // An empty or missing filename fails before any loader is created, so
                // playlistStore may still point at an earlier loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after loading, so a cancel that arrives while the file is read overrides
                // FRESH or STALE with CANCELLED_LOADING and no LOADED broadcast is sent.
                if (cancelled || playlistStore != null && playlistStore.isCancelled() ||
                        playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // If necessary, broadcast that new playlist is available
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getLoadedPlaylist()
                        // sees the new playlist.
                        Audio542564_PlaylistManager.setLoadedPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Broadcast error
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on a playlist stored by an earlier LOAD, EXPAND or
                // setLoadedPlaylist; without one it fails with ERROR_EXPANDING.
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the cancellation broadcast can name the playlist that was being
                // expanded.
                final String playlistId = playlist.id;
                Playlist newPlaylist = null;
                // Each id defaults to 0 and is handed straight to getStringArray, so a request
                // must name all four string-array resources.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrResId =
                        intent.getIntExtra(EXTRA_DESCR_RES_ID, 0);
                final int typesResId =
                        intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; with the flag set, savePlaylist then rejects
                // it and reports ERROR_SAVING.
                final boolean saveAfterExpanding= !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Set by onStartCommand when a CANCEL was queued behind this EXPAND, so the
                // request is dropped before any work starts.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    final int files = filesResId;
                    final int titles = titlesResId;
                    final int descr = descrResId;
                    final int types = typesResId;
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Assigned to the field before expand() runs so that onStartCommand can
                        // cancel it while it runs.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] resFiles = resources.getStringArray(files);
                            String[] resTitles = resources.getStringArray(titles);
                            String[] resDescr = resources.getStringArray(descr);
                            String[] resTypes = resources.getStringArray(types);
                            // The new playlist keeps the source playlist's version, category and
                            // description.
                            playlistExpander.version = playlist.version;
                            playlistExpander.category = playlist.category;
                            playlistExpander.description = playlist.description;
                            newPlaylist = playlistExpander.expand(resFiles, resTitles, resDescr, resTypes)
                                    .build();
                        }
                    }
                }

                // The expander can be cancelled from the main thread during expand(), so the
                // result is dropped here even when build() returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The expanded playlist is handed to the service.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    // If necessary, broadcast that new, expanded playlist is available
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the stored playlist, so a later SAVE writes the expanded one.
                        Audio542564_PlaylistManager.setLoadedPlaylist(newPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Runs on the same worker thread, so status goes EXPANDED, then SAVING, then
                    // SAVED or ERROR_SAVING before the next request starts.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is stored now; with none stored, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand(); the requests after it run.
                cancelled = false;
                // Dropped so a later LOAD does not see the expander cancelled by this CANCEL and
                // report its own load as cancelled.
                playlistExpander = null;
            }
        }
    }

    /**
     * Shared by SAVE and expand-then-save; sets SAVING again because the expand path arrives with
     * status EXPANDED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Broadcast error: playlist not saved
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Reuses playlistStore for the save, which is what onDestroy's SAVING check refers to.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast that saving is complete
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();

            // Broadcast error: playlist not saved
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Any IOException from the write ends as ERROR_SAVING with the filename attached.
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect at once instead of waiting behind the work it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Request to stop load or expansion
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
            }
        }
        // The CANCEL intent is still queued, so onHandleIntent later clears the flag once the
        // requests before it have run.
        return super.onStartCommand(intent, flags, startId);
    }
}
