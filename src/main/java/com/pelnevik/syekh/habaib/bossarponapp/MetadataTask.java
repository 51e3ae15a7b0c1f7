/*
 * Adds no behaviour to AsyncTask itself. Subclasses supply doInBackground, and the Listener type
 * gives them one callback shape for their results.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.os.AsyncTask;

/**
 * Finds a track's information in the background and hands it to its listener on the main thread:
 * a live stream's station figures (ShoutcastInfoTask) or a track file's tags (AssetInfoTask,
 * ItemInfoTask).
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        /** status is "" or why nothing was found; isNew tells whether trackInfo holds figures. */
        void onMetadataTaskFinished(String status, boolean isNew, TrackInfo trackInfo);
    }
}
