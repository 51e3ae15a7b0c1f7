/*
 * Gives TagInfoTask its MediaMetadataRetriever source: network URIs go through the header-map
 * overload, and everything else is passed as a local path.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track file on the device (a path) or at an http URL. */
public class ItemInfoTask extends TagInfoTask<String> {

    public ItemInfoTask(TrackDetailsListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        // The prefix test also matches https.
        if (uri.startsWith("http")) {
            // The header map is empty, so no extra request headers are sent.
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
