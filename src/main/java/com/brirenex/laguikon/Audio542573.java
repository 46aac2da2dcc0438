/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, with a
 * bound AudioCacheService handling downloads and cached copies. onCreate either builds the
 * playlist directly from resource arrays or asks the Audio542573_PlaylistManager service to load
 * or expand a saved JSON copy. The manager answers through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, a refreshed list and a synced service
 * selection. Playback commands go to the service as intents, and state comes back through
 * AudioServiceReceiver broadcasts plus a once-a-second position poll. Both services are bound and
 * all three receivers registered in onStart and released in onStop, so callbacks only arrive while
 * the activity is started. Long-pressing a row opens actions for ringtones, sharing, a track-info
 * dialog and cache downloads.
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
import android.content.res.AssetManager;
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
 * Acts as the click listener for the transport buttons and as both callback interfaces of
 * PlaylistAdapter, so taps and long-presses on rows come back here. Most state lives in fields
 * because it is shared between lifecycle callbacks, service connections, dialogs and broadcast
 * receivers.
 */
public class Audio542573 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by all instances; isParentReachable passes it this activity and the "material" key to
     * decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultEnabled = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set only by playbackConnection and cleared in onDestroy; almost every control path checks it
     * for null because taps can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; context-menu actions fall back to sending intents to
     * AudioCacheService while this is still null.
     */
    private AudioCacheService cacheService;
    private CacheBinding cacheServiceHandle;
    private boolean cacheServiceBound;
    /**
     * -1 marks "not looked up yet"; onCreate resolves it once and the share paths use it to build
     * the fallback message that names the app.
     */
    private int appNameResId = -1;
    private LocalBroadcastManager localBroadcastManager;
    private ImageButton pauseButton;
    /**
     * Cancelled and cleared in onStop; when it runs it needs owner set first, because
     * doInBackground reads the playlist and both services through that field.
     */
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds 1, 2 or 3 (ringtone, notification, alarm) while a permission round trip is in
     * progress; -1 means nothing pending. The value outlives the dialog and the system settings
     * screen so onActivityResult and onRequestPermissionsResult can resume the right action.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting to become a sound; kept and reset together with
     * permissionRequestCode, and onActivityResult only resumes when both are not -1.
     */
    private int permissionRequestTrack = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Playlist playlist;
    private SeekBar progressBar;
    /**
     * Set when a refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * starts the spinner once the refresh item is found, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Requests that track 0 start once both the playlist and the service are available; checked in
     * onServiceConnected and refreshTrackList and cleared after use.
     */
    private boolean autoPlayPending;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while the track-info dialog (id 2) should be visible; saved in the instance state so a
     * recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the info dialog; they are filled by fillTrackInfo and the
     * tag listeners, survive recreation through the saved bundle, and an empty or null value hides
     * that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while the progress dialog (id 3) is up; it is
     * parcelled into the saved state so the fetch can restart after recreation, and
     * onPrepareDialog closes dialog 3 when it is null.
     */
    AudioItem pendingTrackItem;
    /**
     * Current background fetch for track details; kept so cancelling dialog 3 or destroying the
     * activity can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live track's URI by isNewBadHtml; when equal, onPrepareDialog skips the
     * network fetch and shows the dialog with empty stream info. Saved under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;
    /**
     * Mirror of the title label's text, kept even when the view is missing; several paths compare
     * it with the no_track string to decide whether to overwrite or blank the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private Toast toast = null;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding is raised as soon
     * as bindService is called; onStart checks both so a bind already in flight is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private int toolbarColor;
    /**
     * Whether the options menu keeps its refresh action; true only for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this activity's track arrays; decides whether the
     * playlist comes from the manager service, is saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The inflated info layout, kept so onPrepareDialog and onSaveInstanceState can reach its
     * child views after the dialog is built.
     */
    private View trackInfoView;
    /**
     * Refresh item from the current options menu, or null when the menu is not yet created or has
     * no refresh action; the spinner methods use it as their target.
     */
    private MenuItem refreshMenuItem;
    /**
     * Starting values only; applyThemeColors always sets inactiveColor from activeColor and
     * replaces activeColor when a toolbar theme or swatch color is available.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * These switches gate the context-menu entries and their handlers; all start true and nothing
     * shown here changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean retainingInstance;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Phase of the pause blink; blinkTimer flips it after each tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; the track-info callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 if no display was available.
     */
    private int displayRotation = -1;
    /**
     * Track index passed in the launching intent's "AutoPlayTrack" extra on a fresh start; -1
     * means none. It is consumed by whichever of onServiceConnected or refreshTrackList has both a
     * playlist and a service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to AudioService; on connect it reconciles the activity's playlist with the one the
     * service already holds and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; get() can yield null, which is
            // why later steps test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh before the playlist is reconciled so the controls leave the idle state as
            // soon as the service is known to be playing this playlist.
            refreshPlayerState();

            // A service that was paused on this playlist before the bind gets the blinking time
            // label straight away.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinkingTime();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist is handed ours, positioned at start, with auto-start
                // off, so it has something to play but begins nothing by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launch intent wins over the generic pending start;
                // each is cleared after use so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are set last because getShuffleMode and getRepeatMode can now fall back to the
            // service's values.
            updateShuffleAndRepeat();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is lowered; audioService keeps its last value, so the null checks
            // elsewhere do not cover this case.
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService, which handles downloads and cached copies of tracks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is made current first, then the per-activity cache file is
            // handed to mergeAndDelete.
            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.mergeAndDelete("Audio542573_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;
            cacheServiceHandle = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the current phase and then flips it, so starting from false the first
        // tick hides the label, the next shows it, and so on. stopBlinkingTime forces the label
        // visible again afterwards.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second for the playback position and reflects it in the seek bar
     * and the elapsed-time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && progressBar != null) {
                int position = audioService.getPosition();

                // -1 is the service's "no position" value; the label then falls back to 0:00.
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // The runnable reposts itself only while the service is playing, so after a pause
                // or stop the polling ends until refreshPlayerState schedules it again.
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the text used when sharing a track. With a title, the non-empty album, artist and
     * year are appended in that order inside parentheses, e.g. title "Song", empty album, artist
     * "Ann", year "1999" gives "Song (Ann, 1999)"; with none of them the title stands alone.
     * Remote tracks then get a space and their URI. Without a title only the URI is used. The
     * result is always formatted through the listening_to string, even for a null track.
     */
    private String describeTrack(AudioItem track) {
        String desc = "";

        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                String metaData = "";

                if (showAlbum || showArtist || showYear) {
                    metaData = title + " (";

                    if (showAlbum) {
                        metaData += album;

                        if (showArtist) {
                            metaData += ", " + artist;
                        }

                        if (showYear) {
                            metaData += ", " + year;
                        }
                    } else if (showArtist) {
                        metaData += artist;

                        if (showYear) {
                            metaData += ", " + year;
                        }
                    } else if (showYear) {
                        metaData += year;
                    }

                    metaData += ")";
                } else {
                    metaData = title;
                }

                desc = metaData;

                if (track.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }

                    desc += track.uri;
                }
            } else {
                String uri = track.uri;

                if (uri != null && uri.length() > 0) {
                    desc = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Second step of setting a sound, after system-settings access is confirmed: it records the
     * request and either acts now or asks for storage write permission. requestCode is 1, 2 or 3
     * for ringtone, notification or alarm, and the same code comes back in
     * onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(Audio542573.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and its
            // OK button issues the real request; cancel, the negative button or dismissing the
            // dialog drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio542573.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field rather than the parameter because this
                                // listener runs later, after the dialog is answered.
                                ActivityCompat.requestPermissions(Audio542573.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });

                return;
            } else {
                // Without a rationale the request goes straight to the system; the pending fields
                // stay set until the result arrives.
                ActivityCompat.requestPermissions(Audio542573.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted: map the code to a RingtoneManager type and act
            // immediately; codes other than 1 to 3 do nothing here.
            switch (requestCode) {
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Checks every precondition and, when all hold, starts SetRingtoneService with the track, the
     * playlist's asset folder and the RingtoneManager type; the service reports back through the
     * broadcasts SetRingtoneReceiver listens for. Each failed check ends with a toast instead.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {
        boolean storageMounted = isExternalStorageMounted();

        if (storageMounted) {
            AudioItem track = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }

                if (track != null) {
                    // Live streams are refused because the stream has no file to install as a
                    // sound.
                    if (track.source.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // A device without phone hardware cannot take a ringtone, but notification
                        // and alarm sounds still go ahead.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio542573.this, SetRingtoneService.class);

                            intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }

                    // Returns once the track was found, whether the service was started or a
                    // refusal toast shown, so the error toasts below are reached only when the
                    // track is missing.
                    return;
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542573_activity_title);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into the localized name used in messages; any other type throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Finds the label lazily and caches it; onStop does not clear this cache, unlike the title
     * view and seek bar.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is stored before the view lookup so the text is remembered and saved in the
     * instance state even when the label is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If access was granted and a sound request is still pending,
     * the flow continues to the storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls. Play, pause and stop become service intents; previous and
     * next go to the service only when it holds this playlist and otherwise just move the
     * playlist's own cursor; shuffle toggles and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this playlist to the service so the button always plays
                    // what the list shows, starting at the playlist's current index or 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", index);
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
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, stepping only moves the local selection
                // and redraws the list so the highlighted row follows; nothing is played.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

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
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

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
                // Any mode other than SEQUENTIAL counts as on, so a tap switches it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode
                // at each step.
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Runs the long-press actions. The item id is the playlist index and the group id picks the
     * action, as set by onCreateItemContextMenu, which adds groups 1, 2, 3, 4 and 6. Groups 11 to
     * 19 cover downloading, cache control and playback of the chosen track. Handled groups return
     * true; unknown groups and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        boolean handled = false;

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound needs two grants: system-settings write access first, then
                    // storage permission. Without the first, the user is sent to the settings
                    // screen and the flow resumes in onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // The share intent is built only when the track exists, so a missing
                        // playlist or track shows a toast and starts nothing.
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);

                            if (track != null) {
                                String shareMessage = describeTrack(track);

                                // Falls back to a message naming the app when the track text comes
                                // out empty.
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null) {
                            // The track is parked in pendingTrackItem for onPrepareDialog, which
                            // starts the actual fetch when dialog 3 is shown.
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        // Download-and-play only applies to downloadable, non-live tracks; other
                        // tracks are ignored silently.
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            // Fresh ids keep each PendingIntent distinct, since PendingIntents
                            // with the same request code and matching intent would otherwise share
                            // one entry.
                            int taskId = IdGenerator.next(); // Get a task id

                            Playlist p = playlist;
                            String title = track.title;
                            // This play intent is not sent now; it is wrapped in a PendingIntent
                            // the cache service can fire once the download finishes, carrying the
                            // track index, playlist id, manager prefix and title.
                            Intent actionIntent = new Intent("com.brirenex.laguikon.audio.action.PLAY", null, this, AudioService.class);

                            actionIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", trackIndex);
                            actionIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);

                            if (p != null) {
                                actionIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID", p.id);
                            }

                            String actionPrefix = Audio542573_PlaylistManager.getActionPrefix();

                            actionIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);


                            if (title != null && !title.isEmpty()) {
                                actionIntent.putExtra("com.brirenex.laguikon.extra.TITLE", title);
                            }

                            // A second PendingIntent lets the play request reload this activity's
                            // saved playlist file through the manager before playing.
                            Intent loadIntent = Audio542573_PlaylistManager.createLoadIntent(this, "Audio542573_playlist.json");
                            int loadRequestCode = IdGenerator.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);

                            actionIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingActionIntent = PendingIntent.getService(this, taskId, actionIntent, 0);

                            if (pendingActionIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent with AUTOPLAY set and the
                                // play PendingIntent attached.
                                if (cacheService != null) {
                                    cacheService.downloadItem(track.uri, false, true, pendingActionIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT", pendingActionIntent);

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
                }
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        // Plain download without playback; the intent path sends AUTOPLAY false
                        // and no play intent.
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(track.uri);
                            } else {
                                Intent intent = new Intent("com.brirenex.laguikon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", track.uri);
                                intent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; with no connection the request is
                    // dropped.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track, so a long-press on another row cannot stop
                    // unrelated playback.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Rewinding the current track seeks the player to 0 and clears its stored
                        // progress; any other track only has its stored progress cleared, which
                        // needs the cache service. The list is redrawn only when something
                        // changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }

                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null) {
                            if (cacheService != null) {
                                // The bound service deletes directly; otherwise a DELETE intent
                                // carries the URI to AudioCacheService.
                                cacheService.deleteItem(track.uri);
                            } else {
                                Intent intent = new Intent("com.brirenex.laguikon.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.brirenex.laguikon.extra.FROM_URI", track.uri);

                                startService(intent);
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
     * Builds the screen and decides where the playlist comes from. Saved state restores the
     * info-dialog, title and menu flags; a fresh launch reads the auto-play index. The playlist is
     * then built right away, requested from the manager service, or left to arrive from a load the
     * manager is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542573_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        // The controls layout is inflated into the stub; when inflation yields nothing the stub is
        // hidden.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            View v = musicControls.inflate();

            if (v == null) {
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        findViewById(R.id.stop).setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.next);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The list view has to exist in the layout, since it is used without a null check here and
        // in later list refreshes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ActivityStringHelper.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            // A saved pending track also counts as restoring, because dialog 3 will be reopened
            // and restart the fetch.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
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

        Intent intent = getIntent();

        // Auto-play is read only on a fresh start, so rotating the screen does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // The manager is asked to load only when it is not already loading or expanding; otherwise
        // its result arrives through PlaylistManagerReceiver and a second request would be
        // redundant.
        if (!Audio542573_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542573_track_types, R.array.Audio542573_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                int reloadLimit;

                // A normal start accepts a saved playlist up to 24 hours old; while the info
                // dialog is shown or being restored the age limit passed is 0.
                if (!showingTrackInfo && !restoringTrackInfo) {
                    reloadLimit = 24;
                } else {
                    reloadLimit = 0;
                }

                // Hours to milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, the same value
                // onRestart passes.
                long reloadLimitMillis = (long)reloadLimit * 60 * 60 * 1000;

                loadPlaylist(reloadLimitMillis);
            } else {
                // A playlist that cannot be expanded is built right here from the resource arrays,
                // with the saved shuffle and repeat modes and the class name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio542573/playlist_24";
                Playlist.PlaylistExpander withTracks = expander
                        .withTracks(this, R.array.Audio542573_track_files, R.array.Audio542573_track_titles,
                                R.array.Audio542573_track_descriptions, R.array.Audio542573_track_types);

                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;

                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.id = getClass().getName();

                playlist = withTracks.build();

                refreshTrackList();
            }
        } else {
            // While the manager is busy, the expandable flag is computed only on a fresh start,
            // because the saved state already restored it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio542573_track_types, R.array.Audio542573_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the spinner now; it stops when PLAYLIST_EXPANDED or
            // an expansion error arrives.
            if (Audio542573_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the rotation of the display for the current context
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // Stays -1 when no default display was returned.
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme; onToolbarSwatchReady
        // can repaint later.
        applyThemeColors(-1);
    }

    /**
     * Builds the two dialogs this activity manages: id 2 shows track details, id 3 is the
     * indeterminate progress shown while they are fetched. Their content is filled in
     * onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // The dialog view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflate the view into a field, so we can manipulate it
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Create the alert dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the pending
                        // track, then removes the dialog so it is rebuilt fresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, pins share to the toolbar when sharing is enabled, and keeps or
     * removes the refresh action by needRefreshAction; the found refresh item is cached for the
     * spinner methods.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareButton = menu.findItem(R.id.share);

            if (shareButton != null) {
                shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareButton != null) {
                    shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareButton.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Starts a spinner that was requested before this menu existed.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its result cannot reach this destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; items this switch does not mark handled go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String shareMessage = "";

                // Prefers what the service reports as now playing, skipping the no_track
                // placeholder, and appends the URI of a remote current item; without a service
                // track it describes the playlist's current item instead.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    if (track != null && track.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }

                        shareMessage += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }

                // An empty message at this point is replaced by one naming the app, so the share
                // intent always carries text.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before expansion so refreshTrackList can restore it
                // after the list is replaced.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position, playback state and current index in the
        // activity's preferences for the next restoreListPosition.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills dialogs just before they appear. For id 2 each section (artist, album, year, stream
     * info, description) shows its heading, divider and text only when its value is non-empty. For
     * id 3 it starts the fetch matching the pending track's source, each path ending in dialog 3
     * being removed and dialog 2 shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView playlistTitle = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (playlistTitle != null) {
                    playlistTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Heading, divider and text of a section are toggled together so an empty value
                // leaves no stray label or line.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            // Posting the scroll waits until the scroll view has laid out the new
                            // text; scrolling right away could clamp to the old content height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track = pendingTrackItem;

            if (track != null) {
                if (track.source.isLive()) {
                    // Live tracks are queried over the network unless this URI is the one stored
                    // in lastBadHtml, in which case the dialog opens at once with empty stream
                    // info. With lastBadHtml null, any non-null URI is fetched.
                    if (isNewBadHtml(track.uri)) {
                        pendingTrackItem = track;
                        TrackInfoTask.ResultListener listener = new TrackInfoDownloadListener(this, track);

                        TrackInfoLoader metadataTask = new TrackInfoLoader(listener);

                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {track.uri});
                    } else {
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = track;

                    // Tag results for files and assets come back through this listener, which
                    // clears the pending state and posts the dialog swap to the main handler so
                    // dialog methods run on the UI thread.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo tags) {
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // fillTrackInfo blanks artist, album and year; the tag
                                        // values are written after it so they are not wiped.
                                        fillTrackInfo(track, null);

                                        if (tags != null) {
                                            trackInfoAlbum = tags.album;
                                            trackInfoArtist = tags.artist;
                                            trackInfoYear = tags.year;
                                        }

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are read through the AssetManager, with the playlist's folder
                    // prepended when it is set, e.g. folder "music" and URI "a.mp3" open
                    // "music/a.mp3".
                    if (track.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);

                        trackInfoTask = assetInfoTask;

                        try {
                            String trackFile = track.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                trackFile = folder + "/" + trackFile;
                            }

                            AssetManager assets = getAssets();
                            AssetFileDescriptor descriptor = assets.openFd(trackFile);

                            assetInfoTask.execute(new AssetFileDescriptor[] {descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        fillTrackInfo(track, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);

                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[] {track.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                MenuItem mi = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem mi = submenu.findItem(repeatModeId);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a storage-permission request raised by setSoundWithPermission, using the same
     * codes 1, 2 and 3. Only an explicit grant proceeds; the pending fields are cleared in every
     * branch, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes the ad and resyncs with the
     * manager: an EXPANDED status expands again, a SAVED status reloads the saved file if it is
     * under 86,400,000 ms (24 h) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio542573_PlaylistManager.getStatus(this);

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

    /**
     * Only records that the activity is being recreated for a configuration change; the retained
     * object itself comes from the base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back; the keys must match the ones read there exactly,
     * including "LastBad7Html" and "StartProgressWhenActionReady".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored value is kept and saved.
        if (showingTrackInfo && trackInfoView != null) {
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
     * Binds both services and registers the three local receivers; each step is guarded so a
     * repeated onStart does not bind or register twice. refreshPlayerState at the end shows the
     * idle state until the playback service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries a START action and player type 0; binding with
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.brirenex.laguikon.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player state, position, now-playing text, track changes and errors from the playback
        // service arrive through this receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");

            filter.addAction("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.laguikon.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Results of the manager's load, save and expand requests for this activity's playlist
        // arrive here.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.Audio542573.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.brirenex.laguikon.Audio542573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542573.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.laguikon.Audio542573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.laguikon.Audio542573.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerState();
    }

    /**
     * Mirrors onStart: saves the playlist, stops background work, unbinds both services and
     * unregisters the receivers, then drops cached views so they are looked up again after
     * restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while an expansion is running so the expansion's own result is not
        // overwritten by the older list.
        if (playlistExpandable && !Audio542573_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title view and seek bar are re-fetched on the next refresh; the title view being
        // null also lets refreshPlayerState write the service's now-playing text.
        trackTitleView = null;
        progressBar = null;
        stopBlinkingTime();

        stopRefreshSpinner();
    }

    /**
     * A background of -1 means no swatch color, so the controls keep their background while the
     * foreground color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. A seed playlist
     * with the same key, modes and id is placed in the manager's static holder first, the arrays
     * are passed by resource id, and the result is saved to the JSON file before PLAYLIST_EXPANDED
     * is broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542573.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542573_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio542573/playlist_24";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio542573_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542573_track_files);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542573_track_titles);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542573_track_descriptions);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542573_track_types);

        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542573_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, restores the
     * saved scroll position, and then consumes any pending auto-play.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542573);
            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play only starts when it cannot interrupt: the service must be stopped, or
                // paused on a different playlist. The explicit index is consumed either way.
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
                // With nothing pending there is nothing to clear, so the method ends here.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's. The service copy
     * is shuffled only when hasSameOrder says it differs from the already shuffled local one, e.g.
     * it is skipped when both refer to one object. The mode is then shown on the icon, stored
     * under "PLAYLIST_MODE" and announced when a message is given.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getPlayerPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getSavedShuffleMode sees the new mode on the
                // very next call.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon, stores it
     * under "REPEAT_MODE" and toasts the optional message.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reports whether the bound service holds a playlist equivalent to this one; it does not check
     * whether audio is actually sounding.
     */
    private boolean isPlaylistPlaying() {
        boolean same = audioService != null && playlist != null;

        if (same) {
            same = playlist.isSameAs(audioService.getPlaylist());
        }

        return same;
    }

    /**
     * The pause button replaces play only when the service is playing and the playlist it plays is
     * this one; otherwise play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying;

        if (showPause) {
            showPause = isPlaylistPlaying();
        }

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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * SEQUENTIAL tints the shuffle icon with the inactive color, SHUFFLE with the active one.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            int iconColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveColor;
                    break;
                case SHUFFLE:
                    iconColor = activeColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL; valueOf throws if the stored name
     * matches no enum constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode = null;

        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            int iconColor;

            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = activeColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This tint is replaced by the shared setColorFilter call after the switch, so
                    // ALL_TRACKS ends up in the active color like ONE_TRACK.
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iconColor = activeColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF; an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.RepeatMode repeatMode = null;

        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    private SharedPreferences getPlayerPreferences() {
        // A preferences file shared by name with any other code using the same name, unlike the
        // activity-private preferences used for the list position.
        return getSharedPreferences("com.brirenex.laguikon.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins; the playlist's mode, then the service's, then SEQUENTIAL apply
     * only when no preference object was obtained.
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

    /**
     * Same order as getShuffleMode: stored preference, then playlist, then service, then OFF.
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
     * True for any non-null URI other than the one stored in lastBadHtml.
     */
    private boolean isNewBadHtml(String trackUri) {
        return trackUri != null && !trackUri.equals(lastBadHtml);
    }

    /**
     * Uses the activity's own preferences file; with no saved index the list scrolls to position
     * 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Records the first fully visible row, using 0 when none is fully visible, along with the
     * playlist's playback state and current index.
     */
    private void saveListPosition() {
        int position = 0;

        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }
        } else {
            return;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", position);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Clears the seek bar and the elapsed label, looking the seek bar up again if onStop dropped
     * it.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (progressBar != null) {
            progressBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Brings the controls in line with the service. With no service or a service on another
     * playlist everything shows idle: bar disabled, times at 0:00, title no_track, blink stopped.
     * Otherwise the bar spans the track duration, the title is filled if nothing real is shown,
     * times are set, polling starts when playing and the seek listener is installed.
     */
    private void refreshPlayerState() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null) {
            // The list is redrawn in the idle case too so per-row playback markers clear.
            if (audioService == null || !isPlaylistPlaying()) {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkingTime();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            progressBar.setEnabled(true);

            if (audioService.hasTrack()) {
                progressBar.setMax(audioService.getDuration());

                // The title is replaced only when the label is uncached, empty of text or showing
                // no_track, so a message set by a broadcast is not overwritten here.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();

                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                progressBar.setProgress(0);
            }

            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service is on this playlist; the
                    // label follows the drag either way.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542573.PlaylistManager.action.LOAD", null, this, Audio542573_PlaylistManager.class);

        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542573_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The playlist is passed to the manager through its static holder before the SAVE intent is
     * sent, so the service writes this exact object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.laguikon.Audio542573.PlaylistManager.action.SAVE", null, this, Audio542573_PlaylistManager.class);

        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542573_playlist.json");
        Audio542573_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its current track. If the
     * service's playlist no longer matches the old local one, this only proceeds when it is the
     * same as the new one, and then moves the new playlist's cursor to the playing track. The
     * service's playback state is copied over before the new playlist is set.
     */
    private void updateSelection(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only while it still points at the item being
                    // played; otherwise the item is searched in the new playlist by item, then by
                    // URI. E.g. index 3 holding the playing item is reused, but if the list moved
                    // the item to 5, indexOf finds 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    // An index not found (-1) or out of range leaves the new playlist's cursor
                    // where it was.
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
     * Repaints both mode icons from the effective modes.
     */
    private void updateShuffleAndRepeat() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Replaces the progress dialog with the info dialog for a live track. The fetch state is
     * cleared at once, but the dialog swap is posted to the main handler so it runs on the UI
     * thread.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(trackItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Prepares the info fields for a track. Real stream info appends the song title after a blank
     * line and builds five lines of status, listener counts, peak, maximum and bitrate; the empty
     * placeholder leaves the stream section blank. Artist, album and year are always cleared, so
     * tag results must be written afterwards.
     */
    private void fillTrackInfo(AudioItem track, ShoutcastInfo shoutcastInfo) {
        String title = track.title;

        // Identity comparison: only the shared empty() instance counts as no info.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String listenerInfo = "";
            String separator = System.getProperty("line.separator");
            String shoutcastName = shoutcastInfo.getSongTitle();

            if (shoutcastName.length() > 0) {
                title += separator + separator + shoutcastName;
            }

            listenerInfo += getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
            listenerInfo += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator;
            listenerInfo += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator;
            listenerInfo += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator;
            listenerInfo += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
            trackInfoShoutcast = listenerInfo;
        } else {
            trackInfoShoutcast = "";
        }

        trackInfoTitle = title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady and carried out
     * by onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void startBlinkingTime() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the label visible so a blink cannot leave it hidden; nothing happens
     * until the label has been looked up.
     */
    private void stopBlinkingTime() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always clears the deferred-start flag so a later menu creation does not bring the spinner
     * back.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Before API 23 this access came with installation, so the check passes; from 23 on the user
     * must grant it in system settings.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Selects a track and asks the service to play it. The playlist's cursor moves first, the
     * track is looked up through the adapter, and nothing is sent without both a track and a
     * service. The service gets this playlist with auto-start off, then a play intent for the
     * index.
     */
    private void playTrack(int position) {
        Playlist p = playlist;

        if (p != null) {
            p.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(position) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", position);

            startService(intent);
            // Dropping the cached title view lets refreshPlayerState write the new track's
            // now-playing text.
            trackTitleView = null;

            // An unbound service is bound with the same play intent; the refresh then happens in
            // onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    /**
     * Records the pending sound request and explains why system-settings access is needed; OK
     * opens the system screen for this package with request code 50, which onActivityResult picks
     * up. Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brirenex.laguikon"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing
     * without a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // means no phone.
        boolean hasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasTelephony;
    }

    /**
     * Reuses one Toast so quick repeated taps replace the text instead of queuing several toasts.
     */
    private void showToast(String message) {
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
     * Negative positions are ignored, so only real rows start playback.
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
     * Fills the long-press menu for a valid row. The list position becomes each item's id and the
     * group id encodes the action, which onContextItemSelected decodes; the info entry appears
     * only when the track exists and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listPosition) {
        if (playlist != null && playlist.isValidIndex(listPosition)) {
            AudioItem track = playlist.getItem(listPosition);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, listPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, listPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, listPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, listPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, listPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Works out the active and inactive tint colors and applies them to the transport controls and
     * time labels. -1 means use the toolbar theme's text color; when no toolbar theme resolves,
     * activeColor keeps its previous value. Shuffle and repeat start in the inactive color;
     * updateShuffleAndRepeat retints them per mode.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, toolbarTheme));
                activeColor = toolbarColor;
            }
        } else {
            activeColor = toolbarColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, toolbarTheme), activeColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);

        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);

        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);

        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);

        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR outcomes from SetRingtoneService; it reads the action
     * and takes no further step.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brirenex.laguikon.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager service. A loaded or expanded playlist replaces
     * the current one, keeps the stored shuffle and repeat modes, syncs the service's selection
     * and redraws the list; a failed load starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.laguikon.Audio542573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; a service without a playlist also counts.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio542573_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateSelection(playlist);
                    refreshTrackList();
                    updateShuffleAndRepeat();
                    // The loaded list is saved again immediately through the manager.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerState();

                    // Resumes the blinking label if the service is paused on this playlist.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinkingTime();
                    }
                }
            } else if ("com.brirenex.laguikon.Audio542573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.brirenex.laguikon.Audio542573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio542573_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateSelection(playlist);
                    refreshTrackList();
                    updateShuffleAndRepeat();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager's holder was empty.
                stopRefreshSpinner();
            } else if ("com.brirenex.laguikon.Audio542573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirenex.laguikon.Audio542573.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws if the status text names no PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from playback broadcasts; every broadcast is ignored while the service
     * is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
                intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);

                // valueOf throws on a state name that is not a PlaybackState, including a missing
                // extra.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinkingTime();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinkingTime();

                        // Stopping blanks the title only when it shows something other than
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused keeps the position and blinks the elapsed time instead.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinkingTime();
                        break;
                    case Playing: {
                        // Refreshing on Playing sets the duration, position and title and restarts
                        // the once-a-second position poll.
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                        break;
                    }
                }

                // Rows are redrawn after every state change so per-row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A broadcast without the position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder; a stopped player with a real
                // title shown gets an empty title instead.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        playingText = "";
                    }
                }

                setTrackTitle(playingText);
            } else if (!"com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(action) && "com.brirenex.laguikon.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives nothing it acts on; onReceive is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * what the player is doing. owner must be assigned before execute, since every step reads the
     * activity through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio542573 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            Playlist p = owner.playlist;
            AudioCacheService cs = owner.cacheService;

            if (p != null && cs != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queuingEnabled = CacheSettings.isAutoDownload();

                if (owner.audioService != null) {
                    // isCurrent says whether the service plays this playlist; otherwise an empty
                    // item stands in so no row matches.
                    boolean isCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = AudioItem.areSame(item, currentItem);

                            if (cs.isItemInCache(uri)) {
                                CacheItem cacheItem = cs.getItem(uri);

                                // A pinned item whose file is gone loses its pin; an unpinned
                                // DOWNLOADED item is pinned when its file exists and reset to NONE
                                // when it does not.
                                if (cacheItem.pinned) {
                                    if (!isItemDownloaded(cacheEnabled, cacheItem)) {
                                        cs.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isItemDownloaded(cacheEnabled, cacheItem)) {
                                        cs.setItemFlag(uri, true);
                                    } else {
                                        cs.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are requested again when auto-download is enabled,
                                // limited to downloadable non-live tracks.
                                if (queuingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        cs.requestDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming for any track
                                    // other than the one actually playing is set to STOPPED.
                                    if (!isCurrent || !isCurrentItem) {
                                        cs.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The playing track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves it as it
                            // is.
                            if (isCurrent && isCurrentItem) {
                                CacheItem.CacheState state;
                                AudioService as = owner.audioService;

                                if (as.isPlaying()) {
                                    state = as.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (as.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                cs.setItemState(uri, state);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the pin and downloaded flags are reconciled; records
                    // that already agree are skipped via continue so updated stays false for them.
                    int n = owner.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (cs.isItemInCache(uri)) {
                                CacheItem cacheItem = cs.getItem(uri);

                                if (cacheItem.pinned) {
                                    if (isItemDownloaded(cacheEnabled, cacheItem)) {
                                        continue;
                                    }

                                    cs.setItemFlag(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isItemDownloaded(cacheEnabled, cacheItem)) {
                                        cs.setItemFlag(uri, true);
                                    } else {
                                        cs.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                updated = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                cs = owner.cacheService;
            }

            return updated;
        }

        /**
         * The list is redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = (Boolean) result;

            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * True only when caching is enabled, the cache service is still connected, the record
         * names a file and that file exists in the cache's storage path.
         */
        private boolean isItemDownloaded(boolean cacheEnabled, CacheItem cacheItem) {
            boolean downloaded = false;

            if (cacheEnabled && owner.cacheService != null) {
                if (cacheItem.filename != null && cacheItem.filename.length() > 0) {
                    String itemPath = owner.cacheService.getItemPath(cacheItem.filename);
                    File file = new File(itemPath);

                    downloaded = file.exists();
                }
            }

            return downloaded;
        }
    }

/**
 * Closes the progress dialog and shows a toast saying the track details could not be read.
 */
static final class TrackInfoErrorRunnable implements Runnable {
	final Audio542573 owner;

	TrackInfoErrorRunnable(Audio542573 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Dialog 3 is removed first so the toast is not hidden behind it.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/**
 * Tag listener that fills the info dialog for a given track: tag fields when tags arrived, empty
 * strings otherwise, no stream info, the track's own title and description. It calls removeDialog
 * and showDialog directly, so it has to be invoked on the main thread.
 */
static final class TrackInfoReceiver implements TrackInfoListener {
	
	final Audio542573 owner;
	final AudioItem item;

	TrackInfoReceiver(Audio542573 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingTrackItem = null;
		// Dialog 2's onPrepareDialog reads the fields set above, so they must be filled before
		// this call.
		this.owner.showDialog(2);
	}
}
}
