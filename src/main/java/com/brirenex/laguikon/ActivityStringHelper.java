/*
 * Gives screens the app's name as a fallback. One method returns the app_name string id, and the
 * other resolves any string id through the Context.
 */
package com.brirenex.laguikon;

import android.content.Context;

/** The name a screen shares when it has no track to name: the app's name. */
public final class ActivityStringHelper {
  private ActivityStringHelper() {
  }

  public static int getAppNameResId(Context context) {
    return R.string.app_name;
  }

  public static String getAppName(Context context, int resId) {
    return context.getString(resId);
  }
}
