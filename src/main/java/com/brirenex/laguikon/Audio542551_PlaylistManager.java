/*
 * Runs playlist loading, expansion and saving as queued background jobs. It records each step's
 * status in shared preferences and reports results as local broadcasts. A load puts its result in
 * the static sharedPlaylist. An expand reads that playlist and replaces it with a version built
 * from string-array resources, and a save writes out whatever it holds. A cancel takes effect in
 * onStartCommand as soon as it arrives, and its flag is cleared when the cancel intent itself
 * reaches the queue. Static helpers let other components read the persisted status and build a
 * load intent.
 */
package com.brirenex.laguikon;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each request is handled on the IntentService worker thread in arrival order, so a load, expand
 * and save sent in sequence run one after another. Only a cancel is also acted on earlier, in
 * onStartCommand on the main thread.
 */
public class Audio542551_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast string below starts with this prefix, so a receiver can match
     * them by it; the extra keys use a different prefix and do not.
     */
    private static final String ACTION_PREFIX = "com.brirenex.laguikon.Audio542551.PlaylistManager.";
    private static final String ACTION_LOAD = "com.brirenex.laguikon.Audio542551.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brirenex.laguikon.Audio542551.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brirenex.laguikon.Audio542551.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brirenex.laguikon.Audio542551.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.laguikon.Audio542551.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.laguikon.Audio542551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.laguikon.Audio542551.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.laguikon.Audio542551.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.brirenex.laguikon.Audio542551.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.brirenex.laguikon.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.brirenex.laguikon.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used when a load intent has no max-age extra: 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
     * createLoadIntent passes 0 instead, which turns the age check off.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT_VALUE = 86400000L;

    /**
     * The preferences file where setStatus persists the status under the key "STATUS", which
     * readStatus reads back from any context.
     */
    private static final String PREFS_NAME = "com.brirenex.laguikon.Audio542551.PlaylistManager";

    /**
     * These fields are volatile because onStartCommand writes the cancel state on the main thread
     * while onHandleIntent reads it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so the playlist outlives a service instance: a load stores it here, a later expand
     * reads and replaces it, and a save writes whatever it holds.
     */
    private static Playlist sharedPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio542551_PlaylistManager(){
        super("Audio542551_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before the filename is checked, so a status reader sees
                // LOADING even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent from createLoadIntent carries 0, so any file age is accepted; an
                // intent without the extra accepts files up to one day old.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT_VALUE);
                Playlist loadedPlaylist;
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
                } else {
                    // A null or empty filename ends as ERROR_LOADING through broadcastError, which
                    // leaves out the filename extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                // Check whether loading or expanding has been cancelled
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Reached when any of the three cancel signals is set. loadPlaylist returns
                    // null for a cancelled loader without setting a status, so CANCELLED_LOADING
                    // is set here.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        // Let listeners know we've loaded a new playlist
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared one before the broadcast goes
                        // out, so a receiver that reacts by sending an expand intent finds it in
                        // place.
                        sharedPlaylist = loadedPlaylist;
                        i.putExtra(EXTRA_FILENAME, playlistFilename);
                        i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // Could not load playlist
                    Intent i = new Intent();
                    // loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING. That status
                    // name travels in this broadcast so receivers can tell the causes apart.
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist an earlier load or setSharedPlaylist left in
                // sharedPlaylist; with none, the request ends as ERROR_EXPANDING with no ids.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = sharedPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    String playListId = playlist.id;
                    // A missing resource-id extra yields 0. The four arrays are read from app
                    // resources and handed to the expander together as files, titles, descriptions
                    // and types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so save can be true;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean save = (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // The flag stays set from onStartCommand until the cancel intent itself is
                    // dequeued. So an expand queued ahead of that cancel ends here as
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if(resources != null) {
                            // Stored in the field before expanding so a cancel from onStartCommand
                            // or onDestroy can reach it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            String[] playlistFiles;
                            String[] trackTitles;
                            String[] trackDescriptions;
                            String[] trackTypes;
                            if (playlistExpander != null) {
                                playlistFiles = resources.getStringArray(filesResId);
                                trackTitles = resources.getStringArray(titlesResId);
                                trackDescriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata that the resource arrays do not supply is copied from
                                // the loaded playlist, so the expanded playlist keeps it.
                                playlistExpander.description = playlist.description;
                                playlistExpander.version = playlist.version;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;

                                expandedPlaylist = playlistExpander.expand(playlistFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check whether the expanding has been cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // A cancel during expand() shows up here through the expander's own flag.
                        // Whatever expand built is then dropped, and sharedPlaylist keeps the
                        // unexpanded playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playListId);
                    } else {

                        if(expandedPlaylist != null) {
                            // EXPANDED is set and AudioService is told before the broadcast, so
                            // listeners that receive it find a finished status.
                            setStatus(PlaylistStatus.EXPANDED);
                            // Let the AudioService know the playlist has been expanded
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                // Let listeners know we've expanded this playlist
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one, so a later save
                                // action writes the expanded version.
                                sharedPlaylist = expandedPlaylist;
                                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                            // Saving runs after the broadcast, in the same job. The status then
                            // moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if(save) {
                                // Save the expanded playlist if requested
                                savePlaylist(expandedPlaylist, playlistFilename);
                            }
                        } else {
                            // expandedPlaylist stays null when getResources returned null or the
                            // expander built nothing.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playListId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Record that we are about to save the playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sharedPlaylist holds now, loaded or expanded; savePlaylist turns
                // a null playlist or an empty filename into ERROR_SAVING.
                Playlist playlistLoaded = sharedPlaylist;
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistLoaded, playlistFilename);
            } else if(ACTION_CANCEL.equals(action)){
                // Cancellation is handled in onStartCommand; the requests after it run
                cancelled = false;
                // Dropping the old expander keeps the cancel check in a later load from reading
                // its stale cancelled state.
                playlistExpander = null;
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int id){
        // onStartCommand runs on the main thread as each intent arrives and before it is queued.
        // So a cancel reaches the loader and expander while an earlier job is still running on the
        // worker thread.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
            // Cancel both the loading and the expanding work
            cancelled = true;
            // The loader is cancelled by setting its state directly, the expander through
            // cancel().
            if(playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            // The cancel intent still goes to super and is queued; onHandleIntent clears the flag.
        }
        return super.onStartCommand(intent, flags, id);
    }

    /**
     * Returns the last status any instance persisted, or UNKNOWN before any write. The stored
     * string is an enum name written by writeStatus, which valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sp != null) {
            if(sp.contains("STATUS"))
                retStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retStatus;
    }

    private void writeStatus(String key, PlaylistStatus playlistStatus){
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes before returning, so a readStatus call right after setStatus sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Keeps two copies in step: the in-memory status used in broadcast extras and the persisted
     * one read by the static helpers.
     */
    private void setStatus(PlaylistStatus playlistStatus){
        status = playlistStatus;
        writeStatus("STATUS", playlistStatus);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from other
     * components without a service instance. After a finished expand the stored value is EXPANDED
     * or a later save status, so isExpanding returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus currentStatus = readStatus(cw);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus currentStatus = readStatus(cw);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 makes loadPlaylist skip its
     * freshness check.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent retIntent = new Intent(ACTION_LOAD, null, context, Audio542551_PlaylistManager.class);
        retIntent.putExtra(EXTRA_FILENAME, filename);
        retIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return retIntent;
    }

    static Playlist getSharedPlaylist(){
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist){
        sharedPlaylist = playlist;
    }

    /**
     * Loads the playlist with the given filename.
     *
     * @param filename the string containing the playlist's filename.
     * @param maxAgeMilliSecs the maximum accepted age of the playlist, or 0 for no limit.
     * @return the loaded playlist if success or null if there was a problem loading it
     * or it is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs){
        // Returns null if the load is cancelled or fails, or if the file is stale; each case
        // except cancel sets its own status.
        Playlist retPlaylist = null;
        // The loader goes into the volatile field before load() so onStartCommand can cancel it
        // mid-load.
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started. Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms.
                // That is fresh under the one-day default but STALE with a max age of 50,000.
                final long currentTimeMilliSecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()){
                    retPlaylist = null;
                    if (playlistLoader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long playListAge = (currentTimeMilliSecs - playlistLoader.timestamp);
                    // A negative age, from a timestamp later than now, also counts as stale. A
                    // maxAgeMilliSecs of 0 or less skips both tests.
                    if (maxAgeMilliSecs > 0 && (playListAge < 0 || playListAge > maxAgeMilliSecs)) {
                        retPlaylist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch builds a Playlist and sets FRESH, and AudioService
                        // hears about it before onHandleIntent broadcasts.
                        retPlaylist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Let the AudioService know about the loaded playlist
                        AudioService.onPlaylistLoaded(retPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file gets NOT_FOUND instead of ERROR_LOADING.
                retPlaylist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                retPlaylist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retPlaylist;
    }

    /**
     * Serves both the save action and the save-after-expand path. The playlist is wrapped in a new
     * loader held in the shared field, where onStartCommand and onDestroy can see it.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if(playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader != null){
                try {
                    playlistLoader.save(this, filename);
                    // SAVED is set before broadcastPlaylistSaved, so a receiver that reads the
                    // status finds it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // Broadcast methods to send info to the ui
    private void broadcastPlaylistSaved(String filename){
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries the current status name, so the reason given is whatever status was set just before
     * the call. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId){
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Set here because every broadcast helper uses it, and IntentService calls onCreate before
        // handling any intent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // While the status is SAVING the loader is left alone, so shutting down does not cancel a
        // save in progress. Otherwise a loader still loading or saving is marked cancelled.
        if(status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // An expander that is still running or pending is cancelled before super.onDestroy stops
        // the worker.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }
}
