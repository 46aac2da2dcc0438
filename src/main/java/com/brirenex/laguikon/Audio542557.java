/*
 * Runs the audio screen: it shows a playlist of tracks with transport controls, and it drives a
 * bound AudioService for playback and an AudioCacheService for downloads. onCreate either builds
 * the playlist at once from resource arrays or asks Audio542557_PlaylistManager to load or expand
 * it, and the manager replies through local broadcasts. onStart binds both services and registers
 * three receivers, and onStop saves the list, unbinds the services and unregisters the receivers.
 * The playlist, audioService and cacheService fields are shared by every handler, and playback
 * broadcasts keep the seek bar, title and buttons in step. Setting a ringtone passes through a
 * write-settings check and then a storage-permission check, with the pending request held in two
 * fields until the grant comes back.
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

public class Audio542557 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;

	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, where -1 means none. It
	 * is used once, either when the service connects or in refreshPlaylistView, and then reset to
	 * -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it
	 * with "material".
	 */
	private static ParentChecker parentReachability = new ParentChecker();

	/**
	 * Mirrors the player service's local broadcasts into the controls. It is registered in onStart
	 * and unregistered in onStop, so it only acts while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The service may be playing some other playlist, so broadcasts are ignored unless it
			// holds one that isSameAs this activity's list.
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent
						.getStringExtra("com.brirenex.laguikon.extra.STATE");
				intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant, because
				// valueOf accepts no other string.
				switch (AudioService.PlaybackState.valueOf(stateExtra)) {
				// Preparing means a new track is starting: take its title from the service, show
				// the pause button, end any paused blinking and reset the position to 0:00.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped: {
					// onStop nulls seekBar, so it is looked up again before the reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked only when it is not already the no-track text, so that
					// message stays visible after a stop.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
				}
					break;
				case Playing:
					// refreshPlaybackUi re-reads duration and position and restarts the one-second
					// progress poll, which stops by itself once playback ends.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// While paused, the current-time label blinks until stopBlinking runs on the
					// next state change.
					if (progressBlinker != null)
						progressBlinker.start();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so that the current-track marking in
				// the list follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in milliseconds, the same unit as the seek bar maximum taken
					// from getDuration in refreshPlaybackUi.
					int position = intent.getIntExtra(
							"com.brirenex.laguikon.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTimeMilliseconds(position));
				}
			} else if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent
						.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. If the player is stopped and the
				// title shows something other than no-track, the text is cleared instead, which
				// matches the Stopped branch above.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
				// A null message leaves the current title unchanged.
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Validates the request and hands the item, the playlist folder and the ringtone type to
	 * SetRingtoneService. The checks run in a fixed order (external storage, playlist present,
	 * index valid, not a live stream, telephony for TYPE_RINGTONE), and each failure shows a toast
	 * and stops. index is a playlist position, not a type.
	 */
	private void startSetRingtone(int index, int type) {
		if (hasExternalStorage()) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem selectedItem = (playlist.isValidIndex(index) ? playlist
					.getItem(index) : null);
			if (selectedItem != null) {
				// A live stream has no fixed file to copy, so it cannot become a sound.
				if (selectedItem.source.isLive()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeLabel(type)),
							Toast.LENGTH_LONG).show();
					return;
				} else if (!hasPhoneService()
						&& type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				// The copy runs in the service. Its outcome comes back as RINGTONE_SET or ERROR
				// broadcasts, which SetRingtoneReceiver receives.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", selectedItem);
				intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				intent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Together with pendingRingtoneType, records a ringtone request that is waiting on a
	 * permission, with -1 meaning nothing pending. Despite its name, pendingRingtoneType holds the
	 * track index: saveWithPermission passes its ringtoneType argument to startSetRingtone as the
	 * index.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneType = -1;

	/**
	 * First permission step. It records the pending request, asks for confirmation, and on OK
	 * opens the system write-settings screen for this package. The answer arrives in
	 * onActivityResult under code 50, and a negative button or a cancel clears the pending values.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			int ringtoneType) {
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog gives the same listener to both buttons, so which
						// tells OK apart from Cancel.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.brirenex.laguikon"));
							startActivityForResult(intent,
									MANAGE_WRITE_SETTINGS_REQUEST_CODE);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// resultCode is not used. Whether writing settings is now allowed is read again through
		// canWriteSettings, and a refusal drops the pending request.
		if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
			if (!canWriteSettings()) {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			} else {
				if (pendingPermissionRequest != -1
						&& pendingRingtoneType != -1) {
					// Resumes the interrupted request by going on to the storage-permission step
					// with the same code and track index.
					saveWithPermission(pendingPermissionRequest,
							pendingRingtoneType);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	/**
	 * Second permission step, for storage writes. If the permission is already granted, the
	 * request code is mapped to a ringtone type and the set starts at once; for example, code 2
	 * with index 5 becomes startSetRingtone(5, TYPE_NOTIFICATION). Otherwise the system prompt is
	 * shown, after a rationale when Android asks for one, and its answer returns to
	 * onRequestPermissionsResult under the same code.
	 */
	private void saveWithPermission(final int requestCode, int ringtoneType) {
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = ringtoneType;
		int permission = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
			case SET_RINGTONE_PERMISSION_REQUEST_CODE:
				startSetRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION_REQUEST_CODE:
				startSetRingtone(ringtoneType,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION_REQUEST_CODE:
				startSetRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// The pending values are cleared only on this synchronous path. On the prompt paths
			// they must survive until the result callback reads them.
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
			return;
		}

		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the field instead of requestCode because this runs later
								// inside the dialog callback. The field was set to requestCode at
								// the top of the method.
								ActivityCompat
										.requestPermissions(
												Audio542557.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
						}
					});
		} else {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Codes 1, 2 and 3 map to ringtone, notification and alarm. The track index comes from
		// pendingRingtoneType, recorded before the prompt. An empty grant array, as when the
		// prompt is dismissed, or a denial does nothing, and unknown codes go to super.
		switch (requestCode) {
		case SET_RINGTONE_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingRingtoneType,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingRingtoneType,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingRingtoneType,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// The pending values are cleared after every result, including codes passed to super, so a
		// later request never sees stale values.
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Returns the user-facing label for a ringtone type. Any value other than the three
	 * RingtoneManager types throws IllegalArgumentException, so callers must pass one of those
	 * constants.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int labelId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "
					+ ringtoneType);
		}
		return getString(labelId);
	}

	/**
	 * Applies the playlist manager's answers. LOADED adopts the saved list and saves it back,
	 * NOT_LOADED falls back to expanding from resources, EXPANDED adopts the freshly built list,
	 * and ERROR_EXPANDING stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brirenex.laguikon.Audio542557.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced, because it compares against the
				// old list. It is true when the service has no playlist or holds one that isSameAs
				// the list being replaced.
				final boolean updatePlayer = (audioService != null && (audioService
						.getPlaylist() == null || audioService
						.getPlaylist().isSameAs(playlist)));
				// The modes are read before the swap so that the user's current shuffle and repeat
				// choice carry over to the new list object.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newList = Audio542557_PlaylistManager
						.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// Lets the service keep its current track selected in the new list before the
					// rows are redrawn.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// Replacing the list redraws the controls, so a paused player on this playlist
					// needs the time label blinking again.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null)
							progressBlinker.start();
					}
				}
			} else if ("com.brirenex.laguikon.Audio542557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved copy exists, so the list is rebuilt from the resource arrays;
				// the answer comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.brirenex.laguikon.Audio542557.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				final boolean updatePlayer = (audioService != null && (audioService
						.getPlaylist() == null || audioService
						.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newList = Audio542557_PlaylistManager
						.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs even when no new list is available, so the spinner never stays on after an
				// expansion reply.
				stopRefreshAnimation();
			} else if ("com.brirenex.laguikon.Audio542557.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.brirenex.laguikon.Audio542557.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent
						.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// changes anything here.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusValue);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	// hands the loaded playlist to the audio service, keeping the playing track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null)
			return;
		// A service with no playlist simply receives the new list below, with nothing to carry
		// over.
		Playlist oldList = audioService.getPlaylist();
		if (oldList != null) {
			Playlist.prepare();
			// If the service list does not match the activity's list, the new list replaces it
			// only when isSameAs reports the same playlist. Otherwise the service is playing a
			// different playlist, and the method returns and leaves it untouched.
			if (!oldList.matches(playlist)) {
				if (!oldList.isSameAs(newPlaylist))
					return;
				// Chooses the index to carry over. The service list's own index is kept if the
				// item there is still the playing item; otherwise the playing item is searched for
				// in the new list, first as an item and then by uri. For example, if index 4 no
				// longer holds the playing item and that item sits at 6 in the new list, 6 is
				// used; if it is not found, -1.
				int index = oldList.getCurrentIndex();
				if (index == -1
						|| !AudioItem.areSame(oldList.getItem(index),
								audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
							index = newPlaylist.indexOf(currentItem.uri);
					} else {
						index = -1;
					}
				}
				// -1 or any other invalid index leaves the new list's own current index as it is.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// Copies the live state so the list rows can show playing or paused.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		// Every hand-over of a playlist to the service in this class also resets startIndex to 0.
		audioService.startIndex = 0;
	}

	/**
	 * Asks the manager to read the saved playlist file. maxAgeMillis bounds how old that copy may
	 * be, and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent i = new Intent(
				"com.brirenex.laguikon.Audio542557.PlaylistManager.action.LOAD", null, this,
				Audio542557_PlaylistManager.class);
		i.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(i);
	}

	/**
	 * This field and the five after it hold the text of the track-info dialog. showTrackInfo fills
	 * them, onPrepareDialog shows them, and they survive recreation through the saved-state
	 * bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * The background metadata fetch in progress, or null. Cancelling the progress dialog or
	 * destroying the activity cancels it.
	 */
	TrackInfoTask infoTask;
	/**
	 * A live-stream uri; isNewBadUrl compares against it. When a stream's uri equals it, the info
	 * dialog skips the fetch and shows empty stream info. It is saved under the "LastBad7Html"
	 * key.
	 */
	volatile String lastBadUrl;
	/**
	 * The last text given to setTrackTitle. It is kept in the saved state and compared with the
	 * no-track string to decide whether the title may be replaced.
	 */
	private String statusText;

	/**
	 * Reconciles cache records with the current playlist on a worker thread: pin flags against the
	 * files on disk, queued auto-downloads, and the playing or paused marker of the current track.
	 * It returns a Boolean, true when any record was edited. activity must be assigned before
	 * execute, because every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio542557 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Without a playlist and a bound cache service there is nothing to reconcile, and
			// false is returned.
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				// With a player, the pass also updates the play state of the track being played.
				// Without one, only the file and pin checks run.
				if (activity.audioService != null) {
					boolean matchingPlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item is used so that no
					// row counts as the playing one.
					AudioItem playingItem = (matchingPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty());
					boolean matchingItem;
					CacheItem.CacheState state;
					String url;
					int count = activity.playlist.size();
					CacheItem item;
					// Checks isCancelled on each row, so onStop's cancel ends the loop early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							url = audioItem.uri;
							matchingItem = AudioItem.areSame(audioItem, playingItem);
							if (activity.cacheService.isItemInCache(url)) {
								item = activity.cacheService.getItem(url);
								// A pinned record keeps its pin only while caching is on and its
								// file still exists; otherwise the flag is cleared.
								if (item.pinned) {
									// ensure pinned item was not deleted while
									// we were away
									if (!(keepCached && activity
											.isCachedFilePresent(item.filename))) {
										activity.cacheService.setItemFlag(url,
												false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCached
											&& activity.isCachedFilePresent(item.filename)) {
										activity.cacheService.setItemFlag(url,
												true);
									} else {
										activity.cacheService.setItemState(url,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								state = item.state;
								// With auto-download on, queued remote non-live items are
								// requested. Otherwise a PLAYING or STREAMING mark left on a row
								// that is not the current track is reset to STOPPED.
								if (autoDownload
										&& state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote()
											&& !audioItem.source.isLive())
										activity.cacheService
												.requestDownload(audioItem.uri);
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!matchingPlaylist || !matchingItem)) {
									activity.cacheService.setItemState(url,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record takes its state from the live player
							// (STREAMING, PLAYING or PAUSED) and overrides whatever the steps
							// above set.
							if (matchingPlaylist && matchingItem) {
								if (activity.audioService.isPlaying()) {
									activity.cacheService
											.setItemState(
													url,
													activity.audioService
															.isStreaming() ? CacheItem.CacheState.STREAMING
															: CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(url,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					AudioItem audioItem;
					String url;
					int count = activity.playlist.size();
					CacheItem item;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							url = audioItem.uri;
							if (activity.cacheService.isItemInCache(url)) {
								item = activity.cacheService.getItem(url);
								// Same pin and download rules as the branch above. The continue
								// statements skip rows that need no edit, so changed is set only
								// when a record was actually written.
								if (item.pinned) {
									// ensure pinned item was not deleted while
									// we were away
									if (keepCached
											&& activity.isCachedFilePresent(item.filename)) {
										continue;
									}
									activity.cacheService.setItemFlag(url,
											false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCached
											&& activity.isCachedFilePresent(item.filename)) {
										activity.cacheService.setItemFlag(url,
												true);
									} else {
										activity.cacheService.setItemState(url,
												CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled run or an unchanged result skips the list redraw.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Each time the timer fires it flips blinkVisible and shows or hides the current-time label.
	 * stopBlinking stops the timer and leaves the label visible.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Result of Playlist.isExpandable over the track type and file arrays. It decides whether the
	 * list goes through the manager (load, expand, save) or is built at once, and whether the
	 * refresh action exists.
	 */
	private boolean playlistExpandable;
	/**
	 * True when the refresh spinner was requested before the menu item existed.
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the refresh item stays in the options menu. It is saved and restored across
	 * recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Polls the player position once a second and reschedules itself only while playing, so it
	 * stops by itself on pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null || seekBar == null)
				return;
			else {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(formatTimeMilliseconds(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Posted on the seek bar, so every tick runs on the UI thread.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Created on the main thread during construction, so runnables posted to it from dialog
	 * preparation or task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private boolean autoPlayPending;

	/**
	 * True between onServiceConnected and unbinding. serviceBinding marks a bind already in
	 * progress, so onStart does not bind twice.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private boolean blinkVisible = false;
	/**
	 * On connect, takes the service from the binder's serviceRef, refreshes the controls and
	 * shares one playlist with the service. Pending autoplay requests are then honoured.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef
					.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}

			// If the service already holds this playlist, its instance is adopted so that both
			// sides share one current index and shuffle order. If the service holds none, it is
			// given ours. A different non-empty playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSameAs(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// An index from the launching intent wins over the play-first-track flag. Both are
				// consumed here so they fire once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag changes. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, points the cache service at the shared "audio_cache.dat" record file and calls
	 * mergeAndDelete with this activity's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef
					.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio542557_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheMonitor = null;
		}
	};

	/**
	 * True when telephony reports any phone type other than NONE. It is also true when no
	 * TelephonyManager is available, so the ringtone option stays offered then.
	 */
	private boolean hasPhoneService() {
		boolean hasService;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType != TelephonyManager.PHONE_TYPE_NONE)
				hasService = true;
			else
				hasService = false;
		} else {
			hasService = true;
		}
		return hasService;
	}

	private AudioService audioService;

	/**
	 * Before API 23 (M), writing system settings needs no runtime grant; from M on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean can;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			can = true;
		} else {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	private static boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static String formatTimeMilliseconds(int millis) {
		return TimeFormatter.format(millis);
	}

	/**
	 * False without a bound cache service or with a null or empty name. Otherwise it checks for
	 * the file at the path the service builds for that name.
	 */
	private boolean isCachedFilePresent(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getItemPath(filename)).exists();
	}

	/**
	 * Play, pause and stop are sent to the service as intents. Previous and next go to the service
	 * only while it plays this playlist; otherwise they move the selection in the local list and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent = null;
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is handed over first so that play starts this list at its
					// current index, or at 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// isPlayingCurrentPlaylist has already ensured audioService is non-null here.
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap advances the repeat mode in a cycle: OFF to ONE_TRACK to ALL_TRACKS and
				// back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
				}
					break;
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
				}
					break;
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
				}
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		// Stores the item and shows the progress dialog; onPrepareDialog then starts the metadata
		// fetch for trackInfoItem.
		case 6: {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					trackInfoItem = selectedItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			handled = true;
		}
			break;
		case 1: {
			// Groups 1–3 go through the write-settings step first when that permission is missing;
			// otherwise straight to the storage step. The row index travels as the second
			// argument.
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					saveWithPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE,
							index);
				} else {
					requestWriteSettingsPermission(
							SET_RINGTONE_PERMISSION_REQUEST_CODE, index);
				}
			}
			handled = true;
		}
			break;
		case 2: {
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					saveWithPermission(NOTIFICATION_PERMISSION_REQUEST_CODE,
							index);
				} else {
					requestWriteSettingsPermission(
							NOTIFICATION_PERMISSION_REQUEST_CODE, index);
				}
			}
			handled = true;
		}
			break;
		case 3: {
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					saveWithPermission(ALARM_PERMISSION_REQUEST_CODE, index);
				} else {
					requestWriteSettingsPermission(
							ALARM_PERMISSION_REQUEST_CODE, index);
				}
			}
			handled = true;
		}
			break;
		case 4: {
			if (shareMenuEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						String message = describeItem(selectedItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to,
									ActivityStringHelper.getAppName(this, appNameResId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			handled = true;
		}
			break;
		case 14:
		case 15: {
			playTrack(index);
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
		}
			break;
		// Download then play. A play PendingIntent carries the row index, playlist id, manager
		// prefix, title and a second PendingIntent that reloads the playlist file, so the service
		// has what it needs to play the track once the download ends. Each PendingIntent gets a
		// fresh IdGenerator request code so they stay distinct.
		case 11: {
			Intent downloadIntent = null;
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null && selectedItem.isRemote()
						&& !selectedItem.source.isLive()) {
					int requestCode = IdGenerator.next();
					Playlist contextPlaylist = playlist;
					String itemTitle = selectedItem.title;
					Intent playIntent = new Intent("com.brirenex.laguikon.audio.action.PLAY",
							null, this, AudioService.class);
					PendingIntent playPending;
					playIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
					Intent loadIntent;
					if (contextPlaylist != null) {
						playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID",
								contextPlaylist.id);
					}
					playIntent.putExtra(
							"com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX",
							Audio542557_PlaylistManager.getPrefix());
					if (itemTitle != null && !itemTitle.isEmpty()) {
						playIntent.putExtra("com.brirenex.laguikon.extra.TITLE", itemTitle);
					}
					loadIntent = Audio542557_PlaylistManager.createLoadIntent(
							this, PLAYLIST_FILENAME);
					playIntent
							.putExtra(
									"com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											IdGenerator.next(), loadIntent, 0));
					playPending = PendingIntent.getService(this, requestCode,
							playIntent, 0);
					if (playPending != null) {
						// A bound cache service is called directly. Otherwise the same request is
						// started as an intent to AudioCacheService.
						if (cacheService != null) {
							cacheService.downloadItem(selectedItem.uri, false,
									true, playPending);
						} else {
							downloadIntent = new Intent(
									"com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.brirenex.laguikon.extra.FROM_URI",
									selectedItem.uri);
							downloadIntent.putExtra(
									"com.brirenex.laguikon.extra.AUTOPLAY", true);
							downloadIntent
									.putExtra(
											"com.brirenex.laguikon.extra.AUTOPLAY_INTENT",
											playPending);
							startService(downloadIntent);
						}
						getEventKey();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			handled = true;
		}
			break;
		// Download only, with no autoplay. As in group 11, only remote tracks that are not live
		// streams qualify.
		case 12: {
			Intent downloadIntent = null;
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null && selectedItem.isRemote()
						&& !selectedItem.source.isLive()) {
					if (cacheService == null) {
						downloadIntent = new Intent(
								"com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
								"com.brirenex.laguikon.extra.FROM_URI",
								selectedItem.uri);
						downloadIntent.putExtra(
								"com.brirenex.laguikon.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						cacheService.requestDownload(selectedItem.uri);
					}
				}
			}
			handled = true;
		}
			break;
		// Cancelling needs the bound service; without it nothing is sent.
		case 13: {
			if (playlist != null && cacheService != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);
				}
			}
			handled = true;
		}
			break;
		case 19: {
			Intent deleteIntent;
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					if (cacheService == null) {
						deleteIntent = new Intent(
								"com.brirenex.laguikon.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra(
								"com.brirenex.laguikon.extra.FROM_URI",
								selectedItem.uri);
						startService(deleteIntent);
					} else {
						cacheService.deleteItem(selectedItem.uri);
					}
				}
			}
			handled = true;
		}
			break;
		// Pause (16) and stop (17) act only when the row is the current track of the playlist
		// being played, and autostart is turned off first.
		case 16: {
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
			handled = true;
		}
			break;
		case 17: {
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
		}
			break;
		// Rewind. For the current playing track the player seeks to 0; for any row, the stored
		// progress in the cache is reset to 0 when the cache service is bound. dirty triggers a
		// single redraw.
		case 18: {
			boolean dirty = false;
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setProgress2(playlist.getUri(index), 0);
					dirty = true;
				} else if (cacheService != null) {
					cacheService.setProgress2(playlist.getUri(index), 0);
					dirty = true;
				}
				if (dirty) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			handled = true;
		}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * True for a non-null url that differs from lastBadUrl. A null url is never new.
	 */
	private boolean isNewBadUrl(String url) {
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * Builds the share text. A title with a bracket of whichever of artist, album and year are
	 * present, then the uri for remote items: for example title "Song", artist "A", year "1999",
	 * remote, gives "Song (A, 1999) <uri>". Without a title, the uri alone is used. The result is
	 * always passed through the listening_to string.
	 */
	private String describeItem(AudioItem element) {
		String description = "";
		if (element != null) {
			if (element.title != null && element.title.length() > 0) {
				description = element.title;
				String itemArtist = element.artist;
				String itemAlbum = element.album;
				String itemYear = element.year;
				boolean hasArtist = (itemArtist != null && itemArtist.length() > 0),
						hasAlbum = (itemAlbum != null && itemAlbum.length() > 0),
						hasYear = (itemYear != null && itemYear.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += itemArtist;
						if (hasAlbum)
							description += ", " + itemAlbum;
						if (hasYear)
							description += ", " + itemYear;
					} else {
						if (hasAlbum) {
							description += itemAlbum;
							if (hasYear)
								description += ", " + itemYear;
						} else {
							if (hasYear)
								description += itemYear;
						}
					}
					description += ")";
				}
				if (element.isRemote()) {
					if (description.length() > 0)
						description += " ";
					description += element.uri;
				}
			} else if (element.uri != null && element.uri.length() > 0) {
				description = element.uri;
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Builds the controls, restores the saved state and reads the autoplay extra, then obtains the
	 * playlist. If the manager is already busy its broadcast will deliver the list; otherwise the
	 * list is either loaded and expanded through the manager or built here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean showingInfo = false;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio542557_activity_title);

		// Swaps the stub for the music_controls layout. NO_ID lets the inflated root keep the id
		// given in that layout.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View resource = stub.inflate();
			if (resource == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		findViewById(R.id.stop).setOnClickListener(this);

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		ImageButton iconButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iconButton != null)
			iconButton.setOnClickListener(this);
		iconButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (iconButton != null)
			iconButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = ActivityStringHelper.getAppNameResId(this);
		}
		// A labelled block, so a null bundle skips every restore step with one break.
		restoreRestartState:
		{
			Bundle b = savedInstanceState;
			if (b == null)
				break restoreRestartState;
			showingTrackInfo = b.getBoolean("ShowingTrackInfo");
			// showingInfo becomes true if either info dialog was up or pending, which changes the
			// max age passed to loadPlaylist below.
			showingInfo = showingTrackInfo;
			lastBadUrl = b.getString("LastBad7Html");
			trackInfoItem = (AudioItem) b.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = b.getString("TrackInfoTitle");
			trackInfoAlbum = b.getString("TrackInfoAlbum");
			trackInfoArtist = b.getString("TrackInfoArtist");
			trackInfoYear = b.getString("TrackInfoYear");
			trackInfoShoutcast = b.getString("TrackInfoShoutcast");
			trackInfoDescription = b.getString("TrackInfoDescription");
			infoScrollY = b.getInt("TrackInfoScrollY", 0);
			statusText = b.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressPending = b.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = b.getBoolean("NeedRefreshAction");
			playlistExpandable = b.getBoolean("PlaylistIsExpandable");
		}
		Intent i = getIntent();
		// The autoplay extra is read only on a fresh launch, so recreation after rotation does not
		// start the track again.
		if (i != null && savedInstanceState == null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// If the manager is already loading or expanding, no second request is sent. Its broadcast
		// will arrive, and the expandable flags are recomputed only when there is no saved state
		// to restore them from.
		if (!Audio542557_PlaylistManager
				.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio542557_track_types,
					R.array.Audio542557_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86,400,000 ms is 24 hours. With an info dialog open or pending, 0 is passed
				// instead.
				loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
			} else {
				// Built from the resource arrays with the same key, source and id that
				// expandPlaylist uses, so both paths produce comparable playlists.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio542557/playlist_15";
				expander = expander.withTracks(this, R.array.Audio542557_track_files,
						R.array.Audio542557_track_titles,
						R.array.Audio542557_track_descriptions,
						R.array.Audio542557_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// process in progress
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Audio542557_track_types,
								R.array.Audio542557_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio542557_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		int color;
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				color = toolbarColor;
				controls.setBackgroundColor(color);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio542557_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		final PlaylistStatus status;

		if (playlistExpandable) {
			AdManager.refresh();
			status = Audio542557_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu,
			final int positionIndex) {
		if (playlist != null && playlist.isValidIndex(positionIndex)) {
			AudioItem selectedItem = playlist.getItem(positionIndex);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, positionIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, positionIndex, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, positionIndex, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, positionIndex, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, positionIndex, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

		if (shareActionEnabled) {
			MenuItem item = optionsMenu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			optionsMenu.removeItem(R.id.share);
		}

		// The refresh item is kept so the spinner can be attached. A spinner requested earlier,
		// while the menu did not exist, starts now.
		if (needRefreshAction) {
			refreshItem = optionsMenu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			optionsMenu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, optionsMenu, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		streamPreference = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent i = new Intent("com.brirenex.laguikon.audio.action.START", null, this,
					AudioService.class);
			i.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.brirenex.laguikon.broadcast.STATE_CHANGED");
			filter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
			filter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
			filter.addAction("com.brirenex.laguikon.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.brirenex.laguikon.Audio542557.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brirenex.laguikon.Audio542557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brirenex.laguikon.Audio542557.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brirenex.laguikon.Audio542557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brirenex.laguikon.Audio542557.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and playback state are written to this activity's preferences on
		// every pause.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding;
		// expansions request their own save through SAVE_AFTER_EXPANDING.
		if (playlistExpandable
				&& !Audio542557_PlaylistManager
						.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are cleared so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after a restart.
		titleView = null;
		seekBar = null;
		stopBlinking();

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the submenu entries that match the current modes. The default label before OFF
		// sends any other repeat value to the off entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int subId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				item = shuffleMenu.findItem(subId);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				int subId;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				default:
				case OFF:
					subId = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					subId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					subId = R.id.repeat_mode_single;
					break;
				}
				item = repeatMenu.findItem(subId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The shuffle cases leave handled false, so the item is also passed to super.
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
			break;
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
			break;
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
			break;
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
			break;
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
			break;
		// Saves the scroll position, then rebuilds the list through the manager with the spinner
		// running.
		case R.id.refresh: {
			saveListState();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
		}
			break;
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		}
			break;
		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
			break;

		// Prefers the service's now-playing text plus the uri of a remote track. Next comes a
		// description of the playlist's current item, and last a message naming the app.
		case R.id.share: {
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				String str = audioService.getNowPlayingText();
				if (str != null && str.length() > 0
						&& !str.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, str);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (message.length() > 0)
						message += " ";
					message += currentItem.uri;
				}
			} else if (playlist != null) {
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					message = describeItem(currentItem);
				}
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to,
						ActivityStringHelper.getAppName(this, appNameResId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);

			handled = true;
		}
			break;
		default:
			break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	private MenuItem refreshItem;
	boolean showingTrackInfo;
	int infoScrollY;
	private int toolbarColor;

	/**
	 * True only when the service exists and holds a playlist that isSameAs this activity's list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist
				.isSameAs(audioService.getPlaylist()));
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && infoView != null) {
				int visibility;
				TextView textView = (TextView) infoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View heading = infoView.findViewById(R.id.artist_heading), line = infoView
						.findViewById(R.id.artist_line);
				textView = (TextView) infoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					visibility = View.VISIBLE;
					if (heading != null)
						heading.setVisibility(visibility);
					if (line != null)
						line.setVisibility(visibility);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(visibility);
					}
				} else {
					visibility = View.GONE;
					if (heading != null)
						heading.setVisibility(visibility);
					if (line != null)
						line.setVisibility(visibility);
					if (textView != null)
						textView.setVisibility(visibility);
				}
				heading = infoView.findViewById(R.id.album_heading);
				line = infoView.findViewById(R.id.album_line);
				textView = (TextView) infoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					visibility = View.VISIBLE;
					if (heading != null)
						heading.setVisibility(visibility);
					if (line != null)
						line.setVisibility(visibility);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(visibility);
					}
				} else {
					visibility = View.GONE;
					if (heading != null)
						heading.setVisibility(visibility);
					if (line != null)
						line.setVisibility(visibility);
					if (textView != null)
						textView.setVisibility(visibility);
				}
				heading = infoView.findViewById(R.id.year_heading);
				line = infoView.findViewById(R.id.year_line);
				textView = (TextView) infoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					visibility = View.VISIBLE;
					if (heading != null)
						heading.setVisibility(visibility);
					if (line != null)
						line.setVisibility(visibility);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(visibility);
					}
				} else {
					visibility = View.GONE;
					if (heading != null)
						heading.setVisibility(visibility);
					if (line != null)
						line.setVisibility(visibility);
					if (textView != null)
						textView.setVisibility(visibility);
				}
				heading = infoView.findViewById(R.id.shoutcast_heading);
				line = infoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					visibility = View.VISIBLE;
					if (heading != null)
						heading.setVisibility(visibility);
					if (line != null)
						line.setVisibility(visibility);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(visibility);
					}
				} else {
					visibility = View.GONE;
					if (heading != null)
						heading.setVisibility(visibility);
					if (line != null)
						line.setVisibility(visibility);
					if (textView != null)
						textView.setVisibility(visibility);
				}
				heading = infoView.findViewById(R.id.description_heading);
				line = infoView.findViewById(R.id.description_line);
				textView = (TextView) infoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					visibility = View.VISIBLE;
					if (heading != null)
						heading.setVisibility(visibility);
					if (line != null)
						line.setVisibility(visibility);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(visibility);
						ScrollView scrollView = (ScrollView) infoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView sv = scrollView;
							// Posted so the scroll runs after the dialog's views are laid out;
							// only then can the restored offset apply.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					visibility = View.GONE;
					if (heading != null)
						heading.setVisibility(visibility);
					if (line != null)
						line.setVisibility(visibility);
					if (textView != null)
						textView.setVisibility(visibility);
				}
			}
			break;
		case DIALOG_GET_TRACK_INFO:
			final AudioItem selectedTrack = trackInfoItem;
			if (selectedTrack != null) {
				if (selectedTrack.source.isLive()) {
					// A live uri equal to lastBadUrl skips the network fetch and goes straight to
					// an info dialog with empty stream data.
					if (isNewBadUrl(selectedTrack.uri)) {
						trackInfoItem = selectedTrack;
						final TrackInfoTask.ResultListener callback = new Audio542557StreamInfoListener(this, selectedTrack);
						TrackInfoLoader task = new TrackInfoLoader(callback);
						infoTask = task;
						task.execute(new String[] { selectedTrack.uri });
					} else {
						showTrackInfo(selectedTrack, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = selectedTrack;
					final TrackInfoListener callback = new Audio542557TrackInfoListener(this, selectedTrack);
					if (selectedTrack.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try {
							String url = selectedTrack.uri;
							String folder = playlist != null ? playlist.folder : null;
							String file = "";
							// Asset path: folder "music" and uri "a.mp3" give "music/a.mp3"; a
							// null or empty folder gives "a.mp3".
							if (folder != null && !"".equals(folder)) {
								file += folder + '/';
							}
							file += url;
							task.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(file) });
						} catch (IOException e) {
							// On failure the state is cleared, and the progress dialog is removed
							// and a toast shown from a posted runnable rather than inside the
							// dialog preparation.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										Toast.makeText(
												Audio542557.this,
												R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG)
												.show();
									}
								});
							}
						}
					} else {
						final FileInfoTask task = new FileInfoTask(callback);
						infoTask = task;
						task.execute(new String[] { selectedTrack.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
							Toast.makeText(Audio542557.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			infoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		}
			break;

		case DIALOG_GET_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(
					this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling acts only while a fetch is running. It stops the task and drops
					// the dialog so a later request starts fresh.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
		}
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	void showTrackInfo(final AudioItem item,
			final ShoutcastInfo result) {
		infoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String newLine = System.getProperty("line.separator");
					StringBuilder sb;
					if (result != null && result != ShoutcastInfo.empty()) {
						trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title
								+ newLine + newLine + result.getSongTitle()
								: item.title);
						sb = new StringBuilder();
						sb.append(getString(result.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_current_listeners,
								result.currentListeners,
								result.uniqueListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_peak_listeners,
								result.peakListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_max_listeners,
								result.maxListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_bitrate,
								result.bitrate));
						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blank on this path. Only the title, stream
					// block and description can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * OFF uses the plain icon in the inactive colour, ONE_TRACK the repeat-one icon, and
	 * ALL_TRACKS the plain icon in the active colour. Any other value falls to OFF through the
	 * leading default.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			int drawableId;
			int colorId;
			switch (mode) {
			default:
			case OFF:
				drawableId = R.drawable.ic_repeat_black_24dp;
				colorId = secondaryColor;
				break;
			case ONE_TRACK:
				drawableId = R.drawable.ic_repeat_one_black_24dp;
				colorId = primaryColor;
				break;
			case ALL_TRACKS:
				drawableId = R.drawable.ic_repeat_black_24dp;
				colorId = ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary);
				repeatImage.setColorFilter(colorId);
				colorId = primaryColor;
				break;
			}
			repeatImage.setImageDrawable(getResources().getDrawable(
					drawableId));
			repeatImage.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Only SEQUENTIAL resets the drawable. SHUFFLE keeps the current drawable and only changes its
	 * tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			int colorId;
			switch (mode) {
			default:
			case SEQUENTIAL:
				shuffleImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				colorId = secondaryColor;
				break;
			case SHUFFLE:
				colorId = primaryColor;
				break;
			}
			shuffleImage.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The saved preference wins. Because it defaults to SEQUENTIAL, the playlist and service
	 * fallback applies only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			mode = (playlist != null ? playlist.shuffleMode
					: (audioService != null ? audioService.getShuffleMode()
							: Playlist.ShuffleMode.SEQUENTIAL));
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			mode = (playlist != null ? playlist.repeatMode
					: (audioService != null ? audioService.getRepeatMode()
							: Playlist.RepeatMode.OFF));
		}
		return mode;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.brirenex.laguikon.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String string = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// A stored string that is not a ShuffleMode name makes valueOf throw.
			mode = Playlist.ShuffleMode.valueOf(string);
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String string = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(string);
		}
		return mode;
	}

	private void restoreListIndex() {

		// Uses the activity's own preferences, a different file from getPrefs, which holds only
		// the modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int value = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(value);
			}
		}

	}

	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is saved, with -1 (no row fully visible) stored as 0.
			// commit writes synchronously before the pause continues.
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == -1)
				i = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", i);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public final void onItemClick(final int index) {
		if (index >= 0) {
			playTrack(index);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	private boolean retainingInstance;

	/**
	 * Selects the row, then uses the adapter's item at that index as the existence check before
	 * handing the playlist to the service and asking it to play. If the service is not bound, the
	 * same play intent is used to bind and the method returns; onServiceConnected then refreshes
	 * the controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem element = (adapter != null ? (AudioItem) adapter.getItem(index)
				: null);
		if (element != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling titleView makes refreshPlaybackUi replace the title with the new track's
			// text.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void stopBlinking() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private static String getEventKey() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private TextView titleView;

	/**
	 * Re-reads the seek bar, then fills the controls from the service when it plays this playlist,
	 * or resets them to the no-track state otherwise. Duration and position of -1 show as 0:00.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view is not yet resolved or shows
					// nothing or no-track, so other text already shown stays.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = formatTimeMilliseconds(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					int duration = audioService.getDuration();
					if (duration != -1) {
						time = formatTimeMilliseconds(duration);
					} else {
						time = "0:00";
					}
					setTotalTimeText(time);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this playlist is playing; progress set from
				// code does not call back into the player.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTimeMilliseconds(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so the saved state still holds
		// the latest title.
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private SeekBar seekBar;
	private View infoView;
	private TextView totalTimeView;

	/**
	 * Makes a playlist carrying key, source, modes and id the manager's current playlist, then
	 * sends the resource array ids for the manager to expand into it. The reply arrives as
	 * PLAYLIST_EXPANDED, and the result is saved because SAVE_AFTER_EXPANDING is true.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.brirenex.laguikon.Audio542557.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio542557_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio542557/playlist_15";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
		Audio542557_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio542557_track_files);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio542557_track_titles);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio542557_track_descriptions);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio542557_track_types);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	private Playlist playlist;

	private PlayerType streamPreference = PlayerType.STREAM;

	/**
	 * Creates the adapter once with this activity as context, click listener and menu listener;
	 * later calls only swap its playlist. After restoring the scroll position, a pending autoplay
	 * starts only if the player is stopped, or paused on another playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_audio542557));

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListIndex();

		if (playlist != null && audioService != null) {
			final int autoPlayPosition = autoPlayTrack;
			boolean playingCurrentPlaylist = false;
			if (autoPlayPosition >= 0) {
				playingCurrentPlaylist = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrack(autoPlayPosition);
				}
				// The requested index is consumed even when playback did not start, so it never
				// fires twice.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				playingCurrentPlaylist = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	private CacheSyncTask cacheSyncTask;

	private LocalBroadcastManager broadcastManager;

	private boolean cacheServiceBound;

	private CacheBinding cacheMonitor;

	private AudioCacheService cacheService;

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	int appNameResId = -1;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private int lastRotation = -1;

	/**
	 * With -1, the text colour comes from the toolbar theme; if the theme attribute resolves to 0,
	 * primaryColor keeps its current value. The inactive colour is derived from the primary one
	 * and used for the shuffle and repeat icons.
	 */
	private void applyThemeColors(int textColor) {

		if (textColor == -1) {
			int themeId = ThemeUtils.resolveAttr(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, themeId));
				primaryColor = textColor;
			}
		} else {
			primaryColor = textColor;
		}

		secondaryColor = primaryColor;

		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, themeId),
					primaryColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);

	}

	/**
	 * The manager takes the list from its static current playlist, so that must be set before the
	 * service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.brirenex.laguikon.Audio542557.PlaylistManager.action.SAVE",
				null, this,
				Audio542557_PlaylistManager.class);
		intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio542557_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. Pause shows only while playing and only for
		// this playlist.
		boolean showPause = (playing && isPlayingCurrentPlaylist());
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Without a menu item yet, the request is remembered; onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressPending = false;
	}

	/**
	 * Applies the mode to the service and the local list, updates the icon and stores the name
	 * under REPEAT_MODE, which getRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode newValue, String message) {
		if (audioService != null)
			audioService.setRepeatMode(newValue);
		if (playlist != null) {
			playlist.repeatMode = newValue;
		}
		updateRepeatIndicator(newValue);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newValue.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * On SHUFFLE the local list is reshuffled. The service list is shuffled too only when it does
	 * not match the local list, or when there is no local list, so a shared list is not shuffled
	 * twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newValue, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newValue;
			if (newValue == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null ? audioService
				.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newValue;
			if (newValue == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(newValue);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newValue.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * A single Toast is reused so that rapid mode changes replace the text instead of queueing
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	/**
	 * Both buttons report to itemListener, while the back key or an outside touch reports to
	 * cancelListener.
	 */
	private void showConfirmDialog(String message,
			final DialogInterface.OnClickListener itemListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(
				this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, itemListener)
				.setNegativeButton(android.R.string.cancel, itemListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * 50 identifies the write-settings activity result. 1–3 are the storage-permission request
	 * codes, which saveWithPermission and onRequestPermissionsResult map back to ringtone,
	 * notification and alarm.
	 */
	private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;
	private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
	public final static String PLAYLIST_FILENAME = "Audio542557_playlist.json";
	/**
	 * Dialog ids for showDialog and removeDialog, a separate numbering from the request codes
	 * above.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

}
