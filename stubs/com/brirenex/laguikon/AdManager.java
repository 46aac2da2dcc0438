package com.brirenex.laguikon;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the ad service, which is not rebuilt: it shows no ad and lets the screens run. */
public final class AdManager {
  private AdManager() {
  }

  /** Would load an ad into the screen's ad layout; shows none. */
  public static void loadAd(Activity activity, LinearLayout adLayout) {
  }

  /** Would reload the ad when the screen restarts; does nothing. */
  public static void refresh() {
  }
}
