/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. Each outcome goes out as a local broadcast, and a status name is written to shared
 * preferences so other components can read it through the static helpers. The static
 * currentPlaylist is the shared state: LOAD sets it, EXPAND reads and replaces it, and SAVE writes
 * it out. A cancel works in two steps. onStartCommand, on the main thread, sets the flag and
 * cancels the running loader or expander at once. Later the same cancel intent reaches
 * onHandleIntent, which clears the flag so the requests after it can run.
 */
package com.brirenex.laguikon;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542573_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names share this prefix, and getActionPrefix exposes it so receivers
	 * can match on it. The extras and the preferences file use their own, different names.
	 */
	private static final String ACTION_PREFIX = "com.brirenex.laguikon.Audio542573.PlaylistManager.";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.brirenex.laguikon.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.brirenex.laguikon.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.brirenex.laguikon.PlaylistManager.extra.STATUS";

	static final String PLAYLIST_MANAGER_PREFS = "com.brirenex.laguikon.Audio542573.PlaylistManager";
	static final String PLAYLIST_STATUS_PREF = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Kept static so the playlist is still there after the service stops once its queue is empty.
	 * It stays null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError sends this value, so it has to be set
	 * first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Held in fields so onStartCommand and onDestroy can cancel the running job from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio542573_PlaylistManager() {
		super("Audio542573_PlaylistManager");
	}

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio542573_PlaylistManager.class);

		intent.putExtra(Audio542573_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so loads made from this
		// intent never come back STALE.
		intent.putExtra(Audio542573_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or is not found. In the cancelled
	 * case no status is set here; the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
			return null;
		}
		try {
			// Taken before loading, so the age counts from when the request started.
			long now = System.currentTimeMillis();
			
			loader.load(this, filename);
					
			if (loader.isCancelled()) return playlist;
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			// Example: a max age of 86,400,000 and a timestamp 90,000,000 ms before now gives
			// STALE. A timestamp in the future gives a negative age, which is also STALE.
			long age = now - loader.timestamp;
			if (0 < maxAgeMilliSecs) {
				if ((age < 0) || (age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService hears about the playlist here, before onHandleIntent stores it in
			// currentPlaylist and broadcasts.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works without a running instance. It returns UNKNOWN when
	 * nothing is stored; Enum.valueOf throws on a stored name that no constant matches.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = ctx.getSharedPreferences(Audio542573_PlaylistManager.PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (!(null == settings)) {
			if (settings.contains(Audio542573_PlaylistManager.PLAYLIST_STATUS_PREF)) {
				status = PlaylistStatus.valueOf(settings.getString(Audio542573_PlaylistManager.PLAYLIST_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio542573_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null or empty filename skips the loader and goes straight to ERROR_SAVING plus an
		// error broadcast.
		if ((null != playlistToSave) && (null != filename) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so a cancel arriving now targets this save loader.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
						
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}

	/**
	 * Keeps the field and the stored preference in step; the static queries only ever see the
	 * stored copy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PLAYLIST_STATUS_PREF, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (!(null == settings)) {
			SharedPreferences.Editor editor = settings.edit();
			if (!(null == editor)) {
				editor.putString(key, status.name());
				// commit writes before it returns, so another component that queries right after
				// this call sees the new status.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so each caller sets the status before calling. A null
	 * filename or id is simply left out of the broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These static checks go to shared preferences rather than the instance field, so they work
	 * from any component.
	 */
	static boolean isExpanding(ContextWrapper service) {
		return PlaylistStatus.EXPANDING == getStatus(service);
	}

	static boolean isLoadingOrExpanding(ContextWrapper service) {
		PlaylistStatus status = getStatus(service);
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}

	static boolean isSavingOrExpanding(ContextWrapper service) {
		PlaylistStatus status = getStatus(service);
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must be set before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The check is skipped while the status is SAVING, so a loader that is writing a file is
		// not marked cancelled.
		if ((PlaylistStatus.SAVING != status) && (null != loader) && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ((null != expander) && (expander.isRunning() || expander.isPending())) expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A day in milliseconds applies only when the extra is missing; createLoadIntent
				// always sends 0.
				final long maxAgeMilliSecs = intent.getLongExtra(Audio542573_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

				if ((null != filename) && (!("").equals(filename))) {
			        Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
			        // Cancellation takes priority: the flag, a cancelled loader or a cancelled
			        // expander turns any result into CANCELLED_LOADING.
			        if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != this.expander) && (this.expander.isCancelled()))) {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(filename, null);
			        } else if (null != loadedPlaylist) {
			        	if (null != loadedPlaylist) {
				            Intent loadedIntent = new Intent();
				            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            
				            // Stored before the broadcast, so receivers that call
				            // getCurrentPlaylist get the new playlist.
				            Audio542573_PlaylistManager.currentPlaylist = loadedPlaylist;
				            loadedIntent.putExtra(EXTRA_FILENAME, filename);
				            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				            broadcastManager.sendBroadcast(loadedIntent);
			        	}
			        } else {
			            Intent notLoadedIntent = new Intent();
			            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            
			            // Status here is whatever loadPlaylist set: STALE, NOT_FOUND or
			            // ERROR_LOADING.
			            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			            broadcastManager.sendBroadcast(notLoadedIntent);
			        }
		        } else {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
		        }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// The shared static is read only once, so the rest of this branch works on a
				// single playlist.
				Playlist playlistToExpand = currentPlaylist;
				if (null == playlistToExpand) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistToExpandId = playlistToExpand.id;
				// These ids default to 0, which names no resource, so getStringArray would throw;
				// callers must supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(Audio542573_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (null != playlistToExpand) {
					Resources resources = getResources();
					if (null != resources) {
						this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (null != this.expander) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// The expander's constructor takes only the id and name, so the other
							// metadata is copied across here.
							this.expander.description = playlistToExpand.description;
							this.expander.title = playlistToExpand.title;
							this.expander.author = playlistToExpand.author;
							this.expander.version = playlistToExpand.version;
							// The four arrays are read in parallel to build the new track list.
							newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled expander wins over any playlist it built.
				if ((null != this.expander) && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpandId);
				} else if (null != newPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before currentPlaylist is replaced and the broadcast
					// goes out.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (null != newPlaylist) {
			            Intent playlistExpandedIntent = new Intent();
			            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            
			            if (null != newPlaylist) {
				            Audio542573_PlaylistManager.currentPlaylist = newPlaylist;
				            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			            }
			            broadcastManager.sendBroadcast(playlistExpandedIntent);
			        }
					// The save runs inside this same intent. The status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING, and a second broadcast follows the
					// expanded one.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToExpandId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last LOAD or EXPAND left in the static, since the queue runs
				// intents in order.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand(); the requests after it run
				cancelled = false;
				// Clearing the expander keeps a later LOAD's cancellation check from seeing this
				// cancelled expander.
				expander = null;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent is delivered, before the queue
		// reaches it, so the job that is running now gets interrupted.
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
				// The loader is cancelled by setting its state field directly.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
		}
		// The cancel intent is still queued, and onHandleIntent clears the flag for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
