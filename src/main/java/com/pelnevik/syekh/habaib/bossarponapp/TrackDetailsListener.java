package com.pelnevik.syekh.habaib.bossarponapp;

/** What a track file's tags are reported to (AssetInfoTask and ItemInfoTask read them). */
public interface TrackDetailsListener {
    /** The tags, or null when the track could not be read. */
    void onTrackDetails(TrackDetails trackDetails);
}
