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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio542561_PlaylistManager extends IntentService
{
	// ----------------------------
	// members
	// ----------------------------
	
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	// current playlist being handled (not necessarily playing)
	private static Playlist currentPlaylist = null;
	
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	
	
	// ----------------------------
	// constants
	// ----------------------------
	
	// actions handled by this service
	private static final String ACTION_CANCEL = "com.brirenex.laguikon.Audio542561.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.brirenex.laguikon.Audio542561.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brirenex.laguikon.Audio542561.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brirenex.laguikon.Audio542561.PlaylistManager.action.SAVE";
	
	// broadcast actions
	public static final String actionPrefix = "com.brirenex.laguikon.Audio542561.PlaylistManager.";
	private static final String BROADCAST_ACTION_ERROR = actionPrefix+"broadcast.ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = actionPrefix+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = actionPrefix+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = actionPrefix+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = actionPrefix+"broadcast.PLAYLIST_NOT_LOADED";
	
	// extras (these keys do not include "Audio542561.")
	private static final String EXTRA_FILES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.brirenex.laguikon.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.brirenex.laguikon.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	
	// ----------------------------
	// constructors
	// ----------------------------
	
	public Audio542561_PlaylistManager()
	{
		super("Audio542561_PlaylistManager");
	}
	
	// ----------------------------
	// static methods
	// ----------------------------
	
	public static String getActionPrefix()
	{
		return actionPrefix;
	}
	
	/**
	 * Reads the last status persisted by setStatus(), so callers outside the service see it even
	 * when the service is not running; UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The preferences file name is the action prefix without its trailing dot, the same name
		// saveStatus() writes to.
		final SharedPreferences prefs = context.getSharedPreferences(actionPrefix.substring(0, actionPrefix.length()-1), Context.MODE_PRIVATE);
		if ( prefs != null )
			if ( prefs.contains("STATUS") )
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	// helper to ease checking whether playlist manager is busy saving or expanding playlist
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	// helper to ease checking whether playlist manager is busy expanding playlist or loading playlist
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	// helper to ease checking whether playlist manager is busy expanding playlist
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	// ----------------------------
	// static methods to create Intent to start this service to perform specific actions
	// ----------------------------
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null,
				context,
				Audio542561_PlaylistManager.class);
		
		// set filename and maximum playlist age
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns the age check off, so a playlist built by this intent loads however old it
		// is; an intent without this extra gets the one-day default instead.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	// ----------------------------
	// event handling methods
	// ----------------------------
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// cache an instance of LocalBroadcastManager
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// unless saving, cancel playlist loading if it is in progress
		if ( status != PlaylistStatus.SAVING && loader != null )
		{
			if ( loader.isLoading() || loader.isSaving() )
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		// cancel playlist expanding, in case that is ongoing
		if ( expander != null )
			if ( expander.isPending() || expander.isRunning() )
				expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time; cancellation arrives through
	 * onStartCommand on the main thread, which is why the flags and helpers are volatile.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			
			// load playlist...
			if ( ACTION_LOAD.equals(action) )
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// playlist must be no older than this unless 0 (zero signals absence of age constraint),
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// if no filename provided, set status to "ERROR_LOADING" and return without loading anything
				if ( filename == null || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				// attempt loading playlist
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// if loading of playlist was cancelled, set status to "CANCELLED_LOADING", and return without loading anything
				if ( cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				if ( playlist != null )
				{
					if ( playlist != null )
					{
						// Notify eventual destination activity that load
						// operation is complete
						Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes current before the broadcast goes out, so
						// receivers that call getCurrentPlaylist() see it.
						currentPlaylist = playlist;
						messageIntent.putExtra(EXTRA_FILENAME, filename);
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(messageIntent);
					}
				}
				else
				{
					// Notify eventual destination activity that load
					// operation failed
					Intent messageIntent = new Intent();
					messageIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist() left behind, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing loaded.
					messageIntent.putExtra(EXTRA_STATUS, status.name());
					messageIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(messageIntent);
					return;
				}
			}
			// expand playlist...
			else if ( ACTION_EXPAND.equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist a prior load or expand left in the static
				// field, not on anything in the intent.
				final Playlist playlist = (Playlist)currentPlaylist;
				
				// nothing to expand
				if ( playlist == null )
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				
				// Kept aside so error broadcasts can name the playlist even when expansion
				// produced nothing.
				final String playlistId = playlist.id;
				// Missing resource ids default to 0, which getStringArray rejects with an
				// exception.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveJustAfterExpanding = false;
				// Saving after expanding is only honoured for a non-empty name; a null name still
				// passes here and then fails inside savePlaylist().
				if ( !"".equals(filename) )
					saveJustAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist extraPlaylist = null;
				// if expansion of playlist was cancelled, set status to "CANCELLED_EXPANDING" without expanding anything
				if ( cancelled )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;
				}
				else if ( playlist != null )
				{
					final Resources resources = getResources();
					if ( resources != null )
					{
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						
						if ( expander != null )
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							extraPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during expand() wins even if a partial playlist came back.
				if ( (expander != null) && (expander.isCancelled()) )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				else if ( extraPlaylist != null )
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// The audio service is told about the expanded playlist, before
					// currentPlaylist is replaced by it.
					AudioService.onPlaylistExpanded(extraPlaylist);
					
					if ( extraPlaylist != null )
					{
						// Notify eventual destination activity that expansion
						// operation is complete
						Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = extraPlaylist;
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, extraPlaylist.id);
						broadcaster.sendBroadcast(messageIntent);
					}
					
					// save playlist if requested to do so
					if ( saveJustAfterExpanding )
						savePlaylist(extraPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			}
			// save playlist...
			else if ( ACTION_SAVE.equals(action) )
			{
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = (Playlist)currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			// cancel...
			else if ( ACTION_CANCEL.equals(action) )
			{
				// handled by onStartCommand; the requests after it run
				cancelled = false;
				expander = null;
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach a load or expand
	 * already running on the worker thread instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			
			// cancel...
			if ( ACTION_CANCEL.equals(action) )
			{
				// signal cancellation of playlist operation
				// (loading, expanding, etc)
				cancelled = true;
				
				// cancel playlist loading if it is in progress
				if ( loader != null )
				{
					// Sets the state directly, whether or not a load or save is running; a save in
					// progress is cancelled too.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
				}
				
				// cancel playlist expanding, in case that is ongoing
				if ( (expander != null) )
					expander.cancel();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	// ----------------------------
	// members methods
	// ----------------------------
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ( playlist != null && ((filename != null)
				&& !"".equals(filename)) )
		{
			// this flags that a concurrent call to onDestroy() should not attempt to cancel saving
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader == null ) return;
			
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify eventual destination activity that save operation
				// is complete
				sendPlaylistSavedBroadcast(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * Returns null on failure, cancellation or staleness, leaving the reason in status; the loader
	 * field is replaced so cancel paths can reach this load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if ( loader == null ) return playlist;
		
		try
		{
			// Taken before reading so the time spent loading does not count toward the playlist's
			// age.
			long referenceTimestampMillisecs = System.currentTimeMillis();
			
			// read playlist file
			loader.load(this, filename);
			
			// discard if loading was cancelled or failed
			if ( loader.isCancelled() ) return playlist;
			if ( loader.hasFailed() )
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			// discard playlist if older than stated age limit unless age
			// constraint is off, by setting age to 0
			long playlistAgeMillisecs = (referenceTimestampMillisecs - loader.timestamp);
			// A negative age means the stored timestamp lies in the future; that is treated as
			// stale too.
			if ( (maxAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs)) )
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			// retrieve full playlist from loader
			playlist = loader.createPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			// let the audio service know about the loaded playlist
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	// persist current status whenever it changes
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/*
	 * stores the status in shared preferences, where getStatus() reads it
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(actionPrefix.substring(0, actionPrefix.length()-1), Context.MODE_PRIVATE);
		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so the status is on disk before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}
	
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		// Notify eventual destination activity that operation failed
		// or was cancelled
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_ACTION_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status already set by the caller, so setStatus() must come before this call.
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null )
			messageIntent.putExtra(EXTRA_FILENAME, filename);
		if ( playlistId != null )
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(messageIntent);
	}
	
	private void sendPlaylistSavedBroadcast(String filename)
	{
		// Notify eventual destination activity that save operation
		// is complete
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(messageIntent);
	}
}
