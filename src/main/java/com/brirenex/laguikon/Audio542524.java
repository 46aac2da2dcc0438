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
 * Acts as its own click listener for the control bar buttons and as the adapter's row-click and
 * row-context-menu listener, so button presses and row taps or long presses all arrive in this
 * class's callbacks.
 */
public class Audio542524 extends AndromoActivity implements
  View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  // Context menu groups
  private static final int GROUP_ID_RINGTONE = 1;
  /**
   * Group ids select the action in onContextItemSelected, while each menu item's id carries the
   * playlist row position. onCreateItemContextMenu here adds only the track info, ringtone,
   * notification, alarm and share groups; the other ids are still dispatched whenever a menu item
   * with that group arrives.
   */
  private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
  private static final int GROUP_ID_ALARM_SOUND = 3;
  private static final int GROUP_ID_SHARE = 4;
  private static final int GROUP_ID_TRACK_INFO = 6;
  private static final int GROUP_ID_CACHE = 11;
  private static final int GROUP_ID_QUEUE_ITEM = 12;
  private static final int GROUP_ID_CANCEL_FETCHING = 13;
  private static final int GROUP_ID_PLAY_TRACK = 14;
  private static final int GROUP_ID_PLAY = 15;
  private static final int GROUP_ID_PAUSE = 16;
  private static final int GROUP_ID_STOP = 17;
  private static final int GROUP_ID_REWIND = 18;
  private static final int GROUP_ID_REMOVE = 19;

  // Dialogs
  private static final int DIALOG_ID_TRACK_INFO = 2;
  /**
   * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing the waiting dialog is
   * what starts the track info lookup, because onPrepareDialog launches the loader task when it
   * prepares that dialog.
   */
  private static final int DIALOG_ID_WAIT_FOR_TRACK_INFO = 3;

  // Request codes
  private static final int REQUEST_CODE_SETTINGS_PERMISSION = 50;
  /**
   * The three permission codes equal the sound types 1, 2 and 3 taken by setSoundWithPermission,
   * because that method passes the sound type itself as the requestPermissions code;
   * onRequestPermissionsResult relies on this to pick the RingtoneManager type. Code 50 marks the
   * return from the system write-settings screen in onActivityResult.
   */
  private static final int PERMISSION_REQUEST_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
  private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

  private static boolean debugEnabled = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be navigated
   * to.
   */
  private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
  /**
   * -1 means not yet resolved; onCreate fills it once, and both share actions use it to name the
   * app when no track text is available.
   */
  int appNameResId = -1;
  private LocalBroadcastManager broadcastManager;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It survives
   * recreation under the StatusText key and is compared with the no_track string to decide whether
   * playback events may overwrite or blank the title.
   */
  private String statusText;
  private int toolbarColor;
  // Play controls
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Reloaded from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * Created lazily by showToast and reused for later messages.
   */
  private Toast toast = null;
  // Ringtone
  private int pendingSoundType = -1;
  private int pendingTrackIndex = -1;
  // Services
  private AudioService audioService;
  /**
   * Set from the binder when cacheConnection connects. Cache actions call it directly when it is
   * present and otherwise start AudioCacheService with an intent.
   */
  private AudioCacheService cacheService;
  /**
   * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
   * serviceBinding marks that bindService has been issued, so onStart doesn't bind a second time
   * while the connection is still pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * The playlist this screen shows. onServiceConnected may replace it with the service's own
   * instance when both describe the same list, after which screen and service share one object.
   */
  private Playlist playlist;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheTask;
  // Context menu options
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Flipped on each blink tick; decides whether the next tick shows or hides the current time.
   */
  private boolean blinkState = false;
  /**
   * Bound to the thread that constructs the activity, so runnables posted to it from loader
   * callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
   * means none. onServiceConnected or refreshPlaylistView, whichever first finds both a playlist
   * and the service, consumes it by resetting it to -1.
   */
  private int autoPlayTrack = -1;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * Options-menu refresh item, kept so startRefreshProgress can swap in the progress layout; null
   * while the menu isn't built or has no refresh action.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when a refresh spinner was requested before refreshMenuItem existed; onCreateOptionsMenu
   * then starts it. Saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh action; set when the playlist comes from the
   * playlist manager.
   */
  private boolean needRefreshAction;
  /**
   * True when the resource arrays describe an expandable playlist. That routes loading, refreshing
   * and saving through Audio542524_PlaylistManager.
   */
  private boolean playlistExpandable;
  /**
   * Checked after autoPlayTrack; when set, track 0 starts once service and playlist are both
   * ready.
   */
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean configChanging;
  // Track info
  boolean showingTrackInfo;
  /**
   * The track info fields hold what the details dialog displays, so onPrepareDialog can refill it
   * and onSaveInstanceState can carry it, scroll offset included, across recreation.
   * pendingTrackInfoItem names the item whose details are being fetched and trackInfoTask the
   * running loader.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared against a live item's uri by isNewHtml; a match skips the network lookup and shows
   * empty stream info instead. Saved and restored under the LastBad7Html key.
   */
  volatile String lastBadHtml;
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Later steps null-check audioService, so a binder whose reference yields null only leaves
      // the control bar in its idle state.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      // The UI is refreshed before the playlist hand-off below, so the controls reflect whatever
      // the service is already doing.
      refreshPlayerUi();
      // Restarts the blinking time if the service was left paused on this list.
      if ((audioService != null) && isPlayingThisPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }
      // Playlist sync: an empty service takes this screen's list without auto-starting. A service
      // that already holds the same list keeps its instance, which this screen and its adapter
      // adopt so both share index and state. A service on a different list is left alone.
      if ((playlist != null) && (audioService != null)) {
        Playlist playlist2 = audioService.getPlaylist();
        if ((playlist2 == null) || (playlist2.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        } else {
          if (playlist.isSameAs(playlist2)) {
            playlist = playlist2;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist2);
            }
          }
        }
        // Pending auto-play runs only after the sync above, so it plays from the list the service
        // now holds. An explicit index takes precedence over the play-from-start flag, and both
        // are consumed.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The icons follow getShuffleMode and getRepeatMode, which prefer the values stored in
      // preferences over those of the playlist or the service.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy nulls it.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      // The order is kept: the shared audio_cache.dat is made current first, and only then is the
      // activity-named file passed to mergeAndDelete.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio542524_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The playback callback belongs to the cache connection and is dropped with it.
      playbackCallback = null;
    }
  };
  private boolean cacheBound;
  private CacheBinding playbackCallback;
  /**
   * Local broadcast receivers, registered in onStart and unregistered and nulled in onStop; the
   * null check in onStart keeps any of them from being registered twice.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  // Blink the current time when paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // INVISIBLE rather than GONE keeps the time's space in the layout, so the control bar
      // doesn't shift on each tick; stopBlink makes it VISIBLE again.
      if (currentTimeView != null) {
        if (blinkState) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkState = !blinkState;
      }
    }
  });
  // Updates the seek bar and current time once a second while playing
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // Reschedules itself after 1000 ms only while the service reports playing, so pausing or
      // stopping ends the loop and refreshPlayerUi starts it again. A position of -1 is shown as
      // 0:00.
      if (audioService != null) {
        if (seekBar != null) {
          int currentPos = audioService.getPosition();
          if (currentPos != -1) {
            seekBar.setProgress(currentPos);
            setCurrentTimeText(TimeFormatter.format(currentPos));
          } else {
            seekBar.setProgress(currentPos);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds share text for an item: the title, then artist, album and year in parentheses separated
   * by commas, then the uri for remote items. For title Intro, no artist, album Live and year
   * 2001, the inner text is "Intro (Live, 2001)". Without a title only the uri is used. The result
   * is wrapped in the listening_to format string, so a null item still yields that string around
   * an empty value.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlayingText = "";
    if (item != null) {
      String trackTitle = item.title;
      if ((trackTitle != null) && (trackTitle.length() > 0)) {
        String trackArtist = item.artist;
        String trackAlbum = item.album;
        String trackYear = item.year;
        boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
        boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
        boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          nowPlayingText = trackTitle + " (";
          if (hasArtist) {
            nowPlayingText += trackArtist;
            if (hasAlbum) {
              nowPlayingText += (", " + trackAlbum);
            }
            if (hasYear) {
              nowPlayingText += (", " + trackYear);
            }
          } else if (hasAlbum) {
            nowPlayingText += trackAlbum;
            if (hasYear) {
              nowPlayingText += (", " + trackYear);
            }
          } else if (hasYear) {
            nowPlayingText += trackYear;
          }
          nowPlayingText += ")";
        } else {
          nowPlayingText = trackTitle;
        }
        // Remote items also get their uri appended, separated by one space.
        if (item.isRemote()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += item.uri;
        }
      } else {
        String trackUrl = item.uri;
        if ((trackUrl != null) && (trackUrl.length() > 0)) {
          nowPlayingText = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  /**
   * Second step of setting a track as a sound, after WRITE_SETTINGS is settled. Without storage
   * permission it either explains first in a confirm dialog or requests directly, passing
   * soundType as the request code, and returns; onRequestPermissionsResult finishes the job. With
   * permission it maps 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm types,
   * calls setTrackAsSound at once and clears the pending state.
   */
  private void setSoundWithPermission(int soundType, int trackIndex) {
    // Stored before any dialog, so the asynchronous callbacks know which request to complete.
    pendingSoundType = soundType;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String str = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
                break;
              }
              case DialogInterface.BUTTON_POSITIVE: {
                // pendingSoundType still holds the sound type here, so it serves as the request
                // code that onRequestPermissionsResult maps back.
                ActivityCompat.requestPermissions(Audio542524.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                break;
              }
              default: {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        };
        // Dismissing with back or a tap outside counts as declining and drops the request.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingSoundType = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(str, onClickListener, onCancelListener);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
      return;
    }
    // Any other soundType matches no case but still clears the pending state below.
    switch (soundType) {
      case 1: {
        setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case 2: {
        setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case 3: {
        setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
    }
    pendingSoundType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to read Audio542524_playlist.json, passing maxAgeMillis as
   * MAX_AGE_MILLISECS. onCreate passes 0 when track info state was restored and 86400000 ms, one
   * day, otherwise. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver, and the second leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent = new Intent("com.brirenex.laguikon.Audio542524.PlaylistManager.action.LOAD", null, this, Audio542524_PlaylistManager.class);
    loadIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542524_playlist.json");
    loadIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Fills the track info fields for a live stream. With real stream info, the title gets the
   * current song after a blank line and the details list online status, current and unique
   * listeners, peak, maximum and bitrate, one per line. With null or the shared empty instance,
   * compared by reference, only the item title remains. Artist, album and year are blanked so
   * onPrepareDialog hides those sections.
   */
  private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
    String details;
    if ((info != null) && (info != ShoutcastInfo.empty())) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = (info.getSongTitle().length() > 0)
        ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
      details = new StringBuilder()
        .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
        .append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
        .append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
        .append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
        .append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
        .toString();
    } else {
      trackInfoTitle = item.title;
      details = "";
    }
    trackInfoShoutcast = details;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Completes a lookup. The task and pending item are cleared first, so cancelling the waiting
   * dialog no longer finds a task to cancel. Then, on the handler's thread, the waiting dialog is
   * swapped for the info dialog scrolled to the top.
   */
  void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_ID_WAIT_FOR_TRACK_INFO);
          setShoutcastTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_ID_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL and unknown modes reset the drawable and tint it inactive; SHUFFLE keeps the
   * current drawable and tints it with the active color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL: {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        }
        case SHUFFLE: {
          color = activeColor;
          break;
        }
        default: {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a mode to the local playlist, the service's playlist, the icon and the PLAYLIST_MODE
   * preference, then toasts the message if there is one. The service copy is shuffled only when
   * there is no local playlist or hasSameOrder reports that the two orders differ.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so a getSavedShuffleMode call right afterwards reads the
        // new value.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK uses the repeat-one drawable, while OFF, ALL_TRACKS and unknown modes use the plain
   * repeat drawable. Only ONE_TRACK and ALL_TRACKS end with the active tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      int color;
      switch (repeatMode) {
        case OFF: {
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        }
        case ONE_TRACK: {
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        }
        case ALL_TRACKS: {
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        }
        default: {
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the service and the local playlist, refreshes the icon, stores the
   * REPEAT_MODE preference and toasts a non-empty message; the options menu passes null to stay
   * silent.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Both buttons share one click listener, which therefore switches on the button constant; back
   * or a tap outside goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * The pause button appears only when the service is playing and is on this screen's playlist;
   * otherwise play is shown. Views are looked up lazily and cached in the fields.
   */
  private void updatePlayControls(boolean playing) {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False for a null url or one equal to lastBadHtml; the waiting dialog skips the network lookup
   * for a live item in exactly those cases.
   */
  private boolean isNewHtml(String url) {
    return (url != null) && !url.equals(lastBadHtml);
  }

  /**
   * First step when WRITE_SETTINGS is not granted: it stores the request, explains, and on OK
   * opens the system screen for this package with request code 50. onActivityResult checks the
   * grant again and continues with setSoundWithPermission, which then deals with storage
   * permission.
   */
  private void setSoundWithSettingsPermission(int soundType, int trackIndex) {
    pendingSoundType = soundType;
    pendingTrackIndex = trackIndex;

    String str = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE: {
            pendingSoundType = -1;
            pendingTrackIndex = -1;
            break;
          }
          case DialogInterface.BUTTON_POSITIVE: {
            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            settingsIntent.setData(Uri.parse("package:com.brirenex.laguikon"));
            startActivityForResult(settingsIntent, REQUEST_CODE_SETTINGS_PERMISSION);
            break;
          }
          default: {
            pendingSoundType = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingSoundType = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(str, onClickListener, onCancelListener);
  }

  // Takes over the playback position of the service's playlist and hands the new playlist to the service
  private void updatePlaylistFromService(Playlist newPlaylist) {
    // Nothing happens without both a bound service and a new playlist. If the service holds no
    // playlist, the new one is handed over directly.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.prepare();
        // When the service's list doesn't match this screen's list, the new list is adopted only
        // if it is the same list the service plays; otherwise the service keeps its own list and
        // the method returns.
        if (!currentPlaylist.matches(playlist)) {
          if (!currentPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's index is trusted only if it points at the item actually playing.
          // Otherwise the playing item is searched in the new list, first as an item and then by
          // uri, and a resulting -1 is rejected by isValidIndex.
          int index = currentPlaylist.getCurrentIndex();
          if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied so the new list reports the same state as the service's
        // list.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Ignores null or empty messages. One Toast instance is reused, so each new message replaces the
   * text of the previous one.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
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
   * Names this screen for the analytics hooks of AndromoActivity.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio542524_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Class names of the screens this one can navigate up to, read from the activity_000_classes
   * array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  // Color for the play controls, track title and times
  private int activeColor = 0xDFFFFFFF;

  /**
   * Both colors start as the same ARGB value and are replaced by applyThemeColor. Active tints
   * play, pause, previous, next, the title and the times; inactive tints shuffle and repeat while
   * they are off.
   */
  private int inactiveColor = 0xDFFFFFFF;

  /**
   * A toolbarColor of -1 means the active color is derived from the toolbar theme's text color,
   * and the previous value stays if the theme attribute is missing; any other value is used as is.
   * The inactive color is derived anew on each call from the theme and the active color, falling
   * back to the active color. onCreate calls this with -1 and onToolbarSwatchReady with the
   * swatch's secondary color.
   */
  private void applyThemeColor(int toolbarColor) {
    if (toolbarColor == -1) {
      int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, themeResId));
      }
    } else {
      activeColor = toolbarColor;
    }

    inactiveColor = activeColor;
    int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, themeResId), activeColor);
    }

    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(activeColor);
    }
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(activeColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start in the inactive tint here; updateShuffleIcon and updateRepeatIcon
    // tint them active when their modes are on.
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(activeColor);
    }
  }

  /**
   * Checks, in order, for mounted external storage, a loaded playlist, a valid row, a non-live
   * source and, for ringtones, a phone radio, and toasts the first failure. When all pass,
   * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and its
   * RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
   */
  private void setTrackAsSound(int index, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem  currentItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (currentItem != null) {
          if (currentItem.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
          } else {
            // If it's a ringtone and we are on wi-fi, then error
            if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
              ringtoneIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", currentItem);
              ringtoneIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              ringtoneIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", type);
              startService(ringtoneIntent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The view is looked up once and then cached in the field.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Plays a row: it marks the row current, hands the whole playlist to the service without
   * auto-start and sends the play action with the row as TRACK_INDEX. Nothing is sent when the
   * adapter has no item there or the service isn't connected, though the local index has still
   * moved.
   */
  private void playTrack(int current) {
    if (playlist != null) {
      playlist.setCurrentIndex(current);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(current) : null;
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);

      Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      newIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", current);
      startService(newIntent);

      // Dropping the cached title view makes refreshPlayerUi rewrite the title with the service's
      // now-playing text.
      trackTitleView = null;
      // If unbound, the same play intent is used to bind and onServiceConnected refreshes the UI;
      // if bound, the UI is refreshed at once.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(newIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlayerUi();
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  // Lowercase activity type with an event suffix
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Label for toast texts; any type other than ringtone, notification or alarm throws
   * IllegalArgumentException.
   */
  private String getSoundTypeLabel(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        return getString(R.string.ringtone);
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        return getString(R.string.notification_sound);
      }
      case RingtoneManager.TYPE_ALARM: {
        return getString(R.string.alarm_sound);
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }
    }
  }

  /**
   * statusText is updated even when the view can't be found, so saved state and later comparisons
   * use the intended text.
   */
  private void setTrackTitle(String titleText) {
    statusText = titleText;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(titleText);
    }
  }

  /**
   * Starts a rebuild of the playlist from the resource arrays. A playlist built without
   * withTracks, carrying the key, the current modes and the class-name id, is handed to the
   * manager through setLoadedPlaylist, and the EXPAND intent then names the four arrays and asks
   * for a save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * status arrives.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.brirenex.laguikon.Audio542524.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542524_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio542524/playlist_5";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    String tag = getClass().getName();
    expander.id = tag;
    Playlist tempPlaylist = expander.build();
    Audio542524_PlaylistManager.setLoadedPlaylist(tempPlaylist);
    expandIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542524_track_files);
    expandIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542524_track_titles);
    expandIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542524_track_descriptions);
    expandIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542524_track_types);
    expandIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542524_playlist.json");
    expandIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshProgress();
  }

  /**
   * Binds the playlist to the list, creating the adapter on first use, restores the saved scroll
   * position and then runs any pending auto-play.
   */
  private void refreshPlaylistView() {
    if (playlistView == null) {
      return;
    }
    if (playlistView.getAdapter() == null) {
      playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542524));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    // Auto-play starts only when the service is stopped, or paused on another list, so it doesn't
    // interrupt playback in progress. Once a playlist and a service exist, a pending autoPlayTrack
    // is consumed even if it didn't start; with nothing pending the method returns early.
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean same = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !same)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean same = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !same)) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Player preferences under a fixed name, holding PLAYLIST_MODE and REPEAT_MODE; separate from
   * the activity-scoped getPreferences that holds the list position.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("com.brirenex.laguikon.AudioActivity", MODE_PRIVATE);
  }

  /**
   * getSavedRepeatMode defaults to OFF when nothing is stored, so the playlist and service
   * fallbacks are reached only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      // A stored name that isn't a RepeatMode constant makes valueOf throw
      // IllegalArgumentException.
      String stateName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(stateName);
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences settings = getPlayerPreferences();
    if (settings != null) {
      String stateName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(stateName);
    }
    return shuffleMode;
  }

  /**
   * Scrolls to the listIndex written by saveListPosition, or to the top when none was saved.
   */
  private void restoreListPosition() {
    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
    if (settings != null) {
      int listIndex = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
   * playback state name and current index when a playlist exists.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor settingsEdit = settings.edit();
        if (settingsEdit != null) {
          settingsEdit.putInt("listIndex", listIndex);
          if (playlist != null) {
            settingsEdit.putString("playerState", playlist.playbackState.name());
            settingsEdit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          settingsEdit.commit();
        }
      }
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Gate for most UI updates: true only when a service is known, a playlist is loaded and the
   * service's playlist is the same list.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null) && (playlist != null)
      && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before API 23 (Android M) there is no runtime WRITE_SETTINGS check, so the method reports true
   * there.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  /**
   * Assumed true when no TelephonyManager is available; otherwise false only for PHONE_TYPE_NONE.
   * False hides the ringtone menu entry and blocks ringtones in setTrackAsSound.
   */
  private boolean hasPhoneRadio() {
    boolean hasPhoneRadio = true;

    TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (phoneManager != null) {
      int phoneType = phoneManager.getPhoneType();
      hasPhoneRadio = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }
    return hasPhoneRadio;
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }


  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared helper with the fixed key "material".
    return navigationHelper.isReachable(this, "material");
  }

  /**
   * Shows the spinner in the refresh menu item if it exists; otherwise records the request so
   * onCreateOptionsMenu can start it once the item is created.
   */
  private void startRefreshProgress() {
    boolean startProgressWhenReady;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
    this.startProgressWhenReady = startProgressWhenReady;
  }

  /**
   * Restores the plain refresh item and clears any deferred request.
   */
  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Re-syncs the control bar with the service, looking the seek bar up again because onStop drops
   * it. When the service plays this list, the bar is enabled with the track duration as its
   * maximum, the times and title are filled in, and the once-a-second updater starts if playing.
   * Otherwise everything resets to 0:00 and no_track, blinking stops, and the rows are redrawn.
   */
  private void refreshPlayerUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when no title view is cached, nothing has
          // been shown yet, or it reads no_track, so a text already shown, such as an error
          // message, stays.
          if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          String currentTime;
          int currentPos = audioService.getPosition();
          if (currentPos != -1) {
            seekBar.setProgress(currentPos);
            currentTime = TimeFormatter.format(currentPos);
          } else {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTimeText(currentTime);
          String totalTime;
          int totalDuration = audioService.getDuration();
          if (totalDuration != -1) {
            totalTime = TimeFormatter.format(totalDuration);
          } else {
            totalTime = "0:00";
          }
          setTotalTimeText(totalTime);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A fresh listener is set on each refresh. Only user drags seek, and only while the
        // service still plays this list, but the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayControls(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayControls(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The current playlist is handed to the manager through setLoadedPlaylist before the SAVE
   * intent, since the intent carries only the filename.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.brirenex.laguikon.Audio542524.PlaylistManager.action.SAVE", null, this, Audio542524_PlaylistManager.class);
    saveIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542524_playlist.json");
    Audio542524_PlaylistManager.setLoadedPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Acts only once the current-time view has been looked up; the view is made visible again so a
   * stop during the hidden phase doesn't leave it hidden.
   */
  private void stopBlink() {
    if (blinkTimer != null) {
      if (currentTimeView != null) {
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id is the row position, so onContextItemSelected knows the target row. The
   * ringtone entry is added only on devices with a phone radio; without an item only the generic
   * header is set.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasPhoneRadio()) {
        menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * On return from the write-settings screen, a pending request moves on to the storage-permission
   * step if the grant is now present; without it the request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_SETTINGS_PERMISSION: {
        if (canWriteSettings()) {
          if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
            setSoundWithPermission(pendingSoundType, pendingTrackIndex);
          }
        } else {
          pendingSoundType = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the control bar buttons by view id.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play hands this list to the service and starts the playlist's current index, or 0
        // without a playlist, with player type 0.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
          newIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", trackIndex);
          newIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
          startService(newIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent newIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(newIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(newIntent);
        }
      } else if (id == R.id.prev) {
        // Previous and next go to the service while it plays this list; otherwise only the local
        // index moves and the rows are redrawn.
        if (isPlayingThisPlaylist()) {
          Intent newIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(newIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent newIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(newIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
        // back to OFF, each change with a toast.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }

  /**
   * Dispatches context actions: the item id is the row position and the group id selects the
   * action, while NO_POSITION and unknown groups go to the superclass. Recognised groups report
   * handled even when their preconditions fail and nothing happens.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;

    int position = item.getItemId();
    if (position != RecyclerView.NO_POSITION) {
      int groupId = item.getGroupId();
      AudioItem currentItem;
      switch (groupId) {
        // Each sound action first clears WRITE_SETTINGS through the system screen if needed;
        // setSoundWithPermission then deals with storage permission.
        case GROUP_ID_RINGTONE: {
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, position);
            } else {
              setSoundWithSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
            }
          }
          handled = true;
          break;
        }
        case GROUP_ID_NOTIFICATION_SOUND: {
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
            } else {
              setSoundWithSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
            }
          }
          handled = true;
          break;
        }
        case GROUP_ID_ALARM_SOUND: {
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
            } else {
              setSoundWithSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
            }
          }
          handled = true;
          break;
        }
        // Share sends the row's text as plain text through ACTION_SEND; a missing playlist or item
        // only produces an error toast.
        case GROUP_ID_SHARE: {
          if (shareMenuEnabled) {
            Intent sendIntent = null;
            currentItem = null;
            if (playlist != null) {
              currentItem = playlist.getItem(position);
              if (currentItem != null) {
                String nowPlayingText = buildNowPlayingText(currentItem);
                if (nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          handled = true;
          break;
        }
        // Only the waiting dialog is shown here; onPrepareDialog finds pendingTrackInfoItem and
        // starts the matching loader.
        case GROUP_ID_TRACK_INFO: {
          if ((playlist != null)) {
            currentItem = playlist.getItem(position);
            if (currentItem != null) {
              pendingTrackInfoItem = currentItem;
              showDialog(DIALOG_ID_WAIT_FOR_TRACK_INFO);
            }
          }
          handled = true;
          break;
        }
        // Download-then-play for a downloadable, non-live row. It builds a PLAY intent with the
        // row, playlist id, manager prefix, optional title and a pending intent for the manager's
        // load action, then wraps it in a PendingIntent. The request codes come from IdGenerator,
        // so separate downloads don't match one PendingIntent. The bound cache service gets it
        // directly; otherwise a DOWNLOAD intent with AUTOPLAY carries it.
        case GROUP_ID_CACHE: {
          if (playlist != null) {
            AudioItem currentItem2 = playlist.getItem(position);
            if ((currentItem2 != null) && currentItem2.isDownloadable() && !currentItem2.source.isLive()) {
              int quid = IdGenerator.next();
              Playlist queue = playlist;
              String title = currentItem2.title;
              Intent playIntent = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
              if (queue != null) {
                playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", queue.id);
              }
              String packagePrefix = Audio542524_PlaylistManager.getPackagePrefix();
              playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX", packagePrefix);
              if ((title != null) && !title.isEmpty()) {
                playIntent.putExtra("com.brirenex.laguikon.extra.TITLE", title);
              }

              Intent loadIntent = Audio542524_PlaylistManager.createLoadIntent(this, "Audio542524_playlist.json");
              playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

              PendingIntent playAfterIntent = PendingIntent.getService(this, quid, playIntent, 0);
              if (playAfterIntent != null) {
                if (cacheService != null) {
                  cacheService.downloadItem(currentItem2.uri, false, true, playAfterIntent);
                } else {
                  Intent cacheIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", currentItem2.uri);
                  cacheIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", playAfterIntent);
                  startService(cacheIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          handled = true;
          break;
        }
        // Queues a download without playback; live or non-downloadable items are skipped.
        case GROUP_ID_QUEUE_ITEM: {
          if (playlist != null) {
            currentItem = playlist.getItem(position);
            if ((currentItem != null) && currentItem.isDownloadable() && !currentItem.source.isLive()) {
              if (cacheService != null) {
                cacheService.requestDownload(currentItem.uri);
              } else {
                Intent queueIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                queueIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", currentItem.uri);
                queueIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                startService(queueIntent);
              }
            }
          }
          handled = true;
          break;
        }
        // Cancelling needs the bound cache service; no intent is sent without it.
        case GROUP_ID_CANCEL_FETCHING: {
          if (playlist != null) {
            if (cacheService != null) {
              currentItem = playlist.getItem(position);
              if (currentItem != null) {
                cacheService.cancelDownload(currentItem.uri);
              }
            }
          }
          handled = true;
          break;
        }
        // Deletes the cached copy through the bound service, or otherwise with a DELETE intent.
        case GROUP_ID_REMOVE: {
          if (playlist != null) {
            currentItem = playlist.getItem(position);
            if (currentItem != null) {
              if (cacheService != null) {
                cacheService.deleteItem(currentItem.uri);
              } else {
                Intent deleteIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", currentItem.uri);
                startService(deleteIntent);
              }
            }
          }
          handled = true;
          break;
        }
        case GROUP_ID_PLAY_TRACK:
        case GROUP_ID_PLAY: {
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;
        }
        // Pause and stop act only on the row that is the current track of the list the service is
        // playing.
        case GROUP_ID_PAUSE: {
          if ((audioService != null) && (playlist != null)
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          handled = true;
          break;
        }
        case GROUP_ID_STOP: {
          if ((audioService != null) && (playlist != null)
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          handled = true;
          break;
        }
        // Rewind: on the current track of the service's list it seeks to 0 and resets the stored
        // progress; on any other row it resets only the stored progress, which needs the bound
        // cache service. The rows are redrawn only when something changed.
        case GROUP_ID_REWIND: {
          if ((audioService != null) && (playlist != null)) {
            boolean refreshList = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress2(playlist.getUri(position), 0);
              }
              refreshList = true;
            } else if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(position), 0);
              refreshList = true;
            }
            if (refreshList) {
              RecyclerView.Adapter adapter = playlistView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
          break;
        }
        default: {
          handled = super.onContextItemSelected(item);
          break;
        }
      }
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Setup runs in order: the control bar stub, button listeners and list first, then restored
   * state, then the playlist source, and theme colors last.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio542524_activity_title);

    // The controls layout is inflated into the stub; setInflatedId(NO_ID) lets the inflated root
    // keep the id from its own layout file.
    ViewStub headerStub = (ViewStub) findViewById(R.id.music_controls);
    if (headerStub != null) {
      headerStub.setLayoutResource(R.layout.music_controls);
      headerStub.setInflatedId(View.NO_ID);
      if (headerStub.inflate() == null) {
        headerStub.setVisibility(View.GONE);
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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    findViewById(R.id.stop).setOnClickListener(this);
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
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
      appNameResId = ActivityStringHelper.getAppNameResId(this);
    }

    boolean refreshIfStale = false;
    // On restore, a track info dialog that was open or still loading forces a fresh playlist load
    // with max age 0 below; the status text, spinner and refresh flags also come back from the
    // bundle.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      refreshIfStale = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        refreshIfStale = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent newIntent = getIntent();
    // Auto-play is read from the intent only on a fresh start, so recreation doesn't replay the
    // track.
    if (newIntent != null && savedInstanceState == null) {
      int newTrack = newIntent.getIntExtra("AutoPlayTrack", -1);
      autoPlayTrack = newTrack;
      newIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // If the manager is already loading or expanding, no new request is made and the result is
    // left to PlaylistManagerReceiver; on a fresh start the expandable flags are still computed,
    // and the spinner resumes while expansion runs.
    boolean statusOk = Audio542524_PlaylistManager.isLoadingOrExpanding(this);
    if (!statusOk) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio542524_track_types, R.array.Audio542524_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The max age is 0 when restored track info state exists and 86400000 ms otherwise, that
        // is 24 * 60 * 60 * 1000, one day.
        loadPlaylist(showingTrackInfo || refreshIfStale ? 0 : 86400000);
      } else {
        // A non-expandable playlist is built synchronously from the four resource arrays and shown
        // at once.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio542524/playlist_5";
        playlistExpander = playlistExpander.withTracks(this, R.array.Audio542524_track_files, R.array.Audio542524_track_titles,
          R.array.Audio542524_track_descriptions, R.array.Audio542524_track_types);
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        String tag = getClass().getName();
        playlistExpander.id = tag;
        playlist = playlistExpander.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio542524_track_types, R.array.Audio542524_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio542524_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adView);

    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    applyThemeColor(-1);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * OK and cancel on the info dialog both clear showingTrackInfo, so it isn't shown again after
   * recreation. Cancelling the waiting dialog cancels a running loader; once showTrackInfoDialog
   * has cleared the task, cancel does nothing here.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_ID_TRACK_INFO: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder =
          (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;
      }
      case DIALOG_ID_WAIT_FOR_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(DIALOG_ID_WAIT_FOR_TRACK_INFO);
            }
          }
        });
        dialog = progressDialog;
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  /**
   * Share is pinned to the toolbar when enabled and removed otherwise. The refresh item is kept
   * only when needRefreshAction is set, and a spinner requested earlier starts now that the item
   * exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    boolean handled = super.onCreateOptionsMenu(inflater, menu, false);

    return handled;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adView);
  }

  /**
   * Cancels a running track info loader and drops the service reference.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    int menuId = item.getItemId();
    switch (menuId) {
      // Share text prefers the service's now-playing text, skipped when it reads no_track, plus
      // the uri of a remote item. Without a service track it describes the playlist's current
      // item, and as a last resort it names the app.
      case R.id.share: {
        String nowPlayingText = "";
        if ((audioService != null) && audioService.hasTrack()) {
          String trackName = audioService.getNowPlayingText();
          if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, trackName);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && currentItem.isRemote()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += currentItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != RecyclerView.NO_POSITION)) {
          nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        break;
      }
      // The scroll position is saved first, because the expanded list is rebound and
      // restoreListPosition scrolls back to it.
      case R.id.refresh: {
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(newIntent);
        }
        break;
      }
      // Shuffle entries leave handled false, so after the mode changes the item is also passed to
      // the superclass; repeat entries do so only when there is no playlist.
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      default: {
        handled = false;
        break;
      }
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Saves the list position on each pause so restoreListPosition can return to it.
   */
  @Override
  public void onPause() {
    super.onPause();

    saveListPosition();

    configChanging = false;
  }

  /**
   * Runs on each showDialog. For the info dialog it fills each section and hides the heading,
   * divider and text of any empty value. For the waiting dialog it starts the loader that matches
   * the item: stream info for live items, AssetInfoTask for assets and FileInfoTask for other
   * files.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_ID_TRACK_INFO) {
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          String titleTextToSet;
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            titleTextToSet = trackInfoTitle;
          } else {
            titleTextToSet = getString(R.string.track_has_no_title);
          }
          titleText.setText(titleTextToSet);
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the dialog lays out its content; the offset
            // comes from onSaveInstanceState.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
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
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_ID_WAIT_FOR_TRACK_INFO) {
      AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        if (item.source.isLive()) {
          // A live url equal to lastBadHtml skips the lookup and shows the dialog with empty
          // stream info.
          if (isNewHtml(item.uri)) {
            pendingTrackInfoItem = item;
            Audio542524StreamInfoListener callback = new Audio542524StreamInfoListener(this, item);
            TrackInfoLoader task = new TrackInfoLoader(callback);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
          } else {
            showTrackInfoDialog(item, ShoutcastInfo.empty());
          }
        } else {
          pendingTrackInfoItem = item;
          Audio542524TrackInfoListener callback = new Audio542524TrackInfoListener(this, item);
          if (item.isAsset()) {
            // The item is in the assets directory
            AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;
            try {
              String assetFile = item.uri;
              // Asset items sit under the playlist folder when one is set; for example folder
              // music and uri a.mp3 open music/a.mp3.
              if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                assetFile = playlist.folder + "/" + assetFile;
              }
              AssetFileDescriptor assetFd = getAssets().openFd(assetFile);
              task.execute(new AssetFileDescriptor[]{assetFd});
            } catch (IOException e1) {
              // If the asset can't be opened, the lookup is abandoned and an empty-info runnable
              // is posted in its place.
              e1.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Audio542524EmptyTrackInfoRunnable(this, item));
              }
            }
          } else {
            // The item is a regular file
            FileInfoTask task = new FileInfoTask(callback);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
          }
        }
      } else {
        // Without a pending item, an error runnable is posted instead of starting a loader.
        if (handler != null) {
          handler.post(new Audio542524TrackInfoErrorRunnable(this));
        }
      }
    }
  }

  /**
   * Checks the submenu entries that match the current modes; any repeat mode other than ONE_TRACK
   * or ALL_TRACKS checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int selectedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem selectedItem = shuffleMenu.findItem(selectedId);
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int selectedId;
        switch (repeatMode) {
          default: {
            selectedId = R.id.repeat_mode_off;
            break;
          }
          case ONE_TRACK: {
            selectedId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            selectedId = R.id.repeat_mode_all;
            break;
          }
        }
        MenuItem selectedItem = repeatMenu.findItem(selectedId);
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }
    boolean handled = super.onPrepareOptionsMenu(menu);
    return handled;
  }

  /**
   * The request code is the sound type passed by setSoundWithPermission, and the row comes from
   * pendingTrackIndex. Denied or empty results do nothing. Pending state is cleared after each
   * result, including codes handed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_REQUEST_RINGTONE: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case PERMISSION_REQUEST_ALARM_SOUND: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingSoundType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * When returning to an expandable playlist, an EXPANDED status triggers a new expansion and a
   * SAVED status triggers a reload that accepts a copy up to one day old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio542524_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // this is now handled in onCreate
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Marks that a configuration change is in progress.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys must match those read in onCreate. The scroll offset is read from the dialog only
   * while it is showing; otherwise no offset is written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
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
   * Binding uses the START action with player type 0 and is skipped while bound or still binding;
   * the cache service is bound unless already bound. Receivers are registered only when their
   * field is null, and the UI is then refreshed with whatever service is known.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent newIntent = new Intent("com.brirenex.laguikon.audio.action.START", null, this, AudioService.class);
      newIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
      bindService(newIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.brirenex.laguikon.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, audioFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.brirenex.laguikon.Audio542524.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.brirenex.laguikon.Audio542524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.brirenex.laguikon.Audio542524.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.brirenex.laguikon.Audio542524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.brirenex.laguikon.Audio542524.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    refreshPlayerUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds both services, unregisters the receivers and drops cached views so the
   * next onStart looks them up again.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio542524_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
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
    stopRefreshProgress();
  }

  /**
   * A primaryColor of -1 leaves the control bar background unchanged. The secondary color, which
   * may be -1, goes to applyThemeColor, which then falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColor(secondaryColor);
  }

  @Override
  protected void onUserLeaveHint() {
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
   * Applies playlist manager results. For LOADED and EXPANDED it first checks whether the service
   * plays nothing or this same list, then takes the manager's playlist with the stored shuffle and
   * repeat modes, syncs it with the service, rebinds the list, and in that case hands the new list
   * to the service. LOADED also saves and refreshes the controls, EXPANDED stops the spinner, and
   * NOT_LOADED starts an expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.brirenex.laguikon.Audio542524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, because afterwards isSameAs would compare against
        // the new list.
        boolean playingSameList = (audioService != null) && ((audioService.getPlaylist() == null)
          || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio542524_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updatePlaylistFromService(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          savePlaylist();
          if (playingSameList) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlayerUi();
          if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else {
        if ("com.brirenex.laguikon.Audio542524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
          expandPlaylist();
        } else if ("com.brirenex.laguikon.Audio542524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
          boolean playingSameList = (audioService != null) && ((audioService.getPlaylist() == null)
            || audioService.getPlaylist().isSameAs(playlist));
          Playlist.RepeatMode repeatMode = getRepeatMode();
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          Playlist newPlaylist = Audio542524_PlaylistManager.getLoadedPlaylist();
          if (newPlaylist != null) {
            playlist = newPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            updatePlaylistFromService(playlist);
            refreshPlaylistView();
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            if (playingSameList) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
            }
          }
          stopRefreshProgress();
        } else if ("com.brirenex.laguikon.Audio542524.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.brirenex.laguikon.Audio542524.PlaylistManager.broadcast.ERROR".equals(action)) {
          String statusName = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
          if (statusName != null) {
            // valueOf throws if the status name isn't a PlaylistStatus constant. Only
            // ERROR_EXPANDING is acted on, by stopping the spinner.
            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
            switch (status) {
              case ERROR_EXPANDING: {
                stopRefreshProgress();
                break;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Background pass that reconciles the AudioCacheService records of the playlist items with the
   * files on disk and with the service's playback. It returns Boolean.TRUE when it changed a
   * record, and onPostExecute then redraws the rows unless the task was cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio542524 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Boolean changed = Boolean.FALSE;

      int i = 0, count = -1;
      AudioItem item;
      String itemPath;

      Playlist playlist = activity.playlist;
      // Nothing is checked without a playlist and a cache service; the result stays FALSE.
      if ((playlist != null) && (activity.cacheService != null)) {
        boolean keepDownloads = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownload();

        if (activity.audioService != null) {
          boolean onCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = onCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          count = activity.playlist.size();
          for (i = 0; i < count && !isCancelled(); ++i) {
            item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            itemPath = item.uri;
            boolean isCurrent = AudioItem.areSame(item, currentItem);
            if (activity.cacheService.isItemInCache(itemPath)) {
              CacheItem cacheItem = activity.cacheService.getItem(itemPath);
              // Pinned records are unpinned when keeping downloads is off or the file is gone.
              // Unpinned DOWNLOADED records are pinned when downloads are kept and the file
              // exists, and reset to NONE otherwise.
              if (cacheItem.pinned) {
                if (!(keepDownloads && isFileCached(cacheItem.filename))) {
                  activity.cacheService.setItemFlag(itemPath, false);
                  changed = Boolean.TRUE;
                }
              } else {
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (keepDownloads && isFileCached(cacheItem.filename)) {
                    activity.cacheService.setItemFlag(itemPath, true);
                  } else {
                    activity.cacheService.setItemState(itemPath, CacheItem.CacheState.NONE);
                  }
                  changed = Boolean.TRUE;
                }
              }
              CacheItem.CacheState cacheState = cacheItem.state;
              // With auto-download on, queued items that are downloadable and not live are
              // requested. A record marked PLAYING or STREAMING that isn't the service's current
              // item is set to STOPPED.
              if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                if (item.isDownloadable() && !item.source.isLive()) {
                  activity.cacheService.requestDownload(item.uri);
                }
              } else if ((cacheState == CacheItem.CacheState.PLAYING)
                || (cacheState == CacheItem.CacheState.STREAMING)) {
                if (!onCurrentPlaylist || !isCurrent) {
                  activity.cacheService.setItemState(itemPath, CacheItem.CacheState.STOPPED);
                  changed = Boolean.TRUE;
                }
              }
            }
            // The current item's record mirrors the service: STREAMING or PLAYING while playing,
            // PAUSED while paused, and left alone otherwise.
            if (onCurrentPlaylist && isCurrent) {
              CacheItem.CacheState cacheState;
              AudioCacheService audioCacheService = null;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  audioCacheService = activity.cacheService;
                  cacheState = CacheItem.CacheState.STREAMING;
                } else {
                  audioCacheService = activity.cacheService;
                  cacheState = CacheItem.CacheState.PLAYING;
                }
              } else if (activity.audioService.isPaused()) {
                audioCacheService = activity.cacheService;
                cacheState = CacheItem.CacheState.PAUSED;
              } else {
                cacheState = null;
              }
              if (audioCacheService != null) {
                audioCacheService.setItemState(itemPath, cacheState);
                changed = Boolean.TRUE;
              }
            }
          }
        } else {
          // Without a player service, only the pin and download reconciliation runs.
          count = activity.playlist.size();
          for (i = 0; i < count && !isCancelled(); ++i) {
            item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            itemPath = item.uri;
            if (activity.cacheService.isItemInCache(itemPath)) {
              CacheItem cacheItem = activity.cacheService.getItem(itemPath);
              if (cacheItem.pinned) {
                if (!(keepDownloads && isFileCached(cacheItem.filename))) {
                  activity.cacheService.setItemFlag(itemPath, false);
                  changed = Boolean.TRUE;
                }
              } else {
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (keepDownloads && isFileCached(cacheItem.filename)) {
                    activity.cacheService.setItemFlag(itemPath, true);
                  } else {
                    activity.cacheService.setItemState(itemPath, CacheItem.CacheState.NONE);
                  }
                  changed = Boolean.TRUE;
                }
              }
            }
          }
        }
      }
      return changed;
    }

    /**
     * False for a null or empty name or when no cache service is bound; otherwise the service maps
     * the name to a path whose existence is then tested.
     */
    private boolean isFileCached(String itemPath) {
      boolean isCached = false;
      if (activity.cacheService != null) {
        if ((itemPath != null) && (itemPath.length() > 0)) {
          String path = activity.cacheService.getItemPath(itemPath);
          File file = new File(path);
          isCached = file.exists();
        }
      }
      return isCached;
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the UI thread; the redraw needs the changed flag and a list view.
     */
    @Override
    protected final void onPostExecute(Object obj) {
      Boolean changed = (Boolean) obj;
      if (!isCancelled() && changed && activity.playlistView != null) {
        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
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
   * Updates the control bar from AudioService broadcasts, but only while the service plays this
   * screen's list, so events from another list leave the screen unchanged.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist()) {
        if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
          intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
          // The state extra must hold a PlaybackState name; valueOf throws for a missing or
          // unknown one.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          switch (state) {
            // Preparing shows the new title and the pause button and resets the time. Paused
            // starts blinking. Playing refreshes the bar, which restarts the progress updater.
            // Stopped resets the bar and blanks any title other than no_track.
            case Preparing: {
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayControls(true);
              stopBlink();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            }
            case Paused: {
              updatePlayControls(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
            }
            case Playing: {
              refreshPlayerUi();
              updatePlayControls(true);
              stopBlink();
              break;
            }
            case Stopped: {
              resetSeekBar();
              updatePlayControls(false);
              stopBlink();
              if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            }
          }
          // Rows are redrawn after each state change so their per-row state follows the service.
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int newPosition = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
            seekBar.setProgress(newPosition);
            setCurrentTimeText(TimeFormatter.format(newPosition));
          }
        } else {
          if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
            // An empty text shows no_track. A non-empty text that arrives while the service is
            // stopped blanks the title instead, when something other than no_track is shown.
            if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
              nowPlayingText = getString(R.string.no_track);
            } else {
              if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
                }
              }
            }
            setTrackTitle(nowPlayingText);
          } else {
            if ("com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action)) {

            } else {
              if ("com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message when one is given.
                String errorMessage = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                  setTrackTitle(errorMessage);
                }
              }
            }
          }
        }
      }
    }
  }
}
