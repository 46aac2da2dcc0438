/*
 * Screen that lists an audio playlist with transport controls. It binds in onStart to AudioService
 * for playback and to AudioCacheService for cached downloads, and unbinds in onStop. The playlist
 * is either built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio542562_PlaylistManager, whose local broadcasts replace the playlist and hand it to the
 * service. Service broadcasts and progressRunnable keep the seek bar, title and play/pause buttons
 * current. Context-menu and option actions show a track-information dialog, share text, set a
 * track as a system sound after permission steps, and manage cache downloads; shuffle and repeat
 * modes persist in shared preferences.
 */
package com.brirenex.laguikon;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and it is passed three times as
 * item-click and context-menu listener to each PlaylistAdapter that refreshList creates. Playback
 * state lives in the bound AudioService, so most handlers first check that the service is plays
 * this same playlist before acting on it.
 */
public class Audio542562 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
	 * onActivityResult matches it and continues the pending set-sound request. It is kept apart
	 * from the runtime-permission request codes 1, 2 and 3.
	 */
	private static final int RC_WRITE_SETTINGS = 50;

	/**
	 * Prefix shared by the playlist manager actions and broadcasts below, so the intents this
	 * activity starts and the broadcasts its receiver filters for use one naming scheme.
	 */
	private static final String ACTION_BASE = "com.brirenex.laguikon.Audio542562";

	// Playlist manager actions
	private static final String ACTION_LOAD_PLAYLIST = ACTION_BASE + ".PlaylistManager.action.LOAD";
	/**
	 * Action of the intent built by savePlaylist; the playlist to save is handed over first
	 * through Audio542562_PlaylistManager.setCurrentPlaylist.
	 */
	private static final String ACTION_SAVE_PLAYLIST = ACTION_BASE + ".PlaylistManager.action.SAVE";
	/**
	 * Action of the intent built by expandPlaylist. The manager builds the playlist from the
	 * resource arrays passed as extras and answers with BROADCAST_PLAYLIST_EXPANDED.
	 */
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_BASE + ".PlaylistManager.action.EXPAND";
	
	/**
	 * Every broadcast name below is this prefix plus a suffix, and onStart registers the receiver
	 * for each of them.
	 */
	private static final String BROADCAST_PREFIX = ACTION_BASE + ".PlaylistManager.broadcast";

	// Playlist manager broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	/**
	 * The manager's answer when no stored playlist could be loaded; PlaylistManagerReceiver
	 * answers it by starting an expansion.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	/**
	 * On this broadcast the receiver adopts the manager's current playlist and stops the refresh
	 * animation.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	/**
	 * Carries a PlaylistStatus name in the STATUS extra. Only ERROR_EXPANDING gets an action,
	 * which stops the refresh animation.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
	 * passing the "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	private static boolean enabledFlag = true;
    // A reference to the local broadcast manager
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    
	/**
	 * -1 means the resource has not been looked up yet; onCreate resolves it once. The share
	 * actions use it to fall back to the app name when no track text is available.
	 */
	int appNameResId = -1;
    
    /**
     * Vibrant swatch color from onToolbarSwatchReady, also used as the background of the music
     * controls strip.
     */
    private int toolbarColor;
    /**
     * The pair records a set-sound request while a permission dialog, settings screen or
     * permission result is outstanding. The code is 1, 2 or 3 (ringtone, notification, alarm) and
     * the value is the playlist position. -1 in both means nothing is pending, and every exit path
     * resets both together.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy;
	 * onServiceDisconnected does not clear it, so each use checks for null and
	 * isPlayingCurrentPlaylist rather than trusting serviceBound.
	 */
	private AudioService audioService = null;
	
	/**
	 * Set when cacheConnection connects. Menu actions go through it directly when it is non-null,
	 * and otherwise send equivalent intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService = null;
	/**
	 * Guards the cache bind in onStart and the unbind in onStop, so each bindService is matched by
	 * one unbindService.
	 */
	private boolean cacheBound;
	private CacheBinding cacheServiceHolder;
	/**
	 * Cancelled and dropped in onStop so the background scan stops when the screen is no longer
	 * visible.
	 */
	private Audio542562.CacheSyncTask cacheSyncTask = null;
	private PlayerType playerType = PlayerType.STREAM;
	
	   /**
	    * Whether the options menu keeps the refresh item. It is true for expandable playlists and
	    * survives recreation through the NeedRefreshAction key.
	    */
	   private boolean needRefreshAction;
	    /**
	     * Set when a refresh animation was requested before the refresh menu item existed.
	     * onCreateOptionsMenu then starts it, and it is saved under StartProgressWhenActionReady
	     * so it survives recreation.
	     */
	    private boolean refreshAnimating;
	   
	    /**
	     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
	     * handlers compare it with the no_track string to decide whether to overwrite or clear the
	     * title.
	     */
	    private String statusText;

    // A reference to the playlist manager broadcast receiver
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    // A reference to the audio service broadcast receiver
    private AudioServiceReceiver audioServiceReceiver = null;

    /**
     * Whether or not we're currently displaying the track information dialog.
     */
    boolean showingTrackInfo;

    /**
     *  The saved track information title.
     */
    String trackInfoTitle;

    /**
     * The saved track information album.
     */
    String trackInfoAlbum;

    /**
     * The saved track information artist.
     */
    String trackInfoArtist;

    /**
     * The saved track information year.
     */
    String trackInfoYear;

    /**
     * The saved track information Shoutcast data.
     */
    String trackInfoShoutcast;

    /**
     * The saved track information description.
     */
    String trackInfoDescription;

    /**
     * Position of scrollable part of dialog.
     */
    int trackInfoScrollY;

    /**
     * Track information view.
     */
    private View trackInfoView;

    /**
     * The audio item for which track information is being fetched.
     */
    AudioItem pendingTrackItem;

    /**
     * The asynchronous task fetching track information.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The last source for which no track information was found.
     */
    volatile String lastBadHtml;

    /**
     * Decides how the playlist is managed. When true, tracks come through the playlist manager
     * (load, expand, save on stop, reload on restart); when false, onCreate builds the playlist
     * directly from the resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first track is started once both the playlist and the service are available;
     * onServiceConnected and refreshList clear it after use.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause, so it records whether
     * the current stop comes from a configuration change.
     */
    private boolean retainingInstance;

    // The current playlist
    private Playlist playlist;
    
	/**
	 * Looked up again on every refreshPlaybackUi and set to null in onStop, so a recreated layout
	 * is never written through a stale reference.
	 */
	private SeekBar seekBar;
	
	/**
	 * These text views are found lazily by their setters, and onStop drops trackTitleView so the
	 * next refresh finds it again.
	 */
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	
	/**
	 * Play and pause share one position; updatePlayPauseButtons shows one and hides the other.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
    
	/**
	 * serviceBound is true between a connection and the unbind in onStop. bindRequested stops
	 * onStart or playTrack from calling bindService again while a bind is already pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

    // The track to automatically play
    private int autoPlayTrack = -1;
    
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds, and they are
	 * checked again in onContextItemSelected before any action runs.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Controls whether the share item stays in the options menu as an always-visible action or is
	 * removed.
	 */
	private boolean shareIconEnabled = true;
	
	// The Toast message
	private Toast toast = null;
	
    /**
     * onCreate sets up both with a LinearLayoutManager; the layout manager also provides the first
     * visible row for saveListState and restoreListScroll.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
 
    /**
     * Phase of the pause blink: the next tick shows the current time when true and hides it when
     * false.
     */
    private boolean progressVisible = false;

    /**
     * Created with the activity, so posted runnables run on the main thread; dialog changes from
     * track-information callbacks go through it.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while paused
    private final BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each timer tick flips the current-time view between visible and invisible.
        // stopProgressBlink sets it back to visible, because stopping can leave it hidden.
        @Override
        public void run() {
   			// The view is found lazily and dropped in onStop, so a tick may arrive while it is
   			// null.
   			if (timeCurrentView != null) {
   				timeCurrentView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
   				progressVisible = !progressVisible;
   			}
     	   }
    });

    // The refresh menu item
    private MenuItem refreshMenuItem;
    
    /**
     * Screen rotation read from the default display at the end of onCreate.
     */
    private int lastRotation = -1;

    // Initialize the normal color
    private int normalColor = -536870913;

    // Initialize the accent tint color
    private int accentTint = -536870913;
    
    // Gets periodically called to update the UI progress bar
    private Runnable progressRunnable = new Runnable() {

    	   // Reads the position from the service and shows it. A position of -1 means there is
    	   // none, so the bar is set to -1 and the text to 0:00. The runnable only posts itself
    	   // again while the service is playing, so the loop ends by itself on pause or stop and
    	   // refreshPlaybackUi has to start it again.
    	   @Override
    	   public void run() {
    		   // Both are cleared or missing at times (onDestroy, onStop, layout without seek
    		   // bar), and then the runnable does nothing and does not reschedule.
    		   if (audioService != null && seekBar != null) {
    			   int seek = audioService.getPosition();
    			   if (seek != -1) {
    				   seekBar.setProgress(seek);
    				   setCurrentTimeText(TimeFormatter.format(seek));
    			   } else {
    				   seekBar.setProgress(seek);
    				   setCurrentTimeText("0:00");
    			   }
    			   // Repeat every second
    			   if (audioService.isPlaying()) {
    				   // Posting on the seek bar ties the callback to that view's message queue;
    				   // the next call reads a fresh position.
    				   seekBar.postDelayed(progressRunnable, 1000);
    			   }
    		   }
    	   }
    	};
    	
	/**
	 * The binder is expected to be a ServiceBinder whose serviceRef holds the AudioService. On
	 * connect the seek bar and buttons are bound, the service and activity playlists are
	 * reconciled, and any pending auto-play runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection () {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is read through serviceRef.get(), so the later steps check audioService
			// for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// Set before refreshPlaybackUi so later playTrack calls refresh the UI directly
			// instead of binding again.
			serviceBound = true;
			// Bind the seek bar to the service progress
		    refreshPlaybackUi();
		    
			// Update the progress indicator if paused
			if (audioService != null) {
				// If the service is paused on this same playlist when the activity reconnects, the
				// time display resumes blinking, matching the state the Paused broadcast would
				// have set.
				if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}
			// Reconciles the two playlists. If the service has none or an empty one, it takes the
			// activity's. If it holds an equivalent one (isSameAs), the activity adopts the
			// service's instance so later index and mode changes are seen by both sides.
			if (playlist != null && audioService != null) {
				// Get the existing playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service has no playlist, so set the current one.
					audioService.setPlaylist(playlist);
					// Index 0 and no auto-start mean handing the playlist over does not begin
					// playback; playback only starts through an explicit play intent.
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Use the service playlist to keep both in sync.
					playlist = servicePlaylist;
					// After adopting the service instance, the adapter is pointed at it too, so
					// rows show the service's current index.
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					// Refresh the list view
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					// The adapter is null when the playlist has not arrived yet (refreshList has
					// not run), and then only the field is replaced.
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// An explicit track from the launch intent wins over autoPlayPending, and both are
				// used once. For example AutoPlayTrack=3 plays row 3 and then resets the field to
				// -1 so a later reconnect does not replay it.
				if (autoPlayTrack >= 0) {
					// Start the indicated track playing
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Start the first track playing
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Update shuffle and repeat indicators
			updateShuffleIndicator(getShuffleMode());
			// The indicators are drawn from getShuffleMode and getRepeatMode, which prefer the
			// saved preferences over the playlist or service values.
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference, so code that needs
			// live playback also checks isPlayingCurrentPlaylist.
			serviceBound = false;
		}
		
	};
	   /**
	    * Connection to AudioCacheService. On connect it points the service at the shared cache
	    * file and passes the per-activity file name to mergeAndDelete.
	    */
	   private ServiceConnection cacheConnection = new ServiceConnection() {

		      @Override
		      public void onServiceConnected(final ComponentName name, final IBinder service) {
		    	  // The same ServiceBinder and serviceRef pattern as playerConnection; every menu
		    	  // action later falls back to intents while this field is null.
		    	  audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
		            cacheBound = true;
		            // setCurrentFile is called before mergeAndDelete, so the merge runs with the
		            // shared file already selected.
		            audioCacheService.setCurrentFile("audio_cache.dat");
		            audioCacheService.mergeAndDelete("Audio542562_cache.dat");
		      }

		      @Override
		      public void onServiceDisconnected(final ComponentName name) {
		            // Clearing cacheBound lets the next onStart bind again after the cache service
		            // goes away.
		            cacheBound = false;
		            cacheServiceHolder = null;
		      }
		};
		
    /**
     * Track information description.
     * @param item Audio item.
     * @return Track description.
     */
    private String describeItem(final AudioItem item) {
        // Builds "title (artist, album, year)" and leaves out any empty part, appends the URI for
        // remote items, and uses the URI alone when there is no title. For example title Song,
        // artist A, no album, year 2001 gives "Song (A, 2001)", and a remote item adds " " plus
        // its uri. A null item or an item with no title and no uri yields an empty text inside the
        // listening_to string.
        String text = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                String description = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis is only opened when at least one of artist, album or year is
                // present, so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    // The first present field is written without a leading comma and each later
                    // one adds ", ", which is why each starting field gets its own branch.
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            description += album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description += year;
                            }
                        }
                    }
                    description += ")";
                }

                // Remote items also share their address, so the receiver of the shared text gets a
                // link to the track.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
                text = description;
            } else {
                // Without a title, the item's uri is the only text used, and only when it is
                // non-empty.
                String name = item.uri;
                if (name != null && name.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The formatted listening_to string is returned even when text is empty.
        return getString(R.string.listening_to, text);
    }
    
    /**
     * Ensures that WRITE_EXTERNAL_STORAGE permission is granted before setting the sound.
     *
     * @param requestCode The request code to be passed when the permission request is asynchronous.
     * @param position The selected track.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int position) {
        // Stored first so the asynchronous paths (rationale dialog, permission result, settings
        // screen) can find the request code and position later.
        this.pendingRequestCode = requestCode;
        this.pendingRequestValue = position;
        // When the storage permission is already granted, the sound is set at once through the
        // switch below; otherwise the request continues asynchronously.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the explanation dialog comes first and
            // the permission request starts only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request reads pendingRequestCode rather than the parameter, so
                        // onRequestPermissionsResult receives the same code. Cancel and any other
                        // button drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio542562.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                            }
                        }
                    }
                    }, new DialogInterface.OnCancelListener() {
                        // Dismissing the dialog without a button also drops the pending request,
                        // so onActivityResult or a later result cannot act on a stale position.
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestValue = -1;
                    }
                    });
            } else {
                // No rationale is needed, so the system dialog is shown directly; the answer
                // arrives in onRequestPermissionsResult, which uses pendingRequestValue for the
                // position.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to sound types: 1 is ringtone, 2 notification, 3 alarm. Any other
            // code does nothing.
            switch (requestCode) {
                case 1: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // The request was completed synchronously, so the pending pair is cleared here, as the
            // asynchronous paths do in their handlers.
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }
 
    /* Start the Playlist Manager service, asking it to load the playlist. */
    private void loadPlaylistIfStale(final long maxAgeMillisecs) {
        // The manager receives the playlist file name and a maximum age. onCreate passes 0 while
        // track information is pending and 86,400,000 ms (24 hours) otherwise; onRestart also
        // passes 24 hours. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast.
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio542562_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542562_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    /**
     * Show the track dialog with the track information from Shoutcast Metadata.
     * @param item Audio item.
     * @param info Shoutcast information
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Called when a stream-information fetch ends or is skipped. It clears the fetch state at
        // once and posts the dialog work to the main-thread handler.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the "getting track info" progress dialog (id 3) before the
                    // information dialog (id 2) opens.
                    removeDialog(3);
                    String shoutcast = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // counts as "no information"; a null info is treated the same way.
                    if (info != null && info != ShoutcastInfo.empty()) {
						String lineSep = System.getProperty("line.separator");
                        // When the stream reports a song, it goes below the item title after one
                        // blank line, for example "Radio X", two line separators, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines are built from the string resources: online or offline
                        // status, current and unique listeners, peak, maximum and bitrate. The
                        // text fills the Shoutcast section of the dialog.
                        StringBuilder t = new StringBuilder();
                        t.append(getString(info.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        t.append(lineSep);
                        t.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        t.append(lineSep);
                        t.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        t.append(lineSep);
                        t.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        t.append(lineSep);
                        t.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcast = t.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Stream information has no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts at the top of its scrollable part; only a restored
                    // instance keeps an earlier offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog through onCreateDialog the first time, and
                    // each showing runs onPrepareDialog, which copies the trackInfo fields into
                    // the view.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle indicator to reflect what mode is currently active
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        // SEQUENTIAL uses the dimmed accentTint and SHUFFLE uses normalColor, so the icon stands
        // out only while shuffle is on. Nothing happens when the layout has no shuffle button.
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color = 0;
            // Only SEQUENTIAL and the default case set the drawable; SHUFFLE keeps the current
            // icon and only changes its color.
            switch (mode) {
            case SEQUENTIAL: {
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentTint;
                break;
            }
            case SHUFFLE: {
                color = normalColor;
                break;
            }

            // A mode outside the two known values is drawn like sequential and returns early,
            // skipping the shared color line.
            default: {
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            }
            // SRC_IN replaces the icon's color with the chosen one and keeps its shape.
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Sets the currently active shuffle mode.
     * @param mode shuffle mode to activate
     * @param message message to emit if not null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        // The activity playlist is reshuffled each time SHUFFLE is chosen, even if it was already
        // shuffling.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service copy is shuffled only when its order differs from the activity's or there is
        // no activity playlist. When both fields refer to the same instance (as after
        // onServiceConnected), it is not shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // The mode name is saved under PLAYLIST_MODE with commit, which writes before returning;
        // loadShuffleModePref reads it back through valueOf.
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The option-menu callers pass null and stay silent; the indicator button passes a message
        // that shows as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Updates the repeat indicator to reflect what mode is currently active
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        // OFF is dimmed with accentTint, ONE_TRACK shows the repeat-one icon, and ALL_TRACKS shows
        // the plain repeat icon; both active modes end up colored normalColor.
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color = 0;
            switch (mode) {
            case OFF: {
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = accentTint;
                break;
            }
            case ONE_TRACK: {
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = normalColor;
                break;
            }
            // ALL_TRACKS first reads colorPrimary from the theme and applies it; the shared SRC_IN
            // filter below then sets normalColor.
            case ALL_TRACKS: {
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int primary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                repeat.setColorFilter(primary);
                color = normalColor;
                break;
            }
            default: {
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            }
            // Reached for the three known modes; the default case has already returned with
            // accentTint.
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Sets the currently active repeat mode.
     * @param mode repeat mode to activate
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        // The mode goes to the service, the activity playlist, the indicator and the REPEAT_MODE
        // preference in that order, so the next getRepeatMode reads the new value from the
        // preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The preference is written even when neither the service nor a playlist exists, so the
        // choice still applies to a playlist loaded later.
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }  

    /* Whether the cached file at the given path exists. */
    private boolean cachedFileExists(final String path) {
        // Short-circuit order matters: the cache service must be bound and the path non-empty
        // before getItemPath is called, and then the file system decides whether the file exists.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }
    
 private boolean isNewHtml(final String html) {
        // Returns false for null and for the source that last gave no track information.
        // onPrepareDialog uses this to skip a fresh stream fetch for that source.
        return html != null && !html.equals(lastBadHtml);
    }
   
    /**
     * OK and Cancel share one click listener and are told apart by the which argument, while
     * dismissing without a button goes to the cancel listener. Both callers reset the pending
     * request in the latter two cases.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Updates the play/pause button to show the correct icon.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only when the service is playing and its playlist matches this
        // one; otherwise play shows. When both buttons are found, exactly one is visible.
        boolean playingThis = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
            	playButton.setVisibility(View.GONE);
            } else {
            	playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
            	pauseButton.setVisibility(View.VISIBLE);
            } else {
            	pauseButton.setVisibility(View.GONE);
            }
        }
}
    /**
     * Used on API 23 and above when the app may not yet write system settings. The OK button opens
     * the system screen for this package, and onActivityResult continues with the storage
     * permission step once the request code comes back.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // Stored before the dialog shows, because the position is needed again only when
        // onActivityResult returns from the settings screen.
        this.pendingRequestCode = requestCode;
        this.pendingRequestValue = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    // The package URI opens the settings page for this one app rather than the
                    // general list.
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.brirenex.laguikon"));
                    startActivityForResult(intent, RC_WRITE_SETTINGS);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                {
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
                    break;
                }
            }
         }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        });
    }

    /* Hands the new playlist to the audio service, keeping the playing track selected. */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Hands a freshly loaded or expanded playlist to the service. If the service is playing a
        // different list, it is left alone; if it plays an equivalent one, the new list takes over
        // the service's current track and playback state before it is set on the service.
        if (audioService != null && newPlaylist != null) {
            // Without a service playlist there is nothing to carry over, and the new playlist is
            // set directly below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The receivers assign newPlaylist to the playlist field before calling this, so
                // the comparison is against the new list; when it matches, only the playback state
                // is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing a different playlist keeps it, and the method returns
                    // without replacing anything.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only when it still points to the item the
                    // service is playing; otherwise the playing item is searched for in the new
                    // list.
                    int index = servicePlaylist.getCurrentIndex();
                    // First by object identity or equality through indexOf(item), then by URI. For
                    // example a track whose entry was rebuilt with the same uri is still found by
                    // the second lookup.
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the playing item in the new playlist, by item and then by URI.
                        AudioItem playingItem = audioService.getCurrentItem();
                        // When the service has no current item, the index becomes -1 and the new
                        // playlist keeps its own current index.
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1 and other out-of-range results, so a track that was
                    // not found leaves the new list's selection unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied from the service so rows and buttons render the live state
                // of the shared list.
                newPlaylist.playbackState = audioService.getState();
            }
            // startIndex is reset to 0 on each handover, as in every other place the playlist is
            // given to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast created on first use, so a new message replaces the text of the one already
     * showing instead of queuing behind it.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
	/**
	 * The view is looked up lazily, and the text is dropped when the layout has no time_total
	 * view.
	 */
	private void setTotalTimeText(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}
    
	private void applyThemeColors(int accentColor) {
		// -1 means no accent color was supplied. normalColor then comes from the text color of the
		// toolbar theme when that attribute resolves; otherwise it keeps its previous value.
		if (accentColor == -1) {
			int swatch = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (swatch != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, swatch));
			}
		} else {
			normalColor = accentColor;
		}
		// accentTint starts equal to normalColor and is replaced with the theme's inactive variant
		// when the toolbar theme resolves, giving the dimmed color used for inactive indicators.
		accentTint = normalColor;
		int swatch = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (swatch != 0) {
			accentTint = ThemeUtils.getInactiveColor((ThemeUtils.getThemeById(this, swatch)), normalColor);
		}
	    // Transport buttons, title and both time labels are tinted with normalColor; the shuffle
	    // and repeat indicators get accentTint until their update methods recolor them.
	    ImageView playView = (ImageView) findViewById(R.id.play);
	    if (playView != null) {
	    	playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView pauseView = (ImageView) findViewById(R.id.pause);
	    if (pauseView != null) {
	    	pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
	    }
	    TextView titleView = (TextView) findViewById(R.id.track_title);
	    if (titleView != null) {
	    	titleView.setTextColor(normalColor);
	    }
	    TextView currentView = (TextView) findViewById(R.id.time_current);
	    if (currentView != null) {
	    	currentView.setTextColor(normalColor);
	    }
	    ImageView prevView = (ImageView) findViewById(R.id.prev);
	    if (prevView != null) {
	    	prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView nextView = (ImageView) findViewById(R.id.next);
	    if (nextView != null) {
	    	nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
	    if (shuffleView != null) {
	    	shuffleView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
	    if (repeatView != null) {
	    	repeatView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
	    }
	    TextView totalView = (TextView) findViewById(R.id.time_total);
	    if (totalView != null) {
	    	totalView.setTextColor(normalColor);
	    }
	}
	
	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the position is
	 * valid, the track is not live, and a ringtone is only set on a device with phone service.
	 * Each failure shows a toast naming the sound type.
	 */
	private void setRingtone(final int selected, final int ringtoneType) {
		// Every set-sound path needs mounted external storage, so an unmounted card ends the
		// request before any playlist lookup.
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				// Determine if the selected track is valid
				if (playlist.isValidIndex(selected)) {
					item = playlist.getItem(selected);
				}
				// A null item here means the position was out of range or the list held no item
				// there.
				if (item != null) {
					// Can't currently handle live streams
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone needs a phone
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// hasPhoneService returns false only for PHONE_TYPE_NONE, so this blocks
						// ringtones on devices reporting no telephony, while notification and
						// alarm sounds still go ahead.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					} else {
							// Start the Set Ringtone service
							final Intent intent = new Intent(this, SetRingtoneService.class);
							// The item, the playlist folder and the type go to SetRingtoneService
							// as extras; the service's RINGTONE_SET or ERROR broadcast goes to
							// setRingtoneReceiver.
							intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}}
	
	/**
	 * The view is looked up lazily, and the text is dropped when the layout has no time_current
	 * view.
	 */
	private void setCurrentTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
    
	/**
	 * Moves the selection, then (when the adapter has an item at that position and the service
	 * exists) hands the playlist to the service and asks it to play that index through a
	 * play-action intent. Without a service only the local selection changes.
	 */
	private void playTrack(final int position) {
	       // The local index is set before the adapter lookup, so the list highlights the chosen
	       // row even when nothing can be played.
	       if (playlist != null) {
	            playlist.setCurrentIndex(position);
	        }

	        // The adapter must already exist (created by refreshList); the item is read from it,
	        // so a position beyond the adapter's data plays nothing.
	        final PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
	        final AudioItem item = itemAdapter != null ? (AudioItem) itemAdapter
	                .getItem(position) : null;

	        if (item != null) {
	            if (audioService != null) {
	                // Set the Audio Service's playlist
	                audioService.setPlaylist(playlist);
	                // startIndex 0 and autoStart false: playback is driven by the TRACK_INDEX
	                // extra of the intent below, not by the service starting on its own.
	                audioService.startIndex = 0;
	                audioService.setAutoStart(false);
	                // Start playing
	                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                // The intent goes through startService so the service keeps running after the
	                // activity unbinds.
	                intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", position);
	                startService(intent);
	                
	    			// Dropping the title view makes refreshPlaybackUi look it up again and,
	    			// because the view is null, replace the title with the service's now-playing
	    			// text.
	    			trackTitleView = null;
	        		// If not yet bound, the same play intent is used to bind; onServiceConnected
	        		// then refreshes the UI.
	        		if (!serviceBound) {
	        			// Not bound yet; the UI is refreshed once the service connects.
	        			bindRequested = true;
	        			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	        		} else {
	        			// Connected to service, so refresh the play/pause button
	        			// and time bar
	        			refreshPlaybackUi();
	        		}
				}}}

/**
 * Returns "audio_event"; the analytics-related call sites use it next to
 * getActivityTitleForAnalytics.
 */
private static String getEventName () {
	return "Audio".toLowerCase()+"_event";
}
    
    /**
     * Gets the name of the ringtone type for messages.
     *
     * @param ringtoneType The ringtone type.
     * @return The name as a string.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        // Maps the three RingtoneManager sound types to their display strings, used in toast
        // messages.
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            // Any other type throws IllegalArgumentException; all callers shown pass one of the
            // three constants.
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }
    /**
     * Records the text in statusText before touching the view, so the text survives recreation
     * through onSaveInstanceState even when the view was not found.
     */
    private void setTrackTitle(String title) {
    	// The receivers compare statusText with the no_track string to decide whether a stopped
    	// player should clear the title.
    	statusText = title;
      	if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
     	}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		} 
    }
    
    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it
     * afterwards, and starts the refresh animation. The new list arrives with
     * BROADCAST_PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {

        // Start the service
        final Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(),
                Audio542562_PlaylistManager.class);

        // Initialize the playlist expander object and its parameters.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The key, source, current modes and the activity class name as id describe the list; the
        // same values are used when onCreate builds a non-expandable playlist.
        expander.key = "Audio542562/playlist_18";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // setCurrentPlaylist below stores the built list in the manager before the intent is sent,
        // so the expansion starts from it.
        expander.id = getClass().getName();

        // Set the playlist in the service
        Audio542562_PlaylistManager.setCurrentPlaylist(expander.build());

        // Only resource ids travel in the intent; the manager reads the files, titles,
        // descriptions and types arrays itself.
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio542562_track_files);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio542562_track_titles);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio542562_track_descriptions);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio542562_track_types);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542562_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager writes the result to the JSON file, which is why
        // the EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Call the service to start the process of expanding and playlist saving.
        startService(intent);

        // Start the animation of the Refresh action
        startRefreshAnimation();
    }

    /* Refreshes the list so that the adapter knows about list changes. */
    private void refreshList() {
    	// Nothing can be shown before onCreate has set recyclerView, so the whole method,
    	// including auto-play, is skipped.
    	if (recyclerView == null) return;
		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls only swap the playlist into the existing adapter.
		if (recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542562));
		} else {
	        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	  	    if (adapter != null) {
	  	    	adapter.setPlaylist(playlist);
	  	    }
		}
        // Scrolling back to the saved row happens after the data is set, so the position refers to
        // the new list.
        restoreListScroll();
        // Auto-play needs both a playlist and a service; otherwise the pending values stay for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            // An explicit track plays only when the service is stopped, or paused on a different
            // playlist. A paused session of this same list is not restarted when the activity
            // returns. autoPlayTrack is cleared even if nothing was played.
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Consumed whether or not it played, so a later refresh does not start it again.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
            	// With nothing pending, the method returns here and autoPlayPending is left as it
            	// is.
            	return;
            }
            // Cleared after either auto-play branch.
            autoPlayPending = false;
        }
    }

    /**
     * @return shared preferences for this activity.
     */
    private SharedPreferences getPrefs() {
        // Activity-wide preferences holding PLAYLIST_MODE and REPEAT_MODE. They are separate from
        // getPreferences, which holds the list scroll index and player state.
        return getSharedPreferences("com.brirenex.laguikon.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference is used first. The playlist, the service and OFF are only consulted
     * when loadRepeatModePref returns null, which happens only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        // When no preference exists, the playlist's mode is preferred over the service's, so a
        // freshly built list keeps the mode it was created with.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null){
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * @return current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the saved preference is used first and SEQUENTIAL is the
        // last fallback.
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null){
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * @return saved repeat mode.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        // Returns null only without a preferences object. A missing key yields OFF through the
        // default name.
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
            // name. setRepeatMode always stores mode.name(), so the stored value reads back
            // cleanly.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }
    
    /**
     * @return saved shuffle mode.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        // Same scheme as loadRepeatModePref under the PLAYLIST_MODE key, defaulting to SEQUENTIAL;
        // setShuffleMode writes the value.
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }
    /* Restore the scroll position of the playlist. */
    private void restoreListScroll() {
        // The saved row index defaults to 0, the top, when saveListState has never run.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // scrollToPosition only brings that row into view; it does not restore a pixel offset.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /* Save the list state in the shared preferences */
    private void saveListState() {
        // Runs from onPause and before a refresh, saving where the list was so restoreListScroll
        // can return there.
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, for an empty list or one with no
            // fully visible row, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (index == RecyclerView.NO_POSITION) {
	        	index = 0;
	        }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state name and current index of the playlist are saved
                        // alongside the scroll row, under the activity's private preferences.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }}}}
    
    private boolean isPlayingCurrentPlaylist() {
        // True only when the service exists, a playlist exists and the service's list is
        // equivalent by isSameAs. Playback controls and service broadcasts depend on this test.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Before API 23 there is no separate write-settings grant, so true is returned; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = android.provider.Settings.System.canWrite(this);
        } 
        return result;
    }
    
    /**
     * Decides whether the ringtone option appears and whether a ringtone may be set.
     */
    private boolean hasPhoneService() {
        boolean isPhone = false;
            final TelephonyManager telephonyService =
                    (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE gives
            // false.
            if (telephonyService == null ||
                    telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = true;
            }
        return isPhone;
    }
    
    /**
     * Only the MEDIA_MOUNTED state counts; read-only and other states fail the check in
     * setRingtone.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Starts the animation of the refresh icon.
     */
    private void startRefreshAnimation() {
        // With a menu item, a progress layout replaces the refresh icon at once. Without one,
        // refreshAnimating records the request and onCreateOptionsMenu applies it later.
        boolean useFallback = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            useFallback = false;
        }
        // Without a menu item, start the animation once the menu is created.
        refreshAnimating = useFallback;
    }
    
    /**
     * Stops the animation of the refresh icon.
     */
    private void stopRefreshAnimation() {
        // Removing the action view restores the plain refresh icon; the flag is cleared too so a
        // menu built later does not start the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }
    
    /**
     * Refresh the play/pause button and time bar depending on the playback mode.
     */
    private void refreshPlaybackUi() {
    	// Looked up again each time because onStop sets seekBar to null.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null) {
        	// The bar is enabled only while the service plays this playlist; otherwise the else
        	// branch resets every control to an idle state.
        	if (audioService != null && isPlayingCurrentPlaylist()) {
        		seekBar.setEnabled(true);
        		// The duration becomes the bar's maximum, so progress values are in the same units
        		// as getPosition.
        		if (audioService.hasTrack()) {
        			seekBar.setMax(audioService.getDuration());
               		// The title is replaced only when the view has not been resolved, nothing was
               		// shown yet, or it shows no_track, so an error message or stream text already
               		// displayed is kept.
               		if (trackTitleView == null || statusText == null ||
               				statusText.equals(getString(R.string.no_track))) {
                         setTrackTitle(audioService.getNowPlayingText());
              		}
        			// Show progress
        			int position = audioService.getPosition();
        			String text = "";
        			// A position of -1 means none; the bar shows 0 and the label 0:00.
        			if (position != -1) {
        				seekBar.setProgress(position);
        				text = TimeFormatter.format(position);
        			} else {
           				seekBar.setProgress(0);
           				text = "0:00";
        			}
        			setCurrentTimeText(text);
        			// Set duration
        			position = audioService.getDuration();
        			text = "";
        			if (position != -1) {
        				text = TimeFormatter.format(position);
        			} else {
        				text = "0:00";
        			}
        			setTotalTimeText(text);
        			// Starts the per-second loop of progressRunnable; it is not started while
        			// paused, when the blinker shows the paused position instead.
        			if (audioService.isPlaying()){
     					seekBar.postDelayed(progressRunnable, 1000);
      				}
        		} else {
           			seekBar.setProgress(0);
        		}
        		// The listener is set again on each refresh. Only user drags seek, and only while
        		// this playlist is playing; progress changes made in code are ignored.
        		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        			@Override
        			public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
        				// This is called from user or programmatically.
        				if (fromUser) {
        					// The label follows the drag even when the service is playing another
        					// list, though no seek is sent then.
        					if (audioService != null) {
        						if (isPlayingCurrentPlaylist()){
        							audioService.seekTo(position);
        						}
        						setCurrentTimeText(TimeFormatter.format(position));
        					}
        				}
        			}
        			@Override
        			public void onStartTrackingTouch(SeekBar seekBar) {
        				// We don't currently do anything
        			}
        			@Override
        			public void onStopTrackingTouch(SeekBar seekBar) {
        				// We don't currently do anything
        			}
        		});
            	// The button choice uses the live isPlaying value, so Preparing and Paused both
            	// show play unless the service reports playing.
            	updatePlayPauseButtons(audioService.isPlaying());
        	} else {
        		// Idle state: the bar is disabled and reset, both times read 0:00, and the title
        		// shows no_track.
        		seekBar.setEnabled(false);
       			seekBar.setProgress(0);
        		updatePlayPauseButtons(false);
        		setCurrentTimeText("0:00");
        		setTotalTimeText("0:00");
        		setTrackTitle(getString(R.string.no_track));
        		// A leftover pause blink is stopped so the idle 0:00 stays visible.
        		stopProgressBlink();
        		 // Rows are redrawn so any playing highlight from the service is cleared.
        		 final RecyclerView.Adapter adapter = recyclerView.getAdapter();
     	        if (adapter != null) {
     	        	adapter.notifyDataSetChanged();
     	        }
     	    }}
	}
    
    /* Save the playlist by putting it into the playlist manager */
    private void savePlaylist() {
        // Saving happens in the manager service; the playlist is handed over through
        // setCurrentPlaylist before the intent starts it.
        final Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this,
        		Audio542562_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542562_playlist.json");
        Audio542562_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopProgressBlink() {
        // The timer is only stopped when the view is known, and the view is then forced visible
        // because the last tick may have hidden it.
        if (progressBlinker != null) {
        	if (timeCurrentView != null) {
        	    progressBlinker.stop();
        	    timeCurrentView.setVisibility(View.VISIBLE);
        	} }
    }
    
    /* The user has just selected an item from the list of tracks */
    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);
        	getEventName();
        	getActivityTitleForAnalytics();}
    }
    
    /* Build the context menu for a track */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int item) {
            // Each entry's group id is the action code that onContextItemSelected switches on, and
            // its item id is the playlist position: 6 track info, 1 ringtone, 2 notification, 3
            // alarm, 4 share.
            if (playlist != null) {
                if (playlist.isValidIndex(item)) {
                    AudioItem audioItem = playlist.getItem(item);
    	            if (audioItem != null) {
    	                menu.setHeaderTitle(audioItem.title);
                        // Track info is only offered when the row holds an item; otherwise a
                        // generic header is shown and the sound and share entries still follow.
                        menu.add(6, item, 0, R.string.audio_context_menu_track_info);
    	            } else {
    	                menu.setHeaderTitle(R.string.audio_context_menu_title);
    	            }
    	            // The ringtone entry also needs phone service, matching the check setRingtone
    	            // makes later.
    	            if (ringtoneMenuEnabled && hasPhoneService()) {
    	                menu.add(1, item, 0, R.string.audio_context_menu_ringtone);
    	            }
    	            if (notificationMenuEnabled) {
    	                menu.add(2, item, 0, R.string.audio_context_menu_notification_sound);
    	            }
    	            if (alarmMenuEnabled) {
    	                menu.add(3, item, 0, R.string.audio_context_menu_alarm_sound);
    	            }
    	            if (shareMenuEnabled) {
    	                menu.add(4,
    	                		item, 0, R.string.audio_context_menu_share);
                }}}
    }

	@Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Audio542562_activity_title);
    }
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
	    return true;
	}	
	@Override
	protected boolean getHandleCustomWindowColor() {
	    return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
	    return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared parentHelper with the "material" argument.
		return parentHelper.isReachable(this, "material");
			}
	@Override
	protected String getActivityTypeForAnalytics() {
	    return "Audio";
		}
		
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Back from the system write-settings screen. If the grant is now present and a
            // request is pending, the storage-permission step runs with the saved code and
            // position; otherwise the request is dropped.
            case RC_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // Both values must be set: -1 in either means the request was cancelled while
                    // the settings screen was open.
                    if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                        requestStoragePermissionThenSet(pendingRequestCode, pendingRequestValue);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        // Call the base class method
        super.onBackPressed();
    }
    
    /**
     * Handles the transport and indicator buttons. Play, pause and stop go to the service as
     * intents; prev and next go to the service only when it plays this list and otherwise just
     * move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and asks for its current index, or index 0
            // when there is no playlist; nothing happens before the service connects.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // PLAYER_TYPE 0 is sent with every play request in this activity.
                    intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                    		audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, previous only moves this list's selection
                // and redraws the rows; nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                    		audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // previous and advance change the highlighted row locally; the play button
                    // then starts from that index.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                			audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL tells the playlist the move came from the user rather than from the
                    // end of a track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between the two shuffle modes and confirms the new mode
                // with a toast.
                if (getShuffleMode()
                        == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    		getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and a toast names
                // the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        		getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                        		getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
		// The item id carries the playlist position set in onCreateItemContextMenu, and the group
		// id selects the action; -1 goes straight to the superclass.
		int position = item.getItemId();
        if (position != -1) {
            // Unknown groups fall through to the superclass, so menu entries added by the base
            // activity still work.
            switch (item.getGroupId()) {
                // Track info: the item is stored in pendingTrackItem and the progress dialog (id
                // 3) is shown; onPrepareDialog then starts the fetch for that item.
                case 6: {
                    // Track information
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                // Each sound type first needs write-settings access, then storage permission. The
                // group id (3 alarm, 2 notification, 1 ringtone) doubles as the permission request
                // code, which onRequestPermissionsResult maps back to a sound type.
                case 3: {
                	if (alarmMenuEnabled) {
                		// When settings cannot yet be written, the settings screen is requested
                		// first and onActivityResult continues with
                		// requestStoragePermissionThenSet.
                		if (canWriteSettings()) {
                		      requestStoragePermissionThenSet(3, position);
                		  		} else { requestWriteSettingsPermission(3, position); }
                		  	}
                    handled = true;
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                    	if (canWriteSettings()) {
                    		          requestStoragePermissionThenSet(2, position);
                    		  			} else { requestWriteSettingsPermission(2, position); }
                    }
                    handled = true;
                    break;
                }
                case 1: {
                    if (ringtoneMenuEnabled) {
                    	if (canWriteSettings()) {
                    		          requestStoragePermissionThenSet(1, position);
                    		  			} else { requestWriteSettingsPermission(1, position); }
                    }
                    handled = true;
                    break;
                }
                // Share builds text/plain from describeItem for the selected row and starts
                // ACTION_SEND; a missing item or playlist shows an error toast instead.
                case 4: {
                    // Share
                    if (shareMenuEnabled) {
                        String error = "";
                        Intent intent = null;
                        AudioItem audioItem;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
								String contentToShare = describeItem(audioItem);
                                // Guards an empty description by sharing the app name through the
                                // same listening_to string.
                                if (contentToShare.length() == 0) {
									String name = ActivityStringHelper.getAppName(this, appNameResId);
                                    contentToShare = getString(R.string.listening_to, name);
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, contentToShare);
                            } else {
                                error = getString(R.string.error_could_not_get_selected_item);
                                intent = null;
                            }
                        } else {
                            error = getString(R.string.error_no_playlist);
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        } else if (error.length() > 0) {
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        }}
                    handled = true;
                    break;
                }
                // Download and play: the cache service downloads the file and then fires a
                // PendingIntent that asks AudioService to play this position. Live or
                // non-downloadable items are skipped.
                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                // Extras are not compared when PendingIntents are matched, so the
                                // request code from IdGenerator.next() is what keeps this play
                                // request apart from earlier ones for the same service.
                                int playRequestCode = IdGenerator.next();
                                Playlist targetPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                                if (targetPlaylist != null) {
                                    playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", targetPlaylist.id);
                                }
                                // The playlist id, the manager's action prefix and a PendingIntent
                                // that loads the playlist file travel with the play request, so
                                // the service can get the playlist back when it fires.
                                playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX", Audio542562_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.brirenex.laguikon.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio542562_PlaylistManager.createLoadIntent(this, "Audio542562_playlist.json");
                                // The load intent gets its own IdGenerator request code, separate
                                // from the play request.
                                playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
			        			PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                	// A bound cache service takes the request directly; otherwise
                                	// a DOWNLOAD intent carries the same URI, autoplay flag and
                                	// PendingIntent to AudioCacheService.
                                	if (audioCacheService != null) {
                                    	audioCacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                    	Intent downloadIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    	downloadIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                	getEventName();
                                	getActivityTitleForAnalytics();
                                } else { Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show(); }}}}
                    handled = true;
                    break;
                }
                // Download only: the same live and downloadable checks as above, without autoplay.
                case 12: {
                	// Download
                	if (playlist != null) {
                		AudioItem audioItem = playlist.getItem(position);
                		if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                			// Without a bound cache service the request goes as an intent with
                			// AUTOPLAY false; otherwise requestDownload is called directly.
                			if (audioCacheService == null) {
                				Intent downloadIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                				downloadIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
                				downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                				startService(downloadIntent);
                			} else {
                				audioCacheService.requestDownload(audioItem.uri);
                			}}
                	}
                	handled = true;
                	break;
                	}		
                // Cancelling needs a bound cache service; without one the entry is consumed and
                // nothing happens.
                case 13: {
                	// Cancel download
                	if (playlist != null && audioCacheService != null) {
                		AudioItem audioItem = playlist.getItem(position);
                		if (audioItem != null) {
                			audioCacheService.cancelDownload(audioItem.uri);
                		}
                	}
                	handled = true;
                	break;
                	}		
                // Both codes start playback of the chosen position through playTrack.
                case 14:
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                	handled = true;
                break;
                }
    		// Pause acts only when the service plays this playlist and the chosen row is its
    		// current track, so pausing another row does nothing.
    		case 16: {
    			if (audioService != null) {
    				if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
    						&& playlist.isCurrentIndex(position)) {
    					audioService.startIndex = 0;
    					audioService.setAutoStart(false);
    					Intent intent = new Intent(audioService.getPauseAction(), null, this,
    		                     audioService.getClass());
    					startService(intent);
    				}}
    			handled = true;
    			break;
    			}
    		// Stop follows the same rule as pause: only the current track of the list the service
    		// is playing can be stopped.
    		case 17: {
    			if (audioService != null) {
    				if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
    						&& playlist.isCurrentIndex(position)) {
    					audioService.startIndex = 0;
    					audioService.setAutoStart(false);
    					Intent intent = new Intent(audioService.getStopAction(), null, this,
                                 audioService.getClass());
    					startService(intent);
    				}
    			}
    			handled = true;
    			break;
    			}		
    		// Restart: the current track is sought to 0 and the cache's saved progress for that
    		// URI is reset. For any other row only the saved progress is reset, and that needs the
    		// cache service. The rows are redrawn when something changed.
    		case 18: {
    			if (audioService != null && playlist != null) {
    				boolean needListRefresh = false;
    				// Only the service's current track can be sought; other rows just lose their
    				// stored progress.
    				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
    					audioService.startIndex = 0;
    					audioService.setAutoStart(false);
    					audioService.seekTo(0);
    					if (audioCacheService != null) {
    						audioCacheService.setProgress2(playlist.getUri(position), 0);
    					}
    					needListRefresh = true;
    				}else if (audioCacheService != null) {
    					audioCacheService.setProgress2(playlist.getUri(position), 0);
    					needListRefresh = true;
    				}
    				// The flag avoids redrawing when neither branch changed anything.
    				if (needListRefresh) {
    					RecyclerView.Adapter adapter = recyclerView.getAdapter();
    					if (adapter != null) {
    						adapter.notifyDataSetChanged();
    					}
    				}
    			}
    			handled = true;
    			break;
    			}		
    		// Deleting the cached file goes to the bound cache service directly, or as a DELETE
    		// intent with the item URI when it is not bound.
    		case 19: {
    			// Delete the cached file
    			if (playlist != null) {
    				AudioItem audioItem = playlist.getItem(position);
    				if (audioItem != null) {
    					if (audioCacheService == null) {
    						Intent deleteIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    						deleteIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
    						startService(deleteIntent);
    					} else {
    						audioCacheService.deleteItem(audioItem.uri);
    					}}}
    			handled = true;
    			break;
    			}		
    		default: {
                handled = super.onContextItemSelected(item);
                break;
            }}
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public void onCreate(final Bundle icicle) {
        // Builds the controls, restores saved dialog and menu state, and then obtains a playlist:
        // directly from the resource arrays, through a manager load, or by waiting for a load or
        // expansion already running.
        super.onCreate(icicle);
        // The local broadcast manager is needed before onStart registers the three receivers.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542562_activity_title);
        // The music controls are inflated into the stub. setInflatedId(View.NO_ID) keeps the
        // inflated layout's own root id, which onToolbarSwatchReady later looks up as
        // R.id.music_controls.
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Every other control is null-checked before its listener is set; the stop button is
        // expected to exist in the music controls layout.
        findViewById(R.id.stop).setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // A fixed size lets the list skip relayout when only row contents change, which suits the
        // frequent notifyDataSetChanged calls from broadcasts.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name resource is resolved once and reused for share fallbacks.
        if (appNameResId == -1) {
            appNameResId = ActivityStringHelper.getAppNameResId(this);
        }
        // Whether the track info dialog is shown or being prepared
        boolean trackInfoPending;
        // Restored values use the keys written in onSaveInstanceState. trackInfoPending becomes
        // true when the information dialog was open or a fetch was running, which decides the
        // playlist reload age below.
        if (icicle != null) {
            // Restore whether showing associated track information.
            trackInfoPending = icicle.getBoolean("ShowingTrackInfo");
            // The open dialog is shown again by the platform's managed dialog restore, and
            // onPrepareDialog fills it from the restored fields.
            showingTrackInfo = trackInfoPending;
            // The bad-source marker survives recreation, so a source without information is not
            // fetched again.
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            // A fetch was interrupted by recreation; showDialog(3) restore re-runs
            // onPrepareDialog, which starts it again for this item.
            if (pendingTrackItem != null ) {
                trackInfoPending = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            // The restored title goes straight to the view so it does not flash no_track before
            // the service reconnects.
            if (statusText != null) {
            	setTrackTitle(statusText);
           }
			// Restored so the refresh animation resumes when the menu is created, for example
			// after a rotation during an expansion.
			refreshAnimating = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		} else {
            trackInfoPending = false;
        }

        // Get the intent, if there is one
        final Intent intent = getIntent();
        // The launch extras are read only on a fresh start, so a rotation does not replay an
        // auto-play request.
        if (intent != null && icicle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending starts false; only an AutoPlayTrack extra asks for playback on this
        // path.
        autoPlayPending = false;

	        // When the manager is idle the playlist is obtained now. While it is busy, the running
	        // load or expansion delivers the playlist by broadcast.
	        if (!Audio542562_PlaylistManager.isLoadingOrExpanding(this) ) {
           	// There is no playlist loading or expanding
	            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542562_track_types,
	                    R.array.Audio542562_track_files);
	            // Expandable lists are reloaded from the saved JSON when older than the maximum
	            // age. A pending track-information dialog forces age 0, so the list reloads at
	            // once.
	            if (playlistExpandable) {
	            	needRefreshAction = true;
	            	// Reload a stale playlist; always reload while track info is pending
	            	loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
		        } else {
	                // Non-expandable playlists are built right here from the four resource arrays,
	                // with the saved modes, and shown at once.
	                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	                expander.key = "Audio542562/playlist_18";
	                final Playlist.PlaylistExpander resourceExpander = expander.withTracks(this, R.array.Audio542562_track_files,
	                        R.array.Audio542562_track_titles,
	                        R.array.Audio542562_track_descriptions,
	                        R.array.Audio542562_track_types);
	                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
	                resourceExpander.shuffleMode = getShuffleMode();
	                resourceExpander.repeatMode = getRepeatMode();
	                resourceExpander.id = getClass().getName();
	                // The list exists before any service connection, so onServiceConnected can
	                // hand it to the service.
	                playlist = resourceExpander.build();

	                // Refresh the list
	                refreshList();
	            }
	        } else {
	        	// On a fresh start while the manager is busy, the expandable flag is recomputed;
	        	// after recreation the restored value stands.
	        	if (icicle == null) {
	        		needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio542562_track_types,
	        				R.array.Audio542562_track_files);
	        	}
	            // An expansion already in progress shows the animation; if the menu is not built
	            // yet the flag defers it.
	            if (Audio542562_PlaylistManager.isExpanding(this)) {
		    	   startRefreshAnimation();
	            }
                 }
	        // Set the volume control
	        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	        // The ad goes into the contentAdLayout container; onDelayedAdLoad loads it again
	        // later.
	        AdManager.loadAd(this,
	        		(LinearLayout)findViewById(R.id.contentAdLayout));
            	// The rotation at creation is kept in lastRotation.
            	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            	if (display != null) {
            		lastRotation = display.getRotation();
			}
			// -1 makes applyThemeColors take the theme's colors until onToolbarSwatchReady
			// supplies a swatch color.
			applyThemeColors(-1);
	   }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 is the track information view and dialog 3 the progress shown while information
        // is fetched. Both are managed dialogs, so their contents are set in onPrepareDialog on
        // each showing.
        Dialog dialog;
        switch (id) {
            // The view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            case 2: {
                // Track information dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops the dialog from being
                                // saved and reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // Indeterminate progress while a task fetches track information; its cancel listener
            // stops the task.
            case 3: {
                // Shown while the track information is being fetched.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                                // The dialog was cancelled, so cancel the fetch too.
                                if (trackInfoTask != null) {
                                    // cancel(true) may interrupt the running task. The fields are
                                    // cleared and the dialog removed, so onPrepareDialog does not
                                    // reuse the item.
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }                            }
                        });

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
	    final MenuInflater inflater = getMenuInflater();
	    boolean shouldDisplayCustomContent = false;
	    // The share item is kept as a permanent action when enabled and removed otherwise.
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    if (shareIconEnabled) {
	        // Add a share action to the menu
	        final MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        }
	    } else { menu.removeItem(R.id.share); }
	    // The refresh item is kept only for expandable playlists; otherwise it is removed and
	    // refreshMenuItem set to null so the animation methods fall back to the flag.
	    if (needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        // A refresh that started before the menu existed now gets its animation.
	        if (refreshAnimating) {
	            startRefreshAnimation();
	        }
	    } else {
	        refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
	    }
	    // The base class overload receives the inflater and menu, and its result decides whether
	    // the menu is shown.
	    shouldDisplayCustomContent = super.onCreateOptionsMenu(inflater, menu, false);
	    return shouldDisplayCustomContent;
	}
	
	    @Override
   public void onDelayedAdLoad() {
        // The superclass runs first, then the ad is loaded into the same container onCreate used.
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
	public void onDestroy () {
	// Cancel previous outstanding task
    		if (trackInfoTask != null) {
    			// The fetch is cancelled so its callback cannot show a dialog for a destroyed
    			// activity.
    			trackInfoTask.cancel(true);
    			trackInfoTask = null;
    		}
    		// The service reference is dropped here; onServiceDisconnected only clears the flag.
    		pendingTrackItem = null;
	    audioService = null;
	   	super.onDestroy();
		}
		
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	        // Items this switch does not mark handled go to the superclass, including the repeat
	        // items when there is no playlist and the shuffle items.
	        boolean handled = false;
	        switch (item.getItemId()) {
	            // Always reports that there is no current track, with a toast.
	            case R.id.goto_current_track: {
	                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	                handled = true;
	                break;
	            }
	            // The scroll position is saved first so restoreListScroll brings the list back to
	            // the same row after the expanded list arrives.
	            case R.id.refresh: {
	                // Save the scroll state so when coming back the app goes to the same place
	                saveListState();

	                // Call the service to get the playlist expanded
	                expandPlaylist();
	           	 	getEventName();
		        	getActivityTitleForAnalytics();
	                handled = true;
	                break;
	            }
	            // Stop goes to the service as an intent; without a service only handled is set.
	            case R.id.stop: {
	                if (audioService != null) {
	                    Intent intent = new Intent(audioService.getStopAction(), null, this,
	                    		audioService.getClass());
	                    startService(intent);
	                    
	                }
	                handled = true;
	                break;
	            }
	            // The repeat submenu needs a playlist; setRepeatMode passes no message, so no
	            // toast appears.
	            case R.id.repeat_mode_all: {
		                if (playlist != null) {
		                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		                    handled = true;
		                }
		            	break;}
		            case R.id.repeat_mode_off: {
		                if (playlist != null) {
		                    setRepeatMode(Playlist.RepeatMode.OFF, null);
		                    handled = true;
		                }
		                	break;}
		            case R.id.repeat_mode_single: {
			                if (playlist != null) {
			                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			                    handled = true;
			                }
			            	break;}
		            // Shuffle submenu items change the mode silently, unlike the indicator button,
		            // which shows a toast.
		            case R.id.shuffle_mode_off: {
		                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		            	break;}
		            case R.id.shuffle_mode_on: {
		                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		            	break;}
	            // Prefers what the service is playing. The now-playing text is used unless it is
	            // empty or no_track, and a remote item's URI is appended. Without a service track
	            // the selected playlist item is described, and as a last resort the app name is
	            // shared.
	            case R.id.share: {
	                String gotToShare = "";
	                // hasTrack distinguishes a prepared track from an idle service, so the
	                // selected row is only used when nothing is loaded.
	                if (audioService != null && audioService.hasTrack()) {
	                    String track = audioService.getNowPlayingText();
	                    if (track != null && track.length() > 0
	                            && !track.equals(getString(R.string.no_track))) {
	                        gotToShare = getString(R.string.listening_to, track);
	                    }
	                    // The URI is appended even when the now-playing text was rejected, so a
	                    // remote stream is still shared as its address.
	                    AudioItem audioItem = audioService.getCurrentItem();
	                    if (audioItem != null && audioItem.isRemote()) {
	                        if (gotToShare.length() > 0) {
	                            gotToShare += " ";
	                        }
	                        gotToShare += audioItem.uri;
	                    }
	                } else {
	                    // Nothing is prepared in the service; describe the selected track
	                    if (playlist != null
	                            && playlist.getCurrentIndex() != -1) {
	                        gotToShare = describeItem(playlist.getCurrentItem());
	                    }
	                }
	                // An empty text falls back to the app name, so ACTION_SEND never goes out with
	                // an empty body.
	                if (gotToShare.length() == 0) {
						String appName = ActivityStringHelper.getAppName(this, appNameResId);
	                    gotToShare = getString(R.string.listening_to, appName);
	                }
	                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	                intent.setType("text/plain");
	                intent.putExtra(android.content.Intent.EXTRA_TEXT, gotToShare);
	                startActivity(intent);
	                handled = true;
	                break;
	            }
	        }
	        if (!handled) {
	            handled = super.onOptionsItemSelected(item);
	        }
	        return handled;
		}

	@Override
	public void onPause() {
	    // Scroll position and player state are saved each time the activity leaves the foreground,
	    // so restoreListScroll finds the latest row.
	    super.onPause();
	    saveListState();
	    retainingInstance = false;
	}
	
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Fills the managed dialogs each time they are shown; for id 3, showing the dialog is what
        // starts the fetch.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fields are copied only while the information dialog is marked as showing and its
                // view exists; otherwise the view keeps its last contents.
                if (this.showingTrackInfo && trackInfoView != null) {
                    String text;
                    TextView textView;
                    // An empty title is shown as the track_has_no_title string.
                    View titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        text = trackInfoTitle;
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        ((TextView) titleView).setText(text);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, Shoutcast and description each show heading, divider
                    // line and text only when their field is non-empty, and hide all three
                    // otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // The Shoutcast section is non-empty only for live items, built by
                    // showTrackInfo.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore position of scrollable part of dialog.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the text is laid out;
                            // scrolling before layout would clamp the offset to the old content
                            // height.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts the fetch for pendingTrackItem. Live streams use TrackInfoLoader; assets and
            // files use their own tasks. Each path ends by removing this dialog and opening dialog
            // 2.
            case 3: {
                // Copied to a local because the field is cleared by the callbacks while this
                // method's closures still need the item.
                final AudioItem pendingItem = pendingTrackItem;
                if (pendingItem != null) {
                    // Live sources are fetched by URL unless the source last failed; then the
                    // empty information is shown without a network request.
                    final boolean isLive = pendingItem.source.isLive();
                    if (isLive) {
                        //
                        // Live track.
                        //
                        if (isNewHtml(pendingItem.uri)) {
                            // The field is set again so the item survives a recreation while the
                            // loader runs.
                            pendingTrackItem = pendingItem;
                            // The stream listener gets this activity and the item, and the loader
                            // is kept in trackInfoTask so cancelling the progress dialog or
                            // onDestroy can stop it.
                            TrackInfoTask.ResultListener callback = new Audio542562StreamInfoListener(this, pendingItem);
                            TrackInfoLoader loader = new TrackInfoLoader(callback);
                            trackInfoTask = loader;
                            loader.execute(new String[] { pendingItem.uri });
                        } else {
                            // No information found for this source before.
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        //
                        // Not a live track.
                        //
                        pendingTrackItem = pendingItem;
                        // Shared by the asset and file tasks. It clears the fetch state, removes
                        // the progress dialog and fills the dialog fields; a null result leaves
                        // artist, album and year empty.
                        TrackInfoListener callback = new  TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                    trackInfoTitle = pendingItem.title;
                                    // Only artist, album and year come from the file; the title
                                    // and description come from the playlist item.
                                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = pendingItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                            }
                            };
                        // Assets are opened through the AssetManager; other items are read by URI
                        // with FileInfoTask.
                        if (pendingItem.isAsset()) {
                            // The track is an asset track.
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;

                            // Start the asynchronous task
                            try {
								// The asset path is the playlist folder plus the item URI. For
								// example folder audio and uri a.mp3 give audio/a.mp3; without a
								// folder the uri is used alone.
								String originalLocation = pendingItem.uri;
		                        String playlistFolder = playlist != null ? playlist.folder : null;
		                        String newLocation;
		                        if (playlistFolder != null && !"".equals(playlistFolder)) {
		                            newLocation = playlistFolder + "/" + originalLocation;
		                        } else {
		                            newLocation = originalLocation;
		                        }
                               
                               // openFd throws IOException for a missing asset or one stored
                               // compressed, which goes to the catch below.
                               assetTask.execute(new AssetFileDescriptor[] {
                                        getAssets().openFd(newLocation) });
                            } catch (IOException e) {
                                // On failure the fetch state is cleared and the empty-information
                                // dialog is posted, so the user still sees the title and
                                // description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                // Posted so the progress dialog is removed after this
                                // onPrepareDialog call has returned.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                showTrackInfo(pendingItem, ShoutcastInfo.empty());
                                            }
                                        });
                                }
                            }
                        } else {
                            // Files are read by URI in the background; the same callback shows the
                            // result.
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(
                                    new String[] { pendingItem.uri });
                        }
                    }
                } else {
                    // Nothing to fetch, so close the progress dialog
                    if (handler != null) {
                        // With no item to fetch, the progress dialog closes right after being
                        // shown, for example when a restore brings back dialog 3 without a pending
                        // item.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
       boolean shouldDisplayCustomContent = false;
        MenuItem action;
        // Checks the submenu entry matching the current shuffle mode each time the menu opens, so
        // the submenu shows the saved preference.
        action = menu.findItem(R.id.shuffle_mode);
        if (action != null) {
            SubMenu subMenu = action.getSubMenu();
            if (subMenu != null) {
            	// Any mode other than SEQUENTIAL checks the "shuffle on" entry.
            	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        action = subMenu.findItem(R.id.shuffle_mode_off);
            	} else {
                        action = subMenu.findItem(R.id.shuffle_mode_on);
            	}
            	if (action != null) {
                    action.setChecked(true);
            	}}}
        // Repeat uses the same scheme; modes other than ALL_TRACKS and ONE_TRACK check the "off"
        // entry.
        action = menu.findItem(R.id.repeat_mode);
        if (action != null) {
            SubMenu subMenu = action.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int actionId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ALL_TRACKS: {
                    actionId = R.id.repeat_mode_all;
                    break;}
                case ONE_TRACK: {
                    actionId = R.id.repeat_mode_single;
                    break;}
                default:
                    break;}
                action = subMenu.findItem(actionId);
                if (action != null) {
                    action.setChecked(true);
                }}}
        // The superclass decides whether the prepared menu is shown.
        shouldDisplayCustomContent = super.onPrepareOptionsMenu(menu);
        return shouldDisplayCustomContent;
    }

    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
    		final int[] grantResults) {
        // Codes 1, 2 and 3 come from requestStoragePermissionThenSet and map to ringtone,
        // notification and alarm. An empty result array, as from an interrupted request, counts as
        // denied.
        switch (requestCode) {
            case 1: {
                // The position comes from pendingRequestValue, stored before the system dialog
                // appeared.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after any result, granted or not, so a later settings-screen return cannot
        // replay the request.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. The manager's stored status decides
        // between a new expansion (EXPANDED) and a reload older than a day (SAVED).
        if (playlistExpandable) {
            // The ad refresh happens only on this expandable path.
            AdManager.refresh();
            PlaylistStatus readStatus = Audio542562_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
              } else if (readStatus == PlaylistStatus.SAVED) {
                // Reload the playlist if it is older than a day
                 loadPlaylistIfStale(86400000L);
            }}}
	
    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);
			}

    @Override
    public void onResume() {
        super.onResume();
		    }
    
        @Override
        public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The keys written here are the ones onCreate reads back when restoring.
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved as a Parcelable, so onCreate can set trackInfoPending and
        // the restored dialog 3 starts the fetch again.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The key spelling must match the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);

        // Save whether showing associated track information.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save the scroll position only when track information is displayed.
        if (showingTrackInfo && trackInfoView != null) {
            // The offset is read from the live view only while the dialog shows; otherwise the
            // saved trackInfoScrollY is not written and onCreate defaults it to 0.
            View verticalScroll = trackInfoView.findViewById(R.id.scrollview);
            if (verticalScroll != null) {
                trackInfoScrollY = verticalScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track information dialog fields.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        // The dialog fields are saved even when no dialog shows, which is harmless because
        // onPrepareDialog only uses them when showingTrackInfo is set.
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
		// A refresh animation waiting for its menu item is carried over, as are the refresh-item
		// and expandable flags.
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }
	
	@Override
    public void onStart() {
        super.onStart();
    	// The player type preference is read on every start.
    	playerType = PodcastPreferences.getPlayerType(this);
		// Binding happens once per start. The START action with PLAYER_TYPE 0 goes only to
		// bindService here, so the service is created by the bind rather than started.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.brirenex.laguikon.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection,
                Context.BIND_AUTO_CREATE
                        );
		}
		// The cache service is bound unless the connection is still marked bound.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
	    
	    // Register the audio service receiver
        if (audioServiceReceiver == null) {
            // The audio service broadcasts are local, so only this process can deliver them;
            // onStop unregisters the receiver and sets it to null so the next start registers a
            // fresh one.
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        
        // Register the set ringtone receiver
	    if (setRingtoneReceiver == null) {
	         // Receives the outcome of SetRingtoneService; its onReceive only tells the two
	         // actions apart.
	         IntentFilter filter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
		     filter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
	            filter.addCategory(Intent.CATEGORY_DEFAULT);
	            setRingtoneReceiver = new SetRingtoneReceiver();
	            if (setRingtoneReceiver != null) {
	                localBroadcastManager.registerReceiver(
	                		setRingtoneReceiver, filter);
	            }
	    	}

        // Register the playlist manager receiver
            if (playlistManagerReceiver == null) {
                // The manager's five broadcasts arrive here; PLAYLIST_SAVED is included in the
                // filter.
                IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
                filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
                filter.addAction(BROADCAST_PLAYLIST_SAVED);
                filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
                filter.addAction(BROADCAST_ERROR);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistManagerReceiver = new PlaylistManagerReceiver();
                if (playlistManagerReceiver != null) {
                    localBroadcastManager.registerReceiver(
                    		playlistManagerReceiver, filter);
                }
        }
            // The controls show an idle or current state right away; onServiceConnected refreshes
            // again once the binding completes.
            refreshPlaybackUi();
        }
    
    @Override
    public void onStop() {
        // Tears down what onStart set up, in step: save, cancel, unbind, unregister, then drop
        // view references.
        super.onStop();
        // The playlist is saved on stop only when the manager is not already saving or expanding,
        // so two writes of the same file do not overlap.
        if (playlistExpandable && !Audio542562_PlaylistManager.isSavingOrExpanding(
                this)) {
            savePlaylist();
        }

        // The cache scan is cancelled so it does not keep reading the activity's playlist after
        // stop.
        if (cacheSyncTask != null) {
            // Cancel the task if still executing.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are reset so the next onStart binds again; onServiceDisconnected is not
        // called for a normal unbind, so this is where serviceBound goes false.
        if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The cache connection is unbound the same way; its onServiceDisconnected is not relied on
		// here.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
       // Unregister the audio service receiver
        if (audioServiceReceiver != null) {
            // Unregistering stops broadcasts from touching views while the activity is stopped.
            localBroadcastManager.unregisterReceiver(
            		audioServiceReceiver);
            audioServiceReceiver = null;
       }
        // Unregister the set ringtone receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
            		setRingtoneReceiver);
            setRingtoneReceiver = null;
       }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
            		playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
		// Views are looked up again after restart, and refreshPlaybackUi sees a null title view
		// and reloads the now-playing text.
		trackTitleView = null;
		seekBar = null;
		// The blink and refresh animations are stopped so the current-time view is visible and no
		// progress action view stays on the menu.
		stopProgressBlink();
		stopRefreshAnimation();
    }
	
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
	    // -1 means no vibrant color was found, so the background keeps its color while the
	    // foreground tint still updates.
	    if (vibrantColor != -1) {
	        toolbarColor = vibrantColor;
	        LinearLayout musicControlsView =
	                (LinearLayout)findViewById(R.id.music_controls);
	        if (musicControlsView != null) {
	            // Tint the controls as well
	        	musicControlsView.setBackgroundColor(toolbarColor);
	        }
	    }
	    // An accentColor of -1 makes applyThemeColors fall back to the toolbar theme's text color.
	    applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
	    // The superclass calls this hook to set the activity layout.
	    setContentView(R.layout.audio_main);
	}

	/**
	 * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
	 * service is playing this same playlist, so another list's playback does not change this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string selects one of four handlers: state, position, now-playing text or
            // error.
            String action = intent.getAction();
            // The check runs before the action is looked at, so even an error from another
            // playlist is not shown.
            if (!isPlayingCurrentPlaylist()) {
                // Ignore this change of state, since
                // it's not for the current playlist.
                return;
            }
            // The STATE extra must be a PlaybackState name: valueOf throws for null or unknown
            // text.
            if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("com.brirenex.laguikon.extra.STATE");
                intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and resets progress to 0 before the track's
                // duration is known.
                switch (AudioService.PlaybackState.valueOf(state)) {
	                case Preparing: {
                        if (audioService != null) {
                        	setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                		if (seekBar != null) {
                			seekBar.setProgress(0);
                		}
                		setCurrentTimeText("0:00");
	                	break;}
	                	// Stopped resets the bar and time, shows the play button and ends the
	                	// blink.
	                	case Stopped: {
                		if (seekBar == null) {
                			seekBar = (SeekBar) findViewById(R.id.seekbar);
                		}
                		if (seekBar != null) {
                			seekBar.setProgress(0);
                		}
                		setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        // Clear the title unless it already shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clears the title unless it already reads no_track, so a stopped
                            // player shows an empty line.
                            setTrackTitle("");
                        }
	                	break;}
                    // Playing runs a full refresh to pick up the new duration and title and to
                    // restart progressRunnable, then shows pause and stops any blink.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                		break;
                	}
                    // Paused shows play and starts blinking the current time; progressRunnable
                    // stops by itself because the service no longer reports playing.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                		break;
                	}
                    default:
                        break;
                }
        		// Rows are redrawn after every state change so the playing-row highlight follows
        		// the service.
        		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }
            } else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
            	// The bar and label follow position broadcasts while the seek bar exists.
            	if (seekBar != null) {
	                // A missing SEEK_POSITION extra reads as 0.
	                int position = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
            		seekBar.setProgress(position);
	       			setCurrentTimeText(TimeFormatter.format(position));
            	}
            } else {
				if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				    String playingText = intent.getStringExtra(
				    		"com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
				    // Empty or missing text becomes no_track.
				    if (playingText == null || playingText.length() == 0) {
				        playingText = getString(R.string.no_track);
				    }
				    else {
				        // When the service has stopped, incoming text is blanked unless the title
				        // already shows no_track, matching the Stopped handler.
				        if (audioService != null) {
				            // Check if the service is stopped
				            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
				                // The player is not running, so don't show the playing text
				                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
				                    playingText = "";
				                }
				            }
				        }
				    }
				    // The chosen text also updates statusText through setTrackTitle.
				    setTrackTitle(playingText);
				} else if ("com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
	                // An error message replaces the title; a missing message leaves the title
	                // unchanged.
	                final String errorMessage = intent.getStringExtra(
	                		"com.brirenex.laguikon.extra.ERROR_MESSAGE");
	                if (errorMessage != null) {
	                    setTrackTitle(errorMessage);
	                }
				}
				}
        }
	}
	   /**
	    * Nested receiver class for audio cache broadcasts; its onReceive does nothing.
	    */
	   public class AudioCacheServiceReceiver extends BroadcastReceiver {
	        /**
	         * Event handler called when a broadcast is received; nothing is done.
	         * @param intent The intent that was sent.
	         */
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            // Don't do anything
	        }
	    }
	   /**
	    * Nested receiver registered in onStart for the RINGTONE_SET and ERROR broadcasts of
	    * SetRingtoneService; onReceive reads the action and takes no further step.
	    */
	   public class SetRingtoneReceiver extends BroadcastReceiver {
		   /**
		    * Event handler called when a set ringtone broadcast is received; nothing is done.
		    * @param intent The intent that was sent.
		    */
           @Override
           public void onReceive(Context context, Intent intent) {
   	        String action = intent.getAction();
   	     	        if ("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action)) {
	        }}}
		/**
		 * Background task that brings the cache entries of the activity's playlist in line with
		 * the files on disk and with what the service is playing. It returns true when any entry
		 * changed, and onPostExecute then redraws the rows. It reads the activity's fields through
		 * its activity reference.
		 */
		final class CacheSyncTask extends AsyncTask {
			Audio542562 activity;
			@Override
			protected final Object doInBackground(final Object[] params) {
				// Set to true whenever an entry's flag or state is written, which decides whether
				// the list is redrawn.
				boolean result = false;
				Playlist playlist = activity.playlist;
				// Without a playlist or bound cache service there is nothing to reconcile, and the
				// result stays false.
				if (playlist != null && activity.audioCacheService != null) {
					// Get flags for dealing with cached files
					final boolean useExternal = CacheSettings.isCacheEnabled();
					final boolean useQueuing = CacheSettings.isAutoDownload();
					// With a service, the task also updates the play state of each entry; the else
					// branch below only checks files.
					if (activity.audioService != null) {
	        	    	// If the service plays this list, its current item is compared with each
	        	    	// entry; otherwise AudioItem.empty() stands in, so no entry counts as
	        	    	// current.
	        	    	final boolean samePlay = activity.playlist.isSameAs(activity.audioService.getPlaylist());
						final AudioItem item = samePlay ? activity.audioService.getCurrentItem() : AudioItem.empty();
						final int count = activity.playlist.size();
						// isCancelled is checked on each pass, so cancel from onStop ends the loop
						// between items.
						for (int i = 0; i < count && !isCancelled(); i++) {
							final AudioItem element = activity.playlist.getItem(i);
							if (element == null) {
								// Ignore non-items
								continue;
							}
							final String fromUri = element.uri;
							// Identifies the entry the service is playing; only that entry keeps
							// or gets a playing, streaming or paused state.
							final boolean isCurrentItem = AudioItem.areSame(element, item);
							// Check if there's an existing entry
							if (activity.audioCacheService.isItemInCache(fromUri)) {
								// Reconciles each entry that has a cache record with the disk.
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								// Pinned entries lose the pinned flag when their file is gone or
								// caching is disabled.
								if (cacheItem.pinned) {
					                if (!(useExternal && activity.cachedFileExists(cacheItem.filename))) {
					                    // The file is no longer cached
										activity.audioCacheService.setItemFlag(fromUri, false);
					                    result = true;
					                }
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded, unpinned entry is flagged when its file
									// exists, and reset to NONE when it does not. Either way
									// result is set.
									if (useExternal && activity.cachedFileExists(cacheItem.filename)) {
										activity.audioCacheService.setItemFlag(fromUri, true);
					                } else {
										activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
					                }
					                result = true;
								}
								// The state is read from the cacheItem fetched before the updates
								// above, so these checks use its state from before this pass.
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are requested again when auto-download is on, if
								// they are still downloadable and not live.
								if (useQueuing && state == CacheItem.CacheState.QUEUED) {
									if (element.isDownloadable() && !element.source.isLive()) {
										activity.audioCacheService
												.requestDownload(element.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) && (!samePlay || !isCurrentItem)) {
									// An entry marked playing or streaming that the service is not
									// playing on this list is set to STOPPED.
									activity.audioCacheService.setItemState(fromUri,
											CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current item's state mirrors the service. Playing becomes
							// STREAMING or PLAYING depending on isStreaming, and paused becomes
							// PAUSED. In any other service state the entry is skipped without
							// being written.
							if (samePlay && isCurrentItem) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemState(fromUri, state);
								result = true;
							}
						}}else {
						// No audio service: only check the cached files
						final int count = activity.playlist.size();
						// Without a service only the disk is checked, with the same pinned and
						// downloaded rules as above.
						for (int i = 0; i < count && !isCancelled(); i++) {
							final AudioItem element = activity.playlist.getItem(i);
	            if (element == null) {
	                // Ignore non-items
	                continue;}
							final String fromUri = element.uri;
							// Entries without a cache record are left alone.
							if (activity.audioCacheService.isItemInCache(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								// A pinned entry whose file is still present needs no change;
								// otherwise its pinned flag is cleared.
								if (cacheItem.pinned) {
					                if (useExternal && activity.cachedFileExists(cacheItem.filename)) {
					                    continue;
					                }
									activity.audioCacheService.setItemFlag(fromUri, false);
					            } else {
									// Only DOWNLOADED entries are checked against the disk here;
									// queued or playing states are left for a pass with a service.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (useExternal && activity.cachedFileExists(cacheItem.filename)) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									} else {
										activity.audioCacheService.setItemState(
												fromUri, CacheItem.CacheState.NONE);
									}
								}
								// Reached after any flag or state write in this branch.
								result = true;
							}
						}
					}
				} else {
					if (activity.playlist != null) {
						final AudioCacheService service =
								activity.audioCacheService;}
					}
				// The Boolean is auto-boxed into the Object result that onPostExecute unboxes.
				return result;
	}
			@Override
			protected final void onCancelled() {
			}
			/**
			 * Runs on the main thread after doInBackground; a cancelled task or a false result
			 * leaves the list untouched.
			 */
			@Override
			protected final void onPostExecute(final Object resultObject) {
				// The result is auto-unboxed in the condition below.
				Boolean result = (Boolean) resultObject;
					// The recycler may be gone if the activity was torn down while the task ran.
					if (!isCancelled() && result && activity.recyclerView != null) {
							RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	    	        if (adapter != null) {
	    	        	adapter.notifyDataSetChanged();
	            }}
				}
				}
			/**
			 * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces
			 * the current one, keeps the current modes and is handed to the service; a failed load
			 * starts an expansion, and an expansion error stops the refresh animation.
			 */
			public class PlaylistManagerReceiver extends BroadcastReceiver {
				@Override
		            public void onReceive(final Context context, final Intent intent) {
		        // Each action gets one branch; PLAYLIST_SAVED matches none and is ignored.
		        final String action = intent.getAction();
		            // A loaded playlist carries the saved modes and is synced with the service,
		            // shown, saved and set on the service when needed, and the controls are
		            // refreshed.
		            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
		            	// Computed before the field is replaced. It is true when the service has
		            	// no playlist or one equivalent to the old list, so the new list is handed
		            	// to it without disturbing another list.
		            	final boolean wasPlaying = audioService != null
		            			&& (audioService.getPlaylist() == null || audioService.getPlaylist()
		            			.isSameAs(playlist));
		            // Modes are read before the swap so the loaded playlist takes the preference
		            // values rather than whatever was stored in the file.
		            final Playlist.RepeatMode repeatMode = getRepeatMode();
		            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
		            final Playlist newPlaylist =
		                    Audio542562_PlaylistManager.getCurrentPlaylist();
		            // A null playlist from the manager leaves the current list and controls
		            // untouched.
		            if (newPlaylist != null) {
		            	playlist = newPlaylist;
		            	playlist.repeatMode = repeatMode;
		            	playlist.shuffleMode = shuffleMode;
		            	// Runs after the field points to the new list; see syncServicePlaylist for
		            	// how the playing track is carried over.
		            	syncServicePlaylist(playlist);
		            	refreshList();
		                updateShuffleIndicator(getShuffleMode());
		                updateRepeatIndicator(getRepeatMode());
		        // Saving right after a load writes the list with the current modes back to the
		        // JSON file.
		        savePlaylist();
		            	// The service receives the new list again when it had none or was using
		            	// the old one, with startIndex reset so nothing starts on its own.
		            	if (wasPlaying) {
		            		audioService.setPlaylist(playlist);
		            		audioService.startIndex = 0;
		            	}
		    			// The controls are redrawn for the new list, and the pause blink resumes
		    			// when the service is paused on it.
		    			refreshPlaybackUi();
		            		// Update the progress indicator if paused
				    			if (audioService != null) {
				    				if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				    					if (progressBlinker != null) {
				    						progressBlinker.start();
				    				}}}
		            }} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
		                // No stored playlist could be loaded, so it is built from the resource
		                // arrays; the EXPANDED broadcast follows.
		                expandPlaylist();
		            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
						// Same swap as the loaded branch, except the manager has already saved the
						// list (SAVE_AFTER_EXPANDING), so savePlaylist is not called and no
						// playback refresh is made here.
						final boolean wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
						.isSameAs(playlist));
						final Playlist.RepeatMode repeatMode = getRepeatMode();
						final Playlist.ShuffleMode shuffleMode = getShuffleMode();
						final Playlist newPlaylist =
								Audio542562_PlaylistManager.getCurrentPlaylist();
						if (newPlaylist != null) {
							playlist = newPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;
							syncServicePlaylist(playlist);
							refreshList();
					        updateShuffleIndicator(getShuffleMode());
					        updateRepeatIndicator(getRepeatMode());
					    if (wasPlaying) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
					}}
			// The animation stops on every EXPANDED broadcast, even when the manager returned no
			// playlist.
			stopRefreshAnimation();
					} else if (BROADCAST_ERROR.equals(action)) {
					// Get the status
					final String message = intent.getStringExtra(
					"com.brirenex.laguikon.PlaylistManager.extra.STATUS");
					// The STATUS extra must name a PlaylistStatus value, or valueOf throws; a
					// missing extra is skipped.
					if (message != null) {
					// Only ERROR_EXPANDING stops the animation; other error statuses leave the UI
					// as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
						switch (status) {
							case ERROR_EXPANDING:
								stopRefreshAnimation();
								break;
							default:
								break;
							}}}}}}
