/*
 * Loads, expands and saves a single shared playlist as queued work on the IntentService worker
 * thread. Each request reads or replaces the static currentPlaylist, records its progress through
 * setStatus in memory and in SharedPreferences, and reports the outcome as a local broadcast.
 * Callers poll that persisted status with getStatus and the isX helpers. CANCEL takes effect at
 * once in onStartCommand by flagging the service and stopping the active loader or expander. Its
 * queued copy later clears the flag.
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
 * IntentService that loads, expands and saves playlists on a separate handler thread
 * and reports the results through local broadcasts.
 */
public class Audio542525_PlaylistManager extends IntentService {

	/**
	 * Shared between the worker thread and callers through setCurrentPlaylist and
	 * getCurrentPlaylist. EXPAND and SAVE read it. It is replaced only after a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist = null;

	private static final String ACTION_LOAD = "com.brirenex.laguikon.Audio542525.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.brirenex.laguikon.Audio542525.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.brirenex.laguikon.Audio542525.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.brirenex.laguikon.Audio542525.PlaylistManager.action.CANCEL";
	/**
	 * Preference key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String STATUS = "STATUS";
	
	/**
	 * Sent only through LocalBroadcastManager, so receivers must register with it to see them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.laguikon.Audio542525.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.laguikon.Audio542525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.laguikon.Audio542525.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.laguikon.Audio542525.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.brirenex.laguikon.Audio542525.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.brirenex.laguikon.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.brirenex.laguikon.PlaylistManager.extra.STATUS";


	/**
	 * sendError and the not-loaded broadcast send this value's name as the failure reason, so
	 * setStatus has to run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand, which runs on the main thread while onHandleIntent runs on the
	 * worker thread, so it must be volatile. Once set it is cleared only when the CANCEL intent
	 * itself is handled, so the requests queued before it are cancelled too.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate, which runs before any request reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread. The loader
	 * field is also reused by savePlaylist, so a cancel also reaches a running save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	

    /**
     * The SharedPreferences file name is this prefix without its trailing dot.
     */
    public static String getPrefix() {
		return "com.brirenex.laguikon.Audio542525.PlaylistManager.";
	}

    public Audio542525_PlaylistManager() {
        super("Audio542525_PlaylistManager");
    }

    
    /**
     * Creates an intent that makes this service load the given playlist file,
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio542525_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, which applies only
        // when the value is above 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    
	@Override
	protected void onHandleIntent(Intent request) {
		
		if(request != null){
			final String action = request.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = request.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24*3600*1000 = 86,400,000 ms, one day.
				final long maxAgeMilliSecs = request.getLongExtra(EXTRA_MAX_AGE_MILLISECS,24*3600*1000);
				Playlist playlist = null;
				// A null or empty filename is rejected with ERROR_LOADING and an error broadcast,
				// and nothing is read.
				if((filename != null) && !"".equals(filename)){
					playlist = loadPlaylist(filename,maxAgeMilliSecs);
				}
				else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename,null);
					return;
				}
				
				// The flag stays set until the queued CANCEL is handled, so a load that finishes
				// after a cancel still ends as CANCELLED_LOADING, and currentPlaylist keeps its
				// old value.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename,null);
					return;
				}
				
				if(playlist != null){
					// Broadcast playlist loaded
					if(playlist != null){
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				}
				else{
					// The status here is whatever loadPlaylist left, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of currentPlaylist. With nothing loaded, it ends in
				// ERROR_EXPANDING and the error carries no playlist id.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist playlist_expanded = null;
				if( playlist != null){
					playlistId = playlist.id;
					// Expand the current playlist
					final int filesResId = request.getIntExtra(EXTRA_FILES_RES_ID,0);
					final int titlesResId = request.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = request.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = request.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = request.getStringExtra(EXTRA_FILENAME);
					// Example: if the filename extra is missing and the flag is true, save is true
					// because "".equals(null) is false. savePlaylist then rejects the null name
					// with ERROR_SAVING.
					final boolean save = (("".equals(filename)) || !request.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? false : true; 
					
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null,playlist.id);
						return;
					}
					
					if(playlist != null){
						Resources resources = getResources();
						if(resources != null){
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while expand runs. The metadata is copied from the current
							// playlist.
							expander = new Playlist.PlaylistExpander(playlist.id,playlist.name);
							if(expander  != null){
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.website = playlist.website;
								playlist_expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Catches a cancel made from the main thread while expand was running.
					if((expander != null && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null,playlistId);
						return;
					}
					
					if(playlist_expanded != null){
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist_expanded);
						if(playlist_expanded != null){
							// Broadcast playlist expanded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The order is: AudioService is notified, then currentPlaylist is
							// replaced, then the broadcast is sent, then the optional save runs.
							currentPlaylist = playlist_expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// savePlaylist overwrites EXPANDED with SAVED or ERROR_SAVING.
						if(save){
							// Save the expanded playlist
							savePlaylist(playlist_expanded,filename);	
						}
					}
					else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null,playlistId);
					}
					
					return;
				}
				else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null,playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null currentPlaylist or an empty or null filename ends in ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = request.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist,filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand; the requests after it run.
				cancelled = false;
				// Clearing the expander stops a cancelled one from failing later LOAD requests at
				// the cancellation check. The loader is replaced on every load, so it needs no
				// reset.
				expander = null;
			}
		}
	}
	
    /**
     * Returns null on every failure after setting a status. For a cancelled load it leaves
     * LOADING, and the caller then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename,long maxAgeMilliSecs){
    	loader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
		if(loader  != null){
			long age = 0l;
			long timeSinceEpoch = 0l;
			try{
				// The time is read before loading, so the time spent loading does not count toward
				// the age.
				timeSinceEpoch = System.currentTimeMillis();
				loader.load(this,filename);
				if(loader.isCancelled() || loader.hasFailed()){
					if(!loader.isCancelled()){
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// A positive maximum age rejects playlists that are too old or dated in the future
				age = timeSinceEpoch - loader.timestamp;
				if((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))){
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// AudioService is told about the playlist before onHandleIntent broadcasts it.
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException fnfe){
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
		return playlist;
    }
    
    /**
     * Wraps the playlist in a new loader that writes it out. Success returns right after the SAVED
     * broadcast, and only an IOException falls through to the error lines at the end.
     */
    private void savePlaylist(Playlist playlist,String filename){
    	Playlist playlist_to_be_saved = playlist;
		if(playlist_to_be_saved == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename,null);
			return;
		}
		else{
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the field so that a CANCEL arriving during the write can mark it
			// cancelled.
			loader = new Playlist.PlaylistLoader(playlist_to_be_saved);
			if(loader == null){
				return;
			}
			try {
				loader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast the playlist was saved
				sendPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename,null);
		return;
    }
    
	/**
	 * Keeps the in-memory status for broadcasts and persists it for the static getStatus, which
	 * other components call with their own context.
	 */
	private void setStatus(PlaylistStatus stat){
		status = stat;
		saveStatus(STATUS,stat);
	}
	
	private void sendPlaylistSaved(String filename){
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String preference,PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), Context.MODE_PRIVATE);
		if(settings != null){
		      SharedPreferences.Editor editor = settings.edit();
		      if(editor != null){
		    	  editor.putString(preference,status.name());
		    	  // commit writes synchronously, so the new status is visible to getStatus once
		    	  // setStatus returns.
		    	  editor.commit();
		      }
		}
	}
	
	/**
	 * Carries the current status as the reason. The filename and playlist id are added only when
	 * non-null, so receivers must handle either one being absent.
	 */
	private void sendError(String filename,String playlist_id){
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlist_id != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet, as on a first run.
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), Context.MODE_PRIVATE);
		if(settings != null && settings.contains(STATUS)){
			status = PlaylistStatus.valueOf(settings.getString(STATUS,PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context){
		final PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context){
		final PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context){
		final PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			final String action = intent.getAction();
			// Acts on the main thread at once instead of waiting behind queued requests. The
			// loader is stopped by setting its state directly.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null){
					// Stop loading or saving
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null){
					// Stop expansion
					expander.cancel();
				}
			}
		}
		// The cancel intent is still queued, where onHandleIntent clears the flag.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING, so a save in progress is not marked
		// cancelled when the service is destroyed.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())){
			// Stop loading
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if(expander != null && (expander.isRunning() || expander.isPending())){
			// Stop expansion
			expander.cancel();
		}
		super.onDestroy();
	}

}
