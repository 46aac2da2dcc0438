/*
 * Shows a list of audio tracks in a RecyclerView with play/pause/stop/prev/next controls, a seek
 * bar, elapsed and total time, and shuffle and repeat indicators. Playback is driven by a bound
 * AudioService and downloads by a bound AudioCacheService. The playlist is either built directly
 * from resource arrays or, when Playlist.isExpandable says so, obtained by sending LOAD, EXPAND
 * and SAVE intents to Audio542530_PlaylistManager and waiting for its local broadcasts. onStart
 * binds both services and registers three local receivers, and onStop undoes each step. Most UI
 * refreshes go through updateSeekBar, which first checks that the service is playing this
 * activity's playlist. Shuffle and repeat choices are stored in shared preferences and pushed to
 * both this activity's playlist and the service's.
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

public class Audio542530 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker	= new AndromoActivity.ParentChecker();
	private static boolean enabled				= true;
	/**
	 * The three receivers are null until onStart registers them and are reset to null in onStop,
	 * so a non-null value means the receiver is currently registered with broadcastManager.
	 */
	private AudioServiceReceiver audioReceiver	= null;
	private SetRingtoneReceiver ringtoneReceiver = null;
	private PlaylistManagerReceiver playlistReceiver = null;
	private CacheBinding cacheBinding			= null;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Cancelled and cleared in onStop so a background cache scan never outlives the visible
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask		= null;
	/**
	 * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView				= null;
	/**
	 * Text and scroll position for the track info dialog. showTrackInfo fills these fields, and
	 * they are saved and restored across recreation so dialog 2 can be rebuilt with the same
	 * content and scroll offset.
	 */
	int trackInfoScrollY					= 0;
	String trackInfoTitle					= null;
	String trackInfoArtist					= null;
	String trackInfoAlbum					= null;
	String trackInfoYear					= null;
	String trackInfoShoutcast				= null;
	String trackInfoDescription				= null;
	/**
	 * The item whose info is loading for progress dialog 3. Context-menu group 6 sets it and
	 * onPrepareDialog reads it. It is cleared when the result arrives or the load is cancelled. It
	 * is saved as a parcelable so a recreated activity restarts the load.
	 */
	AudioItem gettingTrackInfo				= null;
	TrackInfoTask trackInfoTask				= null;
	/**
	 * Compared with an item's uri by isNotLastBadHtml. A live stream whose uri equals this value
	 * is not queried again; onPrepareDialog shows empty stream info for it instead.
	 */
	volatile String lastBadHtml				= null;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources.
	 * onStop then saves the playlist file, and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable		= false;
	/**
	 * Set when the framework asks to retain a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingInstance		= false;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The menu's refresh item. It is non-null only while the menu is showing it. startRefresh and
	 * stopRefresh swap its action view between a progress layout and nothing.
	 */
	private MenuItem refreshItem			= null;
	/**
	 * Records that a refresh began before the options menu existed, so onCreateOptionsMenu can
	 * show the progress view once the item is available.
	 */
	private boolean startProgressWhenReady	= false;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction		= false;
	/**
	 * True while dialog 2 is meant to be visible. Both ways of dismissing that dialog clear it.
	 */
	boolean showingTrackInfo				= false;

	/**
	 * The playlist this screen shows. When the service already holds an equivalent list,
	 * onServiceConnected replaces this reference with the service's own object, so both then share
	 * one instance.
	 */
	private Playlist currentPlaylist		= null;
	private AudioService audioService		= null;
	private AudioCacheService audioCacheService	= null;
	private boolean cacheBound				= false;
	/**
	 * -1 until onCreate looks up the app name resource. The share actions use it as a fallback
	 * text.
	 */
	int appNameResId						= -1;
	protected RecyclerView recyclerView		= null;
	/**
	 * These views are looked up lazily and cached. playTrack and onStop null trackTitleView, and
	 * onStop nulls seekBar, so the next update looks them up again.
	 */
	private ImageButton playButton			= null;
	private ImageButton pauseButton			= null;
	private SeekBar seekBar					= null;
	private TextView trackTitleView			= null;
	private TextView timeCurrentView		= null;
	private TextView timeTotalView			= null;
	/**
	 * Remember a set-as-sound request while permission dialogs or the write-settings screen are
	 * open. Both are -1 when nothing is pending. The type uses the same values, 1 to 3, as the
	 * context-menu group ids and the permission request codes.
	 */
	private int pendingType					= -1;
	private int pendingIndex				= -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType			= PlayerType.STREAM;
	/**
	 * The last text passed to setTrackTitle. updateSeekBar and the receivers compare it with the
	 * no_track string to decide whether to rewrite the title.
	 */
	private String statusText				= null;
	/**
	 * One Toast is reused, and its text is replaced on each showToast call.
	 */
	private Toast toast						= null;
	private int toolbarColor;
	/**
	 * Start values only. applyColors replaces both once the theme or the toolbar swatch is known.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * On connect, stores the service, refreshes the seek bar, and reconciles playlists. If the
	 * service has no tracks, it gets this playlist without auto-start. If it holds an equivalent
	 * list, this activity adopts the service's instance so position and state are shared. Then any
	 * auto-play requested at launch runs, since both the playlist and the service are now
	 * available.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// The service is paused on this playlist, so the elapsed-time label starts blinking to
			// show the paused state.
			if (audioService != null && isCurrentPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}

			if (currentPlaylist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty service gets this activity's playlist. startIndex 0 and no auto-start
				// keep this from starting playback by itself.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// Adopting the service's object rather than keeping a separate copy means
					// shuffle order and current index set through the service show up directly in
					// the list adapter.
					if (currentPlaylist.isSameAs(serviceList)) {
						currentPlaylist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}

				// Play the track requested by the launching intent, or the first one
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Indicators are redrawn here because getShuffleMode and getRepeatMode can fall back
			// to the service's values when no stored preference is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, points the cache service at the shared cache file and has it merge in, then
	 * delete, the per-activity file. A disconnect only clears the bound flag and cacheBinding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// audioCacheService is used by the context-menu download actions and by CacheSyncTask.
			// When it is null, those actions fall back to starting AudioCacheService with intents.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio542530_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound			= false;
			cacheBinding		= null;
		}
	};

	/**
	 * serviceBinding is set when bindService is called, and serviceBound once the connection
	 * arrives. onStart checks both so it does not bind a second time while a bind is still in
	 * progress. onStop resets both.
	 */
	private boolean serviceBinding			= false;
	private boolean serviceBound			= false;

	/**
	 * Feature switches, all true here. They decide which context-menu entries
	 * onCreateItemContextMenu adds, whether onContextItemSelected acts on them, and whether the
	 * share action shows in the toolbar.
	 */
	private boolean ringtoneEnabled			= true;
	private boolean notificationEnabled		= true;
	private boolean alarmEnabled			= true;
	private boolean shareEnabled			= true;
	private boolean showShareAction			= true;

	/**
	 * When true, track 0 is played as soon as both the playlist and the service are available.
	 * onCreate resets it to false.
	 */
	private boolean autoPlayFirst			= false;
	private boolean blinkVisible			= false;
	/**
	 * Each tick flips the elapsed-time label between visible and invisible to show that playback
	 * is paused. stopBlink stops the ticks and leaves the label visible.
	 */
	private BlinkTimer blinkTimer			= new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (timeCurrentView != null) {
						timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			}
	);
	/**
	 * Polls the service position once a second and reposts itself only while the service reports
	 * playing, so polling stops by itself on pause or stop. A position of -1 displays as 0:00.
	 */
	private Runnable progressRunnable		= new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					// update every second
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Created with the activity on the main thread. Track-info callbacks post their UI work
	 * through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * The display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * The track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
	 * onServiceConnected and refreshList first has both a playlist and a service consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds share text from the item's metadata. For example, title "Song", album "A", artist "B"
	 * and an empty year give "Song (A, B)", and a remote item then gets " " plus its uri. An item
	 * with no title uses its uri alone. The result is always passed through the listening_to
	 * format string.
	 */
	private String describeItem(AudioItem item) {
		String s = "";
		if (item != null) {
			String fileName = item.title;
			if (fileName != null && fileName.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					s = fileName + " (";
					if (hasAlbum) {
						s += album;
						if (hasArtist) {
							s += ", " + artist;
						}
						if (hasYear) s += ", " + year;
					} else {
						if (hasArtist) {
							s += artist;
							if (hasYear) s += ", " + year;
						}  else {
							if (hasYear) s += year;
						}
					}
					s += ")";
				} else {
					s = fileName;
				}
				if (item.isRemote()) {
					if (s.length() > 0) s += " ";
					s += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					s = item.uri;
				}
			}
		}
		s = getString(R.string.listening_to, s);
		return s;
	}

	/**
	 * With storage permission already granted, this maps type 1, 2 or 3 to the RingtoneManager
	 * type, calls setAsSound at once and clears the pending request. Otherwise it asks for the
	 * permission, first showing a rationale dialog if the system suggests one. The type is the
	 * request code, so onRequestPermissionsResult can tell which sound type was wanted.
	 */
	private void requestSetAsSound(int type, int position) {
		pendingType = type;
		pendingIndex = position;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (type) {
				case 1:			setAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
				case 2:			setAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3:			setAsSound(position, RingtoneManager.TYPE_ALARM); break;
			}
			pendingType = -1;
			pendingIndex = -1;
		} else {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingType = -1;
										pendingIndex = -1;
										return;
									}
									case DialogInterface.BUTTON_POSITIVE: {
										// The request code is pendingType, which equals the type
										// that started this request.
										ActivityCompat.requestPermissions(Audio542530.this,
												new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingType);
									} break;
									default: {
										pendingType = -1;
										pendingIndex = -1;
										return;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },	type);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the age limit under the
	 * MAX_AGE_MILLISECS extra. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver, and the second case triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeSecs) {
		Intent intent = new Intent("com.brirenex.laguikon.Audio542530.PlaylistManager.action.LOAD", null, this, Audio542530_PlaylistManager.class);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542530_playlist.json");
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeSecs);
		startService(intent);
	}

	/**
	 * Clears the in-flight task state at once, then, on the main thread, closes progress dialog 3,
	 * fills the dialog fields and shows dialog 2. Artist, album and year are set to empty strings,
	 * so onPrepareDialog hides those sections. Only the title, stream block and description can
	 * appear.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast = "";
					// ShoutcastInfo.empty() is a marker for "no stream metadata". Only real info
					// adds the listener and bitrate block.
					if (info != null && info != ShoutcastInfo.empty()) {
						String nl = System.getProperty("line.separator");
						// A non-empty stream song title goes below the item title after two line
						// separators. For example, "Radio" and "Tune" display as "Radio", a blank
						// line, then "Tune".
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + nl + nl + info.getSongTitle() : item.title;
						shoutcast =
								(info.online != 0 ? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline)) + nl;
						shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl;
						shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
						shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the mode on this playlist, shuffling it when SHUFFLE is chosen, and on the service's
	 * playlist. The choice is then stored under PLAYLIST_MODE so getShuffleMode returns it later,
	 * and an optional toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String s) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) currentPlaylist.shuffle();
		}

		Playlist p = null;
		if (audioService != null) p = audioService.getPlaylist();

		if (p != null) {
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled again only when hasSameOrder reports that its order
				// differs from this playlist's order.
				if (currentPlaylist == null || !p.hasSameOrder(currentPlaylist)) p.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0) showToast(s);
	}

	/**
	 * SHUFFLE is tinted with activeColor and SEQUENTIAL with inactiveColor. Any other value resets
	 * the icon and uses the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		int color;
		if (imageView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the icon and tint for the mode. ONE_TRACK switches to the repeat-one icon, and OFF and
	 * any unknown mode use the plain repeat icon with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = 0;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and to this playlist, redraws the indicator, stores it under
	 * REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (currentPlaylist != null) currentPlaylist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0) showToast(s);
	}

	/**
	 * The same listener serves both buttons, so callers switch on the button id they receive.
	 * Cancelling the dialog goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener buttonClickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonClickListener)
				.setNegativeButton(android.R.string.cancel, buttonClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * Keeps the request pending and, on OK, opens the system screen that grants write-settings
	 * access to this package with request code 50. onActivityResult then re-checks access and
	 * resumes the request. Cancel or back clears the pending request.
	 */
	private void requestWriteSettings(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: {
								pendingType = -1;
								pendingIndex = -1;
								return;
							}
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.brirenex.laguikon"));
							startActivityForResult(intent, 50);
						}
						break;
						default: {
							pendingType = -1;
							pendingIndex = -1;
							return;
						}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * -1 means no swatch color. In that case activeColor becomes the text color of the toolbar
	 * theme when that attribute resolves, and otherwise keeps its current value. inactiveColor is
	 * then derived from activeColor through the same theme. Finally every control and label is
	 * tinted.
	 */
	private void applyColors(int colorFromSwatch) {
		if (colorFromSwatch == -1) {
			int res = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (res != 0) {
				int contrastingColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, res));
				activeColor = contrastingColor;
			}
		} else {
			activeColor = colorFromSwatch;
		}
		inactiveColor = activeColor;
		int res = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (res != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, res), activeColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(activeColor);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(activeColor);
		ImageView go = (ImageView)findViewById(R.id.prev);
		if (go!= null) go.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		go = (ImageView)findViewById(R.id.next);
		if (go != null) go.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView prefs = (ImageView)findViewById(R.id.indicator_shuffle);
		if (prefs != null) prefs.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		prefs = (ImageView)findViewById(R.id.indicator_repeat);
		if (prefs != null) prefs.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) timeTotal.setTextColor(activeColor);
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index. It refuses
	 * live streams, and refuses ringtones on devices without telephony. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type. Each
	 * failure shows a long toast naming the sound type.
	 */
	private void setAsSound(int position, int type) {
		if (isStorageMounted()) {
			if (currentPlaylist != null) {
				AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						intent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up and caches the total-time view on first use. If the view is missing, the call does
	 * nothing.
	 */
	private void setTimeTotal(String time) {
		if (timeTotalView == null) timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) timeTotalView.setText(time);
	}

	/**
	 * Marks the position current, takes the item from the adapter, and only if one exists hands
	 * this playlist to the service and sends a play intent for that index. trackTitleView is
	 * nulled so the next updateSeekBar rereads the title from the service. If the service is not
	 * bound yet, binding with the play intent lets onServiceConnected refresh the UI.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null) currentPlaylist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", position);
				startService(playIntent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	
	/**
	 * Shuffle and repeat modes live in this named preferences file. The list scroll index instead
	 * uses getPreferences, which is scoped to this activity class.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = null;
		prefs = getSharedPreferences("com.brirenex.laguikon.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The stored preference wins. Because savedRepeatMode supplies OFF as its default, the
	 * playlist and service fallbacks are reached only when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = savedRepeatMode();
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else {
				repeatMode = (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else {
				shuffleMode = (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode =
					Playlist.RepeatMode.valueOf(
							prefs.getString(
									"REPEAT_MODE", Playlist.RepeatMode.OFF.name()
							)
					);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode savedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode =
					Playlist.ShuffleMode.valueOf(
							prefs.getString(
									"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()
							)
					);
		}
		return mode;
	}

	/**
	 * Scrolls back to the first row saved by saveListIndex, or to row 0 if nothing was saved.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row; -1, meaning no row is fully visible, is stored as 0. It
	 * also stores the playlist's playback state and current track index, but only when there is a
	 * playlist.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service's playlist isSameAs this one. It does not check whether anything is
	 * actually playing. Seeking, button state and receiver handling are all gated on it.
	 */
	private boolean isCurrentPlaying() {
		boolean current = false;
		if (audioService != null && currentPlaylist != null) {
			current = currentPlaylist.isSameAs(audioService.getPlaylist());
		}
		return current;
	}

	/**
	 * Below API 23 there is no separate write-settings permission, so this returns true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE reports no phone,
	 * which hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasPhone() {
		boolean hasPhone = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		hasPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhone;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts, and throws for any other value.
	 */
	private String getTypeName(int type) {
		int res = R.string.ringtone;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: res = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: res = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: res = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(res);
	}
	
	/**
	 * With a menu item available, this swaps in the progress layout. Without one, it sets
	 * startProgressWhenReady so onCreateOptionsMenu starts the progress view later.
	 */
	private void startRefresh() {
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		startProgressWhenReady = (refreshItem == null);
	}
	
	private void stopRefresh() {
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		startProgressWhenReady = false;
	}
	
	/**
	 * Refreshes the player area whenever playback may have changed. When the service plays this
	 * playlist, it enables seeking, sets the maximum to the track duration, shows the current and
	 * total time, starts one-second polling if playing, and installs a seek listener. Otherwise it
	 * shows the no-track state, stops blinking and redraws the list so no row looks active.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Reset maximum
					seekBar.setMax(audioService.getDuration());
					// The title is reread from the service when the title view was just reset,
					// when no status has been set yet, or when the no_track text is still showing.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					String time = "";
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						time = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setTimeCurrent(time);
					time = "0:00";
					int duration = audioService.getDuration();
					// A duration of -1 keeps the total at 0:00.
					if (duration != -1) time = TimeFormatter.format(duration);
					setTimeTotal(time);

					if (audioService.isPlaying()) {
						// update every second
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							public void onStopTrackingTouch(SeekBar seekBar) {
							}

							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							// Only drags by the user seek, so programmatic setProgress calls from
							// polling do not loop back into the service. The label follows the
							// thumb even if the playlist stopped being current.
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if (fromUser) {
									if (audioService != null) {
										if (isCurrentPlaying()) audioService.seekTo(progress);
										setTimeCurrent(TimeFormatter.format(progress));
									}
								}
							}
						}
				);
				updatePlayPause(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPause(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The intent carries only the file name, so the playlist itself is handed over through the
	 * manager's static setCurrentPlaylist before the SAVE intent is started.
	 */
	private void savePlaylistFile() {
		final Intent intent = new Intent("com.brirenex.laguikon.Audio542530.PlaylistManager.action.SAVE", null, this, Audio542530_PlaylistManager.class);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542530_playlist.json");
		Audio542530_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only if playing is requested and the
	 * service is on this playlist.
	 */
	private void updatePlayPause(boolean playing) {
		playing = playing && isCurrentPlaying();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Does nothing until the time view has been looked up. It forces the label visible so a stop
	 * mid-blink cannot leave it hidden.
	 */
	private void stopBlink() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A null url counts as a bad url, so a live item without a uri is never queried.
	 */
	private boolean isNotLastBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * Ignores null or empty messages.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTimeCurrent(String time) {
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(time);
	}

	/**
	 * Negative positions, such as a row with no adapter position, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position and its group id selects the action.
	 * onContextItemSelected reads both back. The track info entry needs a real item, and the
	 * ringtone entry also needs a phone.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		final int myPosition = position;
		if (currentPlaylist != null && currentPlaylist.isValidIndex(myPosition)) {
			AudioItem item = currentPlaylist.getItem(myPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
						6, myPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled
					&& hasPhone()) {
				menu.add(
						1, myPosition, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(
						2, myPosition, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(
						3, myPosition, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(
						4, myPosition, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Also records the text in statusText, which other methods compare against no_track.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio542530_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Request 50 returns from the write-settings screen. If access is now granted, the pending
	 * request resumes, and requestSetAsSound may still ask for storage permission. If not, the
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						requestSetAsSound(pendingType, pendingIndex);
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * play hands this playlist to the service and plays its current index. pause and stop go
	 * through service intents. prev and next use the service when it is on this playlist, and
	 * otherwise only move this playlist's index and redraw the list. The shuffle indicator
	 * toggles. The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		int id = (v != null) ? v.getId() : -1;
		if (id != -1) {
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX",
							(currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
					playIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
					startService(playIntent);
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
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays another playlist, prev and next move only this list's
				// selection, so the next play starts from there.
				if (isCurrentPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (currentPlaylist != null) {
					currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
				}
			}
		}
	}
	
	/**
	 * The item id is the row position and the group id is the action, both set when the menu was
	 * built. Every known group returns true even when its checks skip the action. Unknown groups
	 * go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int myPosition = item.getItemId();
		if (myPosition != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			// Groups 1 to 3 need write-settings access first and then storage permission, so they
			// chain through requestWriteSettings or requestSetAsSound with the group id as the
			// sound type.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSetAsSound(1, myPosition);
					} else {
						requestWriteSettings(1, myPosition);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSetAsSound(2, myPosition);
					} else {
						requestWriteSettings(2, myPosition);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSetAsSound(3, myPosition);
					} else {
						requestWriteSettings(3, myPosition);
					}
				}
				break;
			// Shares plain text built by describeItem for the chosen row, falling back to the app
			// name when that text is empty.
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(myPosition);
						if (audioItem != null) {
							String s = describeItem(audioItem);
							if (s.length() == 0) s = getString(R.string.listening_to,
									ActivityStringHelper.getAppName(this, appNameResId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, s);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) startActivity(intent);
				}
				break;
			// Only records the item and shows progress dialog 3. onPrepareDialog for that dialog
			// starts the actual lookup.
			case 6:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(myPosition);
					if (audioItem != null) {
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				break;
			// Downloads a remote, non-live track and then plays it. The PLAY intent for
			// AudioService carries the row, playlist id, manager prefix and title. A nested
			// PendingIntent reloads the playlist file first. The cache service receives the outer
			// PendingIntent to fire after the download. Separate IdGenerator request codes keep
			// the two PendingIntents from being matched to earlier ones with the same code.
			case	11:
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(myPosition);
						if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
							final int requestCode = IdGenerator.next();
							Playlist playlist = currentPlaylist;
							String title = audioItem.title;

							final Intent autoplayIntent = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this, AudioService.class);
							autoplayIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", myPosition);
							autoplayIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								autoplayIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", playlist.id);
							}
							autoplayIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX",
									Audio542530_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								autoplayIntent.putExtra("com.brirenex.laguikon.extra.TITLE", title);
							}

							Intent playlistLoadIntent =
									Audio542530_PlaylistManager.createLoadIntent(this, "Audio542530_playlist.json");
							PendingIntent playlistLoadPendingIntent =
									PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
							autoplayIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

							PendingIntent pendingIntent =
									PendingIntent.getService(this, requestCode, autoplayIntent, 0);

							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.downloadItem(
											audioItem.uri,
											false,
											true,
											pendingIntent
									);
								} else {
									// With no bound cache service, the same request goes out as a
									// DOWNLOAD intent that carries the autoplay PendingIntent.
									Intent downloadIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
			// Downloads a remote, non-live track without autoplay, through the bound service if
			// there is one and otherwise through an intent.
			case	12:
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(myPosition);
						if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
			// Cancelling works only through the bound cache service. There is no intent fallback
			// here.
			case		13:
					if (currentPlaylist != null) {
						if (audioCacheService != null) {
							AudioItem audioItem = currentPlaylist.getItem(myPosition);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
			case	14:
			case	15:
					playTrack(myPosition);
					getEventName();
					getActivityTitleForAnalytics();
					break;
			// Pause acts only when the chosen row is the service's current track in this playlist.
			// Any other row is ignored.
			case	16:
					if (audioService != null && currentPlaylist != null) {
						boolean current = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(myPosition);
						if (current) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
			case	17:
					if (audioService != null && currentPlaylist != null) {
						boolean current =
								currentPlaylist.isSameAs(audioService.getPlaylist())
								&& currentPlaylist.isCurrentIndex(myPosition);
						if (current) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
			// Resets the stored playback progress for the row to 0. If the row is the track now
			// playing, the service also seeks to 0. The list is redrawn only if something changed.
			case	18:
					if (audioService != null && currentPlaylist != null) {
						boolean updateAdapter = false;
						if (currentPlaylist.isSameAs(audioService.getPlaylist())	// Current track in current playlist
								&& currentPlaylist.isCurrentIndex(myPosition)) {	// Selected track is current track
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress2(currentPlaylist.getUri(myPosition), 0);
							}
							updateAdapter = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress2(currentPlaylist.getUri(myPosition), 0);
							updateAdapter = true;
						}
						if (updateAdapter) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// the service is not bound.
			case	19:
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(myPosition);
						if (audioItem != null) {
							if (audioCacheService == null) {
								Intent cacheIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							} else {
								audioCacheService.deleteItem(audioItem.uri);
							}
						}
					}
					break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Inflates the controls stub, wires the buttons, restores the dialog and refresh state, and
	 * reads the auto-play request only on a fresh launch. It then gets the playlist. If the
	 * manager is idle, an expandable playlist is loaded through it and any other playlist is built
	 * from resources at once. If the manager is already busy, only the flags are recomputed and
	 * the receiver registered in onStart picks up the result.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio542530_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout with the id it declares in its own XML.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton ib = (ImageButton)findViewById(R.id.prev);
		if (ib!= null) ib.setOnClickListener(this);
		findViewById(R.id.stop).setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.next);
		if (ib != null) ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib != null) ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.indicator_repeat);
		if (ib != null) ib.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = ActivityStringHelper.getAppNameResId(this);
		}

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// A load is pending if the info dialog was showing or a track-info lookup was in
			// progress.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) trackInfoPending = true;
			// Restore values if applicable
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// The extra is read only when there is no saved state, so a rotation does not replay
			// the launch track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		if (!Audio542530_PlaylistManager.isLoading(this)) {
			boolean hasRemote =
							Playlist.isExpandable(this, R.array.Audio542530_track_types, R.array.Audio542530_track_files);
			playlistExpandable = hasRemote;
			if (hasRemote) {
				needRefreshAction = true;
				// A pending or open info dialog gets a maximum age of 0 instead of the usual
				// value.
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
			} else {
				// The non-expandable path builds the playlist in place from the four resource
				// arrays with the stored modes. The class name is its id, which onServiceConnected
				// and the receivers match against.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio542530/playlist_9";
				Playlist.PlaylistExpander expander = playlistExpander.withTracks(
					this,
					R.array.Audio542530_track_files,
					R.array.Audio542530_track_titles,
					R.array.Audio542530_track_descriptions,
					R.array.Audio542530_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				currentPlaylist = expander.build();
				refreshList();
			}
		} else {
			// On recreation the flags come from saved state. Only a fresh start computes them
			// again.
			if (savedInstanceState == null) {
				playlistExpandable =
						needRefreshAction =
								(Playlist.isExpandable(this, R.array.Audio542530_track_types, R.array.Audio542530_track_files));
			}
	    	if (Audio542530_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) rotation = display.getRotation();

		// Uses theme-derived colors until onToolbarSwatchReady supplies a swatch.
		applyColors(-1);
	}
	
	/**
	 * Dialog 3 is a cancellable progress dialog; cancelling it aborts the running info task and
	 * forgets the item. Dialog 2 wraps the inflated trackInfoView, and both OK and cancel clear
	 * showingTrackInfo so it is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case	3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;
		case	2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
							.setCancelable(true)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										showingTrackInfo = false;
									}
								}
							)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
							)
							.create();
				break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share item is forced into the toolbar with its icon, or removed. The refresh item is
	 * kept only when needRefreshAction is set, and a refresh that began before the menu existed
	 * shows its progress now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefresh();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info task and drops the service reference before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Shuffle entries leave handled false, so super also receives them after the mode changes. The
	 * repeat entries act only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.refresh) {
			saveListIndex();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.repeat_mode_all) {
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.share) {
			// Prefers the service's now-playing text, adding the uri for remote items. Without a
			// track it describes this playlist's current item. An empty result falls back to the
			// app name.
			String s = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					s = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (s.length() > 0) s += " ";
					s += item2.uri;
				}
			} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				s = describeItem(currentPlaylist.getCurrentItem());
			}
			if (s.length() == 0) s = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, s);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving here keeps the scroll position and current track even if the process is later killed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListIndex();
		retainingInstance = false;
	}
	
	/**
	 * For dialog 2, each section is shown only when its text is non-empty, and the scroll offset
	 * is reapplied after layout through post. For dialog 3, the right loader starts for the item.
	 * Live streams use TrackInfoLoader unless their url matches lastBadHtml. Assets are opened
	 * relative to the playlist folder. Other items use FileInfoTask. A missing item posts an error
	 * runnable.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	 	super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) textView.setText(
						(trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
												@Override
												public void run() {
													scrollView.scrollTo(0, trackInfoScrollY);
												}
											}
							);
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else 	if (id == 3) {
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.source.isLive()) {
					if (isNotLastBadHtml(item.uri)) {
						gettingTrackInfo = item;
						TrackInfoTask.ResultListener callback2 = new Audio542530StreamInfoListener(this, item);
						TrackInfoLoader loader = new TrackInfoLoader(callback2);
						trackInfoTask = loader;
						loader.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					gettingTrackInfo = item;
					TrackInfoListener callback = new Audio542530TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String address = item.uri;
							String folder = currentPlaylist != null ? currentPlaylist.folder : null;
							// For example, folder "audio" and uri "a.mp3" open the asset
							// "audio/a.mp3". A null or empty folder leaves the uri unchanged.
							if (folder != null && !"".equals(folder)) {
								address = folder + "/" + address;
							}
							AssetFileDescriptor afd = getAssets().openFd(address);
							assetInfoTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Audio542530EmptyTrackInfoRunnable(this, item));
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(callback);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[] { item.uri });
					}
				}
			} else {
				if (handler != null) handler.post(new Audio542530TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes. An unknown
	 * repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem submenuItem = subMenu.findItem(id);
				if (submenuItem != null) submenuItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = 0;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF: id = R.id.repeat_mode_off; break;
				case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				case ONE_TRACK: id = R.id.repeat_mode_single; break;
				default: id = R.id.repeat_mode_off; break;
				}
				MenuItem submenuItem = subMenu.findItem(id);
				if (submenuItem != null) submenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type passed to requestPermissions. A grant applies the sound
	 * to pendingIndex. The pending request is cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Returning from the stopped state, an expandable playlist is expanded again if the manager's
	 * status is EXPANDED, or reloaded from file if it is SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio542530_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The scroll offset is read from the live dialog just before saving, so onPrepareDialog can
	 * restore it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
				outState.putInt("TrackInfoScrollY", trackInfoScrollY = view.getScrollY());
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START intent unless a bind is already done or in progress. It also
	 * binds the cache service and registers the audio, ringtone and playlist receivers on the
	 * local broadcast manager. The final updateSeekBar draws the no-track state until the
	 * connection arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent startIntent = new Intent("com.brirenex.laguikon.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.brirenex.laguikon.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brirenex.laguikon.Audio542530.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.brirenex.laguikon.Audio542530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.brirenex.laguikon.Audio542530.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.brirenex.laguikon.Audio542530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.brirenex.laguikon.Audio542530.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		updateSeekBar();
	}
	
	/**
	 * Saves an expandable playlist unless a save is already running. It cancels the cache scan,
	 * unbinds both services, unregisters all three receivers and forgets cached views, so onStart
	 * can redo everything.
	 */
	@Override
    public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio542530_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		stopBlink();
		stopRefresh();
	}

	/**
	 * A real swatch color is applied to the controls background. applyColors receives
	 * overrideColor, which is -1 when only the theme colors apply.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int overrideColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout viewGroup = (LinearLayout)findViewById(R.id.music_controls);
			if (viewGroup != null) viewGroup.setBackgroundColor(toolbarColor);
		}
		applyColors(overrideColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		int layoutId = R.layout.audio_main;
		setContentView(layoutId);
	}
	
	/**
	 * Builds a bare playlist carrying the key, stored modes and class-name id, hands it to the
	 * manager statically, and passes the resource array ids. SAVE_AFTER_EXPANDING asks the manager
	 * to save once it is done. The progress view runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.brirenex.laguikon.Audio542530.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542530_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Audio542530/playlist_9";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.id = getClass().getName();
		Audio542530_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", 	R.array.Audio542530_track_files);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", 	R.array.Audio542530_track_titles);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 	R.array.Audio542530_track_descriptions);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542530_track_types);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542530_playlist.json");
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefresh();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps in the playlist, then restores
	 * the scroll. A pending auto-play runs only if the service is stopped, or paused on a
	 * different playlist, so a paused track from this list is not restarted. The request is
	 * cleared either way.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter =
					new PlaylistAdapter(	this,
											this,
											this,
											currentPlaylist,
											R.layout.audio_list_row_audio542530);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(currentPlaylist);
		}
		restoreListIndex();

		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean hasPlaylist = currentPlaylist.isSameAs(servicePlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !hasPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean hasPlaylist = currentPlaylist.isSameAs(servicePlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !hasPlaylist)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Before a new playlist replaces the service's list, this carries the service's state over. If
	 * the service list is unrelated, the method returns without changing the service. Otherwise
	 * the current index is kept when it still points at the playing item. If not, the playing item
	 * is looked up in the new list, first by item and then by uri. For example, if the service's
	 * index 3 no longer holds its current item and that item sits at 5 in the new list, 5 becomes
	 * current.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(currentPlaylist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();

					// Try to preserve the current track.
					if (currentTrack == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(currentTrack),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentTrack = playlist.indexOf(item);

							if (currentTrack == -1) {
								currentTrack = playlist.indexOf(item.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (playlist.isValidIndex(currentTrack)) {
						playlist.setCurrentIndex(currentTrack);
					}
				}
				// The playback state is copied whenever the service has a playlist, even one that
				// already matches.
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * In the background, walks this playlist and reconciles cache entries with files on disk. A
	 * pinned entry whose file is gone loses its pin. A DOWNLOADED entry gains a pin if its file
	 * exists, and otherwise goes back to NONE. The activity field must be set before execute. The
	 * task returns whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio542530 activity;
		
		@Override
		protected Object doInBackground(Object... params) {
			boolean updateAdapter = false;
			Playlist playlist = activity.currentPlaylist;
			if (playlist != null && activity.audioCacheService != null) {
				boolean keepCache = CacheSettings.isCacheEnabled();
				boolean cacheIsEnabled = CacheSettings.isCacheEnabled();
				if (activity.audioService != null) {
					boolean isCurrent = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item is used so that no
					// row counts as the current track.
					AudioItem playingItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					final int maxi = count - 1;
					for (int i = 0; i <= maxi && !isCancelled(); ++i) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String from = item.uri;
							boolean isCurrentTrack = AudioItem.areSame(item, playingItem);
							if (activity.audioCacheService.isItemInCache(from)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(from);
								if (cacheItem.pinned) {
									boolean mp3Exists = false;
									mp3Exists =
											keepCache &&
											activity.audioCacheService != null &&
											cacheItem.filename != null && cacheItem.filename.length() > 0 &&
											(new File(activity.audioCacheService.getItemPath(cacheItem.filename))).exists();
									if (!mp3Exists) {
										activity.audioCacheService.setItemFlag(from, false);
										updateAdapter = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean mp3Exists = false;
									mp3Exists =
											keepCache &&
											activity.audioCacheService != null &&
											cacheItem.filename != null && cacheItem.filename.length() > 0 &&
											(new File(activity.audioCacheService.getItemPath(cacheItem.filename))).exists();
									if (mp3Exists) {
										activity.audioCacheService.setItemFlag(from, true);
									} else {
										activity.audioCacheService.setItemState(from, CacheItem.CacheState.NONE);
									}
									updateAdapter = true;
								}
								CacheItem.CacheState currentState = cacheItem.state;
								// With caching enabled, queued remote, non-live items are
								// requested again. Entries left as PLAYING or STREAMING for rows
								// that are not the service's current track are marked STOPPED.
								if (cacheIsEnabled && currentState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.source.isLive()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								} else if ((currentState == CacheItem.CacheState.PLAYING
											|| currentState == CacheItem.CacheState.STREAMING)
										&& (!isCurrent || !isCurrentTrack)) {
									activity.audioCacheService.setItemState(from, CacheItem.CacheState.STOPPED);
									updateAdapter = true;
								}
							}
							// The current track's cache state follows the service: STREAMING or
							// PLAYING while playing, and PAUSED when paused. When the service is
							// stopped, the state is left as it is.
							if (isCurrent && isCurrentTrack) {
								CacheItem.CacheState newState = null;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									newState = null;
								}
								if (newState != null) {
									activity.audioCacheService.setItemState(from, newState);
									updateAdapter = true;
								}
							}
						}
					}
				} else {
					int count = activity.currentPlaylist.size();
					final int maxi = count - 1;
					for (int i = 0; i <= maxi && !isCancelled(); ++i) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String from = item.uri;
							if (activity.audioCacheService.isItemInCache(from)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(from);
								if (cacheItem.pinned) {
									boolean mp3Exists = false;
									mp3Exists =
											keepCache &&
											activity.audioCacheService != null &&
											cacheItem.filename != null && cacheItem.filename.length() > 0 &&
											(new File(activity.audioCacheService.getItemPath(
													cacheItem.filename))).exists();
									if (!mp3Exists) {
										activity.audioCacheService.setItemFlag(from, false);
										updateAdapter = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean mp3Exists = false;
									mp3Exists =
											keepCache &&
											activity.audioCacheService != null &&
											cacheItem.filename != null && cacheItem.filename.length() > 0 &&
													(new File(activity.audioCacheService.getItemPath(
															cacheItem.filename))).exists();
									if (mp3Exists) {
										activity.audioCacheService.setItemFlag(from, true);
									} else {
										activity.audioCacheService.setItemState(from, CacheItem.CacheState.NONE);
									}
									updateAdapter = true;
								}
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return updateAdapter;
		}
		
		@Override
		protected void onCancelled() {}
		
		/**
		 * Redraws the list on the main thread only when the scan changed something and was not
		 * cancelled.
		 */
		@Override
		protected void onPostExecute(Object params) {
			boolean updateAdapter = (Boolean)params;
			if (!isCancelled() && updateAdapter) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}	
	}

	/**
	 * Handles broadcasts from the player only while it plays this playlist. State changes update
	 * the buttons, progress and blinking, and then redraw the list. Position, now-playing text and
	 * error broadcasts update the seek bar or the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isCurrentPlaying()) return;

			if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
				intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updatePlayPause(false);
						stopBlink();
						// A stop clears the title unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPause(true);
						stopBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setTimeCurrent("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPause(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPause(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
			    	seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}			
			} else if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
		    	// Empty text becomes no_track. Text that arrives while the service is stopped and
		    	// the title shows something else is replaced with an empty title.
		    	if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && statusText != null && 
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist with the stored
	 * modes, sync it with the service, refresh the list and indicators, and give the service the
	 * new list when it had none or held the old one. LOADED also saves the file and refreshes
	 * playback display. EXPANDED stops the progress view. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.brirenex.laguikon.Audio542530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// hasPlayer is computed before currentPlaylist is replaced, because the comparison
				// has to be against the old list.
				boolean hasPlayer = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(currentPlaylist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio542530_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylistFile();
					if (hasPlayer && audioService != null) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isCurrentPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			} else if ("com.brirenex.laguikon.Audio542530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.brirenex.laguikon.Audio542530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					boolean hasPlayer = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(currentPlaylist));

					Playlist.RepeatMode repeatMode = getRepeatMode();
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					Playlist playlist = Audio542530_PlaylistManager.getCurrentPlaylist();
					if (playlist != null) {
						currentPlaylist = playlist;
						currentPlaylist.repeatMode = repeatMode;
						currentPlaylist.shuffleMode = shuffleMode;

						syncServicePlaylist(currentPlaylist);
						refreshList();
						updateShuffleIndicator(getShuffleMode());
						updateRepeatIndicator(getRepeatMode());
						if (hasPlayer && audioService != null) {
							audioService.setPlaylist(currentPlaylist);
							audioService.startIndex = 0;
						}
					}
					stopRefresh();
				} else if ("com.brirenex.laguikon.Audio542530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
					// Nothing to do here.
				} else if ("com.brirenex.laguikon.Audio542530.PlaylistManager.broadcast.ERROR".equals(action)) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name. Only
					// ERROR_EXPANDING has an effect: it stops the progress view.
					String status = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
					if (status != null) {
						PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
						switch (playlistStatus) {
							case ERROR_EXPANDING:
								stopRefresh();
								break;
							default:
								break;
						}
					}
				}
			}
	}

	/**
	 * Registered for the ringtone service's result and error broadcasts, but takes no action on
	 * either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}
}
