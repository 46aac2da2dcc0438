/*
 * Shows one fixed playlist of audio tracks with playback controls, and drives playback, caching,
 * ringtone setting and track-info lookup through background services. The playlist is either built
 * directly from resource arrays in onCreate, or loaded and expanded by
 * Audio542571_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers three
 * local receivers; onStop unbinds and unregisters them in mirror order. The shared fields playlist
 * and audioService are compared through isPlayingThisPlaylist, and most UI updates apply only when
 * the service holds this playlist. Track-info and ringtone flows keep pending state in fields so
 * they survive dialogs, permission prompts and activity recreation.
 */
package com.brirenex.laguikon;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Activity that is its own listener for the control buttons, for taps on playlist rows and for row
 * context menus. It passes itself three times when refreshList builds the PlaylistAdapter.
 */
public class Audio542571 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
					PlaylistAdapter.ContextMenuListener
{
	/**
	 * Both analytics labels are "Audio"; getAnalyticsEvent lowercases the title one and appends a
	 * suffix, giving "audio_event".
	 */
	private static final String TITLE_ANALYTICS = "Audio";
	private static final String TYPE_ANALYTICS = "Audio";

	/**
	 * Name of the shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE. The list
	 * scroll position goes to getPreferences instead, which is a different, per-activity store.
	 */
	private static final String PREF_FILE = "com.brirenex.laguikon.AudioActivity";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
	 * dialog, refresh progress and status text survive recreation.
	 */
	private static final String STATE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
	private static final String STATE_TRACK_PENDING = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_SCROLL_POSITION = "TrackInfoScrollY";
	private static final String STATE_HTML = "LastBad7Html";
	private static final String STATE_REFRESH_PROGRESS = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * These codes go to the storage-permission request and come back in
	 * onRequestPermissionsResult. They also select the RingtoneManager type in
	 * setRingtoneWithPermission, so each code must keep its type pairing.
	 */
	private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND = 3;

	/**
	 * Ids for showDialog and removeDialog. TrackInfoCallback and TrackInfoErrorRunnable use the
	 * literals 2 and 3, so these values must not change on their own.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Prefix for the playlist manager's action and broadcast names. Sender and receiver build the
	 * same strings from it, so both sides must use this exact value.
	 */
	private static final String EXTRA_PREFIX = "com.brirenex.laguikon.Audio542571";
	/**
	 * File name the playlist manager loads from and saves to. It is passed with every LOAD, SAVE
	 * and EXPAND request.
	 */
	private static final String PLAYLIST_FILE = "Audio542571_playlist.json";
	/**
	 * Key given to every PlaylistExpander built here, both inline in onCreate and in
	 * expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio542571/playlist_23";

	/**
	 * Stays -1 until onCreate resolves it; share texts use it for the app-name fallback.
	 */
	int appNameResId = -1;

	/**
	 * Set while a ringtone request waits for a settings or storage permission; -1 means nothing is
	 * pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Despite its name, this holds the playlist position chosen in the context menu, not a
	 * RingtoneManager type. startSetRingtone receives it as the position. -1 means nothing is
	 * pending.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * True when the playlist is produced by the manager service rather than built inline. It
	 * decides whether onStop saves the playlist and whether onRestart re-checks the manager
	 * status.
	 */
	private boolean playlistExpandable;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * When true, the next refreshList or service connection starts track 0. It is cleared once
	 * used.
	 */
	private boolean startFromFirst;
	private Toast toast = null;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retaining;
	/**
	 * Starting tint for the controls; applyThemeColors replaces both colors from the theme or the
	 * status bar color.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is true once onServiceConnected ran. serviceBinding marks a bind already
	 * requested, so onStart does not bind twice. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;
	/**
	 * Feature switches that decide which context-menu entries appear and whether the context-menu
	 * actions run.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Remembers that refresh progress should be shown once the refresh menu item exists; see
	 * showRefreshAction and onCreateOptionsMenu.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item in the options menu; it is set only for an expandable playlist.
	 */
	private boolean needRefresh;
	/**
	 * Flipped on each blink tick so the current-time label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Vertical scroll of the track-info description. It is saved and restored so the dialog
	 * reopens at the same place.
	 */
	int infoScrollY;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The refresh menu item, or null when the menu has not been created or the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing. Other code compares it
	 * with the no_track string to decide whether to overwrite the title.
	 */
	private String statusText;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcaster;
	private TextView totalTimeView;
	/**
	 * A no-argument Handler attaches to the creating thread's looper, here the main thread, so
	 * posted track-info runnables touch views safely.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no autoplay. It is
	 * consumed by refreshList or onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	private int toolbarColor;
	private int rotationValue = -1;
	private CacheBinding cacheHolder;

	private AudioService audioService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	private SeekBar seekBar;

	private TextView trackTitleView;

	private TextView currentTimeView;

	/**
	 * Track-info dialog contents. showTrackInfo and TrackInfoCallback fill them, and
	 * onPrepareDialog copies them into infoView.
	 */
	private View infoView;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose info is being fetched, read when the progress dialog is prepared. It is saved
	 * across recreation so the lookup restarts.
	 */
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	/**
	 * Last live-stream uri recorded for the info lookup. isNewHtml compares against it to decide
	 * whether to run TrackInfoLoader.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * Receives the AudioService binder; connection and disconnection only adjust fields and
	 * refresh the UI.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Unwraps the service through the binder's reference. The result can be null, which
			// the checks below allow for.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			serviceBound = true;
			// Runs before the playlist sync, so the seek bar and title already reflect whatever
			// the service is playing.
			refreshPlaybackUi();

			// Reconnecting to paused playback of this playlist resumes the blinking time display.
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without tracks takes this playlist as is, without auto-starting.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;

					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A pending autoplay index wins over startFromFirst. Both flags are cleared so the
				// start happens only once per launch.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startFromFirst = false;
				}
				else if (startFromFirst)
				{
					playTrack(0);
					startFromFirst = false;
				}
			}

			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Points the cache service at the shared audio_cache.dat, then folds this activity's
			// own cache file into it.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio542571_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Clearing cacheServiceBound lets the next onStart bind the cache service again.
			cacheServiceBound = false;
			cacheHolder = null;
		}
	};

	// Toggles the current time display while playback is paused
	private BlinkTimer controller = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick shows or hides the label according to blinkVisible and then flips it, so
			// consecutive ticks alternate. Nothing happens before the label has been looked up.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Keeps the seek bar and current-time label in step with the service. It reposts itself every
	 * 1000 ms while the service reports playing, and stops reposting once playback ends or pauses.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has no position yet, so the label shows
					// 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Class names of possible parent activities, read from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return TYPE_ANALYTICS;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio542571_activity_title);
	}

	/**
	 * Gives "audio_event" for the current title constant.
	 */
	private static String getAnalyticsEvent()
	{
		return TITLE_ANALYTICS.toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Row taps go to playTrack; negative positions, such as a row no longer bound to the adapter,
	 * are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu. Each entry's group id names the action and its item id is the row
	 * position, which onContextItemSelected reads back. Track info is offered only when the item
	 * exists. Ringtone also needs telephony. An invalid position gives an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Asks the playlist manager service to load PLAYLIST_FILE, passing the maximum age the saved
	 * file may have. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent(EXTRA_PREFIX + ".PlaylistManager.action.LOAD", null, this, Audio542571_PlaylistManager.class);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Marks the position as current in the local playlist. If the adapter has an item there and
	 * the service is known, it hands the playlist to the service and sends a play intent with the
	 * track index. With no service reference only the local index changes.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(position);
		}

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);

				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", position);
				startService(intent);

				// Dropping the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				// A play request before binding also binds, so onServiceConnected later syncs the
				// UI; otherwise the UI is refreshed at once.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int nameResId;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(nameResId);
	}

	/**
	 * Second permission stage of setting a sound. Without WRITE_EXTERNAL_STORAGE it shows a
	 * rationale dialog or asks directly, and the result arrives in onRequestPermissionsResult.
	 * With the permission it starts at once and clears the pending fields.
	 */
	private void setRingtoneWithPermission(int requestCode, int which)
	{
		permissionRequestCode = requestCode;
		pendingRingtoneType = which;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case Dialog.BUTTON_POSITIVE:
								// Uses the field value at click time, which still equals
								// requestCode unless another request replaced it.
								ActivityCompat.requestPermissions(Audio542571.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								// Declining or dismissing the rationale drops the pending request,
								// so a later result cannot act on it.
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(Audio542571.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// Request code 1, 2 or 3 selects ringtone, notification or alarm; any other code does
			// nothing.
			switch (requestCode)
			{
			case PERMISSION_REQUEST_CODE_RINGTONE:
				startSetRingtone(which, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
				startSetRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_CODE_ALARM_SOUND:
				startSetRingtone(which, RingtoneManager.TYPE_ALARM);
				break;
			}

			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * One listener serves both buttons, and its which argument tells them apart. Back or touching
	 * outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the position holds an item, the
	 * item is not a live stream and, for ringtones only, the device has telephony. The first
	 * failed check shows its own toast. Otherwise the item, playlist folder and type go to
	 * SetRingtoneService.
	 */
	private void startSetRingtone(int position, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The item id carries the row position and the group id the action, as set in
	 * onCreateItemContextMenu. Every listed group returns true, even when its guards stop it from
	 * doing anything. Unknown groups and position -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		AudioItem audio;

		if (position != -1)
		{
			switch (item.getGroupId())
			{
			// Each sound type first needs the system write-settings permission, then storage
			// permission. Both paths keep the position in pendingRingtoneType.
			case 1:	// Ringtone
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(PERMISSION_REQUEST_CODE_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, position);
					}
				}
				break;
			case 2:	// Notification sound
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case 3:	// Alarm sound
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, position);
					}
				}
				break;
			case 4:	// Share
				Intent share = null;
				if (shareEnabled)
				{
					if (playlist != null)
					{
						audio = playlist.getItem(position);
						if (audio != null)
						{
							// If the built text is empty, the share falls back to naming the app.
							String url = buildNowPlayingText(audio);
							if (url.length() == 0)
							{
								url = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
							}

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, url);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (share != null)
					{
						startActivity(share);
					}
				}
				break;
			// Storing pendingItem before showDialog matters: onPrepareDialog for the progress
			// dialog reads it to start the lookup.
			case 6:	// Track info
				if (playlist != null)
				{
					audio = playlist.getItem(position);
					if (audio != null)
					{
						pendingItem = audio;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Only downloadable, non-live items qualify. A play intent for this position is
			// wrapped in a PendingIntent for the cache service to fire once the download
			// completes.
			case 11:	// Play and cache
				if (playlist != null)
				{
					audio = playlist.getItem(position);
					if (audio != null && audio.isDownloadable() && !audio.source.isLive())
					{
						// A fresh request code per PendingIntent matters, because
						// PendingIntent.getService with flags 0 returns an existing matching
						// PendingIntent with its old extras.
						int requestCode = IdGenerator.next();
						String title = audio.title;

						Intent autoPlay = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this, AudioService.class);
						autoPlay.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", position);
						autoPlay.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							autoPlay.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", playlist.id);
						}
						autoPlay.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX", Audio542571_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							autoPlay.putExtra("com.brirenex.laguikon.extra.TITLE", title);
						}
						// The playlist load intent travels along as its own PendingIntent, with
						// another fresh request code.
						Intent loadIntent = Audio542571_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE);
						autoPlay.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pending = PendingIntent.getService(this, requestCode, autoPlay, 0);

						if (pending != null)
						{
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent carries the same uri and autoplay intent.
							if (cacheService != null)
							{
								cacheService.downloadItem(audio.uri, false, true, pending);
							}
							else
							{
								Intent download = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.brirenex.laguikon.extra.FROM_URI", audio.uri);
								download.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
								download.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", pending);
								startService(download);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues a download without autoplay, through the bound service or a DOWNLOAD intent.
			case 12:	// Cache
				if (playlist != null)
				{
					audio = playlist.getItem(position);
					if (audio != null && audio.isDownloadable() && !audio.source.isLive())
					{
						if (cacheService != null)
						{
							cacheService.requestDownload(audio.uri);
						}
						else
						{
							Intent download = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.brirenex.laguikon.extra.FROM_URI", audio.uri);
							download.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
							startService(download);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the request is dropped.
			case 13:
				if (playlist != null && cacheService != null)
				{
					audio = playlist.getItem(position);
					if (audio != null)
					{
						cacheService.cancelDownload(audio.uri);
					}
				}
				break;
			// Both groups 14 and 15 play the tapped row.
			case 14:
			case 15:
				playTrack(position);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service holds this playlist and the row is its
			// current track. Other rows are ignored.
			case 16:	// Pause
				if (audioService != null && playlist != null)
				{
					boolean same = playlist.isSameAs(audioService.getPlaylist());

					if (same && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:	// Stop
				if (audioService != null && playlist != null)
				{
					boolean same = playlist.isSameAs(audioService.getPlaylist());

					if (same && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Rewinds a track. The current track of a playing playlist is sought to 0 and its
			// stored cache progress reset. Any other row only has its cache progress reset, which
			// needs the cache service. The list is redrawn when anything changed.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean same = playlist.isSameAs(audioService.getPlaylist());
					boolean dirty = false;

					if (same && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getUri(position), 0);
						}

						dirty = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getUri(position), 0);
						dirty = true;
					}

					if (dirty)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy, directly when the cache service is bound, otherwise through
			// a DELETE intent.
			case 19:	// Delete
				if (playlist != null)
				{
					audio = playlist.getItem(position);
					if (audio != null)
					{
						if (cacheService == null)
						{
							Intent download = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.brirenex.laguikon.extra.FROM_URI", audio.uri);
							startService(download);
						}
						else
						{
							cacheService.deleteItem(audio.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist. It then restores the
	 * saved scroll position and performs any pending autoplay.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542571));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Plays automatically if necessary
		if (playlist != null && audioService != null)
		{
			// Autoplay never interrupts: it starts only if the service is stopped, or paused on
			// another playlist. Example: autoPlayTrack 3 with the service paused on this playlist
			// starts nothing, and the index is still reset to -1.
			if (autoPlayTrack >= 0)
			{
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending autoplay or startFromFirst there is nothing to start, and the
				// flags are left as they are.
				if (!startFromFirst)
				{
					return;
				}

				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same))
				{
					playTrack(0);
				}
			}

			startFromFirst = false;
		}
	}

	/**
	 * Background pass that reconciles cache records with the files on disk and with the service's
	 * playback state. doInBackground returns true when it changed any record, so onPostExecute
	 * redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<String, Void, Boolean>
	{
		Audio542571 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Boolean doInBackground(String... params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;

			if (currentPlaylist != null && activity.cacheService != null)
			{
				// With caching disabled, files are treated as missing. Pinned entries are then
				// unpinned, and downloaded ones reset to NONE.
				boolean verifyFiles = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();

				if (activity.audioService != null)
				{
					boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, an empty item is compared instead,
					// so no row counts as the playing one.
					AudioItem playingItem = playing?
							activity.audioService.getCurrentItem():
							AudioItem.empty();

					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String uri = item.uri;
						boolean isPlayingItem = AudioItem.areSame(item, playingItem);

						if (activity.cacheService.isItemInCache(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);

							// A pinned entry stays pinned only while verification is on and its
							// file exists.
							if (cacheItem.pinned)
							{
								if (!(verifyFiles && activity.cacheFileExists(cacheItem.filename)))
								{
									activity.cacheService.setItemFlag(uri, false);
									result = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (verifyFiles && activity.cacheFileExists(cacheItem.filename))
								{
									activity.cacheService.setItemFlag(uri, true);
								}
								else
								{
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}

								result = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued entries are requested again when auto-download is on,
							// skipping non-downloadable and live items.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.source.isLive())
								{
									activity.cacheService.requestDownload(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING ||
								cacheState == CacheItem.CacheState.STREAMING) && (!playing || !isPlayingItem))
							{
								activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}

						// The playing row mirrors the service: STREAMING or PLAYING while playing,
						// PAUSED while paused. Any other service state skips the row.
						if (playing && isPlayingItem)
						{
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									newState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									newState = CacheItem.CacheState.PLAYING;
								}
							}
							else
							{
								if (!activity.audioService.isPaused())
								{
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setItemState(uri, newState);
							result = true;
						}
					}
				}
				else
				{
					// No AudioService, so only the cached files can be checked
					int n = activity.playlist.size();
					// Same file checks as above without the playback-state rules; each changed
					// entry marks the result true.
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String uri = item.uri;

						if (activity.cacheService.isItemInCache(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);

							if (cacheItem.pinned)
							{
								if (verifyFiles && activity.cacheFileExists(cacheItem.filename))
								{
									continue;
								}
								activity.cacheService.setItemFlag(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}

								if (verifyFiles && activity.cacheFileExists(cacheItem.filename))
								{
									activity.cacheService.setItemFlag(uri, true);
								}
								else
								{
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
							}
							result = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return result;
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// A cancelled task does not touch the adapter.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Null or empty paths count as missing. Others are resolved to a full path through the cache
	 * service.
	 */
	private boolean cacheFileExists(String cachePath)
	{
		return cacheService != null && cachePath != null && cachePath.length() > 0 &&
			new File(cacheService.getItemPath(cachePath)).exists();
	}

	/**
	 * Scrolls to the index stored by saveListPosition, or to the top if none was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 for an empty list mapped to 0. It also stores
	 * the playlist's state and current track. commit writes synchronously. With no layout manager
	 * nothing is saved.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());

						int position = playlist.getCurrentIndex();
						editor.putInt("currentTrack", position);
					}

					editor.commit();
				}
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Reads the stored name with OFF as the default. A stored name that is not a constant makes
	 * valueOf throw IllegalArgumentException. The result is null only when no preferences object
	 * is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(modeName);
		}

		return result;
	}

	/**
	 * Same as getSavedRepeatMode for shuffle, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(modeName);
		}

		return result;
	}

	/**
	 * The saved preference wins. The playlist, then the service, then OFF are used only when
	 * nothing was read.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same order of sources as getRepeatMode, ending with SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * True only for a non-null string different from lastBadHtml; null always gives false.
	 */
	private boolean isNewHtml(String html)
	{
		if (html != null && !html.equals(lastBadHtml))
		{
			return true;
		}

		return false;
	}

	/**
	 * Clears the pending task and item immediately, then posts the dialog work to the handler. It
	 * can therefore be called from a loader callback off the main thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast)
	{
		currentTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastText;

					// The check against ShoutcastInfo.empty() is by reference, so only that exact
					// placeholder counts as no data.
					if (shoutcast != null && shoutcast != ShoutcastInfo.empty())
					{
						String nl = System.getProperty("line.separator");

						// A known song title goes under the station name after a blank line.
						// Example: title "Radio" and song "Tune" give "Radio", an empty line, then
						// "Tune".
						if (shoutcast.getSongTitle().length() > 0)
						{
							infoTitle = item.title + nl + nl + shoutcast.getSongTitle();
						}
						else
						{
							infoTitle = item.title;
						}

						StringBuilder builder = new StringBuilder();
						// Any nonzero online value counts as online; the listener, peak, maximum
						// and bitrate lines follow, one per line.
						builder.append(getString((shoutcast.online != 0)? R.string.metadata_status_online: R.string.metadata_status_offline));
						builder.append(nl);
						builder.append(getString(R.string.metadata_current_listeners, shoutcast.currentListeners,
								shoutcast.uniqueListeners));
						builder.append(nl);
						builder.append(getString(R.string.metadata_peak_listeners, shoutcast.peakListeners));
						builder.append(nl);
						builder.append(getString(R.string.metadata_max_listeners, shoutcast.maxListeners));
						builder.append(nl);
						builder.append(getString(R.string.metadata_bitrate, shoutcast.bitrate));
						shoutcastText = builder.toString();
					}
					else
					{
						infoTitle = item.title;
						shoutcastText = "";
					}

					infoShoutcast = shoutcastText;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's place. If the
	 * service holds an older copy of the same playlist, its current index is carried over, or
	 * found again by item and then by uri. The playback state is copied too.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				Playlist.prepare();
				if (!audioPlaylist.matches(playlist))
				{
					// A service playlist unrelated to the new one is left alone, and nothing is
					// handed over.
					if (!audioPlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's index is trusted only if it still points at the service's
					// current item. Example: the service says index 2 but its item now sits at
					// index 5 of the new list, so indexOf finds 5.
					int incomingCurrent = audioPlaylist.getCurrentIndex();
					if (incomingCurrent == -1 ||
						!AudioItem.areSame(audioPlaylist.getItem(incomingCurrent), audioService.getCurrentItem()))
					{
						AudioItem audioTrack = audioService.getCurrentItem();
						if (audioTrack != null)
						{
							incomingCurrent = newPlaylist.indexOf(audioTrack);
							if (incomingCurrent == -1)
							{
								incomingCurrent = newPlaylist.indexOf(audioTrack.uri);
							}
						}
						else
						{
							incomingCurrent = -1;
						}
					}

					// If no valid index was found, the new playlist keeps its own current index.
					if (newPlaylist.isValidIndex(incomingCurrent))
					{
						newPlaylist.setCurrentIndex(incomingCurrent);
					}
				}

				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Dispatches the control buttons by view id. Play sends the playlist's current index, or 0
	 * without a playlist. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back
	 * to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);

					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int position;

					if (playlist != null)
					{
						position = playlist.getCurrentIndex();
					}
					else
					{
						position = 0;
					}

					intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", position);
					intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// While this playlist is playing, the service moves to the previous track
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// When the service is not on this playlist, next and previous only move the
					// local index and redraw the list; nothing starts playing.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist equal to this one, whether or not it is actually
	 * playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean result = audioService != null && playlist != null &&
						 playlist.isSameAs(audioService.getPlaylist());
		return result;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Before Android M no runtime check exists for writing system settings, so the answer is
	 * always true there.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package. The result
	 * comes back in onActivityResult under request code 50. The ringtoneType parameter carries the
	 * row position, as in setRingtoneWithPermission.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType)
	{
		permissionRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case Dialog.BUTTON_POSITIVE:
						Intent permissionRequest = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionRequest.setData(Uri.parse("package:com.brirenex.laguikon"));
						startActivityForResult(permissionRequest, 50);
						break;

					case Dialog.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					pendingRingtoneType = -1;
				}
			}
		);
	}

	/**
	 * After returning from the settings screen, a granted permission continues to the
	 * storage-permission stage with the stored request. A refusal clears it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50:
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingRingtoneType != -1)
				{
					setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case PERMISSION_REQUEST_CODE_RINGTONE:
			// An empty grantResults array, as when the request is interrupted, counts as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_CODE_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending request is cleared after every result, including codes passed to super.
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * A toolbar color of -1 means none is given, so the controls' background is left alone. Theme
	 * colors are applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(statusBarColor);
	}

	/**
	 * A status bar color of -1 means the active color comes from the toolbar theme's text color.
	 * The inactive color is derived from it. A theme attribute that resolves to 0 leaves the
	 * previous colors. Play, pause, next, previous and the time labels get the active color; the
	 * shuffle and repeat indicators start inactive.
	 */
	private void applyThemeColors(int statusBarColor)
	{
		if (statusBarColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, toolbarTheme));
			}
		}
		else
		{
			activeColor = statusBarColor;
		}

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, toolbarTheme), activeColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(activeColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView total = (TextView)findViewById(R.id.time_total);
		if (total != null)
		{
			total.setTextColor(activeColor);
		}
	}

	/**
	 * Inflates the controls and wires their listeners, sets up the list and restores saved state.
	 * It then builds the playlist inline or asks the manager to load it. Service binding waits for
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcaster = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio542571_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// Using View.NO_ID as the inflated id keeps the id defined in the controls layout.
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}

		findViewById(R.id.stop).setOnClickListener(this);
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = ActivityStringHelper.getAppNameResId(this);
		}

		boolean restoringTrackInfo;
		// Track info counts as restoring when the dialog was showing or a lookup was pending.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO_SHOWING);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(STATE_HTML);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(STATE_TRACK_PENDING);
			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(STATE_SCROLL_POSITION, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_REFRESH_PROGRESS);
			needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreation does not repeat the
		// autoplay.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startFromFirst = false;

		// If the manager is not already busy, an expandable playlist is loaded from its file. The
		// normal maximum age of 86400000 ms, 24 hours, becomes 0 while track info is being shown
		// or restored.
		if (!Audio542571_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio542571_track_types,
				R.array.Audio542571_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the resource arrays, with
				// the saved shuffle and repeat modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = PLAYLIST_ID;
				Playlist.PlaylistExpander tracks = expander.withTracks(this, R.array.Audio542571_track_files,
					R.array.Audio542571_track_titles,
					R.array.Audio542571_track_descriptions,
					R.array.Audio542571_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is busy, the flags are recomputed only on a fresh start; restored
			// ones are kept. Progress is shown while it is expanding.
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio542571_track_types,
					R.array.Audio542571_track_files);
			}

			if (Audio542571_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotationValue = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the current modes each time the
	 * menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null)
		{
			SubMenu mode = shuffle.getSubMenu();
			if (mode != null)
			{
				MenuItem modeItem = mode.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?
					R.id.shuffle_mode_off: R.id.shuffle_mode_on);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null)
		{
			SubMenu mode = repeat.getSubMenu();
			if (mode != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemToCheck;
				switch (repeatMode)
				{
				default:
				case OFF:
					itemToCheck = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemToCheck = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemToCheck = R.id.repeat_mode_all;
					break;
				}

				MenuItem itemToCheckItem = mode.findItem(itemToCheck);
				if (itemToCheckItem != null)
				{
					itemToCheckItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh saves the scroll position, then expands the playlist again. Shuffle items leave done
	 * false, so super also sees them. Repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean done = false;

		int id = item.getItemId();

		if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			done = true;
		}
		else if (id == R.id.refresh)
		{
			saveListPosition();
			expandPlaylist();

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			done = true;
		}
		else if (id == R.id.share)
		{
			String text = "";

			// The share text comes from the service's now-playing text, unless it is the no_track
			// placeholder. A remote item's uri is appended.
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0)
				{
					if (!title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
				}

				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item1.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				text = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
			}

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(share);

			done = true;
		}
		else if (id == R.id.shuffle_mode_off)
		{
			Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(newMode, null);
		}
		else if (id == R.id.shuffle_mode_on)
		{
			Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(newMode, null);
		}
		else if (id == R.id.repeat_mode_off)
		{
			Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
			if (playlist != null)
			{
				setRepeatMode(newMode, null);
				done = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
			if (playlist != null)
			{
				setRepeatMode(newMode, null);
				done = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
			if (playlist != null)
			{
				setRepeatMode(newMode, null);
				done = true;
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			done = true;
		}

		return done || super.onOptionsItemSelected(item);
	}

	/**
	 * Keeps the refresh item only when needRefresh is set. It also shows any refresh progress
	 * requested before the item existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Cancels a running track-info lookup so its callback finds no pending item.
	 */
	@Override
	public void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saving here keeps the scroll position even if the activity is later destroyed without
	 * onStop.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();
		retaining = false;
	}

	/**
	 * For an expandable playlist, re-checks the manager's status on return. An expanded result is
	 * expanded again, and a saved one is reloaded with the 24-hour maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio542571_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the two services unless already bound or binding. It registers the three local
	 * receivers only when their fields are null, so repeated starts do not register twice; onStop
	 * clears the fields.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// Binding uses a START intent with player type 0.
			Intent intent = new Intent("com.brirenex.laguikon.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
			filter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
			filter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
			filter.addAction("com.brirenex.laguikon.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcaster.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcaster.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(EXTRA_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(EXTRA_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(EXTRA_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(EXTRA_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(EXTRA_PREFIX + ".PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcaster.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the cache pass, unbinds and unregisters, and drops cached views so the next start looks them
	 * up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio542571_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcaster.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcaster.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcaster.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopBlinking();
		hideRefreshAction();
	}

	/**
	 * For the info dialog, fills each section and hides the headings and lines of empty ones. For
	 * the progress dialog, starts the lookup for pendingItem, choosing by item type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		default:
			break;

		case DIALOG_TRACK_INFO:
			if (showingTrackInfo)
			{
				// infoView exists only after onCreateDialog has built the info dialog.
				if (infoView != null)
				{
					TextView titleView = (TextView)infoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						if (infoTitle == null || infoTitle.length() <= 0)
						{
							titleView.setText(getString(R.string.track_has_no_title));
						}
						else
						{
							titleView.setText(infoTitle);
						}
					}

					View artistHeading = infoView.findViewById(R.id.artist_heading);
					View artistLine = infoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)infoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null)
						{
							artistView.setText(infoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = infoView.findViewById(R.id.album_heading);
					View albumLine = infoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)infoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null)
						{
							albumView.setText(infoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = infoView.findViewById(R.id.year_heading);
					View yearLine = infoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)infoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null)
						{
							yearView.setText(infoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)infoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setText(infoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = infoView.findViewById(R.id.description_heading);
					View descriptionLine = infoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)infoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(infoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										// The scroll is posted so it runs after the dialog has
										// laid out its text.
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			AudioItem item = pendingItem;
			if (item != null)
			{
				// A live stream runs TrackInfoLoader only for a uri isNewHtml accepts. Otherwise
				// the dialog opens at once with empty station data.
				if (item.source.isLive())
				{
					if (isNewHtml(item.uri))
					{
						pendingItem = item;

						TrackLoadListener callback = new TrackLoadListener(this, item);
						TrackInfoLoader task = new TrackInfoLoader(callback);
						currentTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingItem = item;

					TrackInfoCallback callback = new TrackInfoCallback(this, item);

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						currentTask = task;

						try
						{
							String trackUri = item.uri;
							String folder = playlist != null ? playlist.folder : null;

							String trackName;
							// Asset paths are prefixed with the playlist folder. Example: folder
							// "music" and uri "a.mp3" open "music/a.mp3".
							if (folder == null || "".equals(folder))
							{
								trackName = trackUri;
							}
							else
							{
								trackName = folder + "/" + trackUri;
							}

							AssetFileDescriptor afd = getAssets().openFd(trackName);
							task.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new TrackInfoFailureRunnable(this, item));
							}
						}
					}
					else
					{
						FileInfoTask task = new FileInfoTask(callback);
						currentTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// Without a pending item, only the error runnable runs, which closes the progress
				// dialog and shows a toast.
				if (handler != null)
				{
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
			break;

		}
	}

	/**
	 * The info dialog inflates infoView once and keeps it for onPrepareDialog; closing it either
	 * way clears showingTrackInfo. The progress dialog is indeterminate.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		default:
			dialog = super.onCreateDialog(id);
			break;

		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			infoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog cancels the lookup and drops its state. The
					// dialog is removed so the next request creates a fresh one.
					if (currentTask != null)
					{
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;

		}

		return dialog;
	}

	/**
	 * Saves the pending item, the info texts and the refresh and status flags for onCreate. The
	 * scroll offset is saved only while the info dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable(STATE_TRACK_PENDING, pendingItem);
		}

		outState.putString(STATE_HTML, lastBadHtml);

		outState.putBoolean(STATE_TRACK_INFO_SHOWING, showingTrackInfo);
		if (showingTrackInfo && infoView != null)
		{
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				infoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_SCROLL_POSITION, infoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, infoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, infoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, infoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, infoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, infoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, infoDescription);

		outState.putBoolean(STATE_REFRESH_PROGRESS, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Applies the playlist manager's results. Loaded and expanded playlists replace the current
	 * one while keeping the user's shuffle and repeat modes. A playlist that could not be loaded
	 * triggers an expansion. An expansion error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ((EXTRA_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action))
			{
				// Worked out before the playlist is replaced, so it compares the service with the
				// old playlist; a service with no playlist also counts.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio542571_PlaylistManager.getLastPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service syncs first, so refreshList's autoplay check sees the updated
					// service playlist.
					syncServicePlaylist(playlist);

					refreshList();
					updateIndicators();

					// A loaded playlist is saved again through the manager right away.
					savePlaylist();

					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ((EXTRA_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action))
			{
				expandPlaylist();
			}
			else if ((EXTRA_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action))
			{
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio542571_PlaylistManager.getLastPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateIndicators();

					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			}
			else if ((EXTRA_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action))
			{
			}
			else if ((EXTRA_PREFIX + ".PlaylistManager.broadcast.ERROR").equals(action))
			{
				String status = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
					switch (statusValue)
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors AudioService broadcasts in the controls and list, ignoring all of them while the
	 * service holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				// The playlist isn't playing
				return;
			}

			if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
				intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

				switch (state)
				{
				// Preparing shows the new title and the pause button, stops blinking and resets
				// the position to 0:00.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();

					// On stop the title is blanked, unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Every state change redraws the rows so their playing markers follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes no_track. While stopped, other texts are
				// blanked unless no_track is already shown.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}

				setTrackTitle(title);
			}
			else if ("com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.brirenex.laguikon.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Looks the view up lazily and caches it; a missing view makes the call a no-op.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and can be
	 * restored.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Stores a freshly built playlist as the manager's last playlist, then asks it to expand the
	 * resource arrays and save afterwards. Refresh progress is shown until PLAYLIST_EXPANDED or an
	 * expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(EXTRA_PREFIX + ".PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audio542571_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = PLAYLIST_ID;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio542571_PlaylistManager.setLastPlaylist(expander.build());

		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio542571_track_files);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio542571_track_titles);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio542571_track_descriptions);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio542571_track_types);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * The playlist is handed to the manager before the SAVE intent is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(EXTRA_PREFIX + ".PlaylistManager.action.SAVE", null, this,
			Audio542571_PlaylistManager.class);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio542571_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	private void showRefreshAction()
	{
		// The menu item may not exist yet, so remember to show the progress later
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		// startProgressWhenReady is cleared either way, so a later menu creation does not show
		// stale progress.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
	 */
	private boolean hasTelephony()
	{
		boolean result;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		result = telephonyManager == null || telephonyManager.getPhoneType() !=
			TelephonyManager.PHONE_TYPE_NONE;

		return result;
	}

	private void startBlinking()
	{
		if (controller != null)
		{
			controller.start();
		}
	}

	/**
	 * Requires the time label to be known. Stopping also forces the label visible in case a tick
	 * had just hidden it.
	 */
	private void stopBlinking()
	{
		if (controller != null && currentTimeView != null)
		{
			controller.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar if needed, then zeroes it and the time label.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Redraws both indicators from the effective modes, so saved preferences take precedence.
	 */
	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Looks up the seek bar on every call. When the service holds this playlist it enables and
	 * syncs the bar, title, times and buttons. Otherwise it shows the stopped no_track state.
	 * Without the seek bar view nothing changes.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown one only when no meaningful title is
					// on screen.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					String currentTimeString;
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentTimeString = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentTimeString = "0:00";
					}

					setCurrentTime(currentTimeString);

					int totalTime = audioService.getDuration();
					setTotalTime(totalTime != -1? TimeFormatter.format(totalTime): "0:00");

					// Starts the once-a-second progress updates.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; changes made by code are ignored here. The label
						// follows the drag even when the service is on another playlist.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The pause button shows only while the service plays this playlist; otherwise play shows.
	 * Exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the indicator, stores the mode
	 * under REPEAT_MODE, and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Turning shuffle on shuffles the local playlist. The service's playlist is shuffled too,
	 * unless its order already matches the local one. Example: when both refer to the same
	 * instance, the order matches after the first shuffle, so it is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}

		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;

			boolean different = playlist != null? !audioPlaylist.hasSameOrder(playlist): true;
			if (mode == Playlist.ShuffleMode.SHUFFLE && different)
			{
				audioPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon, and
	 * ALL_TRACKS the plain icon; both active modes end up in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			switch (repeatMode)
			{
			default:
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.getAttrColor(this,
									R.attr.colorPrimary));
				repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Shuffle on only switches the tint to the active color and keeps the current icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			switch (shuffleMode)
			{
			default:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reuses one Toast, so rapid mode toggles replace its text instead of creating a new toast
	 * each time.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Lazy lookup like setTotalTime; the blink timer also relies on this cached view.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts, and appends the uri for
	 * remote items. Example: title "Song", album "A" and artist "B" give "Song (A, B)". Without a
	 * title only the uri is used. The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String showing = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}

				showing = title;
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					showing = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, showing);
	}

/**
 * Listener for the non-live lookups. It closes the progress dialog, fills the info fields from the
 * TrackInfo, or blanks them when it is null, and opens the info dialog. The literal ids 3 and 2
 * match DIALOG_GETTING_TRACK_INFO and DIALOG_TRACK_INFO.
 */
static final class TrackInfoCallback implements TrackInfoListener
{
    final Audio542571 owner;
    final AudioItem item;

    TrackInfoCallback(Audio542571 audio542571, AudioItem audioitem)
    {
        owner = audio542571;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.infoTitle = item.title;
        if (trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}

/**
 * Posted when a lookup cannot start or has no item. It closes the progress dialog and shows an
 * error toast.
 */
static final class TrackInfoErrorRunnable implements Runnable
{
    final Audio542571 owner;

    TrackInfoErrorRunnable(Audio542571 audio542571)
    {
        owner = audio542571;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
}
