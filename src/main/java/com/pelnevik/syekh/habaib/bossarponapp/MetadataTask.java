package com.pelnevik.syekh.habaib.bossarponapp;

import android.os.AsyncTask;

/** Finds a track's information in the background and hands it to its listener on the main thread. */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

    public interface Listener {
        /** status is "" or why nothing was found; isNew tells whether trackInfo holds figures. */
        void onMetadataTaskFinished(String status, boolean isNew, TrackInfo trackInfo);
    }

    private final Listener listener;
    /** Set by doInBackground when it finds nothing. */
    protected String status = "";

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onMetadataTaskFinished(status, trackInfo != TrackInfo.empty(), trackInfo);
    }
}
