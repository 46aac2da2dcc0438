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
import android.content.res.Resources;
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
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * callback target of the PlaylistAdapter it creates in setupAdapter, so list taps arrive in
 * onItemClick and long-press menus in onCreateItemContextMenu.
 */
public class Audio542580 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one helper instance serves every instance of this screen; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static ParentChecker navigationHelper = new ParentChecker();

    /**
     * -1 means not yet resolved; onCreate resolves it once, and the share actions use it to name
     * the app when there is no track text to share.
     */
    int appNameResId = -1; // used to build the share text
    /**
     * pendingRequestType and pendingTrackIndex carry the chosen sound kind (1 ringtone, 2
     * notification, 3 alarm) and the list position across the asynchronous dialog, settings-screen
     * and permission round trips; -1 in either means nothing is pending, and each end of those
     * flows resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Kept and reused so that a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * activeColor and inactiveColor tint the transport controls; applyToolbarColors overwrites
     * both from the toolbar colors, and the indicator updates choose between them by mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Each flag both decides whether onCreateItemContextMenu adds its entry and is checked again
     * in onContextItemSelected before the action runs.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with an icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionVisible = true;


    /**
     * True while the track info dialog is meant to be visible; it survives recreation through the
     * saved state and is cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Set by playbackConnection once the bind completes and cleared in onDestroy, so nearly every
     * use checks for null first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection on bind; the download and delete actions fall back to sending intents
     * to the cache service when this is null.
     */
    private AudioCacheService cacheService;

    /**
     * True from the moment a bind is requested until onStop, so onStart does not issue a second
     * bind while the first is still connecting.
     */
    private boolean serviceStarting = false;
    /**
     * Set by onServiceConnected and cleared on a lost connection or in onStop; onStop unbinds only
     * when this is set.
     */
    private boolean serviceBound = false;
    /**
     * Same role for the cache service connection.
     */
    private boolean cacheBound;


    /**
     * Receivers registered through this manager receive only broadcasts sent inside this app
     * process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Runs or defers the set-as-sound action for a list position. When WRITE_EXTERNAL_STORAGE is
     * missing it asks for it, either straight away or after a rationale dialog, passing
     * ringtoneTypes as the request code so onRequestPermissionsResult can tell the three kinds
     * apart; when the permission is already held it acts at once. The arguments are stored in the
     * pending fields first, because the dialog and permission callbacks see only those fields.
     */
    private void requestStoragePermission(int ringtoneTypes, int positionIndex) {
        pendingRequestType = ringtoneTypes;
        pendingTrackIndex = positionIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True after the user has denied the permission once without choosing never to be
            // asked again, so an explanation is shown before the next request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is taken from the pending field, which
                                        // still holds ringtoneTypes unless another request started
                                        // in the meantime.
                                        ActivityCompat.requestPermissions(Audio542580.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);

                                        break;

                                    // The Cancel button shares this listener, so anything other
                                    // than OK drops the pending request.
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Covers dismissal by the back key or a touch outside the dialog,
                            // which fires neither button.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneTypes);
            }
        } else {
            // Maps the menu's sound kinds onto RingtoneManager types: 1 stays TYPE_RINGTONE (1), 2
            // stays TYPE_NOTIFICATION (2), and 3 becomes TYPE_ALARM (4); any other value does
            // nothing and is simply cleared below.
            switch (ringtoneTypes) {
                case 1:
                    setAsRingtone(positionIndex, 1);
                    break;

                case 2:
                    setAsRingtone(positionIndex, 2);
                    break;

                case 3:
                    setAsRingtone(positionIndex, 4);
                    break;
            }

            // The work on this path is done synchronously, so the pending request can be cleared
            // right away.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons report to the same click listener, which tells them apart by its which
     * argument; the cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, accepting it only if it
     * is no older than maxAgeInMilliseconds (onCreate passes 0 to accept any age). The answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver,
     * and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent loadIntent = new Intent("com.brirenex.laguikon.Audio542580.PlaylistManager.action.LOAD",
                null,
                this,
                Audio542580_PlaylistManager.class);
        loadIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542580_playlist.json");
        loadIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(loadIntent);
    }

    // Track Info

    String trackInfoTitle;
    /**
     * The trackInfo fields hold the text shown in the track info dialog; fillShoutcastInfo or the
     * file info listener fill them, onPrepareDialog displays them, and they are saved and restored
     * with the instance state so the dialog can be rebuilt after rotation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before the loading dialog is shown, read by
     * onPrepareDialog to start the fetch, cleared when a result arrives or the loading dialog is
     * cancelled, and saved across recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * The lookup currently running, kept so cancelling the loading dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewFailedUrl to skip a stream lookup for this URL; volatile so a write on one
     * thread is seen by reads on another.
     */
    volatile String lastFailedUrl;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; showTrackInfo resets it to the top.
     */
    int trackInfoScrollY;

    /**
     * Fills the dialog fields for a live stream. With usable station info the title becomes the
     * item title, a blank line and the current song when one is reported, and the status block
     * holds five lines: online or offline, current and unique listeners, peak, maximum and
     * bitrate. Example: item title "Radio" with song "Song" gives "Radio", two line separators,
     * then "Song". Without info only the item title is kept and the status text is empty; artist,
     * album and year are blanked in both cases.
     */
    private void fillShoutcastInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        // break the shoutcast info into lines
        String shoutcastText;
        // The empty case is detected by reference comparison with the object ShoutcastInfo.empty()
        // returns.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            final String LINE_BREAK = System.getProperty("line.separator");
            String streamTitle;
            String streamTitleAndArtist = shoutcastInfo.getSongTitle();
            if (streamTitleAndArtist.length() > 0) {
                streamTitle = item.title + LINE_BREAK + LINE_BREAK + streamTitleAndArtist;
            } else {
                streamTitle = item.title;
            }
            trackInfoTitle = streamTitle;
            // Any nonzero online value counts as online.
            String statusText = getString((shoutcastInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
            shoutcastText = new StringBuilder()
                    .append(statusText).append(LINE_BREAK)
                    .append(currentListeners).append(LINE_BREAK)
                    .append(peakListeners).append(LINE_BREAK)
                    .append(maxListeners).append(LINE_BREAK)
                    .append(bitrate)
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
     * Ends a live-stream info lookup. Task state is cleared at once, while the dialog swap is
     * posted to the handler so removeDialog and showDialog run on the thread that created the
     * activity, whichever thread delivers the result; the swap removes the loading dialog, fills
     * the fields, scrolls the info back to the top and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING);
                    fillShoutcastInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO_ID);

                    isNewFailedUrl(item.uri);
                }
            });
        }
    }


    /**
     * Content view of the info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;

    // Toolbar items
    private ImageButton playButton;
    /**
     * The button, seek bar and text view fields are looked up lazily by the methods that use them;
     * onStop drops the title and seek bar references and playTrack drops the title, so the next
     * update searches the layout again.
     */
    private ImageButton pauseButton;
    // Playback views
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;

    /**
     * Created in onCreate; the code reaches the adapter through recyclerView.getAdapter() instead
     * of keeping its own reference.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows; it can be replaced by the playlist manager's loaded list or by
     * the service's own object when both describe the same playlist, so no code keeps an older
     * reference to it.
     */
    private Playlist playlist;
    /**
     * Whether the track arrays must be expanded by the playlist manager instead of being built
     * inline; it picks the load path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private CacheBinding cacheListener;

    /**
     * Position passed in the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * once, by setupAdapter or onServiceConnected, whichever first sees both a playlist and a
     * bound service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When set, the first track is started once a playlist and the service are both present;
     * setupAdapter and onServiceConnected clear it after acting.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu item is kept; it is set for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * Held so the refresh item's action view can be swapped for the progress layout and back.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu starts the spinner when it finds this set.
     */
    private boolean progressPending;

    private int toolbarColor;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Last text passed to setTrackTitle, even when the view was missing; it is saved with the
     * instance state and compared with the no-track placeholder to decide whether the title may be
     * overwritten.
     */
    private String statusText;


    /**
     * Created when the activity is constructed, so runnables posted to it run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_TRACKINFO_ID = 2;
    static final int DIALOG_LOADING = 3;

    /**
     * Returns the mode to use. The stored preference comes first, and because getStoredShuffleMode
     * falls back to SEQUENTIAL when nothing was saved, the chain through the playlist, the service
     * and the SEQUENTIAL default is reached only when getPlayerPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();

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
     * Applies a shuffle mode everywhere it lives: the activity's playlist, the service's playlist,
     * the shuffle indicator and the saved preference, then shows text as a toast when it is
     * non-empty. Choosing SHUFFLE reshuffles the activity's list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        Playlist serviceList;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled separately only when there is no activity list or
                // hasSameOrder reports that the two orders differ, so a list whose order already
                // matches is not shuffled a second time.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPreferences = getPlayerPreferences();

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                // Store the new shuffle mode
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call straight after this sees
                // the new value.
                editor.commit();
            }
        }

        // Menu choices pass null and stay silent; the toolbar toggle passes a message.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the stored default, so the fallback chain
     * runs only when there is no preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();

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
     * Applies a repeat mode to the service, the activity's playlist, the repeat indicator and the
     * saved preference, then shows text as a toast when it is non-empty. Unlike shuffle, no list
     * order changes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getPlayerPreferences();

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                // Store the new repeat mode
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Reuses one Toast: the first call creates it with empty text, and each call sets the new text
     * and shows it again, so quick taps on the shuffle or repeat button replace the message rather
     * than stacking toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True only when currentUrl is non-null and differs from lastFailedUrl; a null URL gives
     * false. While lastFailedUrl is null, any non-null URL counts as new.
     */
    private boolean isNewFailedUrl(String currentUrl) {
        boolean isNew = false;

        if (currentUrl != null) {
            isNew = !currentUrl.equals(lastFailedUrl);
        }

        return isNew;
    }

    /**
     * Resolves a cache file name to a path through the bound cache service and checks for the file
     * on disk; false without a service, or for a null or empty name.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * True only when the service is bound, this screen has a playlist, and isSameAs reports it is
     * the list the service holds; it gates the seek bar, the previous and next buttons and every
     * AudioServiceReceiver update.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isIt = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return isIt;
    }

    /**
     * Shows exactly one of the two buttons when both are found: pause only while the service is
     * active on this screen's playlist, play in every other case, including music playing from
     * another playlist.
     */
    private void updatePlayPauseButtons(boolean isServiceActive) {
        // show the play button if the service is stopped,
        // the pause button if the service is playing.
        boolean showPauseButton = isServiceActive
                && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caches the view on first use and skips the update silently when the layout has no such view;
     * the time and title setters below work the same way.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Records the text in statusText before touching the view, so saved state and the placeholder
     * checks see it even when the view is not found.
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
     * Zeroes the seek bar and shows "0:00" as the current time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Starts trackIndex from this screen's playlist: it moves the list's cursor, checks that the
     * adapter has an item there, hands the playlist to the service with autostart off, and sends
     * the service a play intent carrying the index. Nothing is sent when there is no adapter item
     * or the service is not yet bound.
     */
    private void playTrack(int trackIndex) {
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The cast relies on setupAdapter having installed a PlaylistAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        } else {
            item = null;
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", trackIndex);

                startService(intent);
                // Dropping the cached title view makes the next refreshPlaybackUi replace the
                // title with the service's now-playing text.
                trackTitleView = null;

                // Binding with the play intent covers the case where the connection was lost;
                // serviceStarting keeps onStart from binding again meanwhile.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Redraws the transport bar from the service. When the service plays this screen's playlist it
     * enables the seek bar, sets its maximum to the duration, shows position and total time
     * ("0:00" for -1 values), refreshes the title, schedules the one-second progress updates while
     * playing, and installs the seek listener. Otherwise it disables and zeroes everything, shows
     * the no-track placeholder, stops the blink and redraws the list rows.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, since onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration;

                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was dropped, no text was set yet,
                    // or the placeholder is showing, so an error or stream text already on screen
                    // is left alone.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTime(timeText);
                    duration = audioService.getDuration();

                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }

                    setTotalTime(timeText);

                    // progressRunnable reposts itself while playing, giving one update per second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                        // setProgress calls made by code report fromuser false, so only the user's
                        // drags reach the service and no update loop arises.
                        if (fromuser) {
                            if (audioService != null) {
                                // While another playlist plays, a drag moves only the time label.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reached when the service is unbound or busy with another playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Apply the toolbar content color to the playback controls
    private void applyToolbarColors(int toolbarContentColor) {
        // -1 means: take the default color of the toolbar theme
        if (toolbarContentColor == -1) {
            // With -1 the content color comes from the toolbar theme's text color; if the theme
            // attribute resolves to 0, activeColor keeps its previous value.
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                toolbarContentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, toolbarTheme));
                activeColor = toolbarContentColor;
            }
        } else {
            activeColor = toolbarContentColor;
        }

        // The inactive color starts equal to the active one and is derived from it when a toolbar
        // theme exists.
        inactiveColor = activeColor;

        // Derive the inactive color from the toolbar theme
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, toolbarTheme), activeColor);
        }

        // Play, pause, title, times, previous and next take the active color; shuffle and repeat
        // take the inactive color here, and the indicator updates tint them by mode afterwards.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(activeColor);

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null)
            timeTextView.setTextColor(activeColor);

        ImageView prevTextView = (ImageView) findViewById(R.id.prev);
        if (prevTextView != null)
            prevTextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextTextView = (ImageView) findViewById(R.id.next);
        if (nextTextView != null)
            nextTextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null)
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if (totalTextView != null)
            totalTextView.setTextColor(activeColor);
    }

    /**
     * Returns the user-visible name of a RingtoneManager type and throws IllegalArgumentException
     * for any other value; every call in this class passes TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeLabel(int type) {
        String label;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Validates the request and hands it to SetRingtoneService with the item, the playlist folder
     * and the type; the outcome is broadcast to SetRingtoneReceiver. Each refusal shows a long
     * toast: no mounted external storage, no playlist, an invalid position, a live stream, or a
     * ringtone on a device without telephony.
     */
    private void setAsRingtone(int position, final int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                // An out-of-range position leaves item null, which shows the could-not-get-item
                // message.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // check whether the device is mobile or WiFi-only
                        boolean isMobile = hasPhoneService();

                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // still allowed on devices without telephony.
                        if (!isMobile && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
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
     * Lower-cases the literal before adding the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list through the playlist manager service. It first registers a playlist
     * carrying this screen's key, source, current modes and id, built without withTracks unlike
     * the inline path in onCreate, then sends EXPAND with the resource ids of the file, title,
     * description and type arrays and a request to save afterwards. The refresh spinner runs until
     * a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.brirenex.laguikon.Audio542580.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542580_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio542580/playlist_29";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name serves as the id on both build paths, here and inline in onCreate.
        builder.id = getClass().getName();
        Audio542580_PlaylistManager.setCurrentPlaylist(builder.build());

        expandPlaylistIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542580_track_files);
        expandPlaylistIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542580_track_titles);
        expandPlaylistIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542580_track_descriptions);
        expandPlaylistIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542580_track_types);
        expandPlaylistIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542580_playlist.json");
        expandPlaylistIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        startRefreshProgress();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use and swapping its
     * playlist later, then restores the scroll position. With both a playlist and a service it
     * honours a pending auto-play or refresh, starting playback only when the service is stopped,
     * or paused on another playlist, so a track already playing or paused here is not restarted.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542580));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListScroll();

            // Without a bound service autoPlayTrackIndex is left as it is, for onServiceConnected
            // to use.
            if ((playlist != null) && (audioService != null)) {
                boolean activate = false;

                // The index is consumed whether or not playback started.
                if (autoPlayTrackIndex >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        activate = true;
                    }

                    if (activate) {
                        playTrack(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                } else if (refreshPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing is pending, so the flag needs no reset.
                    return;
                }

                refreshPending = false;
            }
        }
    }

    /**
     * The shuffle and repeat modes live in this named file, separate from the activity's own
     * preferences file that holds the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.brirenex.laguikon.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored text is not a constant name, and setShuffleMode writes only name() values.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getPlayerPreferences();

        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Same as the shuffle lookup, with OFF as the default.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getPlayerPreferences();

        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Scrolls to the position saved by saveListState, or to the top when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            // get the stored list position
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, plus the playback state and current index when a playlist
     * exists, into the activity's own preferences.
     */
    private void saveListState() {
        // get current position in the list
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or a row taller than the screen, is
            // saved as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Store state of current playlist
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the screen in a fixed order: the base class sets the layout, the music controls are
     * inflated and wired, the list view is set up, saved state is restored, and only then is the
     * playlist built or requested, since setupAdapter needs the list view. Service binding waits
     * for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542580_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();

            if (inflatedView == null) {
                // If inflation fails, hide the ViewStub
                musicControls.setVisibility(View.GONE);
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
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ActivityStringHelper.getAppNameResId(this);
        }

        boolean alreadyGotTrackInfo;

        // Restores everything onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            alreadyGotTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = alreadyGotTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means a lookup was under way, which also counts as already
            // having track info and so keeps the saved playlist regardless of age.
            if (pendingInfoItem != null) {
                alreadyGotTrackInfo = true;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            alreadyGotTrackInfo = false;
        }

        Intent startingIntent = getIntent();

        // Read only on a fresh launch, so recreating the activity after rotation does not start
        // the track again.
        if (startingIntent != null && savedInstanceState == null) {
            // get the playlist position passed in as an extra
            autoPlayTrackIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // If the manager is already loading or expanding, no new request is made; its result
        // broadcast reaches the receiver registered in onStart.
        boolean loadingOrExpandingPlaylist = Audio542580_PlaylistManager.isLoadingOrExpanding(this);

        if (!loadingOrExpandingPlaylist) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio542580_track_types,
                    R.array.Audio542580_track_files);

            if (playlistExpandable) {
                // Expandable lists keep the refresh menu item.
                refreshNeeded = true;

                long maxAge;

                // While the track info is showing or being fetched, keep the saved playlist regardless of age.
                if (!showingTrackInfo && !alreadyGotTrackInfo) {
                    // 24 * 3600 * 1000 = 86,400,000 ms, small enough for int arithmetic.
                    maxAge = 24 * 3600 * 1000; // get a new one if the saved one is more than 24 hours old
                } else {
                    maxAge = 0; // load the saved one no matter how old it was
                }

                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built inline from the four resource arrays and shown at
                // once; an auto-play request then waits for onServiceConnected if the service is
                // not yet bound.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio542580/playlist_29";
                builder = builder.withTracks(this,
                        R.array.Audio542580_track_files,
                        R.array.Audio542580_track_titles,
                        R.array.Audio542580_track_descriptions,
                        R.array.Audio542580_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // On recreation the restored flags are kept; on a fresh launch they are recomputed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio542580_track_types,
                        R.array.Audio542580_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Shows the spinner for an expansion already under way.
            if (Audio542580_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initialize color set to default
        applyToolbarColors(-1);
    }

    /**
     * Binds both services and registers the three broadcast receivers each time the screen becomes
     * visible, mirroring onStop. Binding with BIND_AUTO_CREATE creates the playback service if
     * needed without starting playback; the closing refreshPlaybackUi draws the current state, and
     * onServiceConnected redraws once the bind completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            // Create and bind the playback service, but don't start it (i.e. don't autostart the player).
            serviceStarting = true;

            Intent startIntent = new Intent("com.brirenex.laguikon.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop nulls each receiver, so every start registers a fresh set exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.brirenex.laguikon.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, serviceFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.brirenex.laguikon.Audio542580.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("com.brirenex.laguikon.Audio542580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.brirenex.laguikon.Audio542580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.brirenex.laguikon.Audio542580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.brirenex.laguikon.Audio542580.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, serviceFilter);
            }
        }

        refreshPlaybackUi();
    }


    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already writing it,
     * cancels the cache sync task, unbinds both services, unregisters the receivers, drops cached
     * views, and stops the blink and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it.
        if (playlistExpandable && !Audio542580_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // Resetting serviceStarting lets the next onStart bind again.
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }


        // Dropping these references makes the next update look the views up again.
        trackTitleView = null;
        seekBar = null;
        stopTimeBlink();
        stopRefreshProgress();
    }

    /**
     * Writes the dialog, title, refresh and expansion state under the keys onCreate reads back.
     * The info dialog's scroll offset is written only while that dialog is showing; otherwise
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * On returning from the stopped state, an expandable playlist is refreshed by the manager's
     * saved status: EXPANDED expands again, SAVED reloads the file if it is at most 86,400,000 ms
     * (24 hours) old, and any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio542580_PlaylistManager.readStatus(this);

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
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void startRefreshProgress() {
        // Start progress indicator in action bar, or remember to start it once the menu exists
        boolean waitingForMenu;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            waitingForMenu = false;
        } else {
            waitingForMenu = true;
        }

        // Example: expandPlaylist called from onCreate runs before the menu exists, so
        // progressPending becomes true and onCreateOptionsMenu calls back in once it has found the
        // refresh item.
        progressPending = waitingForMenu;
    }

    private void stopRefreshProgress() {
        // Stop progress indicator in action bar
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        // Clearing the flag keeps a later menu rebuild from restarting the spinner.
        progressPending = false;
    }


    /**
     * Request codes 1 to 3 are the sound kinds passed by requestStoragePermission, and a grant
     * continues with the matching RingtoneManager type for the remembered position. Empty results,
     * which the platform delivers when the request was interrupted, and denials do nothing; the
     * pending request is cleared in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Reconciles the cache service's records with this playlist off the main thread and reports
     * whether any record changed. For each track it unpins pinned items whose file is gone or
     * whose cache is disabled, confirms or resets DOWNLOADED items by checking the file, resumes
     * QUEUED downloads when auto-download is on, and, when the playback service is bound, marks
     * the current item as streaming, playing or paused while clearing stale play states on the
     * others. onPostExecute redraws the list on the main thread only for a change that was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, since doInBackground reads every field through it.
         */
        Audio542580 owner;

        @Override
        protected final Object doInBackground(Object[] parms) {
            boolean wasChanged = false;

            // Without a playlist or a bound cache service there is nothing to compare.
            if (((owner.playlist != null) && (owner.cacheService != null))) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isAutoDownloadEnabled = CacheSettings.isAutoDownload();

                if (owner.audioService != null) {
                    // When another playlist is playing, AudioItem.empty() is what each track is
                    // compared against.
                    boolean isPlayingCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem;

                    if (isPlayingCurrentPlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = owner.playlist.size();

                    // isCancelled is checked per track, so cancel(true) in onStop ends the loop
                    // early.
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentlyPlaying = AudioItem.areSame(item, currentItem);

                            if (owner.cacheService.isItemInCache(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);

                                // forget pinned items whose files have been deleted
                                if (cacheItem.pinned) {
                                    // Example: a pinned item is kept only if the cache is enabled
                                    // and its file exists; with the cache disabled it is unpinned
                                    // even though the file is still there.
                                    if (!(isCacheEnabled && owner.cachedFileExists(cacheItem.filename))) {
                                        // cache disabled or file not found, so forget this item
                                        owner.cacheService.setItemFlag(url, false);
                                        wasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check whether it really did download.
                                    if (isCacheEnabled && owner.cachedFileExists(cacheItem.filename)) {
                                        owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        // cache disabled or file not found, so reset the state to "none"
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    // A DOWNLOADED record counts as a change whichever way the
                                    // check went.
                                    wasChanged = true;
                                }

                                // The state is read from the cacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;

                                // resume downloading
                                if (isAutoDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    // start downloading, but only if it's a downloadable non-live source
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        owner.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !isCurrentlyPlaying)) {
                                    // don't show this item as playing
                                    owner.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    wasChanged = true;
                                }
                            }

                            // Runs whether or not the item has a cache record, so the playing
                            // track is always given its current play state.
                            if (isPlayingCurrentPlaylist && isCurrentlyPlaying) {
                                // Mark the current item as playing/streaming/paused
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }

                                    wasChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    wasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio Service is not bound, so just deal with files that don't exist
                    int trackCount = owner.playlist.size();

                    // Without the playback service no play states are touched; only pinned and
                    // DOWNLOADED records are checked, as above.
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (owner.cacheService.isItemInCache(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);

                                // forget pinned items whose files have been deleted
                                if (cacheItem.pinned) {
                                    if (!(isCacheEnabled && owner.cachedFileExists(cacheItem.filename))) {
                                        // cache disabled or file not found, so forget this item
                                        owner.cacheService.setItemFlag(url, false);
                                        wasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check whether it really did download.
                                    if (isCacheEnabled && owner.cachedFileExists(cacheItem.filename)) {
                                        owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        // cache disabled or file not found, so reset the state to "none"
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    wasChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.cacheService;
                }
            }

            return wasChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread with the Boolean doInBackground returned.
            final Boolean wasChanged = (Boolean) result;

            if (!isCancelled()) {
                if (wasChanged) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }


    private CacheSyncTask syncTask;

    // Merges the service's playlist state into a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Prepares a freshly loaded or expanded list for the service. When the service's list does
        // not match the current activity list, the new list must be the same playlist as the
        // service's or the method returns and the service keeps its own; the service's current
        // index then carries over, and if that index is -1 or points at a different item from the
        // one the service is playing, the playing item is looked up in the new list, first as an
        // object and then by URI. The service's playback state is copied and the new list handed
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepare();

                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = serviceList.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            // Example: the playing item is not found as an object but its URI sits
                            // at position 5, so index becomes 5.
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index still -1 or out of range leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Redraws both indicators from the effective modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // This interface manages communication between the audio service and this activity.
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs when the bind completes: it stores the service, redraws the transport bar, starts
        // the blink if this playlist is paused, and reconciles the lists. When the service holds a
        // non-empty list that isSameAs this one, the activity adopts the service's object so both
        // share one cursor and order; otherwise the service receives this list. A pending
        // auto-play or refresh then starts at once, without the stopped-or-paused check
        // setupAdapter applies.
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // entering a currently playing activity with the player paused
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A null or empty service list is treated as no list, and the activity's list is
                // handed over.
                if (serviceList != null && serviceList.size() != 0) {
                    // If both lists refer to the same playlist, show the service's list.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateModeIndicators();
        }

        // Called when the connection to the service is lost, not on an ordinary unbind;
        // audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

    };


    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // Once bound, the cache service is pointed at the shared cache file name and given
            // this screen's own file name through mergeAndDelete.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio542580_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheListener = null;
        }

    };

    /**
     * Each tick flips the current-time view between visible and invisible; startTimeBlink runs it
     * while playback is paused, and nothing toggles until the view has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time label and reposts itself a second
     * later while the service is playing, so the loop ends by itself when playback stops or onStop
     * drops the seek bar. A position of -1 goes to setProgress, which clamps it to the bar's
     * minimum, and the label shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }

    };

    /**
     * Does nothing until the time view has been looked up.
     */
    private void stopTimeBlink() {
        // The view is made visible at the stop, so a blink cycle can't leave it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color, ALL_TRACKS the same icon in the active
     * color, and ONE_TRACK the repeat-one icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            boolean off;
            Resources res = getResources();
            int drawableId = R.drawable.ic_repeat_black_24dp;

            switch (repeatMode) {
                default:
                case OFF:
                    off = true;
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    break;

                case ALL_TRACKS:
                    off = false;
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    break;

                case ONE_TRACK:
                    off = false;
                    drawableId = R.drawable.ic_repeat_one_black_24dp;
                    break;
            }

            int color = off ? inactiveColor : activeColor;
            repeatView.setImageDrawable(res.getDrawable(drawableId));

            if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon and the inactive color; SHUFFLE keeps whatever drawable is
     * showing and tints it with the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            boolean on;
            Resources res = getResources();
            int drawableId = R.drawable.ic_shuffle_black_24dp;

            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    on = false;
                    drawableId = R.drawable.ic_shuffle_black_24dp;
                    break;

                case SHUFFLE:
                    on = true;
                    break;
            }

            int color = on ? activeColor : inactiveColor;

            if (!on) {
                shuffleView.setImageDrawable(res.getDrawable(drawableId));
            }

            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies playback service broadcasts to the transport bar, ignoring every broadcast while
     * this screen's playlist is not the one playing. STATE_CHANGED maps Preparing and Playing to
     * the pause button and Stopped and Paused to the play button, blinks the time only while
     * paused, and redraws the list rows so they show the new state; the other actions update the
     * position or the title, or show an error message in the title area.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        // Notify activity when service changes state
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
                intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Example: a stopped track titled "Song" leaves an empty title, while the
                        // no-track placeholder stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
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
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayText = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the placeholder; non-empty text is blanked when the service
                // is stopped and the title is not already the placeholder, matching the Stopped
                // handling above.
                if (displayText == null || displayText.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                displayText = "";
                            }
                        }
                    }
                }
                setTrackTitle(displayText);
            } else if ("com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action)) {
                // No code needed at present.
            } else if ("com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handle results from setting ringtones
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Handle results from playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's results. For PLAYLIST_LOADED and PLAYLIST_EXPANDED it
         * first decides, against the old list, whether the service was playing this screen's
         * playlist, then installs the manager's list with the modes from getRepeatMode and
         * getShuffleMode, syncs it into the service, redraws the list and indicators, and gives it
         * to the service directly when the old list was the service's. Only the loaded case saves
         * the list again and redraws the transport bar; the expanded case stops the spinner.
         * PLAYLIST_NOT_LOADED falls back to expanding.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.laguikon.Audio542580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylistAsService = true;

                // Example: with the service bound and holding no list, samePlaylistAsService stays
                // true; with no service, or a service list that is not isSameAs the old one, it
                // becomes false.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylistAsService = false;
                }

                // Read before the swap so the effective modes, which the stored preferences decide
                // whenever a preferences object exists, override whatever the loaded list carried.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loaded = Audio542580_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    if (samePlaylistAsService) {
                        // audioService is non-null here, since samePlaylistAsService is false
                        // whenever it is null.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // entering a currently playing activity with the player paused
                        startTimeBlink();
                    }
                }
            } else if ("com.brirenex.laguikon.Audio542580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.brirenex.laguikon.Audio542580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylistAsService = true;

                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylistAsService = false;
                }

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loaded = Audio542580_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();

                    if (samePlaylistAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.brirenex.laguikon.Audio542580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after saving.
            } else if ("com.brirenex.laguikon.Audio542580.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, so the title text is untouched.
                String statusText = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * From API 23 the system decides through Settings.System.canWrite; earlier versions pass
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean allowed;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }

        return allowed;
    }

    /**
     * Remembers the request, explains it in a dialog, and on OK opens the system screen where the
     * user lets this package change system settings; onActivityResult with request code 50 picks
     * the flow up again. Cancel drops the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneTypes, int positionIndex) {
        pendingRequestType = ringtoneTypes;
        pendingTrackIndex = positionIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brirenex.laguikon"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager is treated as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasPhoneService() {
        // check whether the device is mobile or WiFi-only
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean isMobile;
        if (mgr == null) {
            isMobile = true;
        } else {
            // is a phone if the phone type isn't none
            isMobile = (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return isMobile;
    }

    /**
     * Continues a write-settings request after the system screen closes: if the permission is now
     * held and both pending values are set, the storage step runs next, and if not, the request is
     * dropped. The result code is ignored, since canWriteSettings is asked directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The SAVE intent carries only the file name, so the playlist itself is handed to the manager
     * through setCurrentPlaylist before the intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.brirenex.laguikon.Audio542580.PlaylistManager.action.SAVE",
                null,
                this,
                Audio542580_PlaylistManager.class);
        saveIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542580_playlist.json");

        Audio542580_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542580_activity_title);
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
     * Only MEDIA_MOUNTED passes; read-only media count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the content ad slot after the base class's delayed-load work.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contentColor) {
        // A swatch of -1 leaves the music controls background as it is; the content color is
        // always passed on, where -1 means the toolbar theme's default.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the toolbar menu: the share item is pinned with an icon or removed, and the
        // refresh item is kept only when refreshNeeded, in which case it is remembered for the
        // spinner and the spinner restarts if a request is waiting.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem compactShare = menu.findItem(R.id.share);

            if (compactShare != null) {
                compactShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (compactShare != null) {
                    compactShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    compactShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Re-start progress indicator in action bar if it was already running
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for the items it handles and passes the rest to the base class; the repeat
     * choices need a playlist and are passed on unhandled without one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent shareIntent;
        String shareText;
        String extra;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            // With a service track, the share text is the now-playing text wrapped in the
            // listening_to string unless it is empty or the placeholder, plus the URI when the
            // item is remote; example: "Song" with a remote item gives the wrapped "Song", a space
            // and the URI. Without a service track, the playlist's current item goes through
            // buildNowPlayingText, and an empty result names the app instead.
            case R.id.share:
                shareText = "";
                AudioItem item2;

                // share what's playing or will play next
                if ((audioService != null) && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0) &&
                            !track.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, track);
                    }

                    // If "now playing" shareable, append its source URL
                    item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += item2.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        item2 = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(item2);
                    }
                }

                // If no specific track is set to share, indicate the name of the app.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
                }

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                extra = shareText;
                shareIntent.putExtra(Intent.EXTRA_TEXT, extra);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The position is saved first so the setupAdapter call after expansion scrolls
                // back to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                // stop any currently playing track
                if (audioService != null) {
                    // Stopping goes through the service's own stop action as a started-service
                    // intent.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the appropriate shuffle menu item, radio style
        {
            // Ticks the radio items matching the effective modes each time the menu is shown; any
            // shuffle mode other than SEQUENTIAL ticks shuffle on.
            final MenuItem item = menu.findItem(R.id.shuffle_mode);
            if (item != null) {
                final SubMenu sub = item.getSubMenu();

                if (sub != null) {
                    final int id;
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        id = R.id.shuffle_mode_off;
                    } else {
                        id = R.id.shuffle_mode_on;
                    }

                    final MenuItem menuItem = sub.findItem(id);

                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        }

        // Check the appropriate repeat menu item, radio style
        {
            MenuItem item = menu.findItem(R.id.repeat_mode);

            if (item != null) {
                SubMenu sub = item.getSubMenu();

                if (sub != null) {
                    int id;
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        default:
                        case OFF:
                            id = R.id.repeat_mode_off;
                            break;

                        case ONE_TRACK:
                            id = R.id.repeat_mode_single;
                            break;

                        case ALL_TRACKS:
                            id = R.id.repeat_mode_all;
                            break;
                    }

                    MenuItem menuItem = sub.findItem(id);

                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the long-press menu for a valid list position. Every entry uses the position as its
     * item id, which onContextItemSelected reads back, and a group id naming the action: 6 track
     * info, 1 ringtone (only on devices with telephony), 2 notification sound, 3 alarm sound, 4
     * share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex((position))) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids shared by onCreateItemContextMenu and onContextItemSelected.
     */
    static final int MENU_SHARE_ID = 4;
    static final int MENU_TRACK_INFO_ID = 6;

    /**
     * Formats an item for sharing and wraps it in the listening_to string. Album, artist and year
     * are added in parentheses, comma-separated, for whichever are non-empty: title "T" with album
     * "A" and year "Y" gives "T (A, Y)", and with only an artist "R" gives "T (R)". A remote item
     * gets a space and its URI added. Without a title the URI alone is used, and a null item
     * leaves the inner text empty.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                // has a title, so this could be enhanced with album, artist, and year
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";

                    if (hasAlbum) {
                        title = title + album;

                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // if now playing, add the URL
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            } else {
                // no title
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        String message = getString(R.string.listening_to, text);

        return message;
    }

    /**
     * Carries out a context menu choice. The item id is the list position (-1 goes to the base
     * class) and the group id picks the action: 6 opens the track info flow, 1 to 3 set the track
     * as a sound after the write-settings and storage steps, 4 shares it, 11 to 19 download,
     * cancel, play, pause, stop, restart or delete, and unknown groups go to the base class. Each
     * handled group returns true even when its preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        if (groupId == MENU_TRACK_INFO_ID) {
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(position);

                if (infoItem != null) {
                    // pendingInfoItem must be set before showDialog, because onPrepareDialog reads
                    // it to start the lookup.
                    pendingInfoItem = infoItem;
                    showDialog(DIALOG_LOADING);
                }
            }

            return true;
        }

        AudioItem item2;
        Intent shareIntent = null;
        String shareText;
        Intent downloadIntent;
        Intent activeIntent;
        boolean sendAnalytics = false;

        switch (groupId) {
            // Example: an alarm request on API 23 without write-settings goes
            // requestWriteSettingsPermission(3, p), the settings screen, onActivityResult(50),
            // requestStoragePermission(3, p), then setAsRingtone(p, TYPE_ALARM).
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }

                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }

                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }

                break;

            case MENU_SHARE_ID:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        item2 = playlist.getItem(position);

                        if (item2 != null) {
                            shareText = buildNowPlayingText(item2);

                            // If no specific track is set to share, indicate the name of the app.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            String extra = shareText;
                            shareIntent.putExtra(Intent.EXTRA_TEXT, extra);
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

            // Downloads the track and plays it when done. The play intent names the track index,
            // player type, playlist id, manager action prefix, title, and a PendingIntent that
            // reloads the saved playlist file; it is then wrapped in a PendingIntent that is
            // handed to the cache service with the download.
            case 11:
                // Download the track and play it once the download finishes
                if (playlist != null) {
                    item2 = playlist.getItem(position);

                    if (item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
                        // Fresh request codes keep PendingIntents apart: with flags 0, a
                        // PendingIntent whose request code and intent match an existing one,
                        // extras aside, reuses that one with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item2.title;

                        Intent playIntent = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX", Audio542580_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brirenex.laguikon.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio542580_PlaylistManager.createLoadIntent(this, "Audio542580_playlist.json");
                        playIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // This intent starts playback when the download ends.
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pending != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the URI, the autoplay flag and
                            // the PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadItem(item2.uri, false, true, pending);
                            } else {
                                downloadIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }

                            sendAnalytics = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case 12:
                // Download the track into the cache
                if (playlist != null) {
                    item2 = playlist.getItem(position);

                    if (item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
                        // Same split between the bound service and a DOWNLOAD intent, without
                        // autoplay.
                        if (cacheService == null) {
                            downloadIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.requestDownload(item2.uri);
                        }
                    }
                }

                break;

            case 13:
                // Cancel the download
                if (playlist != null && cacheService != null) {
                    item2 = playlist.getItem(position);

                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }

                break;

            case 14:
            case 15:
                // Play the track
                playTrack(position);
                sendAnalytics = true;
                break;

            case 16:
                // Pause if the item is in the playing playlist
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayAt(position)) {
                    // Reached only when this playlist is the service's one and canPlayAt accepts
                    // the position; the stop group below uses the same test.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    activeIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(activeIntent);
                }

                break;

            case 17:
                // Stop if the item is in the playing playlist
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayAt(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    activeIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(activeIntent);
                }

                break;

            case 18:
                // Restart the track from the beginning
                if (audioService != null && playlist != null) {
                    boolean restart = false;

                    // When this playlist is the service's, the service seeks to 0 and the stored
                    // progress for the track's URI is zeroed; otherwise only the stored progress
                    // is zeroed, which needs the cache service. Rows are redrawn only if something
                    // was reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayAt(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }

                        restart = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        restart = true;
                    }

                    if (restart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19:
                // Delete the cached file
                if (playlist != null) {
                    item2 = playlist.getItem(position);

                    if (item2 != null) {
                        // Deletes through the bound service, or with a DELETE intent when unbound.
                        if (cacheService == null) {
                            downloadIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", item2.uri);
                            startService(downloadIntent);
                        } else {
                            cacheService.deleteItem(item2.uri);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (sendAnalytics) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Managed dialogs are created once per id and reused on later showDialog calls until
     * removeDialog discards them. The info dialog keeps its inflated view in trackInfoView and
     * clears showingTrackInfo on OK or cancel; the loading dialog is an indeterminate spinner.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACKINFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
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

            case DIALOG_LOADING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {

                        // Cancelling the loading dialog stops the running lookup, forgets the item
                        // and discards the dialog so the next request builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_LOADING);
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
     * Runs before every showing of a managed dialog. For the info dialog it fills the title,
     * falling back to a no-title string, and gives each of the artist, album, year, stream status
     * and description sections its heading, divider and text when the field is non-empty, hiding
     * all three otherwise. For the loading dialog it starts the lookup that ends by showing the
     * info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACKINFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (trackInfoTitleView != null) {
                    trackInfoTitleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // The same show-or-hide pattern repeats below for album, year, stream status and
                // description.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setText(trackInfoArtist);
                        trackInfoArtistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setText(trackInfoAlbum);
                        trackInfoAlbumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoYearView != null) {
                        trackInfoYearView.setText(trackInfoYear);
                        trackInfoYearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (trackInfoYearView != null) {
                        trackInfoYearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastInfoTextView != null) {
                        shoutcastInfoTextView.setText(trackInfoShoutcast);
                        shoutcastInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastInfoTextView != null) {
                        shoutcastInfoTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is reapplied only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posting defers the scroll until after the pending layout pass, when
                            // the content has a height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_LOADING) {
            // Picks the lookup for pendingInfoItem: live streams use TrackInfoLoader, assets use
            // AssetInfoTask on an asset file descriptor, and other items use FileInfoTask on the
            // URI. Each path stores its task in infoTask so cancelling the loading dialog can stop
            // it.
            final AudioItem item = pendingInfoItem;

            if (item != null) {
                if (item.source.isLive()) {
                    // Example: when lastFailedUrl equals this item's URI, no network lookup is
                    // made and the dialog opens with ShoutcastInfo.empty(), showing just the title
                    // and description.
                    if (isNewFailedUrl(item.uri)) {
                        pendingInfoItem = item;
                        TrackInfoTask.ResultListener listener = new Audio542580StreamInfoListener(this, item);

                        TrackInfoLoader loader = new TrackInfoLoader(listener);
                        infoTask = loader;
                        loader.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingInfoItem = item;
                // The listener clears task state and posts the dialog swap to the handler, so
                // dialog calls run on the main thread whichever thread delivers the result.
                final TrackInfoListener listener = new TrackInfoListener() {

                    @Override
                    public void onTrackInfo(final TrackInfo fileInfo) {
                        infoTask = null;
                        pendingInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_LOADING);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = fileInfo.album;
                                    trackInfoArtist = fileInfo.artist;
                                    trackInfoYear = fileInfo.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACKINFO_ID);
                                }

                            });
                        }
                    }

                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
                        // empty folder uses the URI alone.
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_LOADING);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACKINFO_ID);
                                }
                            });
                        }
                    }
                    return;
                }

                FileInfoTask fileTask = new FileInfoTask(listener);
                infoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
            } else {
                // Without a pending item there is nothing to look up, so the loading dialog is
                // just removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_LOADING);
                        }
                    });
                }
            }
        }
    }


    /**
     * Cancels a lookup still running and drops the item and service references; both service
     * connections were already released in onStop.
     */
    @Override
    public void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the transport buttons. Play hands this playlist to the service and plays its current
     * index (0 when there is no playlist); pause and stop forward the service's actions; previous
     * and next ask the service when this playlist is playing, and otherwise just move this list's
     * cursor and redraw the rows without starting playback. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist is true only with a bound service, so audioService is
                // non-null here.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent skipIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(skipIntent);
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
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

}
