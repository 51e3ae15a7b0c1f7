/*
 * Works even when no map is registered for the file. It then builds a private map from the file,
 * or an empty one, updates it and writes it back without registering it.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a download finished for a cache file that is not the current one: marks KEY present
 * and DOWNLOADED at PATH in that file's map and saves the file, answering SAVED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheFileService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The file name comes from AudioCacheService's extra, not from FILENAME_EXTRA.
        String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA);
        String key = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.KEY");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        try {
            if (map == null) {
                map = new AudioCacheMap(null);
                // A missing file is not an error: the map starts empty, and the file written holds
                // just this entry.
                if (getFileStreamPath(filename).exists()) {
                    read(filename, map);
                }
            }
            map.setPath(key, intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PATH"));
            map.setPresent(key, true);
            // The status is set last, so a listener on a registered map hears DOWNLOADED only
            // after the path and pinned flag are in place.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            write(filename, map);
            broadcast("SAVED", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }
}
