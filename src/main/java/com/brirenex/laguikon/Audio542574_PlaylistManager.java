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
 * IntentService handling LOAD, EXPAND and SAVE one at a time on its worker thread, reporting
 * through local broadcasts and a persisted status. CANCEL is handled on the main thread in
 * onStartCommand, so it can reach a job already running.
 */
public class Audio542574_PlaylistManager extends IntentService {

	// =========== playlist management and manipulation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and write to these
	 * while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Reset to false only when the CANCEL intent reaches onHandleIntent, so every LOAD or EXPAND
	 * queued before it ends as cancelled.
	 */
	private volatile boolean cancelled;
	// last loaded or expanded playlist, shared with the activities
	private static Playlist sharedPlaylist = null;
	
	// broadcast messages
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio542574_PlaylistManager() {
		// names the worker thread
		super("Audio542574_PlaylistManager");
	}

	/**
	 * The intent passes a max age of 0, which turns the age check off, so the saved playlist loads
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		// The action string must match the LOAD check in onHandleIntent exactly, or the intent is
		// silently ignored.
		Intent loadIntent = new Intent("com.brirenex.laguikon.Audio542574."
				+ "PlaylistManager.action.LOAD", null, context,
				Audio542574_PlaylistManager.class);
		loadIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra."
				+ "FILENAME", filename);
		// 0 = no age limit
		loadIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra."
				+ "MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * @param filename
	 *            file to load the playlist from
	 * @param maxAgeMillis
	 *            maximum age of the saved playlist; 0 or less = no limit
	 * @return null if unable to load playlist (e.g. because it's too old to be
	 *         loaded)
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// assumes that filename is not null/empty
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// clock time (wall clock time)
				final long now = System.currentTimeMillis();
				// The time is taken before reading, so a slow read does not add to the computed
				// age.
				loader.load(this, filename);
				
				if (!loader.isCancelled() && (!loader.hasFailed()) ) {
					// Example: saved at 1000 with now at 5000 gives an age of 4000 ms, which loads
					// only if maxAgeMillis is 0 or less, or at least 4000.
					final long PLAYLIST_AGE = now - loader.timestamp;
					
					// with an age limit, a negative age (clock set back) or an
					// age above maxAgeMillis makes the playlist stale
					if (maxAgeMillis <= 0 || PLAYLIST_AGE >= 0
							&& PLAYLIST_AGE <= maxAgeMillis) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service hears about the playlist before sharedPlaylist is set
						// and the broadcast goes out in handleActionLoad.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// playlist is too stale to load
						setStatus(PlaylistStatus.STALE);
						
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				 e.printStackTrace();
				 setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null also when the loader was cancelled, and then the status stays LOADING, or failed
		// without an exception, which sets ERROR_LOADING.
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so other components can query it without binding to
	 * the service. A stored name that is not a PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = cw.getSharedPreferences(
				"com.brirenex.laguikon.Audio542574.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (null != sharedPrefs && sharedPrefs.contains("STATUS")) {
			String sStatus = sharedPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(sStatus);
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return "com.brirenex.laguikon.Audio542574.PlaylistManager.";
	}

	// the following methods pass the playlist between service and activities
	static void setSharedPlaylist(Playlist playlist) {
		Audio542574_PlaylistManager.sharedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		String playlist_id = null;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, playlist_id);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// let loader contain the provided playlist
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (null != loader) {
			try {
				loader.save(  this, filename );
				
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				
			} catch( IOException e ) {
				 e.printStackTrace();
			}
		}
		// Reached with SAVED only when save did not throw; an IOException leaves the status at
		// SAVING, which is reported here as an error.
		if( status != PlaylistStatus.SAVED ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, playlist_id);
		}
		
	}
	
	/**
	 * Persisted on every change so getStatus from other components sees the current state.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus( "STATUS", newStatus );
	}

	static Playlist getSharedPlaylist() {
		return Audio542574_PlaylistManager.sharedPlaylist;
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcast = new Intent();
		broadcast
				.setAction("com.brirenex.laguikon.Audio542574.PlaylistManager.broadcast"
						+ ".PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
				"com.brirenex.laguikon.PlaylistManager.extra.FILENAME",
				filename);
		// send broadcast
		broadcastManager.sendBroadcast(broadcast);
	}
	
	// general "error" notification to listeners
	private void broadcastError(final String filename,
			final String playlist_id) {
		Intent broadcast = new Intent();
		broadcast
				.setAction("com.brirenex.laguikon.Audio542574.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
				"com.brirenex.laguikon.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null) {
			broadcast.putExtra(
					"com.brirenex.laguikon.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlist_id != null) {
			broadcast.putExtra(
					"com.brirenex.laguikon.PlaylistManager.extra."
							+ "PLAYLIST_ID", playlist_id);
		}
		// send broadcast
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatus(final String variableName,
			final PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.brirenex.laguikon.Audio542574.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (null != sharedPrefs) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (null != prefsEditor) {
				prefsEditor.putString(variableName, status.name());
				// commit writes synchronously, so the new status is on disk before the next
				// broadcast goes out.
				prefsEditor.commit();
			}
		}
	}

	// =========== BEGIN methods that allow monitoring of this service

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	// =========== END methods that allow monitoring of this service

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel loader and expander
		if (PlaylistStatus.SAVING != this.status
				&& null != loader
				&& (loader.isPending() || loader.isRunning())) {
			// A running save is not cancelled, so the playlist file is not left half written.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (null != expander
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The default max age below applies only when the extra is missing: 24 * 3600 * 1000 =
			// 86,400,000 ms, one day.
			if (("com.brirenex.laguikon.Audio542574.PlaylistManager.action"
					+ ".LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent
						.getStringExtra("com.brirenex.laguikon.PlaylistManager"
								+ ".extra.FILENAME");
				// maximum playlist age
				final long MAX_PLAYLIST_AGE = intent
						.getLongExtra(
								"com.brirenex.laguikon.PlaylistManager"
										+ ".extra.MAX_AGE_MILLISECS",
								24 * 3600 * 1000); // default
													// MAX_PLAYLIST_AGE
				handleActionLoad(filename,
						MAX_PLAYLIST_AGE);
			} 
			else if (("com.brirenex.laguikon.Audio542574.PlaylistManager.action"
					+ ".EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				if (null == sharedPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// A missing extra gives resource id 0, and getStringArray(0) throws
				// Resources.NotFoundException on the worker thread.
				final int FILES_RES_ID = intent
						.getIntExtra(
								"com.brirenex.laguikon.PlaylistManager"
										+ ".extra.FILES_RES_ID", 0);
				final int TITLES_RES_ID = intent
						.getIntExtra(
								"com.brirenex.laguikon.PlaylistManager"
										+ ".extra.TITLES_RES_ID", 0);
				final int DESCRIPTIONS_RES_ID = intent
						.getIntExtra(
								"com.brirenex.laguikon.PlaylistManager"
										+ ".extra.DESCRIPTIONS_RES_ID", 0);
				final int TRACK_TYPES_RES_ID = intent
						.getIntExtra(
								"com.brirenex.laguikon.PlaylistManager"
										+ ".extra.TRACK_TYPES_RES_ID", 0);

				// optional file to save the expanded playlist to
				final String filename = intent.getStringExtra(
						"com.brirenex.laguikon.PlaylistManager.extra.FILENAME");

				// saving needs both the flag and a non-empty filename
				final boolean SAVE_AFTER_EXPANDING = intent
						.getBooleanExtra(
								"com.brirenex.laguikon.PlaylistManager"
										+ ".extra.SAVE_AFTER_EXPANDING",
										false)
						&& (!"".equals(filename));

				// Taken before expansion because sharedPlaylist is replaced with the expanded
				// playlist further down.
				String owner_id = sharedPlaylist.id;

				Playlist expandedPlaylist = null;
				
				if( this.cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sharedPlaylist.id);
					return;
				}
				// expand the shared playlist
				else if (null != sharedPlaylist) {
					Resources resources = getResources();
					if (null != resources) {
						this.expander = new Playlist.PlaylistExpander( sharedPlaylist.id,
								sharedPlaylist.name );
						
						if( null != this.expander ) {
							String s_urls[] = resources
											.getStringArray(FILES_RES_ID);
	
							String s_titles[] = resources
										.getStringArray(TITLES_RES_ID);
	
							String s_descriptions[] = resources
									.getStringArray(DESCRIPTIONS_RES_ID);
							
	
							String s_track_types[] = resources
									.getStringArray(TRACK_TYPES_RES_ID);
							
	
							this.expander.description = sharedPlaylist.description;
							this.expander.copyright = sharedPlaylist.copyright;
							
							this.expander.author = sharedPlaylist.author;
							this.expander.version = sharedPlaylist.version;
							
							expandedPlaylist = this.expander.expand(s_urls,
									s_titles, s_descriptions,
									s_track_types).build();
						}
					}
				}
				
				// a cancelled expansion is reported as such, whatever the result
				if ((null != this.expander) && (this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, owner_id);
				} else if (null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// notify the audio service
					AudioService.onPlaylistExpanded(expandedPlaylist);
								
					// send expanded sharedPlaylist to activities
					if (null != expandedPlaylist) {
						Intent broadcast = new Intent();
						broadcast
								.setAction("com.brirenex.laguikon.Audio542574.PlaylistManager.broadcast"
										+ ".PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setSharedPlaylist(expandedPlaylist);
						broadcast.putExtra("com.brirenex.laguikon.PlaylistManager.extra."
										+ "PLAYLIST_ID", expandedPlaylist.id);
						// send broadcast
						broadcastManager.sendBroadcast(broadcast);
					}

					// A null filename passes the empty-string test, and savePlaylist then reports
					// ERROR_SAVING.
					if (SAVE_AFTER_EXPANDING) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, owner_id);
				}
			} 
			else if (("com.brirenex.laguikon.Audio542574.PlaylistManager"
					+ ".action.SAVE").equals(action)) {
				// SAVING is set here so monitors see it at once; savePlaylist sets it again.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent
						.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra."
								+ "FILENAME");
				savePlaylist(sharedPlaylist, filename);
			}
			else if (("com.brirenex.laguikon.Audio542574.PlaylistManager"
					+ ".action.CANCEL").equals(action)) {
				    // let onStartCommand() handle it; the requests after it run
				    cancelled = false;
				    expander = null;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if( ("com.brirenex.laguikon.Audio542574.PlaylistManager.action"
					+ ".CANCEL").equals( intent.getAction() ) ) {
				// cancel loading or expansion, if so requested
				cancelled = true;
				
				// CANCEL is handled here and not in onHandleIntent, because the worker thread is
				// busy with the job being cancelled; setting state and calling cancel reach the
				// running loader or expander.
				if( null != loader )
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if( null != expander )
					expander.cancel();
			}
				
		}
		
		// The super call still queues CANCEL, and onHandleIntent clears the flag.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handle action LOAD on the worker thread with the provided parameters.
	 */
	private void handleActionLoad(final String filename, final long MAX_PLAYLIST_AGE ) {
		if( null == filename || "".equals(filename) ) { 
			setStatus(PlaylistStatus.ERROR_LOADING);
			// update activities
			broadcastError(filename, null);
			
			return;
		}
		
		Playlist lPlaylist = this.loadPlaylist(filename, MAX_PLAYLIST_AGE);

		// loading was cancelled by the user
		if (true == cancelled || (null != loader && loader.isCancelled()) || (null != this.expander && this.expander.isCancelled()) ) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);

			// update activities
			broadcastError(filename, null);
		} else if (null != lPlaylist) {
			// Service updates via broadcast messages
			if (null != lPlaylist) {
				Intent broadcast = new Intent();
				broadcast
						.setAction("com.brirenex.laguikon.Audio542574.PlaylistManager.broadcast"
								+ ".PLAYLIST_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// share the loaded playlist
				setSharedPlaylist(lPlaylist);
				// the file the playlist was loaded from
				broadcast.putExtra(
						"com.brirenex.laguikon.PlaylistManager.extra." + "FILENAME", filename);
				broadcast.putExtra("com.brirenex.laguikon.PlaylistManager.extra."
								+ "PLAYLIST_ID", lPlaylist.id);
				// send broadcast
				broadcastManager.sendBroadcast(broadcast);
			}
		} else {// report that playlist could not be loaded
			// send broadcast that playlist was NOT loaded
			Intent broadcast = new Intent();
			broadcast
					.setAction("com.brirenex.laguikon.Audio542574.PlaylistManager.broadcast"
							+ ".PLAYLIST_NOT_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Carries why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
			broadcast.putExtra("com.brirenex.laguikon.PlaylistManager.extra."
							+ "STATUS", this.status.name());
			broadcast.putExtra("com.brirenex.laguikon.PlaylistManager.extra." + "FILENAME", filename);
			// send broadcast
			broadcastManager.sendBroadcast(broadcast);
		}
	}

}
