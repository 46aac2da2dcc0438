/*
 * Runs playlist loading, expansion from string-array resources, and saving as queued background
 * requests, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * intent action. LOAD reads a stored playlist and checks its age, EXPAND builds a fuller playlist
 * from the current one plus resource arrays and can chain into a save, and SAVE writes the current
 * playlist to a file. The last successful result is kept in a static field that the LOAD, EXPAND
 * and SAVE requests read or replace. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so the static helpers can query progress from another component.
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

public class Audio542562_PlaylistManager
  extends IntentService
{
  /**
   * Written on a successful load or expansion and through setCurrentPlaylist; being static, it
   * outlives a destroyed service instance.
   */
  private static Playlist currentPlaylist;
  /**
   * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
   * hence volatile; reset when the CANCEL intent itself is dequeued.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Kept in a field so onStartCommand and onDestroy can cancel the running expansion from another
   * thread; each EXPAND request replaces it.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Kept in a field for the same reason; each load or save replaces it with a fresh loader.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  /**
   * Mirrors the last value written by setStatus; broadcasts copy its name into their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio542562_PlaylistManager()
  {
    super("Audio542562_PlaylistManager");
  }
  
  /**
   * Builds a LOAD request with a maximum age of 0, so the stored playlist is accepted however old
   * it is; without that extra onHandleIntent would fall back to its one-day default.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.brirenex.laguikon.Audio542562.PlaylistManager.action.LOAD", null, context, Audio542562_PlaylistManager.class);
    intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the stored playlist only when loading succeeded, was not cancelled and passed the age
   * check. Otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or
   * left at the caller's LOADING when the load was cancelled, so the caller tells these cases
   * apart through the status and the cancel flags.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistStore = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader store = this.playlistStore;
    Playlist playlist = null;
    if (store != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // The clock is read before loading, so time spent reading the file does not count toward
        // the playlist's age.
        long now = System.currentTimeMillis();
        this.playlistStore.load(this, fileName);
        if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.hasFailed()))
        {
          // Example: now 1000, stored timestamp 400 and maxAgeMillis 500 give age 600, which
          // exceeds 500 and yields STALE; a timestamp later than now gives a negative age, which
          // is also treated as stale.
          long age = now - this.playlistStore.timestamp;
          // a non-positive maximum age accepts any stored playlist
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.playlistStore.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before the caller stores the playlist in currentPlaylist and
          // broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.playlistStore.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only from the two catch blocks; every path through the try returns earlier.
      setStatus(failureStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the status persisted by setStatus, so another component can see the worker's progress;
   * returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.brirenex.laguikon.Audio542562.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return defaultStatus;
  }
  
  /**
   * The prefix matches the start of this class's action and broadcast strings.
   */
  public static String getActionPrefix()
  {
    return "com.brirenex.laguikon.Audio542562."
        .concat("PlaylistManager.");
  }
  
  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.brirenex.laguikon.Audio542562.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so the status is stored before the broadcast that usually
        // follows a setStatus call.
        editor.commit();
      }
    }
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Every state change goes through here, so the field used in broadcasts and the persisted value
   * read by readStatus stay equal.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These checks read the persisted status rather than the field, so they work from any context
   * without a service instance.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every send in the worker methods uses this manager, so they depend on onCreate having run
    // first.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While the status is SAVING the loader is left alone, so destroying the service does not
    // interrupt writing the file; the expander is still cancelled either way.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.playlistStore != null) && ((this.playlistStore.isLoading()) || (this.playlistStore.isSaving()))) {
        this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.brirenex.laguikon.Audio542562.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is persisted before the file name is checked, so a missing or empty name ends as
        // ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME");
        // With no age extra the default is 86400000 ms, that is 24 hours.
        long maxAgeMillis = intent.getLongExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // A CANCEL received during the load trips one of these checks, and the request ends as
          // CANCELLED_LOADING even if a playlist was read; that playlist is then not stored.
          if ((!this.cancelled) && ((this.playlistStore == null) || (!this.playlistStore.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.brirenex.laguikon.Audio542562.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // currentPlaylist is updated before the broadcast is sent, so receivers calling
              // getCurrentPlaylist see the new playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.brirenex.laguikon.Audio542562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // The status extra names why no playlist came back, such as STALE or NOT_FOUND.
            notLoadedIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.brirenex.laguikon.Audio542562.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // A local copy, so the expansion works on one playlist even if setCurrentPlaylist is
        // called meanwhile.
        Playlist current = currentPlaylist;
        if (current != null)
        {
          // Captured up front so error broadcasts can name the playlist the expansion started
          // from.
          String playlistId = current.id;
          boolean saveAfterExpanding = false;
          // Callers must supply all four array resource ids; an absent extra yields 0, which is
          // not a valid resource id.
          int filesResId = intent.getIntExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME");
          // A save is chained only when requested; a null file name passes this check and is then
          // rejected by savePlaylist with ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            expanded = null;
            return;
          }
          else if (current != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = this.playlistExpander;
                expander.description = current.description;
                expander.category = current.category;
                expander.version = current.version;
                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // A CANCEL arriving while expand ran is detected here through the expander, and the
          // result is dropped without replacing currentPlaylist.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // Passes the expanded playlist, before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(expanded);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.brirenex.laguikon.Audio542562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expanded;
            expandedIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
            // The save reuses the just-expanded playlist, and its SAVING, SAVED or ERROR_SAVING
            // statuses replace EXPANDED in the persisted status.
            if (saveAfterExpanding)
            {
              savePlaylist(expanded, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.brirenex.laguikon.Audio542562.PlaylistManager.action.SAVE".equals(action))
      {
        // With no current playlist or no file name, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand; the requests after it run
      if ("com.brirenex.laguikon.Audio542562.PlaylistManager.action.CANCEL".equals(action))
      {
        // Requests queued ahead of this CANCEL were processed while the flag was true, so any LOAD
        // or EXPAND among them ended as CANCELLED_LOADING or CANCELLED_EXPANDING.
        this.cancelled = false;
        this.playlistExpander = null;
      }
    }
  }
  
  /**
   * Needs a non-null playlist and a non-empty file name; any other input, or an IOException while
   * writing, ends in ERROR_SAVING and an error broadcast carrying the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistStore = new Playlist.PlaylistLoader(playlist);
      if (this.playlistStore == null) {
        return;
      }
      try
      {
        this.playlistStore.save(this, fileName);
        // SAVED is set only once save returns without throwing.
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.brirenex.laguikon.Audio542562.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
    // thread, so cancelling here reaches the work in progress instead of waiting behind it in the
    // queue.
    if ((intent != null) && ("com.brirenex.laguikon.Audio542562.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistStore != null) {
        this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
    }
    // The CANCEL intent is still handed to the superclass and queued, so it later resets the flags
    // in onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * The status extra is the status set just before the call, so each caller sets the failing
   * status first; the file name and playlist id are attached only when not null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.brirenex.laguikon.Audio542562.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      errorIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(errorIntent);
  }
}
