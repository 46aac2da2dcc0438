/*
 * Turns a millisecond count into a clock-style string for the playback controls.
 */
package com.brirenex.laguikon;

/** Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on. */
public final class TimeFormatter {
  private TimeFormatter() {
  }

  public static String format(int millis) {
    // Truncates to whole seconds; e.g. 3725999 ms gives 3725 s, shown as "1:02:05", while anything
    // under an hour shows at most "59:59".
    int seconds = millis / 1000;
    int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
    return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
  }
}
