/*
 * Answers playback preference queries with fixed values; the context is not read, so nothing
 * stored changes the player type.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.content.Context;

/** The user's playback preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player the screens use; streaming through AudioService is the only one there is. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
