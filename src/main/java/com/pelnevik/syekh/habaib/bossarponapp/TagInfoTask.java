/*
 * Subclasses supply setSource for their kind of track. doInBackground reads the first track's tags
 * into a TrackDetails, and onPostExecute passes them, or null on failure, to the listener.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a track file's tags in the background and hands them to its listener on the main thread. */
abstract class TagInfoTask<Track> extends MetadataTask<Track, TrackDetails> {
    private final TrackDetailsListener listener;

    TagInfoTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    /** Sets the retriever to the track; throws when the track cannot be read. */
    abstract void setSource(MediaMetadataRetriever retriever, Track track);

    @Override
    protected TrackDetails doInBackground(Track... tracks) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, tracks[0]);
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            // Any RuntimeException from setSource or from reading the tags becomes null for the
            // listener.
            return null;
        } finally {
            try {
                // Released on every path; the catch is there because release declares IOException.
                retriever.release();
            } catch (IOException e) {
                // nothing more is read from it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails trackDetails) {
        listener.onTrackDetails(trackDetails);
    }
}
