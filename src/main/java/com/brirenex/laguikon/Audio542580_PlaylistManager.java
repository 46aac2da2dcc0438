/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request records its progress as a
 * PlaylistStatus in a volatile field and in private shared preferences, so the static read helpers
 * can query it without a service instance. A loaded or expanded playlist becomes the static
 * current playlist, and later expand and save requests take it as their input. Cancel requests
 * skip the queue: onStartCommand sets a flag and cancels the running loader or expander on the
 * main thread. The queued cancel intent later clears that flag.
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

public class Audio542580_PlaylistManager extends IntentService {

    /**
     * Preference file holding the last status; readStatus and saveStatusPref must use the same
     * file name and key.
     */
    private static final String PREFS_NAME = "com.brirenex.laguikon.Audio542580.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Actions and broadcast names use this prefix, while extra keys use EXTRA_PREFIX, which
     * differs from it, so receivers must match each string exactly.
     */
    private static final String ACTION_PREFIX =
      "com.brirenex.laguikon.Audio542580.PlaylistManager.";
    private static final String EXTRA_PREFIX =
      "com.brirenex.laguikon.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST =
      ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST =
      ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
      ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_EXPAND_PLAYLIST =
      ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
      ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, computed in int arithmetic, which stays below the int
     * limit before widening to long; used as the load max age when the intent carries none.
     */
    private static final long ONE_DAY = 1000 * 60 * 60 * 24;
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Package-visible, unlike the other extra keys, so callers in the package can set a max age on
     * a load intent; a value of 0 or below turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Static so it outlives each service instance, since an IntentService stops once its queue is
     * empty; written by the loaded and expanded broadcasts and by setCurrentPlaylist, read by
     * expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcasts read it for EXTRA_STATUS, while other
     * components read the persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio542580_PlaylistManager() {
        super("Audio542580_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status rather than a live service, so they report the last
     * status written, which can stay LOADING, SAVING or EXPANDING if the process ends mid-request.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING ;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so this load accepts a file of any
     * age; without the extra, onHandleIntent would use ONE_DAY.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
          Audio542580_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = contextWrapper
          .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(
          PREF_STATUS)) {
            status = PlaylistStatus.valueOf(statusPrefs.getString(PREF_STATUS,
              PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load sends an error broadcast on an empty filename or a cancellation, a loaded
            // broadcast when a playlist comes back, and otherwise a not-loaded broadcast carrying
            // the status loadPlaylist set, such as STALE or NOT_FOUND.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after the load, so a cancel that arrived during it turns any result
                    // into CANCELLED_LOADING, even a playlist that was already parsed.
                    if (cancelled || (loader != null && loader.isCancelled())
                      || (expander != null && expander.isCancelled())
                      ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        sendLoadedBroadcast(playlist, filename);
                    } else {
                        sendNotLoadedBroadcast(filename);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand works on a snapshot of the static current playlist, so a later
                // setCurrentPlaylist call does not change its input partway through.
                Playlist original = currentPlaylist;
                String originalId = null;
                Playlist expanded = null;
                if (original != null) {
                    originalId = original.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAs = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra set to true and a filename other than the
                    // empty string; savePlaylist then moves the status on from EXPANDED to SAVING,
                    // and then to SAVED or ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveAs) && intent.getBooleanExtra(
                      EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before the expansion started stops here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so onStartCommand or
                            // onDestroy can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander receives the original's id, name and source.
                                expander.source = original.source;
                                expanded = expander
                                  .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a built result: a cancelled expander
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, originalId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out, and
                        // sendExpandedBroadcast makes the result the new current playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        sendExpandedBroadcast(expanded);
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, saveAs);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, originalId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist is current when this intent is dequeued; if there is
                // none, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand; the requests after it run.
                cancelled = false;
                // Dropping the expander keeps a leftover cancelled expander from marking the next
                // load as cancelled in the check after loadPlaylist.
                expander = null;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which is how a cancel reaches work
        // already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag stays set until this intent reaches onHandleIntent, so every load or
                // expand queued before it reports a cancellation.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
            }
        }
        // The cancel intent is still queued through the superclass, so onHandleIntent later resets
        // the flag.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The new loader is published to the field before load runs, so a cancel can mark it
        // during the load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A playlist is parsed only while the loader is neither cancelled nor failed;
                // otherwise null is returned, and a failed load sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a file timestamp 172,800,000 ms
                    // before start, fileAge is 172,800,000, which exceeds the limit, so the status
                    // becomes STALE and null is returned.
                    long fileAge = start - loader.timestamp;
                    // A positive max age rejects files older than it or dated in the future
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        // No playlist is built for a stale file, so onHandleIntent sends a
                        // not-loaded broadcast carrying STALE.
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent decides
                        // whether to broadcast it, so it is notified even when a cancel turns the
                        // outcome into CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to become NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Bad input is rejected before the loader field is touched, so a failed save leaves the
        // previous loader in place.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so an earlier load's loader can no longer be reached for
            // cancellation once a save starts.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here, updating the field and the preference together;
     * broadcasts read the field, so the status must be set before each send.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences setStatusPrefs =
          getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (setStatusPrefs != null) {
            SharedPreferences.Editor setStatusEditor = setStatusPrefs.edit();
            if (setStatusEditor != null) {
                setStatusEditor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the value is stored before
                // the next step or broadcast.
                setStatusEditor.commit();
            }
        }
    }

    private void sendExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Makes this result the input for later expand and save requests.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendLoadedBroadcast(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the reason apart by this status name, for example STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are each added only when non-null, so receivers must handle either
     * extra being absent.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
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
}
