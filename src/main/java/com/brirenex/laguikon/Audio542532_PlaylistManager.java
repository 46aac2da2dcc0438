/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome by local broadcast and by a status name kept in private SharedPreferences.
 * onHandleIntent dispatches on the action: LOAD goes through loadPlaylist and its age check,
 * EXPAND builds a new playlist from four resource string arrays through expand, and SAVE writes
 * the current playlist through savePlaylist. The last loaded or expanded playlist sits in a static
 * field that other instances and the static accessors read. A cancel is signalled from
 * onStartCommand through the volatile flag, loader and expander, and onHandleIntent checks these
 * around its slow steps.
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

public class Audio542532_PlaylistManager extends IntentService {
  public static final String PREFIX = "com.brirenex.laguikon.Audio542532.PlaylistManager.";

  public static final String ACTION_BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
  public static final String ACTION_BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

  public static final String ACTION_LOAD = PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

  public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * 24 hours: 1000 × 60 × 60 × 24 = 86400000 ms, used when a LOAD intent carries no max-age extra.
   */
  public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  public static final String EXTRA_FILENAME = "com.brirenex.laguikon.PlaylistManager.extra.FILENAME";

  public static final String EXTRA_FILES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = "com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.brirenex.laguikon.PlaylistManager.extra.STATUS";

  /**
   * Key under which setStatus stores the status name and getStatus reads it back.
   */
  public static final String PLAYLIST_STATUS_SP_KEY = "STATUS";

  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives a service instance; set by broadcastPlaylistLoaded,
   * broadcastPlaylistExpanded and setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread; the CANCEL intent itself clears it when dequeued.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status, sent as EXTRA_STATUS in error and not-loaded broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Replaced by each load and each save, and held in a field so a cancel from another thread can
   * mark it while it runs.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Audio542532_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super(Audio542532_PlaylistManager.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Created here because every broadcast helper needs it and onCreate runs before any
    // onHandleIntent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While status is SAVING the loader field holds a saving loader, so this path leaves it
    // running and only stops a pending or running load.
    if (status != PlaylistStatus.SAVING && this.loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if (this.expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        // A null or empty filename skips loading and reports ERROR_LOADING, with the filename
        // extra left out when it is null.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // Checked after the load returns, so a cancel that arrived during it turns even a loaded
          // playlist into CANCELLED_LOADING.
          if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
              (this.expander != null && this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          } else {
            if (playlist != null) {
              broadcastPlaylistLoaded(playlist, filename);
            } else {

              // loadPlaylist has already set STALE, NOT_FOUND, ERROR_LOADING or left LOADING, and
              // that status travels in the broadcast so receivers can tell why.
              broadcastPlaylistNotLoaded(filename);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Read once into a local so the null check and the later uses see the same playlist even
        // if the static field changes.
        Playlist current = currentPlaylist;
        if (current == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        String playlistId = current.id;

        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        boolean saveAfterExpanding = false;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing filename (null) also passes this test; savePlaylist then rejects it and
        // reports ERROR_SAVING.
        if (!"".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }

        Playlist playlist = null;
        // Checked before reading resources so a cancel that came in earlier skips the expansion
        // work.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);

          broadcastError(null, playlistId);
          return;
        } else {
          Resources res = getResources();
          // If no Resources are available, playlist stays null and the request ends in
          // ERROR_EXPANDING.
          if (res != null) {
            playlist = expand(current, res, filesResId, titlesResId, descriptionsResId, trackTypesResId);
          }
        }

        // Checked again after the work, because cancel() from onStartCommand may arrive while
        // expand runs.
        if (this.expander != null && this.expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService is told about the expanded result.
          AudioService.onPlaylistExpanded(playlist);

          // This broadcast also replaces currentPlaylist, so the save below and any later SAVE
          // write the expanded playlist.
          broadcastPlaylistExpanded(playlist);

          if (saveAfterExpanding) {
            // Runs after the expanded broadcast, so receivers hear EXPANDED before SAVED or the
            // save error.
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves the static current playlist; a null playlist or missing filename ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand; the requests after it run.
        this.cancelled = false;
        // Dropping the cancelled expander keeps a later LOAD from treating it as a cancellation at
        // its post-load check.
        this.expander = null;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread as soon as the intent arrives, before it waits in the
    // queue, so the cancel reaches the job already running.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
    }

    // The CANCEL intent is still queued here and later reaches onHandleIntent, which clears the
    // flag.
    return super.onStartCommand(intent, flags, startId);
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio542532_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 makes loadPlaylist accept a stored playlist of any age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  public static String getPrefix() {
    return PREFIX;
  }

  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    // Stored in the field before load starts so onStartCommand and onDestroy can mark it cancelled
    // mid-load.
    loader = new Playlist.PlaylistLoader();

    Playlist playlist = null;
    if (loader != null) {
      try {
        // Taken before the load, so the age is measured from when the request started.
        long now = System.currentTimeMillis();
        loader.load(this, filename);

        if (loader.isCancelled() || loader.hasFailed()) {
          // Only a failure sets ERROR_LOADING; a cancelled load returns null with LOADING still
          // set, and onHandleIntent then sets CANCELLED_LOADING.
          if (loader.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        } else {
          final long age = now - loader.timestamp;
          // With the default max age of 86400000, a timestamp 3600000 ms old is FRESH and one
          // 90000000 ms old is STALE; a timestamp later than now gives a negative age, which is
          // STALE unless maxAgeMillis is 0 or less.
          if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Only a playlist that passed the age check is handed to AudioService here.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            playlist = null;
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so this catch must stay first to
        // report NOT_FOUND rather than ERROR_LOADING.
        playlist = null;
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        playlist = null;
        e.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads the stored status, so any component with a context can query it across service
   * instances; it returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences sp =
        context.getSharedPreferences("com.brirenex.laguikon.Audio542532.PlaylistManager", MODE_PRIVATE);
    if (sp != null && sp.contains(PLAYLIST_STATUS_SP_KEY)) {
      result = PlaylistStatus.valueOf(sp.getString(PLAYLIST_STATUS_SP_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus currentStatus = getStatus(context);
    // EXPANDING counts as loading as well.
    return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus currentStatus = getStatus(context);
    // EXPANDING counts as saving too, since an expand can end with a save.
    return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * Every status change passes here, updating the field used for broadcast extras and the
   * preference read by the static getters.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(PLAYLIST_STATUS_SP_KEY, status);
  }

  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    if (playlist != null) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Setting this is what makes a loaded playlist the source for a later EXPAND or SAVE.
      currentPlaylist = playlist;
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the status field, i.e. whatever status was set last.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    // Each extra is added only when non-null, so receivers must handle its absence.
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences sp =
        getSharedPreferences("com.brirenex.laguikon.Audio542532.PlaylistManager", MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, which is acceptable on the worker thread and lets getStatus
        // see the value at once.
        editor.commit();
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // Any failed condition here, like a caught IOException, falls through to ERROR_SAVING at the
    // end.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // The loader field now holds a saving loader; onDestroy leaves it alone while status is
      // SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // Returning here keeps the success path out of the error report below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private Playlist expand(Playlist source, Resources res, int filesResId, int titlesResId,
      int descriptionsResId, int trackTypesResId) {
    // Stored in the field before the work so cancel() from onStartCommand or onDestroy reaches it.
    this.expander = new Playlist.PlaylistExpander(source.id, source.name);
    if (this.expander != null) {
      String[] files = res.getStringArray(filesResId);
      String[] titles = res.getStringArray(titlesResId);
      String[] descriptions = res.getStringArray(descriptionsResId);
      String[] trackTypes = res.getStringArray(trackTypesResId);
      Playlist.PlaylistExpander expander = this.expander;
      // The constructor takes only id and name, so the rest of the source metadata is copied over
      // here.
      expander.description = source.description;
      expander.author = source.author;
      expander.category = source.category;

      // The four arrays are passed in parallel; their lengths and pairing are left to expand.
      return expander.expand(files, titles, descriptions, trackTypes).build();
    }

    return null;
  }
}
