/*
 * Copies four tag values out of a MediaMetadataRetriever in its constructor; TagInfoTask builds it
 * after setting the retriever's source.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.media.MediaMetadataRetriever;

/** A track file's tags; a tag the file does not have is null. */
public class TrackDetails {
    public String title;
    public String artist;
    public String album;
    public String year;

    /** The tags of the track the retriever has been set to. */
    TrackDetails(MediaMetadataRetriever retriever) {
        // The retriever must already have its data source set; it is not released here.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
