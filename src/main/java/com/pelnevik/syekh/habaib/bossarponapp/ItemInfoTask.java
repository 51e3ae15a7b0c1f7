package com.pelnevik.syekh.habaib.bossarponapp;

/** Information on a track file on the device or at a URL: a file, so it has no station figures. */
public class ItemInfoTask extends MetadataTask<String> {

    public ItemInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return TrackInfo.empty();
    }
}
