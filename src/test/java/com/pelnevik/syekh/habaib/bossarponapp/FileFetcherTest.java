/*
 * Checks that FileFetcher.fetch throws IOException when the server answers with an HTTP error, and
 * that it leaves no destination file behind.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FileFetcherTest {
    private CacheHost host;

    @Before
    public void setUp() throws Exception {
        host = new CacheHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void httpErrorThrowsAndLeavesNoFile() {
        File destination = new File(host.app.getFilesDir(), "track.mp3");
        // Minimal listener: a 1024-byte buffer, and progress and total-size callbacks that do
        // nothing observable.
        FileFetcher.FetchListener listener = new FileFetcher.FetchListener() {
            public int getBufferSize() {
                return 1024;
            }

            public boolean onProgress(long progressBytes) {
                return false;
            }

            public void setTotalBytes(long totalBytes) {
            }
        };
        try {
            // No context is registered for /missing.mp3, so the CacheHost server answers with 404.
            FileFetcher.fetch(host.url("/missing.mp3"), destination, "audio/*", null, listener);
            fail();
        } catch (IOException expected) {
        }
        assertFalse(destination.exists());
    }
}
