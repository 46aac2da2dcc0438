/*
 * Picks control colours from themes. It resolves a colour attribute or a style reference in the
 * current theme and reads a style's colorPrimary. It then derives a readable text colour and a
 * faded inactive colour from a background.
 */
package com.brirenex.laguikon;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/** Colours of the screen's theme and of its toolbar theme, for the playback controls. */
public final class ThemeUtils {
  private ThemeUtils() {
  }

  /** The colour a theme attribute (such as colorPrimary) holds. */
  public static int getAttrColor(Context context, int attr) {
    TypedArray a = context.obtainStyledAttributes(new int[] { attr });
    // Gives 0 (transparent) when the theme leaves the attribute unset; the TypedArray is pooled,
    // so it must be recycled.
    int color = a.getColor(0, 0);
    a.recycle();
    return color;
  }

  /** The style resource a theme attribute (such as toolbar_theme) names; 0 if none. */
  public static int resolveAttr(Context context, int attr) {
    TypedValue value = new TypedValue();
    // resolveRefs true follows references down to the final resource; resourceId is 0 if the
    // attribute holds a plain value rather than a resource.
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  /** The background colour (colorPrimary) of a style such as the toolbar theme. */
  public static int getThemeById(Context context, int styleRes) {
    TypedArray a = context.obtainStyledAttributes(styleRes, new int[] { R.attr.colorPrimary });
    // A style without colorPrimary falls back to the current theme's colorPrimary.
    int color = a.getColor(0, getAttrColor(context, R.attr.colorPrimary));
    a.recycle();
    return color;
  }

  /** Black or white, whichever reads on the given background. */
  public static int getTextColor(int background) {
    // Luminance above 0.5 counts as a light background: white (1.0) gets black text, while mid
    // grey 0x808080 (about 0.22) gets white.
    return ColorUtils.calculateLuminance(background) > 0.5 ? 0xFF000000 : 0xFFFFFFFF;
  }

  /** The active colour half faded into the background, for controls that are off. */
  public static int getInactiveColor(int background, int active) {
    // A ratio of 0.5 takes the midpoint of each channel, alpha included; white on black gives a
    // grey of about 0x7F per channel.
    return ColorUtils.blendARGB(active, background, 0.5f);
  }
}
