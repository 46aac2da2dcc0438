/*
 * Runs playlist loading, expansion and saving on the worker thread of an IntentService, one queued
 * intent at a time. Each step records a status both in a field and in shared preferences, so other
 * components can query progress through the static readStatus-based helpers. Results go out as
 * local broadcasts carrying the file name, playlist id or status name. The loaded or expanded
 * playlist is kept in a static field that expand and save read, so a load or setCurrentPlaylist
 * must come before them. Cancel requests are handled in onStartCommand on the main thread, and the
 * worker checks the flag and the active loader or expander after each step.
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

public class Audio542530_PlaylistManager extends IntentService {
    /**
     * Used as the shared preferences file name and as the root of every action and broadcast name
     * below.
     */
    public static final String PREFS_NAME = "com.brirenex.laguikon.Audio542530.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private static final String ACTION_BROADCAST = PREFS_NAME + ".broadcast";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST + ".PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST + ".PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST + ".PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + ".PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST + ".ERROR";

    /**
     * Extra keys use their own prefix, not PREFS_NAME, so getPrefix does not match them.
     */
    public static final String EXTRA_PREFIX = "com.brirenex.laguikon.PlaylistManager.extra";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    /**
     * The loader, expander, cancelled flag and status are volatile because the worker thread in
     * onHandleIntent and the main thread in onStartCommand and onDestroy both read and write them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the value last committed to preferences; error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    private static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";

    /**
     * Static so the playlist stays available to callers and to later intents after this service
     * instance is destroyed once its queue empties.
     */
    private static Playlist currentPlaylist;

    public Audio542530_PlaylistManager() {
        super("Audio542530_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, which applies it only when
     * maxAge > 0. The one-day default in onHandleIntent applies only to load intents that lack
     * this extra.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio542530_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }



    /**
     * Reports failure through the shared tail below: a null or empty name skips straight to it,
     * and an IOException from save falls through to it. Success returns early, so ERROR_SAVING is
     * only set on failure.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Storing the save's loader in the field lets onStartCommand cancel it, while
            // onDestroy leaves it alone as long as the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status rather than the field, so any component with a
     * context can call them.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
     * expansion.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }



    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

    }
    /**
     * Intents arrive here one at a time on the worker thread, in the order they were started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 × 60 × 60 × 1000.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 1 day

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);

                    return;
                }

                // loadPlaylist sets the status for each outcome itself, so this branch only
                // broadcasts.
                Playlist playlist = loadPlaylist(fileName, maxAge);

                // A cancel sent during the load sets the flag and the loader state from the main
                // thread; either one, or an expander still marked cancelled, turns the result into
                // CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);

                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before sending, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name lets receivers tell a STALE, NOT_FOUND or ERROR_LOADING
                    // result apart.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the shared current playlist; without a prior load or set,
                // it ends at ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                String playlistId = null;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final Playlist parentPlaylist = playlist;
                playlistId = playlist.id;
                // These ids are passed directly to getStringArray in expandPlaylist, so each
                // should name a string-array resource.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Saving needs the flag and a name other than ""; a null name passes this test but
                // is then rejected by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // This flag check happens before expansion starts; a cancel that arrives during
                // expansion is seen through the expander below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else {
                    playlist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }

                // expandPlaylist stores its expander in the field, so a cancel() from
                // onStartCommand during expand shows up here.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded result.
                    AudioService.onPlaylistExpanded(playlist);

                    // Notify about playlist expanded
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded result replaces the parent as the current playlist before
                        // receivers are told.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // The save runs inside the same intent, so the status moves from EXPANDED
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself when its arguments are valid, and
                // otherwise moves on to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel work is done in onStartCommand on the main thread; by the time this
                // queued intent runs, only clearing the flag for the requests after it is left.
                cancelled = false;
                // Dropping the finished expander keeps a later cancel or onDestroy from acting on
                // it, and the next load no longer sees its cancelled state.
                expander = null;
                return;
            }
        }
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IOException. Every case
     * except a plain cancel leaves its own status for the caller's broadcast.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before the load, so the time spent reading the file does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = now - loader.timestamp;

            // With maxAge 86400000 and a timestamp 90000000 ms before now, the age is 90000000,
            // which exceeds the limit, so the result is STALE. A timestamp in the future gives a
            // negative age and is also treated as stale.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            Playlist playlist = loader.createPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Copies the parent's id, name and metadata into an expander, reads four string arrays from
     * resources and builds the expanded playlist from them.
     */
    private Playlist expandPlaylist(Playlist parentPlaylist, final int filesResId, final int titlesResId,
                                    final int descriptionsResId, final int trackTypesResId) {
        Playlist playlist = null;

        Resources res = getResources();
        if (res == null) {
            return null;
        }
        if (parentPlaylist != null) {
            // The expander is assigned to the field before expand runs, so onStartCommand and
            // onDestroy can cancel it mid-run.
            expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.name);
            if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] types = res.getStringArray(trackTypesResId);
                expander.description = parentPlaylist.description;
                expander.artwork = parentPlaylist.artwork;
                expander.author = parentPlaylist.author;
                expander.category = parentPlaylist.category;

                playlist = expander.expand(files, titles, descriptions, types).build();
            }
        }
        return playlist;
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    /**
     * A missing key yields UNKNOWN; otherwise the stored enum name is turned back into its
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The returned string with its trailing dot matches the start of every action and broadcast
     * name built on PREFS_NAME.
     */
    public static String getPrefix() {
        return PREFS_NAME + '.';
    }

    private void saveStatus(String key, PlaylistStatus val) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, val.name());
                prefsEditor.commit();
            }
        }
    }
    private void broadcastSaved(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        // Broadcasts the Intent to receivers in this app.
        broadcaster.sendBroadcast(broadcastIntent);

    }
    /**
     * The broadcast always carries the current status name; the file name and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent to receivers in this app.
        broadcaster.sendBroadcast(broadcastIntent);

    }
    /**
     * A running or pending loader is cancelled by setting its state directly, except while saving;
     * an expander is cancelled through cancel().
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind running work. The super call still queues the cancel intent, which
     * later clears the flag in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
