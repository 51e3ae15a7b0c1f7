/*
 * Drives FileDownloader through CacheHost. Requests are intents carrying a source URI, a
 * destination path and a timestamp, and outcomes are read from the recorded PROGRESS, DOWNLOADED,
 * CANCELLED and ERROR broadcasts. Downloads use /slow.mp3, which stays open until the test counts
 * down release, so a cancel arrives while the worker is mid-transfer. Each test destroys the
 * service and frees the server before it checks what the worker left behind.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String CANCEL = CacheHost.PKG + "FileDownloader.action.CANCEL";
    private CacheHost host;

    @Before
    public void setUp() throws Exception {
        host = new CacheHost("FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * A null action makes a download request; CANCEL with the same extras names the download to
     * stop.
     */
    private Intent request(String action, String uri, String toPath, long timestamp) {
        Intent intent = new Intent(action, null, host.app, FileDownloader.class);
        intent.putExtra(CacheHost.PKG + "extra.FROM_URI", uri);
        intent.putExtra(CacheHost.PKG + "extra.TO_PATH", toPath);
        intent.putExtra(CacheHost.PKG + "extra.TIMESTAMP", timestamp);
        return intent;
    }

    /**
     * Delivers a start on the test thread and then runs the main looper, so any broadcasts it
     * causes are in host.broadcasts when this returns.
     */
    private void deliver(Intent intent) throws Exception {
        host.app.startService(intent);
        host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cancelStopsOnlyTheActiveDownloadAtOrAfterItsRequest() throws Exception {
        String uri = host.url("/slow.mp3");
        File destination = new File(host.app.getFilesDir(), "slow.mp3");
        host.app.startService(request(null, uri, destination.getPath(), 1000));
        // A PROGRESS broadcast shows that the worker holds the first half and is blocked waiting
        // for the rest.
        host.waitUntil(() -> host.last("FileDownloader.broadcast.PROGRESS") != null);
        // Neither cancel matches: the first names another URI, and the second is stamped 500,
        // earlier than the request's 1000, so no CANCELLED is expected.
        deliver(request(CANCEL, host.url("/track.mp3"), null, 2000));
        deliver(request(CANCEL, uri, null, 500));
        assertNull(host.last("FileDownloader.broadcast.CANCELLED"));

        // Same URI, stamped 2000, later than the request, so this one is expected to cancel.
        deliver(request(CANCEL, uri, null, 2000));
        assertEquals(uri, host.last("FileDownloader.broadcast.CANCELLED").getStringExtra(CacheHost.PKG + "extra.FROM_URI"));
        assertTrue(shadowOf(host.service(FileDownloader.class)).isStoppedBySelf());
        host.destroy(FileDownloader.class);
        // Letting the server finish the body lets the worker's blocked read return, so its thread
        // can end.
        host.release.countDown();
        host.waitUntil(() -> !CacheHost.workerRunning("FileDownloader"));
        // Delivers the broadcasts the worker sent while ending, before the test checks that none
        // of them reports a finished download.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.last("FileDownloader.broadcast.DOWNLOADED"));
        assertFalse(destination.exists());
    }

    @Test
    public void aCancelWithNothingToMatchIsNoRequestAndOneWithNoExtrasCancelsTheActiveDownload() throws Exception {
        // Sent while nothing is active and stamped 0; the test expects it to leave the later
        // download untouched.
        deliver(request(CANCEL, host.url("/track.mp3"), null, 0));
        String uri = host.url("/slow.mp3");
        host.app.startService(request(null, uri, new File(host.app.getFilesDir(), "slow.mp3").getPath(), 1000));
        host.waitUntil(() -> host.last("FileDownloader.broadcast.PROGRESS") != null);
        // Carries no extras at all, and the test expects it to cancel whichever download is
        // active.
        deliver(new Intent(CANCEL, null, host.app, FileDownloader.class));
        assertEquals(uri, host.last("FileDownloader.broadcast.CANCELLED").getStringExtra(CacheHost.PKG + "extra.FROM_URI"));
        host.destroy(FileDownloader.class);
        host.release.countDown();
        host.waitUntil(() -> !CacheHost.workerRunning("FileDownloader"));
        assertNull(host.last("FileDownloader.broadcast.ERROR"));
    }

    @Test
    public void requestWithoutUriEndsInError() throws Exception {
        // Null URI with a valid destination.
        host.app.startService(request(null, null, new File(host.app.getFilesDir(), "a.mp3").getPath(), 0));
        host.waitUntil(() -> host.last("FileDownloader.broadcast.ERROR") != null);
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                host.last("FileDownloader.broadcast.ERROR").getStringExtra(CacheHost.PKG + "extra.ERROR_MESSAGE"));
    }
}
