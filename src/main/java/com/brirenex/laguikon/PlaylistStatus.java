/*
 * Gives each operation an in-progress value, success values (FRESH or STALE, EXPANDED, SAVED), a
 * failed value and a cancelled value.
 */
package com.brirenex.laguikon;

/** State of a playlist manager's last LOAD, EXPAND or SAVE, as the managers store and broadcast it. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
