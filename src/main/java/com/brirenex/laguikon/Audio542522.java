/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, stop, skip, shuffle and repeat requests to a bound AudioService, mirroring
 * the service's state in the seek bar, time labels, title and buttons. The playlist comes either
 * straight from resource arrays or, when it is expandable, from a separate playlist manager
 * service that loads, expands and saves it and reports back through local broadcasts. When the
 * service already holds an equal playlist, the activity adopts that object so both sides share one
 * current index and playback state. A second bound AudioCacheService handles downloads, and
 * CacheSyncTask reconciles its per-item records with the playlist and current playback. Bindings
 * and receivers are set up in onStart and torn down in onStop, so the service reference is checked
 * for null before most uses.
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
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu listener, so taps on rows and on controls both end up in playTrack or
 * onContextItemSelected.
 */
public class Audio542522 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * One checker is shared by every instance through this static field; isParentReachable passes
     * it the activity and a fixed key string.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 marks the app name resource as not yet looked up; onCreate resolves it once, and the
     * share paths pass it to ActivityStringHelper.getAppName for the fallback share text.
     */
    int appNameResId = -1;
    private String statusText;
    private View trackInfoView;                     // for updating later
    /**
     * Set when the info dialog is shown and cleared by its OK and cancel handlers. It is saved in
     * the instance state, and when it is true on recreation onCreate loads the playlist with a
     * zero max age.
     */
    boolean showingTrackInfo;                       // flag for recreation
    int trackInfoScrollY;                           // track info scroll position
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;                      // Shoutcast info, or none
    String trackInfoDescription;
    /**
     * Non-null between a track-info request and its result: onPrepareDialog for dialog 3 reads it
     * to start the matching task, showTrackInfo and a cancelled progress dialog clear it, and it
     * is saved as a parcelable so a recreated activity still knows which item was pending.
     */
    AudioItem pendingTrackItem;                     // Item we are collecting track info for
    TrackInfoTask metadataTask;                     // Task collecting track info in background
    /**
     * Last URI recorded as giving a bad response; hasChangedHtml compares against it so a live
     * item with that URI skips a fresh lookup. Being volatile, a write from another thread becomes
     * visible to the UI thread; it survives recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;               // Refresh action button, or null
    /**
     * True means a spinner start is waiting because the refresh menu item did not exist yet;
     * onCreateOptionsMenu starts it once the item exists, and startRefreshAnimation clears the
     * flag again after attaching the progress view.
     */
    private boolean refreshAnimating;               // Flag for keeping track of action button
    private boolean needRefreshAction;              // Flag for adding refresh action button
    private boolean playlistExpandable;             // Flag for expanding the raw playlist
    private boolean autoPlayOnConnect;              // Start playing as soon as service connects
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private CacheBinding pendingCacheRequest;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private Toast toast = null;                     // Reused for every message
    private int toolbarSwatch;
    /**
     * Starts as a mostly opaque white (alpha 0xDF). applyThemeColors replaces it from the toolbar
     * theme or from the swatch callback, and the indicator methods use it to tint an active
     * shuffle or repeat mode.
     */
    private int accentColor = 0xDFFFFFFF;           // For the active repeat or shuffle button
    private int iconTint = 0xDFFFFFFF;              // For the other repeat or shuffle button
    private AudioService audioService;              // For most playback control
    /**
     * -1 means none. onCreate reads it from the AutoPlayTrack extra only on a fresh start, and
     * whichever of onServiceConnected or refreshAdapter can act first plays that track and resets
     * the field to -1.
     */
    private int autoPlayTrack = -1;                 // Track to play when the service is ready
    /**
     * serviceBound is true only between onServiceConnected and the unbind in onStop or a
     * disconnect; serviceBindRequested keeps onStart from binding a second time while a bind is
     * still pending. onStop resets both together after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean ringtoneEnabled = true;         // Show set as ringtone context menu item
    private boolean notificationEnabled = true;     // Show set as notification sound context menu item
    private boolean alarmEnabled = true;            // Show set as alarm sound context menu item
    private boolean shareEnabled = true;            // Show share context menu item
    private boolean shareAsAction = true;           // Show share option menu item as an action
    private boolean blinkVisible = false;           // Flag indicating timer visibility when paused
    private final Handler handler = new Handler();
    /**
     * Each tick shows the current-time label if blinkVisible is true and hides it otherwise, then
     * flips the flag, so the elapsed time flashes while playback is paused. stopBlinking forces
     * the label back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Polls the service once and reschedules itself on the seek bar one second later only while
     * the service reports playing, so the loop ends by itself on pause or stop; updateControls
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position is known; the bar receives -1, which
                    // ProgressBar clamps to its minimum, and the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Runs on the main thread once bindService completes. It pulls the service out of the binder,
     * refreshes the controls, restarts blinking if the service is paused on this playlist,
     * reconciles the two playlists and consumes any pending auto-play before refreshing the mode
     * indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the bound service to return a ServiceBinder; the code below still
            // tests audioService for null before using it.
            ServiceBinder sb = (ServiceBinder) service;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            updateControls();

            // Restart blinking
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases: a service with no playlist or an empty one is given ours; a service
            // holding an equal playlist (isSameAs) makes this activity adopt the service's object
            // so both share index and state; otherwise the service keeps its own list and
            // isPlayingCurrentPlaylist stays false for this screen.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Share the service's playlist so the indicators match
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // The adapter is switched to the adopted object too, otherwise the rows would
                    // keep drawing the discarded copy's indicators.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track requested by intent wins over autoPlayOnConnect; either path clears
                // both, so auto-play happens at most once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                } else {
                    if (autoPlayOnConnect) {
                        playTrack(0);
                        autoPlayOnConnect = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * The cache binding only fills audioCacheService and cacheBound and passes two fixed file
     * names to the cache service on every connection. A disconnect drops any pending cache
     * request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio542522_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };
    private CacheSyncTask syncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;


    /**
     * Returns "audio_event": the string "Audio" lowercased plus the suffix.
     */
    private static String getEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542522_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Get class names array for navigation. Used for finding a parent activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with this activity and the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Loads a banner into the content ad container after the base class's delayed-load step;
     * onCreate loads one into the same container as well.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wires the controls, restores saved state, then chooses where the playlist comes from.
     * Services are bound only in onStart, so audioService is still null throughout this method and
     * any auto-play is left to the connection callback or refreshAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542522_activity_title);

        // Replaces the stub with the music controls layout; setInflatedId(NO_ID) leaves the
        // inflated root with the id its own layout gives it rather than one assigned through the
        // stub. If inflation returns null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get a reference to the play button
        if (playButton == null) {
            // Looked up only if still null; updatePlayPauseButtons repeats the same lazy lookup,
            // so either place can fill the field.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Get a reference to the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        findViewById(R.id.stop).setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The list must exist in the layout: recyclerView is used without null checks here and in
        // several handlers below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ActivityStringHelper.getAppNameResId(this);
        }

        // Becomes true when a track-info request was in flight at save time; together with
        // showingTrackInfo it forces a zero max age when loading the playlist below.
        boolean checkingForUpdates = false;
        boolean haveRecreation = savedInstanceState != null;
        // Reads back what onSaveInstanceState wrote, so the keys must match those used there,
        // including the LastBad7Html spelling. Missing strings come back null, and a saved status
        // text is put into the title view at once.
        if (haveRecreation) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                checkingForUpdates = true;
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
            // Default is false
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start; after recreation the saved state
        // governs and the intent's track is not played again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If the playlist manager is already loading or expanding, no new request is sent and the
        // screen waits for its broadcast; otherwise it either asks for a load or builds the
        // playlist synchronously from the resource arrays.
        autoPlayOnConnect = false;
        if (Audio542522_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist manager is already busy
            if (!haveRecreation) {
                // On a fresh start the expandable check fills both flags through one chained
                // assignment; on recreation the saved flags are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio542522_track_types, R.array.Audio542522_track_files);
            }
            // A load in progress shows no spinner; only an expansion does.
            if (Audio542522_PlaylistManager.isExpanding(this)) {
                // Only show the busy indicator if the expand is in progress
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio542522_track_types, R.array.Audio542522_track_files);
            if (playlistExpandable) {
                // Can only show this for raw playlists
                needRefreshAction = true;
                // 86400000 ms is 24 h (24 × 60 × 60 × 1000); zero is used while the info dialog or
                // a track-info lookup is being restored. The value travels to the playlist manager
                // as the MAX_AGE_MILLISECS extra.
                long minAge = showingTrackInfo || checkingForUpdates ? 0 : 86400000;    // 24 hours
                loadPlaylist(minAge);
            } else {
                // Build the playlist from the static arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key, source, modes and class-name id are set in expandPlaylist, so both
                // paths describe the playlist alike.
                expander.key = "Audio542522/playlist_3";
                expander = expander.withTracks(this,
                        R.array.Audio542522_track_files,
                        R.array.Audio542522_track_titles,
                        R.array.Audio542522_track_descriptions,
                        R.array.Audio542522_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                // The built playlist is shown at once; since no service is bound yet,
                // refreshAdapter only installs the adapter and restores the scroll position here.
                playlist = expander.build();
                // Populate the adapter immediately
                refreshAdapter();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad banner at the bottom
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a supplied color.
        applyThemeColors(-1);
    }

    /**
     * Display rotation read in onCreate, or -1 when no default display was returned.
     */
    private int displayRotation = -1;

    /**
     * Builds the two managed dialogs: id 2 is the track-info view and id 3 an indeterminate
     * progress dialog shown while metadata is gathered. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
            // fields and scroll view. OK and cancel both clear showingTrackInfo so a later
            // recreation does not reopen the dialog.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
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
                        })
                        .create();
            }
            break;
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog calls cancel(true) on the running metadata task
                // and drops the pending item; removeDialog discards the dialog so the next
                // showDialog(3) builds and prepares a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (metadataTask != null) {
                            // Stop the task where it is by force if necessary
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Runs before each display of a managed dialog. For id 2 it copies the stored track-info
     * strings into the view; for id 3 it starts the metadata task for pendingTrackItem, so showing
     * dialog 3 is what triggers the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The artist, album, year, station-info and description sections below all follow
                // one rule: a null or empty value hides its heading, divider and text, otherwise
                // all three are shown with the text filled in. A missing title shows the no-title
                // string instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the text has been laid
                            // out; before layout the content has no height to scroll into.
                            // trackInfoScrollY is 0 for a fresh dialog and the saved offset after
                            // recreation.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the previous scroll position
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case 3:
                // Without a pending item there is nothing to look up, so an error task is posted
                // instead.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // Live sources query the stream URI unless it equals the last URI recorded as
                    // bad, in which case the dialog opens at once with empty station info. Other
                    // items read metadata from an asset descriptor or from a file path.
                    if (item.source.isLive()) {
                        if (hasChangedHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.ResultListener callback = new TrackMetadataListener(this, item);
                            TrackInfoLoader loader = new TrackInfoLoader(callback);
                            metadataTask = loader;
                            loader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);

                        // Asset paths are relative to the playlist's folder when it has a
                        // non-empty one: folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException for a missing asset or one stored
                                // compressed; the catch then clears the task and pending item and
                                // posts ShowTrackDetailsTask for the item instead.
                                final AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackDetailsTask(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Share is forced into the toolbar with its own icon when shareAsAction is set, otherwise
     * removed. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens; any
     * shuffle mode other than SEQUENTIAL checks the on entry, and the repeat entry defaults to
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentSubItem;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                currentSubItem = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (currentSubItem != null) {
                    currentSubItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                currentSubItem = subMenu.findItem(itemId);
                if (currentSubItem != null) {
                    currentSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // With a service track, the text is its now-playing title in the listening_to format
            // (skipped if empty or equal to the no-track string), followed by the URI for a remote
            // item. Otherwise the local current item is used. If both leave the text empty, the
            // app name is shared.
            case R.id.share: {
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string
                            .no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += item1.uri;
                    }
                } else {
                    // Share the current track if any, else the fallback name
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        s = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, ActivityStringHelper.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
                handled = true;
                break;
            }
            // The scroll position is saved before the manager rebuilds the list, so refreshAdapter
            // can scroll back once the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items leave handled false, so after the mode changes they are also
            // passed to the superclass handler.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat items count as handled only when a playlist exists; with none, the mode stays
            // as it is and the item goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Stop goes to the service as an intent; the item counts as handled even when no
            // service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the local and the service playlist, updates the button tint, stores the
     * mode name under PLAYLIST_MODE and shows the optional message; a null or empty message shows
     * no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
            // Shuffle the service playlist unless it holds the same tracks as ours
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the very same playlist object, shuffling ours has already
                // reordered it and hasSameOrder is true, so it is not shuffled a second time; a
                // separate list is shuffled on its own.
                boolean differ = true;
                if (playlist != null) {
                    differ = !servicePlaylist.hasSameOrder(playlist);
                }
                if (differ) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously on the UI thread; getShuffleMode reads this key first, so
        // the stored name overrides the playlist's own field on the next lookup.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat reaches the service through its setter instead of by editing its playlist; the name
     * is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Active shuffle is shown by tint alone: SHUFFLE keeps the current drawable and uses
     * accentColor, while SEQUENTIAL restores the shuffle icon with iconTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int v = iconTint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    v = iconTint;
                    break;
                case SHUFFLE:
                    v = accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(v, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon. The
     * final setColorFilter decides the tint shown: iconTint for OFF, accentColor for the other
     * two.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int v = iconTint;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    v = iconTint;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    v = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    int tempColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(tempColor);
                    v = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(v, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermissionAndSet and equal the context-menu
     * groups for ringtone, notification and alarm; they map to sound types 1, 2 and 4. Example: a
     * granted alarm request (code 3) calls setAsRingtone(position, 4). A denial or an empty result
     * does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, 4);
                }
                break;
            default: {
                // Let superclasses use their own codes.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The parked request is cleared after any result, including codes handed to the
        // superclass.
        pendingRequestType = -1;
        pendingPermissionType = -1;
    }

    /**
     * One Toast is reused, so a quick series of mode changes replaces the message instead of
     * queuing several toasts.
     */
    private void showToast(String s) {
        if (s == null || s.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(s);
            this.toast.show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Chooses accentColor and iconTint, then tints the transport buttons, title and time labels
     * with the accent and the shuffle and repeat indicators with the inactive tint. -1 means no
     * color was supplied, so opaque white, which is also -1 as an int, cannot be passed as an
     * explicit color.
     */
    private void applyThemeColors(int statusBarColor) {
        // Without a given color, take the accent color from the toolbar theme
        if (statusBarColor == -1) {
            // If the toolbar theme attribute is not set, resId is 0 and accentColor keeps its
            // previous value.
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                statusBarColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, resId));
                this.accentColor = statusBarColor;
            }
        } else {
            this.accentColor = statusBarColor;
        }
        // iconTint falls back to the accent when no toolbar theme resolves; otherwise the theme
        // computes an inactive variant of the accent.
        this.iconTint = this.accentColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, resId), this.accentColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
    }

    /**
     * Stores the text in statusText, which onSaveInstanceState persists and updateControls
     * compares with the no-track string to decide whether to reload the title from the service.
     */
    private void setTrackTitle(String timeText) {
        statusText = timeText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(timeText);
        }
    }

    /**
     * Removes the progress view from the refresh item and cancels any start still waiting for the
     * menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    private void startRefreshAnimation() {
        // Without the menu item yet, start once the options menu is created
        refreshAnimating = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            // Clearing the flag after attaching means refreshAnimating stays true only while a
            // start is waiting for the menu item.
            refreshAnimating = false;
        }
    }

    /**
     * Entries carry the list position as the item id and the action as the group id. Groups 1 to 3
     * (ringtone, notification, alarm) need write-settings access and then storage access; the
     * other groups act on the item at that position. Unknown groups and an id of -1 go to the
     * superclass; every listed group is reported handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        int group = item.getGroupId();
        if (position != -1) {
            switch (group) {
                // Without write-settings access the group and position are parked and the user is
                // sent to the system settings screen; onActivityResult resumes the chain.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(group, position);
                        } else {
                            requestWriteSettingsPermission(group, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(group, position);
                        } else {
                            requestWriteSettingsPermission(group, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(group, position);
                        } else {
                            requestWriteSettingsPermission(group, position);
                        }
                    }
                    break;
                // Sharing one row uses buildNowPlayingText, falling back to the app name; an
                // invalid position or a missing playlist shows an error toast instead.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        AudioItem item2 = null;
                        if (playlist != null) {
                            item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String s = buildNowPlayingText(item2);
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, ActivityStringHelper
                                            .getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the row's item and shows the progress dialog; onPrepareDialog for id 3
                // then starts the metadata lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download, then play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Only downloadable, non-live items qualify. A PendingIntent that starts
                        // AudioService with PLAY for this position and playlist is built, carrying
                        // inside it a second PendingIntent for the playlist manager's load, and it
                        // is handed to the cache service with autoplay set, directly or through a
                        // DOWNLOAD intent when the cache service is not bound.
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.source.isLive()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator so it
                            // is not matched with an earlier one built from an equal intent; with
                            // flags 0 an existing match would be returned unchanged.
                            int requestCode = IdGenerator.next();
                            Playlist selectedPlaylist = playlist;
                            Intent secondIntent = new Intent("com.brirenex.laguikon.audio.action.PLAY",
                                    null, this, AudioService.class);
                            secondIntent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX",
                                    position);
                            secondIntent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                            if (selectedPlaylist != null) {
                                secondIntent.putExtra("com.brirenex.laguikon.extra.PLAYLIST_ID",
                                        selectedPlaylist.id);
                            }
                            secondIntent.putExtra("com.brirenex.laguikon.extra" +
                                    ".PLAYLIST_MANAGER_PREFIX", Audio542522_PlaylistManager.getPrefix());
                            String title = selectedItem.title;
                            if (title != null && !title.isEmpty()) {
                                secondIntent.putExtra("com.brirenex.laguikon.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio542522_PlaylistManager.createLoadIntent(this,
                                    "Audio542522_playlist.json");
                            secondIntent.putExtra("com.brirenex.laguikon.extra" +
                                    ".PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode, secondIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService == null) {
                                    Intent fallbackIntent = new Intent(
                                            "com.brirenex.laguikon.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    fallbackIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", selectedItem.uri);
                                    fallbackIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", true);
                                    fallbackIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(fallbackIntent);
                                } else {
                                    audioCacheService.downloadItem(selectedItem.uri,
                                            false, true, pendingIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string
                                        .error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Request download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.source.isLive()) {
                            // Queues a download without autoplay; when the cache service is not
                            // bound the request goes out as a DOWNLOAD intent that starts it.
                            if (audioCacheService == null) {
                                Intent fallbackIntent = new Intent(
                                        "com.brirenex.laguikon.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                fallbackIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", selectedItem.uri);
                                fallbackIntent.putExtra("com.brirenex.laguikon.extra.AUTOPLAY", false);
                                startService(fallbackIntent);
                            } else {
                                audioCacheService.requestDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs a bound cache service; without one the selection is
                        // ignored.
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play track
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when this screen's playlist is the service's and the
                // position is playable; startIndex and autoStart are reset before the intent is
                // sent.
                case 16:
                    // Pause track
                    if (audioService != null && playlist != null) {
                        boolean handled = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.canPlayAt(position);
                        if (handled) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop track
                    if (audioService != null && playlist != null) {
                        boolean handled = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.canPlayAt(position);
                        if (handled) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Reset track
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        // Rewinds the service only when it is on this playlist; with a bound cache
                        // service the saved progress for the row's URI is zeroed in either case,
                        // and the list is redrawn only when something was reset.
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.canPlayAt(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            handled = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound cache service, or through a DELETE intent that starts
                // it.
                case 19:
                    // Delete item from cache
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                Intent fallbackIntent = new Intent(
                                        "com.brirenex.laguikon.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                fallbackIntent.putExtra("com.brirenex.laguikon.extra.FROM_URI", selectedItem.uri);
                                startService(fallbackIntent);
                            } else {
                                audioCacheService.deleteItem(selectedItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Shuffle and repeat modes are stored in this named private preferences file, separate from
     * the getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brirenex.laguikon.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The dialog work is posted to the handler, which was created on the main thread along with
     * the activity, so it runs there whichever thread calls this method.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing the task and pending item first keeps a later onSaveInstanceState from saving a
        // finished request.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastPart = "";
                    // An identity comparison with the shared empty value separates live results
                    // from the no-info case. With info, the stream's current song follows two line
                    // separators, so title "Station" and song "S" give "Station\n\nS", and the
                    // status, listener, peak, maximum and bitrate lines form the station text.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += sep + sep + info.getSongTitle();
                        }

                        shoutcastPart += getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastPart += sep + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcastPart += sep + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        shoutcastPart += sep + getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        shoutcastPart += sep + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastPart;
                    // Artist, album and year are blanked, so dialog 2 hides those sections when
                    // prepared; the scroll offset starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Parks the menu group and row position, then asks for confirmation; OK opens the system
     * write-settings screen with request code 50, while cancel or dismissal clears the parked
     * values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int pendingId) {
        pendingRequestType = requestCode;
        pendingPermissionType = pendingId;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen directly at this app's toggle.
                        intent.setData(Uri.parse("package:com.brirenex.laguikon"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingPermissionType = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingPermissionType = -1;
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    /**
     * Resumes after the write-settings screen: if access is now granted and a request is parked,
     * the storage step follows; otherwise the parked request is dropped. Every code is still
     * passed to the superclass afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingPermissionType != -1) {
                        requestStoragePermissionAndSet(pendingRequestType, pendingPermissionType);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingPermissionType = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of the chain. It parks the request, then either asks for WRITE_EXTERNAL_STORAGE,
     * after a rationale dialog if the system suggests one, using the group as request code, or,
     * when already granted, sets the sound directly. Group 3 maps to type 4, the alarm; unknown
     * groups do nothing.
     */
    private void requestStoragePermissionAndSet(final int type, final int itemNo) {
        pendingRequestType = type;
        pendingPermissionType = itemNo;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio542522.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingPermissionType = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingPermissionType = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            } else {
                // Just request the permissions now.
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted.
            switch (type) {
                case 1:
                    setAsRingtone(itemNo, 1);
                    break;
                case 2:
                    setAsRingtone(itemNo, 2);
                    break;
                case 3:
                    setAsRingtone(itemNo, 4);
                    break;
            }
            pendingRequestType = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * pendingRequestType holds the menu group (1 to 3) and pendingPermissionType the list position
     * of a parked sound request; -1 in either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingPermissionType = -1;

    /**
     * Used by both permission steps; the same listener serves OK and cancel and tells them apart
     * by the button constant.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener
            listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder
                (this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Determine if a URI differs from the last one recorded as a bad response.
     *
     * @param html URI to check
     * @return True if the URI is non-null and differs, false if not
     */
    private boolean hasChangedHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound and the path it maps the name to exists on disk;
     * null or empty names count as not cached.
     */
    private boolean isCachedOnDisk(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Brings the service playlist in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded or expanded playlist to the service without losing its place. If
        // the service's list neither matches our current playlist nor isSameAs the new one, the
        // service keeps its own. Otherwise the current index is carried over, or found again by
        // searching the new list for the service's current item by object and then by URI, and the
        // playback state is copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item actually
                    // playing. Example: if the service sits on index 4 but the new list holds that
                    // item at 2, index 2 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // Try to find the current item in the new list
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, in which case the new one is
            // simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads the player type, binds both services, registers the three local receivers and
     * refreshes the controls; each step is guarded by its flag or field so a second onStart
     * without onStop neither binds nor registers twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (!serviceBound && !serviceBindRequested) {
            // The START action with player type 0 serves as the bind intent; BIND_AUTO_CREATE
            // creates the service if needed, and the connection callback later fills audioService.
            serviceBindRequested = true;
            Intent intent = new Intent("com.brirenex.laguikon.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Do not create a second receiver
        if (audioServiceReceiver == null) {
            // The receivers go through LocalBroadcastManager, so only broadcasts sent inside this
            // app reach them; onStop unregisters and nulls all three.
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.laguikon.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.laguikon.Audio542522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.laguikon.Audio542522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.laguikon.Audio542522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.laguikon.Audio542522.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // On a first start this runs before the service connects, so it shows the idle state;
        // onServiceConnected calls it again.
        updateControls();
    }

    /**
     * Two modes: with no service or one playing another playlist, the bar is disabled and the
     * times, title and buttons reset to the idle state; otherwise the bar's maximum becomes the
     * track duration, position and times are filled in and polling restarts while playing. The
     * seek listener is replaced on each call.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            String s = "0:00";
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText(s);
                setTotalTimeText(s);
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();       // Force re-display of titles
                }
            } else {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    this.seekBar.setMax(max);
                    // The title is reloaded from the service only when the view was never looked
                    // up or still shows nothing or the no-track text, so a title set by a
                    // broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        String temp = audioService.getNowPlayingText();
                        setTrackTitle(temp);
                    }
                    // Positions and durations are formatted by TimeFormatter; -1 from the service
                    // shows 0:00.
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        this.seekBar.setProgress(seekPos);
                        s = TimeFormatter.format(seekPos);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTimeText(s);
                    s = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        s = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(s);
                    // Restarts the one-second progress loop, which ends by itself once isPlaying
                    // turns false.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this screen's playlist; setProgress
                        // calls from polling and broadcasts report fromUser false and do not seek
                        // back.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. The argument is sent as
     * the MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(long minimumAgeMilliSec) {
        // Load the saved playlist on the playlist manager's thread
        Intent intent = new Intent("com.brirenex.laguikon.Audio542522.PlaylistManager.action.LOAD", null,
                this, Audio542522_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542522_playlist.json");
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumAgeMilliSec);
        startService(intent);
    }

    /**
     * The playlist is passed through the manager's static current-playlist slot, which must be
     * filled before the SAVE intent is sent.
     */
    private void savePlaylist() {
        // Save the playlist on the playlist manager's thread
        Intent intent = new Intent("com.brirenex.laguikon.Audio542522.PlaylistManager.action.SAVE",
                null, this, Audio542522_PlaylistManager.class);
        intent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542522_playlist.json");
        Audio542522_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes a playlist built without the track arrays, with the usual key, source, modes and
     * id, in the manager's slot, then sends the resource array ids so the manager can fill it,
     * save it afterwards and broadcast PLAYLIST_EXPANDED. The toolbar spinner runs until that
     * broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // Expand the raw playlist
        Intent alarmIntent = new Intent("com.brirenex.laguikon.Audio542522.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio542522_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio542522/playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio542522_PlaylistManager.setCurrentPlaylist(expander.build());
        alarmIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio542522_track_files);
        alarmIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio542522_track_titles);
        alarmIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio542522_track_descriptions);
        alarmIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio542522_track_types);
        alarmIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.FILENAME", "Audio542522_playlist.json");
        alarmIntent.putExtra("com.brirenex.laguikon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(alarmIntent);
        // Show a progress indicator in the action bar
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * saved scroll position. With a bound service it also consumes a pending auto-play: the track
     * starts only if the service is stopped, or paused on a different playlist, so a session
     * already paused on this list is not restarted.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio542522));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested track or the auto-play flag there is nothing to start.
                if (!autoPlayOnConnect) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            autoPlayOnConnect = false;
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, as with an empty list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Reads the stored name with SEQUENTIAL as default, so the result is null only when no
     * preferences object is returned; a stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Use the saved shuffle mode, else the playlist's or the service's, default "SEQUENTIAL".
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        // Because the stored lookup supplies a default name, the playlist and service fallbacks
        // apply only when getPrefs returns null.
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
     * Applies the playlist manager's results. A loaded or expanded playlist replaces ours, keeps
     * the saved modes, is synced to the service and redrawn, and a loaded one is saved again; a
     * failed load triggers an expansion; only an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.brirenex.laguikon.Audio542522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(id)) {
                // forceRetrieve must be computed before playlist is replaced: it is true when the
                // service has no playlist or holds one equal to our old list, and then the service
                // is handed the new list outright. It can only become true when audioService was
                // non-null at the check.
                boolean forceRetrieve = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        forceRetrieve = servicePlaylist.isSameAs(playlist);
                    } else {
                        forceRetrieve = true;
                    }
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loaded = Audio542522_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (forceRetrieve) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // Restarts the blinking time label when the service sits paused on this
                    // playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.brirenex.laguikon.Audio542522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(id)) {
                // No saved playlist could be used, so the raw playlist is expanded from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.brirenex.laguikon.Audio542522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(id)) {
                boolean forceRetrieve = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        forceRetrieve = servicePlaylist.isSameAs(playlist);
                    } else {
                        forceRetrieve = true;
                    }
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist expanded = Audio542522_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (forceRetrieve) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager published no playlist.
                stopRefreshAnimation();
            } else if ("com.brirenex.laguikon.Audio542522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(id)) {
            } else if ("com.brirenex.laguikon.Audio542522.PlaylistManager.broadcast.ERROR".equals(id)) {
                String newStatus = intent.getStringExtra("com.brirenex.laguikon.PlaylistManager.extra.STATUS");
                if (newStatus != null) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws for any
                    // other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(newStatus);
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

    // A receiver for the audio service broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless this screen's playlist is the one in the service,
            // so another playlist's playback leaves these controls alone. State changes drive the
            // buttons, blinking and list; the other actions update the position, the title or show
            // an error message.
            String id = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.brirenex.laguikon.broadcast.STATE_CHANGED".equals(id)) {
                    String playerState = intent.getStringExtra("com.brirenex.laguikon.extra.STATE");
                    intent.getIntExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; a missing or unknown
                    // value makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(playerState)) {
                        // Preparing already shows the pause button and resets the bar and time to
                        // zero before playback starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused keeps the last position on screen and makes it blink; a later
                        // Preparing, Playing or Stopped stops the blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is cleared on stop, unless it shows the no-track text,
                            // which stays visible.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so their play indicators follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.brirenex.laguikon.broadcast.POSITION_CHANGED".equals(id)) {
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.brirenex.laguikon.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.brirenex.laguikon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(id)) {
                    // Empty text becomes the no-track string. While the service is stopped any
                    // other text is replaced by an empty title, as in the Stopped case, unless the
                    // title currently shows the no-track string, in which case the new text is
                    // shown.
                    String text = intent.getStringExtra("com.brirenex.laguikon.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Keep the title cleared while stopped
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.brirenex.laguikon.broadcast.TRACK_CHANGED".equals(id)) {

                } else if ("com.brirenex.laguikon.broadcast.ERROR".equals(id)) {
                    String errorMsg = intent.getStringExtra("com.brirenex.laguikon.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * The pause button shows only while playing and while the service plays this screen's
     * playlist; in every other case the play button shows. Buttons are looked up lazily if
     * onCreate did not find them.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean playingSameList = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingSameList) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingSameList) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Central test for the controls and receivers: true only with a bound service whose playlist
     * isSameAs ours.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Acts only once the time view has been looked up, then leaves the label visible so a stop
     * during an off phase does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getAction();
            if (!"com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET".equals(id)) {
                "com.brirenex.laguikon.SetRingtoneService.ERROR".equals(id);
            }
        }
    }

    /**
     * Moves the local current index first, so the list cursor changes even without a bound service
     * or a row at that position. With both, it hands the playlist to the service and sends PLAY
     * with the index; if the service is not bound, the same intent is also used to bind.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX", i);
        startService(intent);

        // Clearing the cached title view makes updateControls look it up again and, because it was
        // null, reload the title from the service.
        trackTitleView = null;
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            // Show the updated status
            updateControls();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            // Play hands the local playlist to the service and starts at its current index, or 0
            // without a playlist; it does nothing before the service is bound.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.brirenex.laguikon.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brirenex.laguikon.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // When this playlist is the service's, previous and next go to the service; otherwise
            // only the local cursor moves and the rows are redrawn, so the choice applies to the
            // next play.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Toggles between the two modes with a toast naming the new one.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycle off, one track, all tracks
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Example: from OFF a tap gives ONE_TRACK, a second ALL_TRACKS and a third OFF
                // again, each with its own toast.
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
                }
                break;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Use the saved repeat mode, else the playlist's or the service's, default "off".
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

    /**
     * Builds the long-press menu for one row: every entry's item id is the row position and its
     * group is the action code read back in onContextItemSelected (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share). Invalid positions get no entries, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Final step of the sound-setting chain, with type 1 for ringtone, 2 for notification or 4 for
     * alarm. It needs mounted external storage and a valid non-live item, and a ringtone also
     * needs telephony; the work goes to SetRingtoneService with the item, the playlist folder and
     * the type.
     */
    private void setAsRingtone(int position, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            boolean hasPlaylist = playlist != null;
            if (hasPlaylist) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
            }
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || type != 1) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brirenex.laguikon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brirenex.laguikon.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                if (!hasPlaylist) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Maps a sound type to its display name for the error toasts; any value other than 1, 2 or 4
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String str;
        switch (type) {
            case 1:
                str = getString(R.string.ringtone);
                break;
            case 2:
                str = getString(R.string.notification_sound);
                break;
            case 4:
                str = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return str;
    }

    /**
     * External storage counts as usable only in the MEDIA_MOUNTED state; read-only and removed
     * states fail.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text: the title, then in parentheses whichever of artist, album and year are
     * non-empty, comma-separated, then the URI for a remote item, all wrapped in the listening_to
     * format. Example: title T, artist A, year Y and no album give "T (A, Y)". Without a title the
     * URI alone is used, and a null item wraps an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String temp = item.title;
            if (temp != null && temp.length() > 0) {
                nowPlayingText = temp;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // No title, fall back to the URI
                temp = item.uri;
                if (temp != null && temp.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Saves the list position whenever the screen leaves the foreground, so restoreListPosition
     * can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Coming back from the stopped state, an expandable playlist refreshes the ad and catches up
     * with the manager: an EXPANDED status runs the expansion again, a SAVED one reloads with a 24
     * h (86400000 ms) max age, and other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio542522_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long minAge = 86400000;    // 24 hours
                loadPlaylist(minAge);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The activity is about to be destroyed and recreated
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the scroll offset is stored only while the info dialog
     * is showing, otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View myFragmentView = trackInfoView.findViewById(R.id.scrollview);
            if (myFragmentView != null) {
                // Get the scroll position so we can restore it later
                trackInfoScrollY = myFragmentView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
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
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop only when it is expandable and no save or expansion is
        // already running in the manager.
        if (playlistExpandable && !Audio542522_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Tears down what onStart set up: cancels the cache sync, unbinds both services and
        // unregisters the receivers, resetting the flags so onStart can redo it all.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the lazy lookups run again on the next start; audioService
        // stays set, while the reset bind flags make onStart bind again.
        trackTitleView = null;
        seekBar = null;
        // Blinking restarts from onServiceConnected when the service rebinds while paused.
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata lookup and clears the service reference before the base teardown; the
     * blink timer is stopped so its runnable no longer touches the label.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * A tapped row plays directly; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Receives a toolbar palette color and a status-bar color from the base class; a profile color
     * of -1 leaves the controls background alone, and statusBarColor goes to applyThemeColors,
     * where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int profileColor, int statusBarColor) {
        if (profileColor != -1) {
            this.toolbarSwatch = profileColor;
            // Use the swatch as the music controls background
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }

        }
        applyThemeColors(statusBarColor);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's per-item records with the playlist and current playback in
     * the background. It reads activity fields from the worker thread and returns whether any
     * record changed, so onPostExecute knows to redraw; the loops stop early once the task is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            if (playlist != null && audioCacheService != null) {
                boolean cleanupEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownload();
                // With a bound audio service playback is taken into account; the else branch only
                // checks pins and downloads.
                if (audioService != null) {
                    boolean isTracking = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used so no entry
                    // counts as current.
                    AudioItem streamItem = isTracking ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Whether this item is the one the service is on
                            boolean isCurrent = AudioItem.areSame(item, streamItem);
                            if (audioCacheService.isItemInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A pinned entry is unpinned when caching is off or its file no
                                // longer exists on disk.
                                if (cacheItem.pinned) {
                                    boolean canUseCache = cleanupEnabled
                                            && isCachedOnDisk(cacheItem.filename);
                                    if (!canUseCache) {
                                        audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else {
                                    // An unpinned downloaded entry is pinned when caching is on
                                    // and the file exists, otherwise reset to NONE; either way it
                                    // counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean canUseCache = cleanupEnabled
                                                && isCachedOnDisk(cacheItem.filename);
                                        if (canUseCache) {
                                            audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are requested again when auto-download is on, but
                                // only downloadable, non-live ones. Items marked playing or
                                // streaming that are not the service's current track are set to
                                // STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        audioCacheService.requestDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isTracking || !isCurrent) {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; any other service state leaves
                            // the record as it is.
                            if (isTracking && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and download rules run; items missing
                    // from the cache are skipped.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (!audioCacheService.isItemInCache(uri)) {
                                continue;
                            }
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                boolean canUseCache = cleanupEnabled
                                        && isCachedOnDisk(cacheItem.filename);
                                if (!canUseCache) {
                                    audioCacheService.setItemFlag(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean canUseCache = cleanupEnabled
                                        && isCachedOnDisk(cacheItem.filename);
                                if (canUseCache) {
                                    audioCacheService.setItemFlag(uri, true);
                                } else {
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only when something changed and the task was not cancelled.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
