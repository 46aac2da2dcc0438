/*
 * Runs once for every screen class listed in the launcher's home_screens array. Each screen is
 * opened from the launcher through ScreenDriver and its jobs are driven as a user would: play,
 * shuffle and repeat, track info dialogs, setting a ringtone, sharing, refreshing the feed, and
 * downloading, deleting and cancelling an episode. Results are checked on AudioService, the views,
 * toasts, recorded broadcasts and files. Each test gets a fresh driver serving a one-episode feed,
 * and close() stops it.
 */
package com.brirenex.laguikon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import com.brirenex.laguikon.stubs.StreamServer;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Every audio screen the launcher lists, opened from the launcher, each of its jobs driven as a user. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
  /**
   * The enclosure URL that feed() gives its first episode.
   */
  private static final String EPISODE = "http://127.0.0.1:47321/e1.wav";
  private final String name;
  /**
   * Position of the screen both in home_screens and in home_titles; open() uses it to index both
   * arrays.
   */
  private final int index;
  private String title;
  private ScreenDriver driver;
  private Activity screen;
  private AudioService audio;

  public ScreenTest(String name, int index) {
    this.name = name;
    this.index = index;
  }

  /** The screens of the launcher's list (its resource array, read before the app runs). */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> screens() throws Exception {
    // Parameters are computed before Robolectric loads the app, so the values file is read from
    // the source tree, relative to the working directory.
    String values = new String(Files.readAllBytes(new File("src/main/res/values/screen.xml").toPath()), "UTF-8");
    // (?s) lets the dot cross line breaks, and the lazy group stops at the first closing tag.
    Matcher list = Pattern.compile("(?s)<string-array name=\"home_screens\">(.*?)</string-array>").matcher(values);
    // group(1) below throws IllegalStateException if no array was found.
    list.find();
    // \w+ captures the simple class name after the package prefix. Items that name another package
    // or a subpackage do not match.
    Matcher item = Pattern.compile("<item>com\\.brirenex\\.laguikon\\.(\\w+)</item>").matcher(list.group(1));
    List<Object[]> screens = new ArrayList<Object[]>();
    while (item.find()) screens.add(new Object[] { item.group(1), screens.size() });
    return screens;
  }

  private static byte[] feed(String... episodes) throws Exception {
    StringBuilder items = new StringBuilder();
    // Enclosures are numbered from 1: feed("Episode 1", "Episode 2") links /e1.wav and /e2.wav.
    for (int i = 1; i <= episodes.length; i++) {
      items.append("<item><title>").append(episodes[i - 1]).append("</title><enclosure url=\"http://127.0.0.1:47321/e")
          .append(i).append(".wav\" type=\"audio/wav\"/></item>");
    }
    return ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Local Podcast</title>" + items + "</channel></rss>").getBytes("UTF-8");
  }

  @Before
  public void open() throws Exception {
    // Only ringtone-set and cache-deleted broadcasts are recorded, as their last action segment.
    driver = new ScreenDriver("com.brirenex.laguikon.SetRingtoneService.RINGTONE_SET", "com.brirenex.laguikon.AudioCache.broadcast.DELETED");
    // Must be served before the screen opens, so its first feed read finds the episode.
    driver.pages.put("/podcast.xml", feed("Episode 1"));
    title = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.home_titles)[index];
    screen = open(index);
    audio = driver.service(AudioService.class);
  }

  /** Opens the launcher's screen at this index (the one open before is closed, as by going back). */
  private Activity open(int at) throws Exception {
    String[] titles = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.home_titles);
    return driver.open(Class.forName("com.brirenex.laguikon." + screens().get(at)[0]).asSubclass(Activity.class), titles[at]);
  }

  @After
  public void close() {
    driver.stop();
  }

  /** The service's state and the title the screen shows. */
  private String playing() {
    // For example "Playing Morning Tone". With no track the result is "Stopped " with a trailing
    // space.
    return audio.getState() + " " + text(R.id.track_title);
  }

  private String text(int id) {
    return ScreenDriver.text(screen.getWindow().getDecorView(), id);
  }

  private String shared() {
    // Consumes the next started activity, which must be a send.
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    return share.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void opensWithTitleAndRows() throws Exception {
    assertEquals(title, ((AppCompatActivity) screen).getSupportActionBar().getTitle());
    // Three tones, the live radio stream, and the feed's single episode.
    assertEquals(Arrays.asList("Morning Tone", "Noon Tone", "Evening Tone", "Local Radio", "Episode 1"), ScreenDriver.rows(screen));
    assertEquals("No track", text(R.id.track_title));
  }

  @Test
  public void playsPausesSkipsSeeksAndStops() throws Exception {
    driver.click(screen, R.id.play);
    assertEquals("Playing Morning Tone", playing());
    assertEquals("1:00", text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    driver.click(screen, R.id.next);
    assertEquals("Playing Noon Tone", playing());
    driver.click(screen, R.id.prev);
    assertEquals("Playing Morning Tone", playing());
    SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    // Calls the listener directly with fromUser true, as a drag to 30000 ms would.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
    driver.settle();
    // Integer division: 30000 ms is 30 s.
    assertEquals(30, audio.getPosition() / 1000);
    assertEquals("0:30", text(R.id.time_current));
    driver.click(screen, R.id.pause);
    assertEquals("Paused Morning Tone", playing());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    driver.click(screen, R.id.stop);
    assertEquals("Stopped ", playing());
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatFromButtonsAndMenu() throws Exception {
    driver.click(screen, R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    driver.click(screen, R.id.indicator_repeat);
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    // One press from the default mode gives ONE_TRACK, matching the toast.
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    driver.menuItem(screen, R.id.repeat_mode_all);
    driver.menuItem(screen, R.id.shuffle_mode_off);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    SharedPreferences kept = screen.getSharedPreferences("com.brirenex.laguikon.AudioActivity", 0);
    // Both modes are kept by name under these keys.
    assertEquals("SEQUENTIAL ALL_TRACKS", kept.getString("PLAYLIST_MODE", "") + " " + kept.getString("REPEAT_MODE", ""));
  }

  @Test
  public void showsTrackInfoOfAnAssetAndOfTheLiveStream() throws Exception {
    AssetFileDescriptor afd = screen.getAssets().openFd("track1.wav");
    // Built from the same descriptor, offset and length the player uses, so the metadata attaches
    // to the asset's data source.
    DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    afd.close();
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Band");
    // Picks the context-menu items of group 6 on row 0 (Morning Tone); the dialog must show its
    // title, artist and description.
    driver.contextItems(screen, 0, 6);
    View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    assertEquals("Morning Tone Sine Band A short low tone", ScreenDriver.text(info, R.id.title_text) + " "
        + ScreenDriver.text(info, R.id.artist_text) + " " + ScreenDriver.text(info, R.id.description_text));

    screen.removeDialog(2); // Robolectric's showDialog prepares a dialog only when it creates it
    // The expected dialog text shows "Max listeners: 10" and "Bitrate: 64", the two numbers passed
    // here.
    StreamServer server = new StreamServer(47322, new File("src/main/assets/track1.wav"), 10, 64).start();
    // The server is stopped even when the context item fails.
    try {
      driver.contextItems(screen, 3, 6);
    } finally {
      server.stop();
    }
    info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    assertEquals("Local Radio\n\ntrack1", ScreenDriver.text(info, R.id.title_text));
    assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 10\nBitrate: 64 kbit/s",
        ScreenDriver.text(info, R.id.shoutcast_text));
  }

  @Test
  public void trackInfoStillLoadingWhenTheDeviceTurnsShowsOnTheNewScreen() throws Exception {
    List<Runnable> reading = new ArrayList<Runnable>();
    // Queues AsyncTasks instead of running them, so the track info read is still pending when the
    // device turns.
    ShadowPausedAsyncTask.overrideExecutor(reading::add);
    driver.contextItems(screen, 0, 6);
    screen = driver.turn();
    screen.showDialog(3); // the system restores the saved progress dialog; Robolectric's dialogs are not saved
    // Runs a copy, because running the tasks may queue more.
    for (Runnable task : new ArrayList<Runnable>(reading)) task.run();
    driver.settle();
    assertEquals("Morning Tone", ScreenDriver.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
  }

  @Test
  public void setsATrackAsRingtone() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Picking group 1 on row 1 (Noon Tone) must produce exactly one RINGTONE_SET broadcast and a
    // toast naming the ringtone type.
    shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    driver.contextItems(screen, 1, 1);
    assertEquals(Arrays.asList("RINGTONE_SET"), driver.broadcasts);
    assertEquals("Noon Tone is now the ringtone", ShadowToast.getTextOfLatestToast());
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
  }

  @Test
  public void sharesATrackFromTheContextMenuAndThePlayingOneFromTheOptionsMenu() throws Exception {
    driver.contextItems(screen, 4, 4);
    // A shared list row carries its title and URL; the playing asset track is shared by title
    // only.
    assertEquals("Listening to Episode 1 " + EPISODE, shared());
    driver.click(screen, R.id.play);
    driver.menuItem(screen, R.id.share);
    assertEquals("Listening to Morning Tone", shared());
  }

  @Test
  public void refreshReadsTheFeedAgain() throws Exception {
    // Replaced before the refresh, so the re-read finds two episodes after the radio row.
    driver.pages.put("/podcast.xml", feed("Episode 1", "Episode 2"));
    driver.menuItem(screen, R.id.refresh);
    assertEquals(Arrays.asList("Local Radio", "Episode 1", "Episode 2"), ScreenDriver.rows(screen).subList(3, 6));
  }

  @Test
  public void downloadsAndPlaysThenDeletesAndCancels() throws Exception {
    InputStream in = screen.getAssets().open("track1.wav");
    // available() is used as the asset's full size, and readFully fills the buffer completely.
    byte[] track = new byte[in.available()];
    new DataInputStream(in).readFully(track);
    driver.pages.put("/e1.wav", track);
    AudioCacheService cache = driver.service(AudioCacheService.class);
    // Plays from another launcher screen first (the second if this is the first, otherwise the
    // first), then reopens this one.
    driver.click(open(index == 0 ? 1 : 0), R.id.play);
    screen = open(index);
    // Group 11 on the episode row downloads it. The cached file must hold every served byte, and
    // the player must play that file.
    driver.contextItems(screen, 4, 11);
    File file = new File(cache.getItemPath(EPISODE));
    assertEquals(track.length, file.length());
    assertEquals("Playing Episode 1", playing());
    assertEquals(DataSource.toDataSource(file.getPath()), source());
    // Group 19 deletes the cached file, which must produce exactly one DELETED broadcast.
    driver.contextItems(screen, 4, 19);
    assertEquals(Arrays.asList("DELETED"), driver.broadcasts);
    assertFalse(file.exists());
    // Group 12 and then group 13 in one long-press: the item ends CANCELLED with no file left.
    driver.contextItems(screen, 4, 12, 13);
    assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(EPISODE).state);
    assertFalse(file.exists());
    ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(4).performClick();
    driver.settle();
    assertEquals("Playing Episode 1", playing());
    // With nothing cached, a click on the row plays the episode straight from its URL.
    assertEquals(DataSource.toDataSource(EPISODE), source());
  }

  /** What the service's player plays. */
  private DataSource source() {
    // Reads the service's private "player" field by reflection.
    return shadowOf((MediaPlayer) ReflectionHelpers.getField(audio, "player")).getDataSource();
  }
}
