/*
 * Turns a millisecond count into a minutes:seconds string.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import java.util.Locale;

/** Formats playback times. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as "m:ss", for example 75000 as "1:15"; a negative time shows as "0:00". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        // Minutes do not roll into hours: 3,725,000 ms gives "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
