/*
 * Exercises AudioService under Robolectric by starting it with action intents and reading back its
 * state and the local broadcasts it sends. ShadowMediaPlayer is given fake durations per data
 * source: the three asset tracks last 1, 2 and 3 seconds, the live url 4 seconds, and one missing
 * file path fails to load. Each test sends intents and advances the main looper's virtual clock.
 * It then checks the recorded TRACK_CHANGED, STATE_CHANGED and other extras in order.
 */
package com.brirenex.laguikon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Job 2 and 3: AudioService driven by its intents, ShadowMediaPlayer as the decoder. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes for the service's action, broadcast and extra names; each call appends the bare
     * name.
     */
    private static final String A = "com.brirenex.laguikon.audio.action.";
    private static final String B = "com.brirenex.laguikon.broadcast.";
    private static final String X = "com.brirenex.laguikon.extra.";
    /**
     * Indexes 0 to 2 are files in the test assets; index 3 is a local url that only the shadow
     * player serves.
     */
    private static final String[] FILES = {"track1.wav", "track2.wav", "track3.wav", "http://127.0.0.1:47322/stream"};
    /**
     * Registered below to throw on load, for the unplayable-track case.
     */
    private static final String MISSING = "/nowhere/missing.wav";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects every broadcast in arrival order; extras() filters it.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void start() throws IOException {
        // Asset tracks are keyed by their offset in the package, so each gets its own duration.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        // Assets reach the player as an AssetFileDescriptor, so each entry is registered under the
        // same "asset@offset" key the transform produces, with durations of 1000, 2000 and 3000
        // ms.
        for (int i = 0; i < 3; i++) {
            AssetFileDescriptor afd = context.getAssets().openFd(FILES[i]);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()), new MediaInfo(1000 * (i + 1), 0));
            afd.close();
        }
        // The live url is set as a path rather than a descriptor, so it is registered by its
        // string.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES[3]), new MediaInfo(4000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(MISSING), new IOException("not found"));
        // The same names are passed for each of expand's three string arrays, and the fourth track
        // is typed live.
        playlist = build("test", FILES, "asset", "asset", "asset", "live");
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(B + a);
        }
        // Registered before the service is created, so its first broadcasts are caught too.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // Cleared so that the playlist-load case's getNextStartedService sees only what PLAY
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // its binding of the offline cache
        service = controller.get();
        service.setPlaylist(playlist);
    }

    private static Playlist build(String id, String[] files, String... types) {
        // Builds a playlist whose id and title are both the given id.
        return new Playlist.PlaylistExpander(id, id).expand(files, files, files, types).build();
    }

    private void send(String action, int index) {
        // Each command goes through onStartCommand, and the looper then runs the work it posted at
        // the current virtual time.
        controller.withIntent(new Intent(A + action).putExtra(X + "TRACK_INDEX", index)).startCommand(0, 1);
        idle(0);
    }

    private void idle(int millis) {
        // Advances the paused main looper's clock and runs anything that falls due, so playback
        // progress and track ends happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Plays to the end of the current track. */
    private void finishTrack() {
        // Advancing by the remaining time lets the shadow player reach completion, which sets off
        // the service's end-of-track handling.
        idle(service.getDuration() - service.getPosition());
    }

    private List<String> extras(String action, String extra) {
        List<String> list = new ArrayList<String>();
        for (Intent intent : received) {
            // String.valueOf makes nulls and enum values comparable as text, e.g. a PlaybackState
            // becomes "Playing".
            if ((B + action).equals(intent.getAction())) list.add(String.valueOf(intent.getExtras().get(X + extra)));
        }
        return list;
    }

    @Test
    public void playPauseResumeSeekAndStop() {
        // Track 1 is the one registered with 2000 ms.
        send("PLAY", 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2000, service.getDuration());
        assertEquals("[1]", extras("TRACK_CHANGED", "TRACK_INDEX").toString());
        assertEquals("[track2.wav]", extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        send("PAUSE", 0);
        idle(500);
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
        send("PLAY", 1);
        assertTrue(service.isPlaying());
        // PLAY of the current track while paused resumes it, so no second TRACK_CHANGED is sent.
        assertEquals("[1]", extras("TRACK_CHANGED", "TRACK_INDEX").toString());
        service.seekTo(1500);
        idle(0);
        // A seek by method call broadcasts the new position once.
        assertEquals("[1500]", extras("POSITION_CHANGED", "SEEK_POSITION").toString());
        send("STOP", 0);
        assertTrue(service.isStopped());
        // Preparing appears only once, because resuming goes straight from Paused to Playing.
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", extras("STATE_CHANGED", "STATE").toString());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void nextAndPreviousFollowTheShuffleMode() {
        send("PLAY", 0);
        send("NEXT", 0);
        send("NEXT", 0);
        send("PREVIOUS", 0);
        send("PREVIOUS", 0);
        send("PREVIOUS", 0);
        // Two NEXTs reach 2 and PREVIOUS steps back; at index 0 the third PREVIOUS sends no
        // TRACK_CHANGED, so six commands give five entries.
        assertEquals("[0, 1, 2, 1, 0]", extras("TRACK_CHANGED", "TRACK_INDEX").toString());
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Reorders the tracks once shuffle mode is on.
        playlist.shuffle();
        received.clear();
        // Starting from track 0, three NEXTs in shuffle mode must visit the other three tracks, so
        // with 0 added the set holds all four indexes.
        for (int i = 0; i < 3; i++) send("NEXT", 0);
        List<String> order = extras("TRACK_CHANGED", "TRACK_INDEX");
        Set<String> all = new HashSet<String>(order);
        all.add("0");
        assertEquals(4, all.size());
        // PREVIOUS walks back along the shuffled order, from the third visited track to the
        // second, and playback continues.
        send("PREVIOUS", 0);
        assertEquals(order.get(1), String.valueOf(playlist.getCurrentIndex()));
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // Track 2 lasts 3000 ms; at its end playback moves on to 3, and at the end of that last
        // track it stops, since there is no repeat.
        send("PLAY", 2);
        finishTrack();
        assertEquals(3, playlist.getCurrentIndex());
        finishTrack();
        assertTrue(service.isStopped());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, track 1 restarts at its end without the index changing, and the restart
        // sends TRACK_CHANGED for 1 again.
        send("PLAY", 1);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last track to 0, whose 1000 ms duration is checked below; the
        // full history is 2, 3, 1, 1, 3, 0.
        send("PLAY", 3);
        finishTrack();
        assertEquals("[2, 3, 1, 1, 3, 0]", extras("TRACK_CHANGED", "TRACK_INDEX").toString());
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void unplayableTrackGivesTheErrorBroadcast() {
        // A file-typed track at the path registered to throw, so preparing fails.
        service.setPlaylist(build("bad", new String[] {MISSING}, "file"));
        send("PLAY", 0);
        assertTrue(service.isStopped());
        // The message is "Unable to play " followed by the track's uri.
        assertEquals("[Unable to play " + MISSING + "]", extras("ERROR", "ERROR_MESSAGE").toString());
        assertFalse(service.hasTrack());
    }

    @Test
    public void playOfAnotherListLoadsItAndStartsWhenItArrives() {
        // The service fires this load intent through the PendingIntent when asked to play a list
        // it does not hold.
        Intent load = Audio542533_PlaylistManager.createLoadIntent(context, "Audio542533_playlist.json");
        // A PLAY whose playlist id differs from the current list makes the service start the load
        // and show the given title until the list arrives.
        Intent play = new Intent(A + "PLAY").putExtra(X + "TRACK_INDEX", 2).putExtra(X + "PLAYLIST_ID", "other")
                .putExtra(X + "TITLE", "Later").putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        // The service started is the one the pending load intent names.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("Later", service.getNowPlayingText());
        Playlist other = build("other", FILES, "asset", "asset", "asset", "live");
        // Delivering the loaded list starts the deferred play at the requested index 2.
        AudioService.onPlaylistLoaded(other);
        idle(0);
        assertTrue(service.isPlaying());
        assertEquals(other, service.getPlaylist());
        assertEquals(2, other.getCurrentIndex());
        // A list loaded later for the same id takes the place of the first.
        AudioService.onPlaylistLoaded(build("other", FILES, "asset", "asset", "asset", "live"));
        assertNotEquals(other, service.getPlaylist());
    }
}
