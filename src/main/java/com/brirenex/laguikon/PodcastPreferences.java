/*
 * Reads the chosen player type from a private preference file; the stored string must be the name
 * of a PlayerType constant.
 */
package com.brirenex.laguikon;

import android.content.Context;

/** The player settings, kept in SharedPreferences. */
public class PodcastPreferences {
    private static final String NAME = "com.brirenex.laguikon.PodcastPreferences";

    /** The player the screens use; STREAM unless a setting says otherwise. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string names no constant.
        return PlayerType.valueOf(context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString("player_type", PlayerType.STREAM.name()));
    }
}
