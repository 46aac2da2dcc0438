/*
 * Starts a stream server on port 47322 that loops track1.wav, then brings the launcher activity up
 * under Robolectric with native graphics, prints its title and list items, checks that rows were
 * laid out and writes a PNG of the whole window. The server is stopped in a finally block, so a
 * failed check or a failed save still frees the port.
 */
package com.brirenex.laguikon;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import com.brirenex.laguikon.stubs.StreamServer;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the stand-in stream server (the live stream of the playlists) and the app's launcher
 * activity on the host, prints the launcher's list and saves a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    // The port is fixed rather than 0, so the printed url is the same on every run. If the port is
    // already taken, the constructor throws before the try and nothing needs stopping.
    StreamServer server = new StreamServer(47322, new File("src/main/assets/track1.wav"), 10, 64).start();
    System.out.println("Stream server: " + server.getStreamUrl());
    try {
      showLauncher();
    } finally {
      server.stop();
    }
  }

  private void showLauncher() throws Exception {
    HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
    ListView list = (ListView) home.findViewById(android.R.id.list);
    System.out.println("Launcher: " + home.getTitle());
    for (int i = 0; i < list.getCount(); i++) {
      System.out.println("  " + list.getItemAtPosition(i));
    }
    // getChildCount counts only rows actually laid out as views, unlike getCount, so this fails
    // when the adapter has items but the list drew none.
    assertTrue(list.getChildCount() > 0);
    save(home.getWindow().getDecorView(), "target/start.png");
  }

  static void save(View root, String file) throws Exception {
    // createBitmap throws on a zero width or height, so the view must already be measured and laid
    // out, which setupActivity has done.
    Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(b));
    try (FileOutputStream o = new FileOutputStream(file)) {
      // The quality argument of 100 has no effect for PNG, which is lossless.
      b.compress(Bitmap.CompressFormat.PNG, 100, o);
    }
    System.out.println("Saved " + file);
  }
}
