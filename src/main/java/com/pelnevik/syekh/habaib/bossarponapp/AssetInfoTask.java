/*
 * Points a MediaMetadataRetriever at a track packaged in the assets, using the descriptor's offset
 * and length, and closes the descriptor whatever happens.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track in the app's assets. */
public class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackDetailsListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) {
        try {
            // The offset and length are needed because an asset descriptor covers a slice of the
            // packaged file, not a whole file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            try {
                // Runs even when setDataSource throws, so the descriptor is closed in every case.
                asset.close();
            } catch (IOException e) {
                // the retriever has what it needs
            }
        }
    }
}
