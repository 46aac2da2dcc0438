/*
 * Posts itself to a Handler every 500 ms while the running flag is set; stop clears the flag and
 * removes any post still pending.
 */
package com.brirenex.laguikon;

import android.os.Handler;

/** Runs a task every half second on the main thread between start() and stop(). */
public class BlinkTimer implements Runnable {
  private final Handler handler = new Handler();
  private final Runnable task;
  private boolean running;

  public BlinkTimer(Runnable task) {
    this.task = task;
  }

  public void start() {
    // Guard so a second start does not queue a second chain of posts.
    if (!running) {
      running = true;
      handler.postDelayed(this, 500L);
    }
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(this);
  }

  @Override
  public void run() {
    if (running) {
      task.run();
      handler.postDelayed(this, 500L);
    }
  }
}
