/*
 * Holds the error codes ShoutcastInfoTask reports and the listener interface it reports figures
 * and errors to.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

/** What a live stream's station figures are reported to (ShoutcastInfoTask fetches them). */
public final class TrackInfoFetcher {
    /** The station's page was not found: the stream has no station figures. */
    static final int NOT_FOUND = -1;
    /** The station could not be reached; trying again later may work. */
    static final int UNREACHABLE = -2;
    /** The station's page holds no figures that can be read. */
    static final int UNREADABLE = -3;

    private TrackInfoFetcher() {
    }

    /**
     * onLoadError comes before onTrackInfo. The codes are all negative because ShoutcastInfoTask
     * uses 0 to mean no error.
     */
    public interface TrackInfoListener {
        /** The figures, or TrackInfo.empty() when there are none (after onLoadError). */
        void onTrackInfo(TrackInfo trackInfo);

        /** Why the figures of the stream at url could not be had: NOT_FOUND, UNREACHABLE or UNREADABLE. */
        void onLoadError(String url, int code);
    }
}
