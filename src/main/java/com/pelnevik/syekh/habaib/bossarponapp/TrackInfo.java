/*
 * A plain holder filled by ShoutcastInfoTask; one shared instance stands for a failed or missing
 * lookup.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

/** A live stream's station figures and the title it is playing. */
public class TrackInfo {
    /**
     * Its fields are public, so a write to them shows in every later empty() result.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    /** 1 while the station is on the air, 0 when it is not. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    String description = "";

    /** The one TrackInfo standing for "no figures"; compare with it by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The title the stream is playing, or "". */
    public String getDescription() {
        return description;
    }
}
