/*
 * Answers one load request per intent on the service's worker thread; a file that does not exist
 * is reported without touching any map.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.content.Intent;

import java.io.IOException;

/**
 * Reads a cache map file into the map registered under its name (a new one if none is) and
 * registers it before answering LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends AudioCacheFileService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        if (!getFileStreamPath(filename).exists()) {
            broadcast("FILE_NOT_FOUND", intent);
            return;
        }
        AudioCacheMap map = AudioCacheService.findMap(filename);
        if (map == null) {
            // A map made here has no delete listener.
            map = new AudioCacheMap(null);
        }
        try {
            // Reading into a map that is already registered keeps the entries it holds in memory,
            // so the file's entries only fill the URIs it lacks.
            read(filename, map);
            AudioCacheService.registerMap(filename, map);
            broadcast("LOADED", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }
}
