/*
 * Answers one save request per intent on the service's worker thread, writing the registered map's
 * entries over the file.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under a cache file name to that file, answering SAVED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheFileService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        AudioCacheMap map = AudioCacheService.findMap(filename);
        try {
            // A missing map becomes an IOException, so it reaches the same ERROR answer as a
            // failed write.
            if (map == null) {
                throw new IOException("No cache map for " + filename);
            }
            write(filename, map);
            broadcast("SAVED", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }
}
