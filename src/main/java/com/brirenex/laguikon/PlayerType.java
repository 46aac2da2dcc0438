/*
 * STREAM is the only constant, so no other playback mode can be chosen.
 */
package com.brirenex.laguikon;

/** How the screens play their tracks. */
public enum PlayerType {
    STREAM
}
