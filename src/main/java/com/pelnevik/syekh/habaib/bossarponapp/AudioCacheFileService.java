/*
 * Each IntentService subclass handles its requests one at a time on a worker thread. It reads or
 * writes an AudioCacheMap through read and write, and reports through broadcast, whose action is
 * the subclass's class name plus the result. On Android O and later, every instance moves to the
 * foreground as soon as it is created.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater: they read and write cache map
 * files in the app's private files, one request at a time off the main thread, and answer
 * AudioCacheService with local broadcasts that carry the request's extras.
 */
abstract class AudioCacheFileService extends IntentService {
    /**
     * Extra holding a bare file name in the app's private files directory; openFileInput and
     * openFileOutput reject names that contain path separators.
     */
    static final String FILENAME_EXTRA = "com.pelnevik.syekh.habaib.bossarponapp.extra.FILENAME";

    AudioCacheFileService(final String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The saver and the updater are started with startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started with startForegroundService must call startForeground soon after
            // it starts, or the system stops it.
            startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
    }

    /** Sends e.g. "...AudioCacheSaver.broadcast.SAVED" for result "SAVED". */
    final void broadcast(final String result, final Intent request) {
        Intent intent = new Intent(getClass().getName() + ".broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so a receiver can tell which file and key the
        // answer is about.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    final void read(final String filename, final AudioCacheMap map) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
        try {
            map.readFrom(in);
        } finally {
            // Closing the outer stream also closes the file stream beneath it, and this runs even
            // when readFrom throws.
            in.close();
        }
    }

    final void write(final String filename, final AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file rather than appending to them.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }
}
