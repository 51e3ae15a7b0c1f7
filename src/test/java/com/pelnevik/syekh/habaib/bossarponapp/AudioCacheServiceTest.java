/*
 * Checks the cache service that a screen binds through its local binder. It downloads a track from
 * the host's localhost server into a file and keeps that file when asked again unless overwrite is
 * set. It also cancels a running download, deletes a track and refuses a wrong content type. Each
 * test first connects as a screen would, then sends start intents carrying the track URI. It then
 * waits on the host until the broadcast it expects is recorded. setUp clears the static map
 * registry for both file names, so each test starts like a new process.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The file the service saves its map to once switchFile names it.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * The screen's own older file, which ensureLoaded merges in and which the merge test expects
     * to be gone afterwards.
     */
    private static final String SCREEN_FILE = "Audio264607_cache.dat";
    private CacheHost host;
    private AudioCacheService cacheService;

    @Before
    public void setUp() throws Exception {
        // The six broadcast actions the host records; last(action) gives the latest intent of one,
        // and waitUntil polls on it.
        host = new CacheHost("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.ALREADY_IN_CACHE");
        // The maps registry is static; a new process starts without it.
        AudioCacheService.registerMap(CACHE_FILE, null);
        AudioCacheService.registerMap(SCREEN_FILE, null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** What a screen does once its cache ServiceConnection is connected. */
    private void connect() {
        AudioCacheService service = host.service(AudioCacheService.class);
        // onBind gives a LocalBinder whose serviceRef leads back to the service object. switchFile
        // runs before ensureLoaded, so the merged older entries end up in CACHE_FILE.
        cacheService = (AudioCacheService) ((LocalBinder) service.onBind(new Intent())).serviceRef.get();
        cacheService.switchFile(CACHE_FILE);
        cacheService.ensureLoaded(SCREEN_FILE);
    }

    /** A screen's download or delete menu entry while the service is not bound. */
    private Intent request(String action, String uri) {
        // The action and the extras all carry the host's package prefix, and the intent names the
        // service class explicitly.
        Intent intent = new Intent(CacheHost.PKG + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(CacheHost.PKG + "extra.FROM_URI", uri);
        intent.putExtra(CacheHost.PKG + "extra.AUTOPLAY", false);
        return intent;
    }

    private void send(String action, String uri) {
        host.app.startService(request(action, uri));
    }

    private String downloadTrack() throws Exception {
        String uri = host.url("/track.mp3");
        send("DOWNLOAD", uri);
        // Waiting on SAVED, not DOWNLOADED, means that when this returns the tests can read both
        // the cache file and the item's state.
        host.waitUntil(() -> host.last("AudioCache.broadcast.SAVED") != null);
        return uri;
    }

    @Test
    public void downloadStoresTheTrackAndSavesTheCacheFile() throws Exception {
        connect();
        String uri = downloadTrack();
        Intent downloaded = host.last("AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(CacheHost.PKG + "extra.FROM_URI"));
        assertTrue(cacheService.isPresent(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getItem(uri).state);
        assertArrayEquals(CacheHost.TRACK, Files.readAllBytes(new File(cacheService.getPath(uri)).toPath()));
        // The host records the Accept header of the last request its server received.
        assertEquals("audio/*", host.acceptHeader);
        assertEquals(CACHE_FILE, host.last("AudioCache.broadcast.SAVED").getStringExtra(CacheHost.PKG + "extra.FILENAME"));
        assertTrue(host.app.getFileStreamPath(CACHE_FILE).exists());
        // Once the download has ended, the service has left the foreground.
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void askedAgainTheTrackOnDiskIsKeptUnlessOverwriteIsAsked() throws Exception {
        connect();
        String uri = downloadTrack();
        File file = new File(cacheService.getPath(uri));
        // Shrinking the file to one byte shows whether the second request rewrote it: it still
        // holds that byte after ALREADY_IN_CACHE and the full TRACK after OVERWRITE.
        Files.write(file.toPath(), new byte[] {1});
        send("DOWNLOAD", uri);
        host.waitUntil(() -> host.last("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
        assertTrue(shadowOf(cacheService).isForegroundStopped());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(file.toPath()));

        // Without clearing, the DOWNLOADED intent from the first download would satisfy the next
        // wait at once.
        host.broadcasts.clear();
        host.app.startService(request("DOWNLOAD", uri).putExtra(CacheHost.PKG + "extra.OVERWRITE", true));
        host.waitUntil(() -> host.last("AudioCache.broadcast.DOWNLOADED") != null);
        assertArrayEquals(CacheHost.TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void newServiceLoadsTheCacheFileAndMergesTheScreensOlderFile() throws Exception {
        // Writes a map with one present entry in the screen's file format into the app's private
        // storage, playing the part of the screen's older file.
        AudioCacheMap older = new AudioCacheMap(null);
        older.setPath("http://localhost/old.mp3", "/old.mp3");
        older.setPresent("http://localhost/old.mp3", true);
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(SCREEN_FILE, 0))) {
            older.writeTo(out);
        }
        connect();
        String uri = downloadTrack();
        // Destroying the service and clearing the registry again stands for a process restart, so
        // the second connect must read CACHE_FILE from disk.
        host.destroy(AudioCacheService.class);
        AudioCacheService.registerMap(CACHE_FILE, null);
        host.broadcasts.clear();

        connect();
        // LOADED comes once the new service has read the files; both the downloaded track and the
        // merged old entry are then present.
        host.waitUntil(() -> host.last("AudioCache.broadcast.LOADED") != null);
        assertTrue(cacheService.isPresent(uri));
        assertTrue(cacheService.isPresent("http://localhost/old.mp3"));
        assertFalse(host.app.getFileStreamPath(SCREEN_FILE).exists());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        connect();
        String uri = host.url("/slow.mp3");
        send("DOWNLOAD", uri);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The server sends TRACK.length bytes of a declared 2 * TRACK.length and then holds. This
        // poll ends once the progress notification shows exactly that half.
        host.waitUntil(() -> {
            Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS) == CacheHost.TRACK.length
                    && progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 2 * CacheHost.TRACK.length;
        });
        cacheService.cancelDownload(uri);
        // Delivers the intents that cancelDownload started to their services.
        host.runStartedServices();
        // The downloader stopped itself, so the system destroys it.
        assertTrue(shadowOf(host.service(FileDownloader.class)).isStoppedBySelf());
        host.destroy(FileDownloader.class);
        // Lets the held response go on so the downloader's worker thread can finish; only after
        // that are the file, state and broadcasts checked.
        host.release.countDown();
        host.waitUntil(() -> !CacheHost.workerRunning("FileDownloader"));
        assertFalse(new File(cacheService.getPath(uri)).exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cacheService.getItem(uri).state);
        assertFalse(cacheService.isPresent(uri));
        assertEquals(null, host.last("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheItem() throws Exception {
        connect();
        String uri = downloadTrack();
        String path = cacheService.getPath(uri);
        send("DELETE", uri);
        host.waitUntil(() -> host.last("AudioCache.broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cacheService.isPresent(uri));
        // Deleting keeps the item but sets it back to READY instead of removing it.
        assertEquals(CacheItem.CacheState.READY, cacheService.getItem(uri).state);
    }

    @Test
    public void refusedTypeEndsInError() throws Exception {
        connect();
        // On a first run there is no cache file yet, which also ends in an ERROR broadcast.
        host.waitUntil(() -> host.last("AudioCache.broadcast.ERROR") != null);
        // The server answers this path with a text/html type, and the error message names that
        // type.
        String uri = host.url("/page.mp3");
        host.broadcasts.clear();
        send("DOWNLOAD", uri);
        host.waitUntil(() -> host.last("AudioCache.broadcast.ERROR") != null);
        assertTrue(host.last("AudioCache.broadcast.ERROR").getStringExtra(CacheHost.PKG + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cacheService.getItem(uri).state);
        assertFalse(cacheService.isPresent(uri));
    }
}
