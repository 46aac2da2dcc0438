package com.brirenex.laguikon;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.brirenex.laguikon.Playlist.PlaylistExpander;
import com.brirenex.laguikon.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each request in turn on one worker thread, while onStartCommand runs on the main thread;
 * that is why the cancel flag, loader, expander and status fields are volatile.
 */
public class Audio542575_PlaylistManager extends IntentService {
	/**
	 * This class has the responsibility of managing the playlists (load and save) in background.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The object that is currently loading the playlist if this is the method used.
	 */
	private volatile PlaylistLoader loader;
	
	/**
	 * The object that is currently expanding the playlist.
	 */
	private volatile PlaylistExpander expander;

	/**
	 * PlaylistManager status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * cancelled will be set to true in case the loading task is cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * broadcastManager		: Class to send messages to UI Thread from this thread.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Constructor.
	 */
    public Audio542575_PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super("Audio542575_PlaylistManager");
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // Start of utility methods
    ////////////////////////////////////////////////////////////////////////////////
    /**
     * Returns an intent with action LOAD, without any extra values.
     * @param context
     * @param name Playlist to load.
     * @return
     */
    static Intent createLoadIntent(Context context, String name) {
	    // The action string must match the LOAD string that onHandleIntent compares against, or
	    // the request is silently ignored.
	    Intent offSet = new Intent("com.brirenex.laguikon.Audio542575.PlaylistManager.action.LOAD", null, context,Audio542575_PlaylistManager.class);
	    offSet.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", name);
	    
	    // ACTION_LOAD action will override MAX_AGE_MILLISECS to 0 => ignore file age.
	    long maxAgeMilliSecs = 0;
	    // Zero turns off the age check in loadPlaylist; an intent without this extra falls back to
	    // one day (86400000 ms).
	    offSet.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);		    	
		return offSet;
    }
    
    /**
     * Returns the current status as recorded in the persistent shared preferences.
     * @param context
     * @return
     */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
    	// Same preferences file that putStatus writes, so the status survives the service and can
    	// be read from other components.
    	SharedPreferences sp = context.getSharedPreferences("com.brirenex.laguikon.Audio542575.PlaylistManager", Context.MODE_PRIVATE);
    	// If no status has been written yet, UNKNOWN is returned; a stored name that is not a
    	// PlaylistStatus constant makes valueOf throw.
    	if (sp!=null && sp.contains("STATUS"))
    		result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	/**
	 * Returns the shared preferences name of this manager followed by a dot.
	 * @return
	 */
	public static String getPrefix() {
		// Equals the preferences file name plus a trailing dot.
		return "com.brirenex.laguikon.Audio542575.PlaylistManager.";
	}

    /**
     * Sets the current playlist.
     * @param playlist
     */
	static void setCurrentPlaylist(Playlist playlist){
		// The playlist is static, so it outlives each service instance and is shared with the
		// EXPAND and SAVE requests.
		currentPlaylist = playlist;
	}
	
    /**
     * A null or empty filename or a null playlist skips the save and reports ERROR_SAVING instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// Check pre conditions.
		if (playlist!=null && filename!=null && !"".equals(filename)){
					
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the field so onDestroy and a CANCEL request can reach the save in
			// progress.
			this.loader = new PlaylistLoader(playlist);
			if (this.loader==null){
				return;
			}
	    	try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}				
		} // Preconditions are ok?
		
		// Reached when the preconditions fail or save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
    } // savePlaylist   
    
    static Playlist getCurrentPlaylist(){
    	return currentPlaylist;
    }
    
    /**
     * Checks if Audio542575_PlaylistManager is in the process of expanding a playlist.
     * @param context
     * @return True if it is expanding
     */
    static boolean isExpanding(ContextWrapper context){
    	// Reads the persisted status, so the answer reflects the last state written, even one left
    	// by a stopped service.
    	return getStatus(context)==PlaylistStatus.EXPANDING; 
    }

    /**
     * Checks if Audio542575_PlaylistManager is in the process of loading or expanding a playlist.
     * @param context
     * @return True if it is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
    	PlaylistStatus status = getStatus(context);
    	
    	return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING ; 
    }
    
    /**
     * Checks if Audio542575_PlaylistManager is in the process of saving or expanding a playlist.
     * @param context
     * @return True if it is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context){
    	PlaylistStatus status = getStatus(context);
    	
    	return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING ; 
    }

    ////////////////////////////////////////////////////////////////////////////////
    // End of utility methods
    ////////////////////////////////////////////////////////////////////////////////
    
    /**
	 * Initialises the broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    /**
     * Cancel the playlist loading and expanding.
     */
	@Override
    public void onDestroy() {
    	// Cancel the loading playlist.
    	if (this.status!=PlaylistStatus.SAVING && this.loader!=null  && (this.loader.isLoading() || this.loader.isSaving())){
    		// Cancel loading or saving.
    		this.loader.state = PlaylistLoader.LoadState.CANCELLED;    		
    	}
    	
    	// Cancel the expanding playlist.
    	if (this.expander!=null  && (this.expander.isRunning() || this.expander.isPending())){
    		// Shutdown expansion.
    		this.expander.cancel();    		
    	}
		
		// It will clean up all resources.
		super.onDestroy();
    } // onDestroy
	
	/**
	 * Reads the intent which contains an action and (possibly) params and takes action
	 * accordingly.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if ("com.brirenex.laguikon.Audio542575.PlaylistManager.action.LOAD".equals(action)){
				// The status is written before the filename is checked, so readers see LOADING
				// even for a request that will fail.
				setStatus(PlaylistStatus.LOADING);

	    		String filename 					= intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
					long maxAgeMilliSecs 			= intent.getLongExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);								
	        	
				if (filename==null || "".equals(filename)){
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename,null);
				} else {
					// Proceed with normal loading.
					// loadPlaylist will do the job of reading the playlist.
					Playlist result = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (this.cancelled || (this.loader!=null && this.loader.isCancelled()) ||
						(this.expander!=null && this.expander.isCancelled())){
						// Broadcast cancelled error.
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename,null);
					} else if (result!=null){
						// Playlist loaded, the UI must be made aware if it is required, that is 
						// if the UI thread does recognise the playlistId.
						if (result!=null){
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction("com.brirenex.laguikon.Audio542575.PlaylistManager.broadcast.PLAYLIST_LOADED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Record current playlist
							Audio542575_PlaylistManager.currentPlaylist = result;
				            broadcastIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", filename);
				            broadcastIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID", result.id);
				            this.broadcastManager.sendBroadcast(broadcastIntent);
						}						
					} else{
						// Not loaded...maybe for that reason.
			            Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction("com.brirenex.laguikon.Audio542575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	// The status tells receivers why nothing loaded, for example STALE or
			        	// NOT_FOUND as set in loadPlaylist.
			        	broadcastIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS", this.status.name());
			        	broadcastIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", filename);
			            this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
	        } else if ("com.brirenex.laguikon.Audio542575.PlaylistManager.action.EXPAND".equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio542575_PlaylistManager.currentPlaylist;
				// EXPAND works only on a playlist already set by LOAD, EXPAND or
				// setCurrentPlaylist.
				if (playlist==null){
					// Nothing to expand.
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null,null);
		    		return;
				}
				
				String playlistId = playlist.id;
				Playlist result = null;
			// Params:
				int filesResId = intent.getIntExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    		int trackTypesResId = intent.getIntExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME");
				boolean save=false;
				// A null filename passes this test, so save can be true with no name; savePlaylist
				// then reports ERROR_SAVING.
				if (!"".equals(filename))
					save = intent.getBooleanExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// The flag is set by CANCEL in onStartCommand and stays set until that intent
				// reaches onHandleIntent.
				if (this.cancelled)
				{
					// Broadcast cancelled error.
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null,playlist.id);
		    		return;
				}
				else if (playlist!=null){
					// Expand the playlist.
					Resources res 		= getResources();
					if (res!=null){
				        // Creates the object in charge of the expansion.
						this.expander = new PlaylistExpander(playlist.id,playlist.name);
						
						if (this.expander!=null){
						// Reads the string arrays from the res/values/....xml file.
						    String[] files = res.getStringArray(filesResId);
						    String[] titles = res.getStringArray(titlesResId);
						    String[] descrs = res.getStringArray(descriptionsResId);
						    String[] trackTypes = res.getStringArray(trackTypesResId);
					// Expand the current playlist with the info available in the string arrays.
							this.expander.description = playlist.description;
							this.expander.copyright = playlist.copyright;
							this.expander.author = playlist.author;
							this.expander.version = playlist.version;
							
			        		// Expansion runs synchronously on the worker thread; getResult is read
			        		// right after expand returns.
			        		result = this.expander.expand(files,titles,descrs,trackTypes).build(); // PlaylistExpander result																					
						}
					}
				}
			
				// A cancelled expansion counts as cancelled even if a result exists.
				if (this.expander!=null && this.expander.isCancelled()){
					// Broadcast cancelled error.
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null,playlistId);
				} else{
					// Playlist expanded, the UI must be made aware if it is required, that is 
					// if the UI thread does recognise the playlistId.
					if (result!=null){
						setStatus(PlaylistStatus.EXPANDED);
						// Let AudioService know about the expanded playlist. 
						AudioService.onPlaylistExpanded(result);
						if (result!=null){
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction("com.brirenex.laguikon.Audio542575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Record current playlist
							Audio542575_PlaylistManager.currentPlaylist = result;
				            broadcastIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID", result.id);
				            this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (save){
							// The save runs only after the EXPANDED broadcast, so receivers see
							// EXPANDED first and then SAVED or an error.
							savePlaylist(result,filename);
						} // if save
					} else{
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null,playlistId);
					}
				}
	        } else if ("com.brirenex.laguikon.Audio542575.PlaylistManager.action.SAVE".equals(action)){
				// savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio542575_PlaylistManager.currentPlaylist,intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME"));
	        } else if ("com.brirenex.laguikon.Audio542575.PlaylistManager.action.CANCEL".equals(action)){
	        	// Cancelling is handled in onStartCommand; the requests after it run.
	        	this.cancelled = false;
	        	this.expander = null;
	        }
	    }
	}	
	
    /**
     * Process initial intent and reads options contained in it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	if (intent!=null){
	        // CANCEL is handled here on the main thread because a queued request would only run
	        // after the current work has finished.
	        if ("com.brirenex.laguikon.Audio542575.PlaylistManager.action.CANCEL".equals(intent.getAction())){
	    		// Set the cancelled flag, so that no broadcast is sent.
	        	this.cancelled = true;
	          	// Cancel the loading playlist.
	        	if (this.loader!=null)
	        		this.loader.state = PlaylistLoader.LoadState.CANCELLED;
	        	
            	// Cancel the expanding playlist.
            	if (this.expander!=null)
            		this.expander.cancel();    		
	        }
    	}
    	// The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
    	// clears the flag.
    	return super.onStartCommand(intent, flags, startId);
    } // onStartCommand

	////////////////////////////////////////////////////////////////////////////////
	// End of onHandleIntent
	////////////////////////////////////////////////////////////////////////////////
	
	// Returns a Playlist containing the playlist data from the file.
    private Playlist loadPlaylist(final String filename,long maxAgeMilliSecs) {
        Playlist result = null;
        
        // Loads a playlist synchronously.  PlaylistLoader is a nested class inside Playlist.
    	this.loader = new PlaylistLoader();
    	if (this.loader!=null){
        	try {
	        	// The time is taken before loading, so a slow load does not add to the measured
	        	// age.
	        	long now = System.currentTimeMillis();
	        	this.loader.load(this,filename);
	        	if (this.loader.isCancelled() || this.loader.hasFailed()){
	        		// If it was cancelled or has failed, result will be null.
	        		if (this.loader.hasFailed())
	        			setStatus(PlaylistStatus.ERROR_LOADING);
	        	} else {
		        	// Example: a maximum age of 86400000 with a file last modified 90000000 ms ago
		        	// gives STALE; a future modification time, a negative difference, is also
		        	// STALE.
		        	long difference = now - this.loader.timestamp;
		        	// With maxAgeMilliSecs of 0 or less, any age is accepted.
		        	if (maxAgeMilliSecs>0 && (difference < 0 || difference>maxAgeMilliSecs)){
		        		setStatus(PlaylistStatus.STALE);
		        	} else {
			        	result = this.loader.createPlaylist(this);			
						setStatus(PlaylistStatus.FRESH);
			        	// Let AudioService know about the loaded playlist. 
			        	AudioService.onPlaylistLoaded(result);
		        	}
	        	}
			} catch (FileNotFoundException e) {
	    		// This handler must stay before the IOException one because FileNotFoundException
	    		// is a subclass of it.
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
	    		e.printStackTrace();

	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return result;
    } // loadPlaylist  
    
    /**
     * Sets the internal status and sets the status in disk.
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
    	// The field is kept in memory for broadcasts, and the preference is kept for the static
    	// status checks.
    	this.status = status;
    	putStatus("STATUS",status);
    }
    
    /**
     * Value is tracked down to disk.
     * @param key
     * @param value
     */
    private void putStatus(String key,PlaylistStatus value) {
    	SharedPreferences sp = getSharedPreferences("com.brirenex.laguikon.Audio542575.PlaylistManager", Context.MODE_PRIVATE);
    	if (sp!=null){		            	
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor!=null){
                editor.putString(key, value.name());
                // commit writes synchronously; that is acceptable here because it runs on the
                // worker thread.
                editor.commit(); 			    				            		
            } // if editor not null
    	} // if SP not null
    } // putStatus
    
    private void broadcastPlaylistSaved(String filename){
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brirenex.laguikon.Audio542575.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME",filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);	        		
    } // broadcastPlaylistSaved
    
    
    /**
     * Broadcasts loading/saving/expanding errors. 
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename,String playlistId){
		// Playlist loading error case.  Broadcast the error.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brirenex.laguikon.Audio542575.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status name lets receivers tell loading, saving, expanding and cancellation errors
    	// apart.
    	broadcastIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS", this.status.name());
    	if (filename!=null)
    		broadcastIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", filename);
    	if (playlistId!=null)
    		broadcastIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(broadcastIntent);		    		

    } // broadcastError    	   
}
