/*
 * Drives a screen that lists a playlist of audio tracks and controls playback through a bound
 * AudioService, with a bound AudioCacheService for downloads and cached files. The playlist is
 * built directly from array resources, or, when those resources make it expandable, loaded,
 * expanded and saved by requests to Audio542533_PlaylistManager whose results come back as local
 * broadcasts. onStart binds both services and registers three receivers, and onStop undoes each of
 * them. The playlist field, the service reference and the cached views are shared by service
 * callbacks, receivers and click handlers on the main thread. Ringtone actions pass through
 * permission requests that park the pending type and track index in fields.
 */
package com.brirenex.laguikon;

import android.content.pm.PackageManager;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio542533 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * -1 means the name resource has not been looked up yet; onCreate fills it in, and the share
   * actions use it for the fallback text built from the app name.
   */
  int appNameResId = -1;
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle. It is saved with the instance state, and comparing it with
   * the no_track string decides whether a new title may overwrite what is shown.
   */
  private String statusText;
  /**
   * Contents of the track-info dialog (id 2). They are filled by fillTrackInfo or by the metadata
   * listener in onPrepareDialog, and saved in onSaveInstanceState so the dialog can be rebuilt
   * after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * showDialog, removeDialog and onCreateDialog pass the literals 2 and 3, which must stay equal
   * to these ids. Dialog 3 is the indeterminate progress dialog whose preparation starts the info
   * lookup, and dialog 2 shows the result.
   */
  private static final int TRACK_INFO_ID = 2;
  private static final int PLAYLIST_PROGRESS_ID = 3;
  /**
   * Track whose info is being fetched. The context menu sets it before showDialog(3); it is
   * cleared when the result is shown or the lookup is cancelled, and parcelled into the saved
   * state so onCreate can tell that a lookup was interrupted.
   */
  AudioItem pendingTrackItem;
  /**
   * Running lookup task. It is cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and set to null whenever a result is shown.
   */
  TrackInfoTask infoTask;
  /**
   * isNewBadHtml compares a live track's uri with this value. A match makes onPrepareDialog skip
   * the network lookup and show empty stream info. volatile makes a write from another thread
   * visible to the main thread.
   */
  volatile String lastBadHtml;
  /**
   * Together with pendingTrackIndex, this holds a ringtone request across a permission dialog or
   * the settings screen. -1 means nothing is pending, and every exit path of the permission flow
   * resets both fields to -1. Menu type 3 stands for the alarm sound.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is created lazily and reused through setText for every showToast call.
   */
  private Toast toast = null;
  /**
   * applyThemeColors replaces both values in onCreate and again from onToolbarSwatchReady.
   * defaultIconColor tints the transport controls and the active mode icons, and accentColor tints
   * inactive shuffle and repeat states.
   */
  private int defaultIconColor = -536870913;
  private int accentColor = -536870913;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver stateReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * True when Playlist.isExpandable reports that the track arrays need expanding. It gates the
   * load, save and refresh paths in onCreate, onRestart and onStop, and it is kept in the saved
   * instance state.
   */
  private boolean playlistExpandable;
  private AudioService audioService;
  /**
   * serviceBinding is set before bindService is called, so onStart and playTrackAt do not bind a
   * second time while a connection is still pending; onStop clears both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags gate both the context menu entries and the handlers for those entries; the
   * share-button flag decides whether the share action is shown in the toolbar.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareButtonEnabled = true;
  /**
   * Flipped by each blinker tick, so the current-time label alternates between visible and
   * invisible while playback is paused.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, with -1 for none. Whichever of
   * onServiceConnected and refreshPlaylistView first sees both a playlist and a service consumes
   * it and resets it to -1. autoPlayPending instead asks for the first track; onCreate sets it to
   * false.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayPending;
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * refreshSpinning records a spin requested before the options menu existed, and
   * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item is kept in
   * the menu at all.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshSpinning;
  private boolean needRefreshAction;
  /**
   * The activity's list. onServiceConnected may replace it with the service's own instance when
   * isSameAs matches, after which the activity and the service share one object.
   */
  private Playlist playlist;
  boolean showingTrackInfo;
  private View trackInfoView;
  private AudioCacheService cacheService;
  private CacheUpdateTask cacheTask;
  private CacheBinding progressWatcher;
  private boolean cacheBound;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Runs once the AudioService binding completes. It syncs the controls with the service,
   * reconciles the service's playlist with the activity's, and then honours any autoplay request
   * from the launching intent.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The checks below allow for serviceRef.get() returning null, in which case only the flags
      // and the icons are updated.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      refreshPlaybackControls();
      // Restarts the blinking time label when the service is paused on this same playlist, so a
      // paused state is shown after rebinding too.
      if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startTimeBlink();
      }
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When the service already holds an equivalent non-empty list, the activity adopts the
          // service's object and gives it to the adapter, so later index changes made through the
          // service show up in the list.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        // A specific track index takes priority over the play-from-start request, and both
        // requests are cleared once they have been acted on, so rebinding does not replay them.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  /**
   * After binding, the cache service is pointed at the shared audio_cache.dat file and then given
   * this screen's own Audio542533_cache.dat name through mergeAndDelete, in that order.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio542533_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Clearing progressWatcher on disconnect drops any watcher tied to the lost binding.
      cacheBound = false;
      progressWatcher = null;
    }
  };
  /**
   * Each tick flips the current-time label between visible and invisible. stopTimeBlink stops the
   * timer and forces the label visible again, so playback never leaves it hidden.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Static, so every instance of this screen shares one checker for isParentReachable.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean sFlag = true;
  /**
   * Updates the seek bar and time label from the service position, then posts itself again after
   * 1000 ms only while the service reports that it is playing. The loop ends once playback stops,
   * or once onStop sets seekBar to null. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if ((audioService != null) && (seekBar != null)) {
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the "listening to" text for sharing. With title "Song", no album, artist "Ann" and year
   * "1999" the core is "Song (Ann, 1999)"; with only a year it is "Song (1999)". A remote item
   * gets a space and its uri appended, and an item with no title falls back to its uri alone.
   */
  private String describeTrack(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          String details = title + " (";
          if (hasAlbum) {
            details = details + album;
            if (hasArtist) {
              details = details + ", " + artist;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasArtist) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + artist;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // The uri is appended only for remote items. The length check avoids a leading space when
        // the decorated title is empty.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else if (item.uri != null && item.uri.length() > 0) {
        text = item.uri;
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Second step of setting a sound: it needs write access to external storage. With the permission
   * granted it acts at once; otherwise it shows a rationale dialog first or requests the
   * permission directly, and onRequestPermissionsResult finishes the job.
   */
  private void requestWriteStorageThenSet(int type, int index) {
    this.pendingRingtoneType = type;
    this.pendingTrackIndex = index;
    // Anything but granted goes through the permission flow,
    // which stores the pending type and index for the result callback.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              // -1 is the value Android passes for the positive (OK) button. The pending type
              // doubles as the permission request code, so onRequestPermissionsResult can map 1, 2
              // or 3 back to the sound type.
              case -1:
                ActivityCompat.requestPermissions(Audio542533.this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, pendingRingtoneType);
                return;
              default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                return;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] {
              "android.permission.WRITE_EXTERNAL_STORAGE"
      }, type);
      return;
    }
    // Menu types map onto the sound type codes that getTypeLabel accepts: 1 stays 1, 2 stays 2,
    // and the alarm entry 3 becomes 4.
    switch (type) {
      case 1:
        setAsRingtoneOrSound(index, 1);
        break;
      case 2:
        setAsRingtoneOrSound(index, 2);
        break;
      case 3:
        setAsRingtoneOrSound(index, 4);
        break;
      default:
        break;
    }
    this.pendingRingtoneType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age of
   * that file. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
   * second one triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.brirenex.laguikon.Audio542533.PlaylistManager.action.LOAD", null, this, Audio542533_PlaylistManager.class);
    intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542533_playlist.json");
    intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the dialog fields for a track that has no file metadata. With stream info, the title
   * becomes the item title, two line separators and the current song title, and the stream section
   * lists status, listeners, peak, maximum and bitrate on five lines. Artist, album and year are
   * always cleared.
   */
  private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
    String shoutcastText;
    // ShoutcastInfo.empty() is compared by reference, so only that exact object counts as having
    // no stream info.
    if (info != null && info != ShoutcastInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0
              ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
              .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
              .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
              .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
              .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
              .append(getString(R.string.metadata_bitrate, info.bitrate))
              .toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Shows the info dialog for a stream lookup result. The work is posted to handler, which was
   * created with the activity on the main thread, so dialogs and views are touched only there. The
   * progress dialog 3 is removed before dialog 2 is shown.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    this.infoTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL draws the icon in the muted accent color and SHUFFLE in the full icon color. Any
   * other mode also resets the drawable and uses the accent color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = accentColor;
          break;
        case SHUFFLE:
          color = defaultIconColor;
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the activity's list and to the service's list, then updates the
   * icon, persists the mode under PLAYLIST_MODE and optionally shows a toast. commit writes
   * synchronously, so getShuffleMode sees the new value right away.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The service's list is shuffled only when hasSameOrder says it differs from the activity's
      // list, so two lists that already agree are not shuffled a second time.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * OFF uses the plain icon in the accent color. ONE_TRACK and ALL_TRACKS use the full icon color,
   * and ALL_TRACKS gets a primary-color filter that the final SRC_IN filter then replaces.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      int color;
      switch (mode) {
        case OFF:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = accentColor;
          break;
        case ONE_TRACK:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = defaultIconColor;
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = defaultIconColor;
          break;
        default:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the repeat mode to the service and the playlist when they exist, then updates the icon
   * and persists the mode under REPEAT_MODE so the menu and the toggle read it back.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument.
   * Cancelling the dialog goes to the separate cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only when the service plays this screen's playlist; otherwise the play
   * button shows, even if another list is playing. Both buttons are looked up lazily and cached.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * True only with a bound cache service, a non-empty file name and a file that exists at the path
   * the service reports for that name.
   */
  private boolean isCachedFilePresent(String filename) {
    return cacheService != null && filename != null && filename.length() > 0
            && new File(cacheService.getItemPath(filename)).exists();
  }

  /**
   * A null lastBadHtml makes every non-null uri count as new; a null uri never does.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * First step when system settings are not writable: after confirmation it opens the system
   * screen for this package with request code 50. onActivityResult then checks the permission
   * again and, if it was granted, continues with the storage step.
   */
  private void requestWriteSettingsThenSet(int type, int index) {
    this.pendingRingtoneType = type;
    this.pendingTrackIndex = index;
    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.brirenex.laguikon"));
            startActivityForResult(intent, 50);
            return;
          default:
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
            return;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
  }

  // Makes the service play the loaded playlist, keeping its current track when the lists match.
  private void syncServicePlaylist(Playlist loaded) {
    if (audioService != null && loaded != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.prepare();
        // When the service's list does not match the activity's previous list, the loaded list is
        // used only if it isSameAs the service's list; otherwise the method returns without
        // touching the service.
        if (!current.matches(playlist)) {
          if (!current.isSameAs(loaded)) {
            return;
          }
          int index = current.getCurrentIndex();
          // If the service's index is missing or points at a different item than the one actually
          // playing, the current item is looked up in the loaded list, first as an item and then
          // by uri. For example, an item at index 3 in the old list that sits at 5 in the loaded
          // list gives index 5.
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = loaded.indexOf(currentItem);
              if (index == -1) {
                index = loaded.indexOf(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1, or one outside the loaded list, leaves the loaded list's own current
          // index unchanged.
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        // The loaded list inherits the service's playback state, and the service then receives it
        // even when the service had no playlist before.
        loaded.playbackState = audioService.getState();
      }
      audioService.setPlaylist(loaded);
      audioService.startIndex = 0;
    }
  }

  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * -1 means no explicit color was given: the text color of the toolbar theme is used, and if the
   * theme attribute cannot be resolved defaultIconColor keeps its previous value. accentColor is
   * the theme's inactive variant of defaultIconColor, or defaultIconColor itself without a theme.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (theme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, theme));
        this.defaultIconColor = color;
      }
    } else {
      this.defaultIconColor = color;
    }
    this.accentColor = defaultIconColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, toolbarTheme), defaultIconColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(defaultIconColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(defaultIconColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(defaultIconColor);
    }
  }

  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * With a refresh item already in the menu, a progress view replaces it and the pending flag is
   * cleared. Without one, the flag is only recorded for onCreateOptionsMenu to act on.
   */
  private void startRefreshSpin() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      this.refreshSpinning = false;
      return;
    }
    this.refreshSpinning = true;
  }

  private void stopRefreshSpin() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
    }
    this.refreshSpinning = false;
  }

  /**
   * True only when both the service and the playlist exist and the service's current list isSameAs
   * this screen's list; most playback updates here depend on it.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Before API 23 the permission is granted at install time, so writing is assumed possible.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, such as on
   * Wi-Fi-only devices, disables the ringtone entry.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Accepts only the sound type codes 1, 2 and 4, not the menu codes, and throws for anything
   * else.
   */
  private String getTypeLabel(int type) {
    int resId;
    switch (type) {
      case 1:
        resId = R.string.ringtone;
        break;
      case 2:
        resId = R.string.notification_sound;
        break;
      case 4:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Checks, in this order, for mounted storage, a playlist, a valid item, a non-live source and,
   * for ringtones only, telephony. Each failure shows a long toast and stops. On success,
   * SetRingtoneService receives the item, the playlist folder and the type, and reports back
   * through SetRingtoneReceiver.
   */
  private void setAsRingtoneOrSound(int index, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * Re-reads the seek bar and shows either the live state of the service, when it plays this
   * playlist, or a reset idle state with 0:00 times, the no_track title, no blinking and a redrawn
   * list.
   */
  private void refreshPlaybackControls() {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if ((audioService != null) && (isPlayingThisPlaylist())) {
        this.seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          this.seekBar.setMax(audioService.getDuration());
          // The title is replaced only when no view is cached, no status is known or the status is
          // the no_track text, so a message such as an error from the receiver stays visible.
          if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String positionText;
          if (position != -1) {
            this.seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          } else {
            this.seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // Starts the once-per-second progress loop; it stops by itself when playback ends.
          if (audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags seek. The label follows the drag even when another playlist is
            // playing, but the seek is sent only for this one.
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }

      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The playlist object goes to the manager through its static setter rather than the intent; the
   * SAVE action then writes it to the same JSON file that loadPlaylist reads.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.brirenex.laguikon.Audio542533.PlaylistManager.action.SAVE", null, this, Audio542533_PlaylistManager.class);
    intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542533_playlist.json");
    Audio542533_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * Uses this activity's private preferences; the index falls back to 0 when nothing was saved.
   */
  private void restoreListScroll() {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
   * stored as 0. The playback state and the current track are stored alongside when a playlist
   * exists.
   */
  private void saveListState() {
    if (this.layoutManager != null) {
      int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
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

  private void startTimeBlink() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void stopTimeBlink() {
    if ((blinker != null) && (currentTimeView != null)) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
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

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setTrackTitle(String title) {
    this.statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Selects the track and hands the playlist to the service with a PLAY intent that carries the
   * index. The item comes from the adapter, so nothing happens while the adapter or the service is
   * missing. Clearing titleView makes the next title update look the view up again. When unbound,
   * it binds with the same intent and the controls refresh on connection.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);
      startService(intent);
      this.titleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackControls();
    }
  }

  /**
   * Always yields "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Seeds the manager with an empty playlist carrying this screen's key, modes and class-name id,
   * then asks it to expand the track arrays and save the result. The refresh spinner runs until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.brirenex.laguikon.Audio542533.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542533_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio542533/playlist_12";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    Audio542533_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542533_track_files);
    intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542533_track_titles);
    intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542533_track_descriptions);
    intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542533_track_types);
    intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542533_playlist.json");
    intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpin();
  }

  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.brirenex.laguikon.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * loadSavedRepeatMode falls back to OFF, so the playlist and the service are consulted only when
   * getAppPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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

  /**
   * Enum.valueOf throws IllegalArgumentException when the stored name is not a constant of the
   * enum.
   */
  private Playlist.RepeatMode loadSavedRepeatMode() {
    SharedPreferences preferences = getAppPreferences();
    return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode loadSavedShuffleMode() {
    SharedPreferences preferences = getAppPreferences();
    return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Creates the adapter on first use and swaps the list in afterwards, then restores the scroll
   * position. An autoplay request starts playback only when the service is stopped, or paused on a
   * different playlist; either way the request is cleared. For example, with track 2 requested
   * while the service plays another list, nothing starts and autoPlayTrack becomes -1.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) return;
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542533));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListScroll();
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean same = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !same)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean same = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !same)) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id encodes the action and the item id carries the row position: 6 is track info
   * (only for a non-null item), 1 ringtone (only with telephony), 2 notification, 3 alarm and 4
   * share. onContextItemSelected decodes both.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if ((playlist == null) || (!playlist.isValidIndex(position))) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if ((this.ringtoneMenuEnabled) && (hasTelephony())) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationMenuEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (this.shareMenuEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio542533_activity_title);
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
   * Return from the write-settings screen opened with request code 50. If the permission is now
   * granted and a request is still pending, the storage step follows; otherwise the pending
   * request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1)) {
          requestWriteStorageThenSet(this.pendingRingtoneType, this.pendingTrackIndex);
        }
      } else {
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes the transport and mode buttons. Play hands the activity's list and its current index (0
   * without a list) to the service; pause and stop go to the service as intents.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    Intent intent;
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // When the service is busy with another list, prev and next only move this playlist's cursor
      // and redraw the rows, without starting playback.
      if (isPlayingThisPlaylist()) {
        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
      // naming the new mode.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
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

  /**
   * An item id of -1 carries no row position and goes to the superclass. Group 6 stores the track
   * and opens progress dialog 3, whose onPrepareDialog starts the lookup.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem track = playlist.getItem(itemId);
        if (track != null) {
          pendingTrackItem = track;
          showDialog(3);
        }
      }
      return true;
    }
    // Each sound entry first needs writable system settings and then storage access;
    // requestWriteSettingsThenSet or requestWriteStorageThenSet starts the chain at the step that
    // is still missing.
    switch (groupId) {
      case 1:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestWriteStorageThenSet(1, itemId);
          } else {
            requestWriteSettingsThenSet(1, itemId);
          }
        }
        break;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestWriteStorageThenSet(2, itemId);
          } else {
            requestWriteSettingsThenSet(2, itemId);
          }
        }
        break;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestWriteStorageThenSet(3, itemId);
          } else {
            requestWriteSettingsThenSet(3, itemId);
          }
        }
        break;
      // Shares the track description as plain text; when the description is empty, the app name is
      // used instead.
      case 4:
        if (shareMenuEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem track = playlist.getItem(itemId);
            if (track != null) {
              String text = describeTrack(track);
              String shareText = text.length() == 0
                      ? getString(R.string.listening_to, ActivityStringHelper.getAppName(this, this.appNameResId)) : text;
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Download and then play. A PLAY PendingIntent for AudioService carries the index, the
      // playlist id, the manager prefix, an optional title and a PendingIntent that reloads the
      // playlist. It goes to the bound cache service, or into a DOWNLOAD intent with AUTOPLAY set
      // when the service is not bound.
      case 11:
        if (playlist != null) {
          AudioItem track = playlist.getItem(itemId);
          if (track != null && track.isDownloadable() && !track.source.isLive()) {
            // A fresh request code from IdGenerator.next() keeps a new PendingIntent from matching
            // an earlier one, since PendingIntents that differ only in extras are otherwise
            // treated as the same.
            int requestCode = IdGenerator.next();
            String title = track.title;
            Intent playIntent = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
            playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", playlist.id);
            playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX", Audio542533_PlaylistManager.getPreferencePrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.brirenex.laguikon.extra.TITLE", title);
            }
            Intent loadIntent = Audio542533_PlaylistManager.createLoadIntent(this, "Audio542533_playlist.json");
            playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              if (cacheService != null) {
                cacheService.downloadItem(track.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Download only, for downloadable non-live tracks, either directly through the bound cache
      // service or through a DOWNLOAD intent with AUTOPLAY off.
      case 12:
        if (playlist != null) {
          AudioItem track = playlist.getItem(itemId);
          if (track != null && track.isDownloadable() && !track.source.isLive()) {
            if (cacheService == null) {
              Intent downloadIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", track.uri);
              downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              cacheService.requestDownload(track.uri);
            }
          }
        }
        break;
      // Cancelling needs a bound cache service; without one, the selection is consumed with no
      // effect.
      case 13:
        if ((playlist != null) && (cacheService != null)) {
          AudioItem track = playlist.getItem(itemId);
          if (track != null) {
            cacheService.cancelDownload(track.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrackAt(itemId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only when the service plays this list and canPlayAt accepts the row.
      case 16:
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.canPlayAt(itemId))) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.canPlayAt(itemId))) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Restart from the beginning. On the playing list it seeks to 0 and resets the stored
      // progress; on any other list it only resets the stored progress, and only through a bound
      // cache service. The rows are redrawn when either path ran.
      case 18:
        if ((audioService != null) && (playlist != null)) {
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayAt(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setProgress2(playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached copy through the bound service, or through a DELETE intent when the
      // service is not bound.
      case 19:
        if (playlist != null) {
          AudioItem track = playlist.getItem(itemId);
          if (track != null) {
            if (cacheService == null) {
              Intent deleteIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", track.uri);
              startService(deleteIntent);
            } else {
              cacheService.deleteItem(track.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }

    return true;
  }

  /**
   * Wires the controls and the list, restores the saved state, then chooses between loading the
   * playlist through the manager and building it from resources. Theme colors are applied last,
   * once every control view exists.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio542533_activity_title);
    ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
    if (vs != null) {
      vs.setLayoutResource(R.layout.music_controls);
      // -1 lets the inflated controls keep the id from their own layout.
      vs.setInflatedId(-1);
      View dynamicMusicControls = vs.inflate();
      if (dynamicMusicControls == null) {
        vs.setVisibility(View.GONE);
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
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameResId == -1) {
      appNameResId = ActivityStringHelper.getAppNameResId(this);
    }
    boolean restoringTrackInfo = false;
    // Restores the dialog contents, the title and the refresh flags; a parcelled pending track
    // means the info lookup was interrupted.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) restoringTrackInfo = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    // Only a fresh launch reads AutoPlayTrack, so recreation after a rotation does not replay
    // autoplay.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    if (!Audio542533_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio542533_track_types, R.array.Audio542533_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // The maximum age is 86400000 ms, one day, except when the info dialog is being restored,
        // where 0 is passed instead.
        long maxAge = (!this.showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio542533/playlist_12";
        Playlist.PlaylistExpander configured = expander.withTracks(this, R.array.Audio542533_track_files, R.array.Audio542533_track_titles, R.array.Audio542533_track_descriptions, R.array.Audio542533_track_types);
        configured.source = Playlist.PlaylistSource.AUTOMATIC;
        configured.shuffleMode = getShuffleMode();
        configured.repeatMode = getRepeatMode();
        configured.id = getClass().getName();
        playlist = configured.build();
        refreshPlaylistView();
      }
    } else {
      // A load is already in progress. Only a fresh creation recomputes the expandable flag, and a
      // running expansion restarts the spinner.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio542533_track_types, R.array.Audio542533_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio542533_PlaylistManager.isExpanding(this)) {
        startRefreshSpin();
      }
    }

    setVolumeControlStream(3);
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 inflates trackInfoView and keeps it so onPrepareDialog can fill it; both closing
   * paths clear showingTrackInfo. Dialog 3 is the progress dialog: cancelling it cancels the task
   * and removes the managed dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            showingTrackInfo = false;
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        };
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, buttonListener).setOnCancelListener(cancelListener).create();
        break;
      case 3:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * The share action is pinned as an icon or removed. The refresh item is kept only when
   * needRefreshAction is set, and a spin requested earlier is started once the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareButtonEnabled) {
      MenuItem miShare = menu.findItem(R.id.share);
      if (miShare != null) {
        miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (miShare != null) {
          miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          miShare.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshSpin();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);
  }

  /**
   * Cancels a running lookup and drops the references to the track and the service before the
   * superclass tears the activity down.
   */
  @Override
  public void onDestroy() {
    if (this.infoTask != null) {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled;
    switch (menuItem.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        this.saveListState();
        this.expandPlaylist();
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      // Share text prefers the service's now-playing title, with the uri appended for a remote
      // item, then the playlist's current track, then the app name. For example, title "Song" on a
      // remote item gives the listening_to text followed by a space and the uri.
      case R.id.share: {
        String text = "";
        if (this.audioService != null && this.audioService.hasTrack()) {
          String title = this.audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
            text = this.getString(R.string.listening_to, title);
          }
          AudioItem item = this.audioService.getCurrentItem();
          if (item != null && item.isRemote()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + item.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          text = this.describeTrack(this.playlist.getCurrentItem());
        }

        String shareText = text.length() == 0
                ? this.getString(R.string.listening_to, ActivityStringHelper.getAppName(this, this.appNameResId)) : text;
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
        this.startActivity(shareIntent);
        handled = true;
        break;
      }
      // The shuffle entries report themselves as unhandled, so super.onOptionsItemSelected also
      // receives them.
      case R.id.shuffle_mode_off:
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(stopIntent);
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(menuItem);
  }

  /**
   * Saves the scroll position, the playback state and the current track each time the screen
   * leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListState();
    retainingInstance = false;
  }

  /**
   * Dialog 2 fills the title and shows only the artist, album, year, stream and description
   * sections that have text; the saved scroll offset is applied after layout. Dialog 3 starts the
   * lookup that fits the pending track.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_ID) {
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText(
                  this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                          ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        View artHead = trackInfoView.findViewById(R.id.artist_heading);
        View artLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artHead != null)
            artHead.setVisibility(View.VISIBLE);
          if (artLine != null)
            artLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artHead != null)
            artHead.setVisibility(View.GONE);
          if (artLine != null)
            artLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albHead = trackInfoView.findViewById(R.id.album_heading);
        View albLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null
                && trackInfoAlbum.length() > 0) {
          if (albHead != null)
            albHead.setVisibility(View.VISIBLE);
          if (albLine != null)
            albLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albHead != null)
            albHead.setVisibility(View.GONE);
          if (albLine != null)
            albLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHead = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null
                && trackInfoYear.length() > 0) {
          if (yearHead != null)
            yearHead.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHead != null)
            yearHead.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shcsHead = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shcsLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shcsText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null
                && trackInfoShoutcast.length() > 0) {
          if (shcsHead != null)
            shcsHead.setVisibility(View.VISIBLE);
          if (shcsLine != null)
            shcsLine.setVisibility(View.VISIBLE);
          if (shcsText != null) {
            shcsText.setText(trackInfoShoutcast);
            shcsText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shcsHead != null)
            shcsHead.setVisibility(View.GONE);
          if (shcsLine != null)
            shcsLine.setVisibility(View.GONE);
          if (shcsText != null)
            shcsText.setVisibility(View.GONE);
        }
        View descHead = trackInfoView.findViewById(R.id.description_heading);
        View descLine = trackInfoView.findViewById(R.id.description_line);
        TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null
                && trackInfoDescription.length() > 0) {
          if (descHead != null)
            descHead.setVisibility(View.VISIBLE);
          if (descLine != null)
            descLine.setVisibility(View.VISIBLE);
          if (descText != null) {
            descText.setText(trackInfoDescription);
            descText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
          }
        } else {
          if (descHead != null)
            descHead.setVisibility(View.GONE);
          if (descLine != null)
            descLine.setVisibility(View.GONE);
          if (descText != null)
            descText.setVisibility(View.GONE);
        }
      }
    } else if (id == PLAYLIST_PROGRESS_ID) {
      final AudioItem track = this.pendingTrackItem;
      if (track != null) {
        // Live tracks get a network lookup through TrackInfoLoader unless the uri equals
        // lastBadHtml; in that case the dialog opens with empty stream info.
        if (track.source.isLive()) {
          if (isNewBadHtml(track.uri)) {
            this.pendingTrackItem = track;
            TrackInfoTask.ResultListener streamListener = new Audio542533StreamInfoListener(this, track);
            TrackInfoLoader loader = new TrackInfoLoader(streamListener);
            infoTask = loader;
            loader.execute(new String[] { track.uri });
            return;
          }
          showTrackInfo(track, ShoutcastInfo.empty());
          return;
        }
        this.pendingTrackItem = track;
        // File and asset metadata arrive here. A missing title falls back to the playlist title,
        // and the description always comes from the playlist item.
        TrackInfoListener metadataListener = new TrackInfoListener() {
          @Override
          public final void onTrackInfo(TrackInfo info) {
            infoTask = null;
            pendingTrackItem = null;
            removeDialog(3);
            trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : track.title;
            trackInfoAlbum = info.album;
            trackInfoArtist = info.artist;
            trackInfoYear = info.year;
            trackInfoShoutcast = "";
            trackInfoDescription = track.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
        };
        if (track.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
          infoTask = assetTask;
          try {
            String path = track.uri;
            String folder = playlist != null ? playlist.folder : null;
            // A non-empty playlist folder is prefixed, so folder "music" and uri "a.mp3" give
            // "music/a.mp3".
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          } catch (IOException ioe) {
            ioe.printStackTrace();
            infoTask = null;
            this.pendingTrackItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(3);
                  fillTrackInfo(track, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        FileInfoTask fileTask = new FileInfoTask(metadataListener);
        this.infoTask = fileTask;
        fileTask.execute(new String[] { track.uri });
        return;
      }
      // Without a pending track there is nothing to look up, so the progress dialog is removed on
      // the next turn of the main loop.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Checks the submenu entries that match the current shuffle and repeat modes, with OFF as the
   * default repeat entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
      if (shuffleSubmenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        MenuItem item = shuffleSubmenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null)
          item.setChecked(true);
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu repeatSubmenu = repeatMenu.getSubMenu();
      if (repeatSubmenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem item = repeatSubmenu.findItem(itemId);
        if (item != null)
          item.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the menu type: 1 and 2 pass through, and 3 becomes sound type 4. The
   * pending fields are cleared whether or not the permission was granted.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * On return to the screen, an expandable playlist is refreshed: re-expanded if the manager's
   * status is EXPANDED, or reloaded with a one-day age if it is SAVED.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio542533_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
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
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the live dialog only while it is showing; otherwise the key is
   * absent and onCreate falls back to 0. The key names must match the ones read in onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the playback service, unless it is bound or a bind is already pending, binds the cache
   * service, and registers the three local receivers. onStop reverses each step.
   */
  @Override
  public void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding)) {
      this.serviceBinding = true;
      Intent intent = new Intent("com.brirenex.laguikon.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
      bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (stateReceiver == null) {
      IntentFilter stateFilter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
      stateFilter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
      stateFilter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
      stateFilter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
      stateFilter.addAction("com.brirenex.laguikon.broadcast.ERROR");
      stateFilter.addCategory("android.intent.category.DEFAULT");
      AudioServiceReceiver audioServiceReceiver = this.stateReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      SetRingtoneReceiver setRingtoneReceiver = this.ringtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.brirenex.laguikon.Audio542533.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.brirenex.laguikon.Audio542533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.brirenex.laguikon.Audio542533.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.brirenex.laguikon.Audio542533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.brirenex.laguikon.Audio542533.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      PlaylistManagerReceiver playlistManagerReceiver = this.playlistReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
      }
    }
    refreshPlaybackControls();
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache task,
   * unbinds, unregisters, and drops the cached views so the progress loop stops.
   */
  @Override
  public void onStop() {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio542533_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if (this.serviceBound) {
      unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheBound) {
      unbindService(this.cacheServiceConnection);
      this.cacheBound = false;
    }
    if (this.stateReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.stateReceiver);
      this.stateReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;
    stopTimeBlink();
    stopRefreshSpin();
  }

  /**
   * -1 means no toolbar background, so the controls keep their color. swatchColor goes to
   * applyThemeColors, where -1 means deriving the color from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarBg, int swatchColor) {
    if (toolbarBg != -1) {
      toolbarColor = toolbarBg;
      LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
      if (playerControls != null) {
        playerControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(swatchColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }
      if ("com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles the manager's results: a loaded or expanded list replaces the activity's list, a
   * missing saved list triggers expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean setQueue;

      if ("com.brirenex.laguikon.Audio542533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        setQueue = true;
        // The loaded list is queued on the service only when a service exists and either has no
        // list or already holds an equivalent one.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          setQueue = false;
        }
        // The modes are read before the list is replaced, so the user's saved choices override
        // whatever the loaded file carries.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio542533_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          savePlaylist();
          if (setQueue) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlaybackControls();
          if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startTimeBlink();
          }
        }
        return;
      }
      if ("com.brirenex.laguikon.Audio542533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      // No save is requested here, because expandPlaylist already asked the manager to save after
      // expanding.
      if ("com.brirenex.laguikon.Audio542533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        setQueue = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          setQueue = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio542533_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          if (setQueue) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        stopRefreshSpin();
        return;
      }
      // Only ERROR passes this test; its STATUS extra is checked for ERROR_EXPANDING to stop the
      // spinner.
      if (!"com.brirenex.laguikon.Audio542533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.brirenex.laguikon.Audio542533.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_EXPANDING:
              stopRefreshSpin();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Mirrors service broadcasts into the controls, ignoring all of them while the service plays
   * another list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String message;
      if (!isPlayingThisPlaylist()) return;
      if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
        intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopping blanks a real title but leaves the no_track text in place.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackControls();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int progress = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          setCurrentTimeText(TimeFormatter.format(progress));
        }
      } else if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        message = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
        if ((message == null) || (message.length() == 0)) {
          message = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
          message = "";
        }
        setTrackTitle(message);
      } else {
        if ("com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action)) return;
        if (!"com.brirenex.laguikon.broadcast.ERROR".equals(action)) return;
        message = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
        if (message == null) return;
        setTrackTitle(message);
      }
    }
  }

  /**
   * Reconciles the cache records of every track with the cache settings and with the files on
   * disk, and marks the playing track's state. activity must be set before execute, and
   * doInBackground reads its fields from the background thread. The result says whether the list
   * needs redrawing.
   */
  final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {
    Audio542533 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = this.activity.playlist;
      boolean tracksChanged = false;
      if (currentPlaylist != null && this.activity.cacheService != null) {
        boolean keepCached = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownload();
        if (this.activity.audioService != null) {
          boolean isPlayingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // When another list is playing, tracks are compared with AudioItem.empty() instead of
          // the service's item.
          AudioItem currentItem = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int playlistLength = this.activity.playlist.size();
          for (int i = 0; (i < playlistLength) && (!isCancelled()); i++) {
            AudioItem playlistTrack = this.activity.playlist.getItem(i);
            if (playlistTrack != null) {
              String itemPath = playlistTrack.uri;
              boolean trackMatchesService = AudioItem.areSame(playlistTrack, currentItem);
              if (this.activity.cacheService.isItemInCache(itemPath)) {
                CacheItem cacheItem = this.activity.cacheService.getItem(itemPath);
                // A pinned entry is unpinned when caching is off or its file is gone. An unpinned
                // downloaded entry is pinned when both conditions hold, and reset to NONE
                // otherwise.
                if (cacheItem.pinned) {
                  if (!(keepCached && this.activity.isCachedFilePresent(cacheItem.filename))) {
                    this.activity.cacheService.setItemFlag(itemPath, false);
                    tracksChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (keepCached && this.activity.isCachedFilePresent(cacheItem.filename)) {
                    this.activity.cacheService.setItemFlag(itemPath, true);
                  } else {
                    this.activity.cacheService.setItemState(itemPath, CacheItem.CacheState.NONE);
                  }
                  tracksChanged = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are requested for download only with auto-download on, and only
                // for downloadable non-live tracks. Entries still marked playing or streaming that
                // are not the current track are set to STOPPED.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if ((playlistTrack.isDownloadable()) && (!playlistTrack.source.isLive())) {
                    this.activity.cacheService.requestDownload(playlistTrack.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !trackMatchesService)) {
                  this.activity.cacheService.setItemState(itemPath, CacheItem.CacheState.STOPPED);
                  tracksChanged = true;
                }
              }
              // The current track's entry becomes STREAMING or PLAYING while audio plays and
              // PAUSED while paused; any other service state leaves it unchanged.
              if (isPlayingThisPlaylist && trackMatchesService) {
                CacheItem.CacheState playState;
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    playState = CacheItem.CacheState.STREAMING;
                  } else {
                    playState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  playState = CacheItem.CacheState.PAUSED;
                }
                this.activity.cacheService.setItemState(itemPath, playState);
                tracksChanged = true;
              }
            }
          }
        } else {
          // Without a bound playback service only the pin reconciliation runs, and every track
          // entry that changed sets tracksChanged.
          int playlistLength = this.activity.playlist.size();
          for (int i = 0; (i < playlistLength) && (!isCancelled()); i++) {
            AudioItem playlistTrack = this.activity.playlist.getItem(i);
            if (playlistTrack != null) {
              String itemPath = playlistTrack.uri;
              if (this.activity.cacheService.isItemInCache(itemPath)) {
                CacheItem cacheItem = this.activity.cacheService.getItem(itemPath);
                if (cacheItem.pinned) {
                  if (keepCached && this.activity.isCachedFilePresent(cacheItem.filename)) {
                    continue;
                  }
                  this.activity.cacheService.setItemFlag(itemPath, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (keepCached && this.activity.isCachedFilePresent(cacheItem.filename)) {
                    this.activity.cacheService.setItemFlag(itemPath, true);
                  } else {
                    this.activity.cacheService.setItemState(itemPath, CacheItem.CacheState.NONE);
                  }
                }
                tracksChanged = true;
              }
            }
          }
        }
      }
      return tracksChanged;
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * The list is redrawn only when the task was not cancelled, something changed and the list
     * view still exists.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
