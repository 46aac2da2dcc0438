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
 * Runs one intent at a time on a worker thread. The last status is kept both in a field and in
 * private shared preferences, so other components can read it through the static helpers without
 * binding.
 */
public class Audio542523_PlaylistManager extends IntentService {
	// Action taken to load a playlist.  The extras are:
	// 		EXTRA_FILENAME: The name of the file that the playlist is
	//			to be loaded from.
	//		EXTRA_MAX_AGE_MILLISECS: If positive and the playlist file is older
	//			than the specified number of milliseconds from the current time,
	//			then the file will be assumed stale.  The file will not be loaded
	//			and an appropriate broadcast will be sent.
	static final public String ACTION_LOAD =
			"com.brirenex.laguikon.Audio542523.PlaylistManager.action.LOAD";
	// Action taken to expand the current playlist.  The extras are:
	// 		EXTRA_FILES_RES_ID: Resource ID of the array of entry files.
	//		EXTRA_TITLES_RES_ID: Resource ID of the array of entry titles.
	//		EXTRA_DESCRIPTIONS_RES_ID: Resource ID of the array of entry
	//			descriptions.
	//		EXTRA_TRACK_TYPES_RES_ID: Resource ID of the array of track types.
	//		EXTRA_SAVE_AFTER_EXPANDING: If this is true, the expanded playlist
	//			will be saved to EXTRA_FILENAME.
	static final public String ACTION_EXPAND =
			"com.brirenex.laguikon.Audio542523.PlaylistManager.action.EXPAND";
	// Action taken to save the current playlist.  The extras are:
	//		EXTRA_FILENAME: The name of the file that the playlist
	//			is to be saved to.
	static final public String ACTION_SAVE =
			"com.brirenex.laguikon.Audio542523.PlaylistManager.action.SAVE";
	// Action taken to cancel any operation this service's instance may be
	// performing and to shut down.  There are no extras.
	static final public String ACTION_CANCEL =
			"com.brirenex.laguikon.Audio542523.PlaylistManager.action.CANCEL";
	// Broadcast action sent when a playlist has been loaded.  The extras are
	// EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
	static final public String BROADCAST_PLAYLIST_LOADED =
			"com.brirenex.laguikon.Audio542523.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Broadcast action sent when a playlist was not loaded.  The extras are
	// EXTRA_STATUS and EXTRA_FILENAME.
	static final public String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.brirenex.laguikon.Audio542523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Filename argument with playlist actions.  For loading a playlist, it is
	// the filename of the file to read the serialized playlist from.  For
	// saving a playlist, it's the name of the file to store the playlist in.
	static final public String EXTRA_FILENAME =
			"com.brirenex.laguikon.PlaylistManager.extra.FILENAME";
	// Resource IDs of the string arrays used by ACTION_EXPAND.
	static final public String EXTRA_FILES_RES_ID =
			"com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID";
	static final public String EXTRA_TITLES_RES_ID =
			"com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID";
	static final public String EXTRA_DESCRIPTIONS_RES_ID =
			"com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final public String EXTRA_TRACK_TYPES_RES_ID =
			"com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Time, in milliseconds, for the PlaylistManager to treat the specified playlist
	// as fresh.  The default is 60 * 60 * 24 * 1000 == 24 hours.
	static final public String EXTRA_MAX_AGE_MILLISECS =
			"com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// If after successfully expanding the playlist, you wish to save
	// the expanded version to EXTRA_FILENAME, set this.
	static final public String EXTRA_SAVE_AFTER_EXPANDING =
			"com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Name of the status the service had when the broadcast was sent.
	static final public String EXTRA_STATUS =
			"com.brirenex.laguikon.PlaylistManager.extra.STATUS";
	// Identifier of the playlist a broadcast refers to.
	static final public String EXTRA_PLAYLIST_ID =
			"com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID";
	// Broadcast action sent when a save completes.  The extra is
	// EXTRA_FILENAME with the name of the file the playlist was just saved to.
	static final public String BROADCAST_PLAYLIST_SAVED =
			"com.brirenex.laguikon.Audio542523.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Broadcast action sent when the playlist has been expanded.  The extra
	// is EXTRA_PLAYLIST_ID of the expanded playlist.
	static final public String BROADCAST_PLAYLIST_EXPANDED =
			"com.brirenex.laguikon.Audio542523.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Broadcast action sent when an operation fails or is cancelled.  The
	// extras are EXTRA_STATUS and, where known, EXTRA_FILENAME or
	// EXTRA_PLAYLIST_ID.
	static final public String BROADCAST_ERROR =
			"com.brirenex.laguikon.Audio542523.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so the playlist survives between service instances and is shared with code that
	 * calls getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these tasks
	 * while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, this stays true until the CANCEL intent itself is handled, so every load or expand
	 * queued before it reports as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status =
			PlaylistStatus.UNKNOWN;
	public Audio542523_PlaylistManager() {
		super("Audio542523_PlaylistManager");
	}

	/**
	 * Returns null unless the file loads and is fresh. The reason is recorded through setStatus
	 * rather than returned.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before the load, so the time spent reading does not count toward the
				// file's age.
				final long timestamp = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() &&
						!loader.hasFailed()){
					final long ageMillisecs =
							timestamp - loader.timestamp;
					// A positive maximum age marks older files as stale.
					if (maxAgeMillisecs > 0 &&
								(ageMillisecs < 0 ||
								ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static private String getPreferenceName() {
		return "com.brirenex.laguikon.Audio542523.PlaylistManager";
	}

	/**
	 * Reads the status that the worker thread last wrote. It falls back to UNKNOWN when nothing
	 * has been stored yet. A stored name that is not a constant throws from valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences =
				context.getSharedPreferences(
						getPreferenceName(),
						Context.MODE_PRIVATE);
		if(preferences != null &&
				preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static public String getPreferenceNamePrefix() {
		return "com.brirenex.laguikon.Audio542523.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name takes the error path. Only an IOException is caught,
	 * so any other failure during save ends the intent.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean wrote = false;
		if(playlist != null && fileName != null &&
				!"".equals(fileName)){
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			} else {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					wrote = true;
				} catch(IOException e) {
					e.printStackTrace();
					wrote = false;
				}
			}
		}
		if(!wrote) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The field and the stored value change together. broadcastError reads the field, so the
	 * status must be set before that call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(
			String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(
			String key,
			PlaylistStatus status) {
		final SharedPreferences preferences =
				getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE);
		if(preferences != null) {
			final SharedPreferences.Editor editor =
					preferences.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call from another component sees the
				// new value straight away.
				editor.commit();
			}
		}
	}

	/**
	 * Either name may be null, and each extra is added only when it is present.
	 */
	private void broadcastError(
			String fileName,
			String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Intent createLoadIntent(
			Context context,
			String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio542523_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 turns off the staleness check, so intents from here always load the
		// file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(
			ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(
			ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here, and also as saving in isSaving.
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(
			ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager =
				LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a loader that is still pending or running (unless saving)
		// and any unfinished expansion.
		if(status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() ||
				loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null &&
				(expander.isPending() ||
				expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// This is called by the worker thread with the Intent specified
	// as a parameter.  We check the action for a match.
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {  // Equals actually can handle null
				setStatus(PlaylistStatus.LOADING);
				final String fileName =
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Set by a cancel that arrived on the main thread while this load was running.
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if ((loader != null &&
							loader.isCancelled())||
							(expander != null &&
							expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(
									EXTRA_FILENAME, fileName);
							broadcast.putExtra(
									EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final String playlistId;
				// Copied once so the expansion works on one snapshot, even if currentPlaylist is
				// replaced meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if(sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					playlist = null;
					// Missing ids default to 0, and getStringArray throws for resource id 0.
					final int mirrorsResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracksTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFileName =
							intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, and savePlaylist then reports it as a
					// save error.
					final boolean saveAfterExpanding =
							!"".equals(saveFileName) &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if(sourcePlaylist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							expander =
									new Playlist.PlaylistExpander(
											sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								final String[] mirrors =
										resources.getStringArray(mirrorsResId);
								final String[] titles =
										resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
										resources.getStringArray(tracksTypesResId);
								expander.description = sourcePlaylist.description;
								expander.key = sourcePlaylist.name;
								expander.author =
										sourcePlaylist.author;
								expander.website =
										sourcePlaylist.website;
								playlist = expander.expand(
										mirrors,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}
					// Checked after expand returns, because a cancel can reach the expander during
					// the expansion.
					if ( expander != null &&
							expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if(playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before any save,
								// so a later ACTION_SAVE writes the expanded version.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							if(saveAfterExpanding) {
								savePlaylist(playlist, saveFileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName =
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if(ACTION_CANCEL.equals(action)) {
				// The requests after the cancel run.
				cancelled = false;
				expander = null;
			}
		}
	}

	@Override
	public int onStartCommand(
			Intent intent,
			int flags,
			int startId) {
		// Cancellation is handled here rather than in onHandleIntent so that
		// it takes effect while another intent is being worked on.
		if(intent != null &&
				ACTION_CANCEL.equals(intent.getAction())){
			// Cancel whatever it's currently doing.
			cancelled = true;
			if(loader != null){
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static String getPrefix() { return "com.brirenex.laguikon.Audio542523.PlaylistManager."; }
}
