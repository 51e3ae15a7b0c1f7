package com.pelnevik.syekh.habaib.bossarponapp;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Information on a track in the app's assets: a file, so it has no station figures. */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        try {
            assets[0].close();
        } catch (IOException e) {
            status = String.valueOf(e.getMessage());
        }
        return TrackInfo.empty();
    }
}
