/*
 * Keeps one current audio cache map in memory, starts downloads and deletions for its items, and
 * reports every change to the app as a local broadcast. Reading and writing map files and updating
 * maps other than the current one are handed to AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater, which are started by intent. Four inner receivers, registered in onCreate,
 * take their result broadcasts and those of FileDownloader, and update the current map, the
 * pending-download set, the foreground counter and the change timestamps. A static filename-to-map
 * registry is shared by all instances. startSaving registers a map under its filename before the
 * saver is started with only that filename.
 */
package com.brirenex.laguikon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
    Service that keeps the audio cache maps in memory, downloads and deletes cached audio files
    and broadcasts every state change locally.
    Each cache map is stored in its own file; maps are loaded, saved and updated by helper services
    (AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) whose results come back as local broadcasts.
*/

public class AudioCacheService extends Service implements CacheBinding {

    /**
     * Returns 1024, the same capacity this class passes as a literal each time it builds an
     * AudioCacheMap.
     */
    static final int getDefaultCapacity() { return 1024; }

    //! Persists the internal map.
    public static final String ACTION_SAVE_CACHE = "com.brirenex.laguikon.AudioCache.action.SAVE_CACHE";
    /**
     * Boolean extra for ACTION_SAVE_CACHE. When it is true, onStartCommand saves only if
     * hasUnsavedChanges reports a change later than the last completed save.
     */
    public static final String EXTRA_ONLY_IF_CHANGED   = "com.brirenex.laguikon.extra.ONLY_IF_CHANGED";

    //! Load a map into the cache.
    public static final String ACTION_LOAD_CACHE = "com.brirenex.laguikon.AudioCache.action.LOAD_CACHE";
    //  Name of the cache map file
    public static final String EXTRA_CACHE_FILENAME = "com.brirenex.laguikon.extra.FILENAME";

    //! Accepted, but nothing is done with it.
    public static final String ACTION_SET_ITEM = "com.brirenex.laguikon.AudioCache.action.SET_ITEM";

    //! Dowloads a file through the downloader
    public static final String ACTION_DOWNLOAD = "com.brirenex.laguikon.AudioCache.action.DOWNLOAD";

    //! Deletes a cached file
    public static final String ACTION_DELETE = "com.brirenex.laguikon.AudioCache.action.DELETE";

    /*  ACTION_START only starts the service. */
    public static final String ACTION_START = "com.brirenex.laguikon.AudioCache.action.START";

    /**
     * Extra key whose value depends on the broadcast: the item URI in status and per-item error
     * broadcasts, an empty string in broadcastError, and the downloader's error text in the
     * downloader ERROR branch.
     */
    private static final String BROADCAST_MESSAGE_FIELD = "com.brirenex.laguikon.extra.FILE";

    /**
     * Sent by broadcastStatusChanged each time the status listener of the current map fires, with
     * the item URI and EXTRA_STATUS.
     */
    public static final String BROADCAST_STATUS_CHANGED = "com.brirenex.laguikon.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Holds CacheState.name(), so a receiver can turn it back into the enum with
     * CacheState.valueOf.
     */
    public static final String EXTRA_STATUS = "com.brirenex.laguikon.extra.STATUS";

    /**
     * The four receivers are created and registered with the local broadcast manager in onCreate,
     * and unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * An empty string means no file has been selected yet. In that state setCurrentFile merges the
     * startup map into the first file instead of saving it.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight. startSaving refuses a second request for the same name, and the
     * saver receiver matches results against it and resets it to an empty string on SAVED,
     * CANCELLED or ERROR.
     */
    private String savingFilename;
    /**
     * Name of the load in flight. loadFile refuses to start the same name twice, and the loader
     * receiver clears it once the load ends.
     */
    private String loadingFilename;
    /**
     * A file to load after the running save finishes. The saver receiver loads it on any outcome,
     * and loadFile or a matching LOADED clears it.
     */
    private String pendingFilename = "";
    /**
     * Static, so every instance and the helper services see the same registry. It is created
     * lazily in registerMap, and because ConcurrentHashMap takes no null values, a null map is
     * turned into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set from System.currentTimeMillis by the status listener and by the loader receiver whenever
     * map contents change.
     */
    private long lastChangeTime;
    /**
     * Advanced only when the saver reports SAVED for the current file. hasUnsavedChanges compares
     * lastChangeTime against it.
     */
    private long lastSaveTime;
    /**
     * Snapshot of lastChangeTime taken when a save starts. For example, a change at 100 and a save
     * starting then give 100; if another change lands at 150 before SAVED arrives, lastSaveTime
     * becomes 100, and 150 > 100 keeps the later change counted as unsaved.
     */
    private long savedChangeTime;
    /**
     * Given to every map this service builds or adopts, so that deletions done inside a map are
     * reported the same way as deleteItem's.
     */
    private AudioCacheMap.AudioCacheDeleteListener deleteCallback = new AudioCacheMap.AudioCacheDeleteListener() {

        @Override
        public final void onDeleted(String fromUri, String filePath, boolean ok) {
            // Success reports the removed path. Failure reports the item URI together with the
            // formatted unable_to_delete_file text naming the path.
            if (ok)
                broadcastDeleted(fromUri, filePath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Built at construction, before onCreate, and not yet registered under any filename. onCreate
     * attaches the status listener to it.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(1024, deleteCallback);
    /**
     * Optional extra observer. statusListener forwards each change to it after the broadcast, when
     * it is set.
     */
    private CacheBinding.AudioCacheStatusListener listener;
    /**
     * Installed on each map that becomes current. Every item state change passes through here.
     */
    private CacheBinding.AudioCacheStatusListener statusListener = new AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState newState) {
            // The timestamp is taken first, so that hasUnsavedChanges already sees this change
            // when the broadcast below triggers other work.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(fromUri, newState);
            if (listener != null)
                listener.onStatusChanged(fromUri, newState);
        }
    };
    /**
     * Package-private and set in onCreate. Every broadcast helper dereferences it, so none of them
     * can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the start notification and the later progress updates share the
     * same title, icon and flags.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose downloads this service has started or has seen reported as DOWNLOADING. The set
     * is reset to null when it empties, so isPending's null check also covers the empty case.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of outstanding foreground downloads. Each finished pending download lowers it, and
     * when it drops to 0 or below it is clamped to 0, unsaved changes are saved and the foreground
     * notification is removed.
     */
    private int foregroundCount;

    /**
     * The state travels as the enum name string and the URI travels under BROADCAST_MESSAGE_FIELD.
     */
    private void broadcastStatusChanged(String fromUri, CacheItem.CacheState newState) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, newState.name());
        intent.putExtra(BROADCAST_MESSAGE_FIELD, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by downloadItem in place of a download when the cached file already exists on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.laguikon.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", fromUri);
        intent.putExtra("com.brirenex.laguikon.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every call uses the same notification id, so concurrent downloads share one notification
     * while the counter records how many must finish before stopForeground.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Called when the last foreground download ends and in onDestroy. It saves the current map
     * only if something changed after the last completed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, currentMap);
        }
    }

    /**
     * The map is registered under its filename before switchToFile replaces currentMap, so it
     * stays reachable through getMap and is reused if the file is selected again.
     */
    private void saveCurrent() {
        registerMap(currentFilename, currentMap);
        saveMapFile(currentFilename);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel, which onCreate creates on Android O and later.
            // Ongoing and only-alert-once keep the progress updates silent and the notification
            // hard to dismiss.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Null or empty filenames are ignored. A null map removes the entry, and any other map
     * replaces the earlier entry for that name.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * was never registered.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    /**
     * Reads a flag stored in the private "AudioCacheService" preferences under "notfound_" plus
     * the filename. It survives restarts, and mergeAndDelete uses it to skip files that were
     * already merged or found missing.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + filename, false);
        }
        return notFound;
    }

    /**
     * apply() updates the in-memory preferences right away and writes to disk in the background,
     * so isMarkedNotFound sees the flag immediately.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Used when no item or message is known, for example when a load or save fails. Receivers get
     * an empty string under BROADCAST_MESSAGE_FIELD.
     */
    final void broadcastError() {

        // Error without a known file: the file extra is left empty.

        Intent intent = new Intent();
        intent.setAction("com.brirenex.laguikon.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_MESSAGE_FIELD, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only a repeat of the save that is already running is refused. A save for a different name
     * starts anyway and replaces savingFilename, so only the newest save's result is matched by
     * the saver receiver.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra(EXTRA_CACHE_FILENAME, filename);
            savingFilename = filename;
            // Taken now rather than on SAVED, so that changes made while the saver runs stay
            // unsaved.
            savedChangeTime = lastChangeTime;
            // ContextCompat uses startForegroundService on Android O and later, and startService
            // before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A repeat request for the name already loading is refused. The load result arrives as a
     * broadcast handled by AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_CACHE_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            // A load started directly satisfies a queued request for the same name.
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * ArraySet keeps one entry per URI, so a DOWNLOADING report for a URI that downloadItem
     * already added does not create a duplicate.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Always saves currentMap, whatever filename it is given. onStartCommand can therefore write
     * the current map under a name passed in an intent.
     */
    private void saveMapFile(String filename) {
        startSaving(filename, currentMap);
    }

    /**
     * A null URI, or no pending set at all, counts as not pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Both values are millisecond timestamps. When they are equal the map is treated as saved, as
     * it is when nothing has changed since startup (0 > 0 is false).
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * If no map is registered for the file yet, a placeholder is registered and becomes current
     * right away, holding the previous items when merging, and the real contents arrive later
     * through LOADED. A map that is already
     * registered is reused and gets this service's callbacks.
     */
    private void switchToFile(String filename, boolean mergeMaps) {
        // The registry decides between adopting an existing map and creating an empty placeholder.
        AudioCacheMap newMap = getMap(filename);
        if (newMap == null) {
            newMap = new AudioCacheMap(1024, deleteCallback);
            // When merging, the placeholder starts with the previous items, so they stay visible
            // while the file loads.
            if (mergeMaps && currentMap != null)
                newMap.mergeFrom(currentMap);
            currentMap = newMap;
            currentMap.statusListener = statusListener;
            registerMap(filename, currentMap);
            // The LOADED broadcast for this name comes back through AudioCacheLoaderReceiver,
            // which calls switchToFile again. That call takes the else branch and picks up
            // whatever map is then registered under the name.
            loadFile(filename);
        } else {
            newMap.deleteCallback = deleteCallback;
            newMap.statusListener = statusListener;
            // The identity check stops a map from merging into itself when LOADED re-enters with
            // the map that is already current.
            if (mergeMaps && currentMap != null && newMap != currentMap)
                newMap.mergeFrom(currentMap);
            if (newMap != currentMap)
                currentMap = newMap;
        }
        // Set last, after currentMap has changed, so the receivers' currentFilename checks match
        // the map now in use.
        currentFilename = filename;
    }

    /**
     * Handles results from AudioCacheUpdater. FileDownloaderReceiver starts that service when a
     * finished download belongs to a map file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The updater reports the item under KEY and the file under PATH, rather than under
            // the FROM_URI and TO_PATH keys the downloader uses.
            if ("com.brirenex.laguikon.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brirenex.laguikon.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String filePath = intent.getStringExtra("com.brirenex.laguikon.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent travels with the extras that were copied into the
                    // updater intent. A cancelled PendingIntent is ignored.
                    if (autoplay == true) {
                        PendingIntent intentAutoPlay = intent.getParcelableExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT");
                        if (intentAutoPlay != null) {
                            try {
                                intentAutoPlay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only downloads counted in pendingDownloads lower foregroundCount. Others
                    // only get the DOWNLOADED broadcast.
                    if (isPending(fromUri) == true) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty() == true)
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, filePath);
                        // Each completion undoes one startForegroundNotification increment.
                        // Clamping at zero keeps extra completions from driving the count
                        // negative.
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, filePath);
                    }
                }
            } else if ("com.brirenex.laguikon.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast of its own. It only releases the pending
                // entry and the foreground slot.
                String fromUri;
                fromUri = intent.getStringExtra("com.brirenex.laguikon.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri) == true) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty() == true)
                                pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brirenex.laguikon.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is handled like a cancellation, with no error broadcast.
                String fromUri;
                fromUri = intent.getStringExtra("com.brirenex.laguikon.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri) == true) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty() == true)
                                pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader in two modes, selected by the MERGE_AND_DELETE extra:
     * a normal load of the current file, or a merge-and-delete load started by mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.laguikon.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_CACHE_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean deleteAndMerge = intent.getBooleanExtra("com.brirenex.laguikon.extra.MERGE_AND_DELETE", false);
                    // Merge mode applies only to a file other than the current one. The loaded map
                    // takes the current items, becomes the current map, and its source file,
                    // preference flag and registry entry are then removed.
                    if (deleteAndMerge == true) {
                        boolean doDelete = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap newMap = getMap(filename);
                            if (newMap != null) {
                                if (newMap != null) {
                                    newMap.deleteCallback = deleteCallback;
                                    newMap.statusListener = statusListener;
                                    if (newMap != currentMap && currentMap != null)
                                        newMap.mergeFrom(currentMap);
                                    currentMap = newMap;
                                    // Registered under currentFilename, not under the loaded name,
                                    // so the merged map replaces the current file's entry.
                                    registerMap(currentFilename, currentMap);
                                }
                                doDelete = true;
                                // The merged map file is no longer needed
                                File file = getFileStreamPath(filename);
                                String filenameToDelete = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean result) {
                                            // Result is ignored.
                                        }
                                    });
                                    task.execute(filenameToDelete);
                                }
                                // Marked so that mergeAndDelete does not ask for this file again,
                                // even though it is now gone.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                            }
                        }
                        // Stamping a change makes the next saveIfChanged or ONLY_IF_CHANGED save
                        // write the merged contents to the current file.
                        if (doDelete == true) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchToFile(filename, true);
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared so that a later loadFile for the same name is not refused.
                        loadingFilename = "";
                    }
                }
            } else if ("com.brirenex.laguikon.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename;
                filename = intent.getStringExtra(EXTRA_CACHE_FILENAME);
                // Only the load this service is waiting for is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.brirenex.laguikon.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename;
                filename = intent.getStringExtra(EXTRA_CACHE_FILENAME);
                boolean deleteAndMerge = intent.getBooleanExtra("com.brirenex.laguikon.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only marked, so it is not requested again. No error is
                // broadcast for it.
                if (deleteAndMerge == true) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.brirenex.laguikon.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename;
                filename = intent.getStringExtra(EXTRA_CACHE_FILENAME);
                boolean deleteAndMerge = intent.getBooleanExtra("com.brirenex.laguikon.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are not reported. Only a failure of the tracked normal load
                // becomes a broadcast error.
                if (deleteAndMerge == false && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. On each outcome whose name matches savingFilename, the
     * save slot is released and any queued pendingFilename is loaded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.laguikon.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename;
                filename = intent.getStringExtra(EXTRA_CACHE_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a save of the current file can mark changes as saved. Math.max keeps
                    // lastSaveTime from moving backwards when saves finish out of order.
                    if (filename.equals(currentFilename))
                        lastSaveTime = Math.max(lastSaveTime, savedChangeTime);
                    broadcastSaved(filename);
                    savingFilename = "";
                    // Loading waits until the save has finished, so the file is not read while it
                    // is being written.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.brirenex.laguikon.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename;
                filename = intent.getStringExtra(EXTRA_CACHE_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.brirenex.laguikon.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename;
                filename = intent.getStringExtra(EXTRA_CACHE_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. The AUDIO_CACHE_FILENAME extra names the map the download
     * was started for, and isCurrentMap compares it with the current file once per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.brirenex.laguikon.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentMap = filename != null && filename.equals(currentFilename);
            if ("com.brirenex.laguikon.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.brirenex.laguikon.extra.FROM_URI");
                // Accepted when the download was started for the current file, or when the current
                // map already holds the URI. Such a URI is added to pendingDownloads.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentMap == true || currentMap.contains(fromUri)) == true) {
                    String filePath = intent.getStringExtra("com.brirenex.laguikon.extra.TO_PATH");
                    currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, filePath);
                }
            }
            // An independent if rather than else-if. Since each broadcast carries one action, at
            // most one branch still runs.
            if ("com.brirenex.laguikon.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra("com.brirenex.laguikon.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap == true || currentMap.contains(fromUri) == true) {
                        String filePath = intent.getStringExtra("com.brirenex.laguikon.extra.TO_PATH");
                        // The downloaded flag is set before the state changes, so a status
                        // listener that reacts to DOWNLOADED already sees the flag.
                        currentMap.setFlag(fromUri, true);
                        currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                        if (autoplay == true) {
                            PendingIntent intentAutoPlay = intent.getParcelableExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT");
                            if (intentAutoPlay != null) {
                                try {
                                    intentAutoPlay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI is removed from the pending set, because removal
                        // would make isPending false.
                        boolean intentForeground = isCurrentMap == true || isPending(fromUri) == true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty() == true)
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, filePath);
                        // Only downloads started for the current file or still pending give back a
                        // foreground slot.
                        if (intentForeground) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another map file is passed to AudioCacheUpdater, which stores
                    // it in that file. This can happen alongside the branch above when the current
                    // map also holds the URI.
                    if (isCurrentMap == false) {
                        // The download belongs to another map file: let the updater store it there
                        String filePath = intent.getStringExtra("com.brirenex.laguikon.extra.TO_PATH");
                        // The filename, URI and path must all be non-empty before the update is
                        // requested.
                        if (filename != null && filename.isEmpty() != true && fromUri != null && fromUri.isEmpty() != true && filePath != null && filePath.isEmpty() != true) {
                            Intent updaterIntent = new Intent("com.brirenex.laguikon.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            // The explicit extras written after putExtras replace any copied
                            // values under the same keys.
                            updaterIntent.putExtra("com.brirenex.laguikon.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.brirenex.laguikon.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.brirenex.laguikon.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.brirenex.laguikon.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra("com.brirenex.laguikon.extra.FROM_URI");
                // Progress only updates the shared notification. It does not touch the map or send
                // a broadcast.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentMap == true || currentMap.contains(fromUri) == true)) {
                    long progressBytes = intent.getLongExtra("com.brirenex.laguikon.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.brirenex.laguikon.extra.TOTAL_BYTES", 0);
                    String displayName = "";
                    String path = intent.getStringExtra("com.brirenex.laguikon.extra.TO_PATH");
                    // Shows only the last path element. For example, "/a/b/track.mp3" gives
                    // "track.mp3". A backslash is tried when there is no slash, and with neither
                    // the whole path is shown.
                    if (path != null) {
                        displayName = path;
                        int delimiterPosition = displayName.lastIndexOf('/');
                        if (delimiterPosition < 0)
                            delimiterPosition = displayName.lastIndexOf('\\');
                        if (delimiterPosition >= 0)
                            displayName = displayName.substring(delimiterPosition + 1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the foreground notification's id, so the same notification is updated
                    // in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.brirenex.laguikon.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra("com.brirenex.laguikon.extra.FROM_URI");
                // A cancellation is handled when the download concerns the current map or is
                // pending. The map state changes only for the current map, and the counters change
                // only for current-file or pending downloads.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentMap == true || currentMap.contains(fromUri) == true || isPending(fromUri) == true)) {
                    if (isCurrentMap == true || currentMap.contains(fromUri) == true)
                        currentMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentMap == true || isPending(fromUri) == true) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty() == true)
                                pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brirenex.laguikon.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra("com.brirenex.laguikon.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentMap == true || currentMap.contains(fromUri) == true || isPending(fromUri) == true)) {
                    if (isCurrentMap == true || currentMap.contains(fromUri) == true)
                        currentMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    // The downloader's text, when present, goes out under BROADCAST_MESSAGE_FIELD.
                    // Otherwise the generic error with an empty field is sent.
                    String errorMsg = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.brirenex.laguikon.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(BROADCAST_MESSAGE_FIELD, errorMsg);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    if (isCurrentMap == true || isPending(fromUri) == true) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty() == true)
                                pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Selecting the same name again does nothing. The first selection merges the unnamed startup
     * map into the new file. Later switches save the old map and then switch without merging, so
     * items do not leak between files.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFilename))
                    return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(filename, true);
                } else {
                    saveCurrent();
                    switchToFile(filename, false);
                }
            } else {
                // currentMap is null only after onDestroy has cleared it.
                switchToFile(filename, false);
            }
        }
    }

    /**
     * Returns true when the URI is already pending, is already cached on disk, or a download was
     * started. Returns false for a null or empty URI, a missing map, or when caching is disabled.
     */
    public boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intentAutoPlay) {
        if (isPending(fromUri))
            return true;
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, a downloaded item whose file still exists is reported as already
            // in cache. If the file is gone, the code falls through and downloads it again.
            if (overwrite == false && currentMap.isDownloaded(fromUri) == true) {
                String filePath = currentMap.getPath(fromUri);
                File file = new File(filePath);
                if (file != null && file.exists() == true) {
                    currentMap.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }
            // When caching is disabled, nothing is queued and the method returns false.
            if (CacheSettings.isCacheEnabled()) {
                currentMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory before the downloader writes into it. The result of
                // mkdirs is not checked.
                File cacheDir = new File(currentMap.getDirectory());
                cacheDir.mkdirs();
                // The path is created, stored and read back from the map, so the downloader gets
                // exactly the path the map holds.
                String filePath = currentMap.createPath(fromUri);
                currentMap.setPath(fromUri, filePath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", fromUri);
                filePath = currentMap.getPath(fromUri);
                downloadIntent.putExtra("com.brirenex.laguikon.extra.TO_PATH", filePath);
                downloadIntent.putExtra("com.brirenex.laguikon.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver tell whether the results belong to the current file
                // or must be sent to AudioCacheUpdater.
                downloadIntent.putExtra("com.brirenex.laguikon.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.brirenex.laguikon.extra.TIMESTAMP", System.currentTimeMillis());
                if (intentAutoPlay != null)
                    downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", intentAutoPlay);
                // The overwrite argument only decides above whether the cached copy is reused. The
                // downloader is always sent false.
                downloadIntent.putExtra("com.brirenex.laguikon.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // An HTML response is listed as unacceptable, so a page returned in place of audio
                // is not taken as the file.
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.brirenex.laguikon.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Entering the foreground raises foregroundCount by one before the downloader
                // starts. The matching decrement happens when DOWNLOADED, CANCELLED or ERROR
                // arrives.
                startForegroundNotification(notification);
                startService(downloadIntent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * A plain request: the cached copy is reused, and there is no autoplay.
     */
    @Override
    public boolean requestDownload(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The outcome arrives later as the
     * downloader's CANCELLED broadcast.
     */
    @Override
    public void cancelDownload(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.brirenex.laguikon.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", fromUri);
                intent.putExtra("com.brirenex.laguikon.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.brirenex.laguikon.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any downloaded item while caching is enabled, including one with an empty
     * path. When the file exists, the deletion finishes later through FileDeleteTask.
     */
    @Override
    public boolean deleteItem(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            if (CacheSettings.isCacheEnabled()) {
                if (currentMap.isDownloaded(fromUri) == true) {
                    final String path = currentMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file != null && file.exists() == true) {
                            // Captured so that the callback updates the map the file belonged to,
                            // even if setCurrentFile changes currentMap meanwhile.
                            final AudioCacheMap map = currentMap;
                            final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onDeleteResult(boolean result) {
                                    // This callback runs after the delete task ends, so it updates
                                    // the map that was current when the delete started.
                                    if (result) {
                                        map.setFlag(fromUri, false);
                                        map.setState(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // If the file is already gone, the item is reset at once and no
                            // DELETED broadcast is sent.
                            currentMap.setFlag(fromUri, false);
                            currentMap.setState(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Carries the URI and the removed path under FROM_URI and TO_PATH.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.laguikon.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", fromUri);
        intent.putExtra("com.brirenex.laguikon.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for downloads of the current map and for updater results.
     */
    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.laguikon.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", fromUri);
        intent.putExtra("com.brirenex.laguikon.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports that it has started, with the target path.
     */
    private void broadcastDownloading(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.laguikon.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", fromUri);
        intent.putExtra("com.brirenex.laguikon.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this carries both a readable message and the item URI.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.laguikon.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE", message);
        intent.putExtra(BROADCAST_MESSAGE_FIELD, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file and after a merge-and-delete load.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.laguikon.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_CACHE_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves, so receivers tell them apart only by the
     * filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.laguikon.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_CACHE_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for the save that matched savingFilename.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.laguikon.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_CACHE_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This and the delegating methods below act on the current map and do nothing while no map
     * exists.
     */
    @Override
    public void setItemFlag(String fromUri, boolean flag) {
        if (currentMap != null) {
            currentMap.setFlag(fromUri, flag);
        }
    }

    @Override
    public void setItemState(String fromUri, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setState(fromUri, state);
        }
    }

    @Override
    public void setProgress2(String fromUri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public void updateItem(String fromUri, int progress, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.updateItem(fromUri, progress, state);
        }
    }

    /**
     * Without a map, returns CacheItem.empty() instead of null.
     */
    @Override
    public CacheItem getItem(String fromUri) {
        if (currentMap != null) {
            return currentMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean isItemInCache(String fromUri) {
        if (currentMap != null) {
            return currentMap.contains(fromUri);
        }
        return false;
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        if (currentMap != null) {
            return currentMap.isDownloaded(fromUri);
        }
        return false;
    }

    /**
     * Without a map, the path, file name and directory getters return an empty string.
     */
    @Override
    public String getItemPath(String fromUri) {
        if (currentMap != null) {
            return currentMap.getPath(fromUri);
        }
        return "";
    }
    @Override
    public String getItemFilename(String fromUri) {
        if (currentMap != null) {
            return currentMap.getFilename(fromUri);
        }
        return "";
    }

    @Override
    public String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    /**
     * Asks the loader to read another map file for merging. The current file and files already
     * marked not found are skipped. The LOADED broadcast with MERGE_AND_DELETE does the merge and
     * the deletion.
     */
    public void mergeAndDelete(String filename) {

        if (filename.length() > 0 && isMarkedNotFound(AudioCacheService.this, filename) != true && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_CACHE_FILENAME, filename);
            // After loading the map to merge, we'll delete it
            intent.putExtra("com.brirenex.laguikon.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered, because each broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. Low importance and no lights,
        // vibration or badge keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // -1 is Notification.VISIBILITY_SECRET, which hides the notification on the lock
            // screen.
            channel.setLockscreenVisibility(-1);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY placeholder, so the status listener below is
        // attached to a map of this service's own.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(1024, deleteCallback);
        currentMap.statusListener = statusListener;

        IntentFilter intentFilter;

        // Each receiver is created and registered only once per instance, and each listens only to
        // the actions its onReceive handles.
        if (downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.brirenex.laguikon.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.brirenex.laguikon.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.brirenex.laguikon.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.brirenex.laguikon.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.brirenex.laguikon.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            intentFilter = new IntentFilter("com.brirenex.laguikon.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.brirenex.laguikon.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.brirenex.laguikon.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting with no save or load recorded lets the first request of any name go
                // through.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            intentFilter = new IntentFilter("com.brirenex.laguikon.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.brirenex.laguikon.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.brirenex.laguikon.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.brirenex.laguikon.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            intentFilter = new IntentFilter("com.brirenex.laguikon.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.brirenex.laguikon.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.brirenex.laguikon.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * The receivers are unregistered first, so no helper result reaches a half-destroyed service.
     * Then a final save is requested, and the map's callbacks are detached.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaving registers the map and starts the saver, which runs on its own after this
        // service is gone.
        saveIfChanged();

        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }
        // Clearing currentMap makes the public delegating methods fall back to their empty
        // results.
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action, and returns START_NOT_STICKY so the system does not
     * recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do, the service is started.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_CACHE_FILENAME);
            // A save or load request without a filename falls back to the current file.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;
            boolean bOnlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (bOnlyIfChanged == false || hasUnsavedChanges()) {
                // Without ONLY_IF_CHANGED, the save runs even when nothing changed. startSaving
                // still refuses it while the same name is being saved.
                saveMapFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_CACHE_FILENAME);
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Not handled.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri;
            fromUri = intent.getStringExtra("com.brirenex.laguikon.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brirenex.laguikon.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
            PendingIntent returnIntent = intent.getParcelableExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped. Callers learn the outcome from the ALREADY_IN_CACHE,
            // DOWNLOADING and DOWNLOADED broadcasts.
            downloadItem(fromUri, overwrite, autoplay, returnIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // The outcome is reported through DELETED or ERROR broadcasts.
            deleteItem(intent.getStringExtra("com.brirenex.laguikon.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
}
