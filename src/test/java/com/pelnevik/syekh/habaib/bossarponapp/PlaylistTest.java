/*
 * Tests Playlist navigation, repeat modes and shuffling, the save and load round trip through
 * PlaylistLoader, and how the screens' playlist managers rate a saved file. Every test builds its
 * playlist with threeTracks, so index 2 is the last track and the only URL track.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Three tracks, two assets and one URL, titled A to C with empty third fields; the loader test
     * expects the playlist's title to come from the second argument, "key".
     */
    private static Playlist threeTracks() {
        return new Playlist.PlaylistExpander("list", "key").expand(new String[] { "a.ogg", "b.ogg", "http://h/c" },
                new String[] { "A", "B", "C" }, new String[] { "", "", "" }, new String[] { "asset", "asset", "url" })
                .build();
    }

    @Test
    public void nextAndPreviousWrapAroundWhenTheUserAsks() {
        Playlist playlist = threeTracks();
        // A fresh playlist advanced once by the user lands on the first track.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // From the last index, 2, a manual advance wraps to 0; previous from 0 then wraps back to
        // 2.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatEndsIsFollowedByTheRepeatMode() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, index 2 replays; ALL_TRACKS wraps it to 0; OFF after the last track
        // leaves no current track, index -1.
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheTracksAndTheCurrentOne() {
        Playlist playlist = threeTracks();
        Playlist before = threeTracks();
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        // A shuffle can return the same order, so it is retried up to 20 times until the order
        // changes.
        for (int i = 0; i < 20 && playlist.matches(before); i++) {
            playlist.shuffle();
        }
        assertFalse(playlist.matches(before));
        // The current item after shuffling is the same object, not merely an equal one.
        assertSame(current, playlist.getCurrentItem());
        for (int i = 0; i < before.size(); i++) {
            assertNotEquals(-1, playlist.indexOf(before.getItem(i)));
        }
        // The test expects isSamePlaylist to ignore track order and isSameContent to take it into
        // account.
        assertTrue(playlist.isSamePlaylist(before));
        assertFalse(playlist.isSameContent(before));
    }

    @Test
    public void theLoaderKeepsAPlaylistInAFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // A loader built from a playlist saves it; the no-argument loader is filled by load and
        // hands the result out through getPlaylist.
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist);
        writer.save(context, "list.json");

        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.load(context, "list.json");
        Playlist loaded = reader.getPlaylist(context);
        // The saved timestamp comes back unchanged, and so do the index, the repeat mode and the
        // title.
        assertEquals(writer.timestamp, reader.timestamp);
        assertTrue(loaded.isSameContent(playlist));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // Index 2 is the URL track, the one expected to be downloadable.
        assertTrue(loaded.getCurrentItem().isDownloadable());
        assertEquals("key", loaded.title);
    }

    @Test
    public void aFileThatIsNoPlaylistFailsTheLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            // Reached only if load returns normally for a file that does not exist.
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Valid JSON with a timestamp but no playlist, so load does not throw but marks the
            // loader as failed.
            out.write("{\"timestamp\": 1}".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.load(context, "bad.json");
        assertTrue(reader.hasFailed());
        assertNull(reader.getPlaylist(context));
        // Each screen's manager ends such a load as an error, no longer loading.
        Audio428969_PlaylistManager manager1 = Robolectric.buildService(Audio428969_PlaylistManager.class).create().get();
        // The load intent is handed straight to onHandleIntent, so it runs on the test thread and
        // the status can be read right after.
        manager1.onHandleIntent(Audio428969_PlaylistManager.createLoadIntent(context, "bad.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio428969_PlaylistManager.readStatus(manager1));
        Audio264607_PlaylistManager manager2 = Robolectric.buildService(Audio264607_PlaylistManager.class).create().get();
        manager2.onHandleIntent(Audio264607_PlaylistManager.createLoadIntent(context, "bad.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio264607_PlaylistManager.readStatus(manager2));
        Audio264608_PlaylistManager manager3 = Robolectric.buildService(Audio264608_PlaylistManager.class).create().get();
        manager3.onHandleIntent(Audio264608_PlaylistManager.createLoadIntent(context, "bad.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio264608_PlaylistManager.readStatus(manager3));
        Audio269095_PlaylistManager manager4 = Robolectric.buildService(Audio269095_PlaylistManager.class).create().get();
        manager4.onHandleIntent(Audio269095_PlaylistManager.createLoadIntent(context, "bad.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio269095_PlaylistManager.readStatus(manager4));
    }

    @Test
    public void theManagerLoadsOnlyAPlaylistYoungerThanTheMaximumAge() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Audio428969_PlaylistManager manager = Robolectric.buildService(Audio428969_PlaylistManager.class).create().get();
        Intent load = Audio428969_PlaylistManager.createLoadIntent(context, "list.json");
        // A MAX_AGE_MILLISECS of 86400000 ms is one day.
        Intent loadDayOld = new Intent(load).putExtra(
                "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // Each round saves a file stamped back by one age: 1 hour old is FRESH, 25 hours old is
        // STALE, and -1 hour, which is one hour in the future, is STALE too.
        long[] ages = { 3600000L, 90000000L, -3600000L };
        PlaylistStatus[] expected = { PlaylistStatus.FRESH, PlaylistStatus.STALE, PlaylistStatus.STALE };
        for (int i = 0; i < ages.length; i++) {
            Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(threeTracks());
            // Shifts the stamp this loader will write, since the round trip test shows save stores
            // the loader's timestamp.
            writer.timestamp -= ages[i];
            writer.save(context, "list.json");
            manager.onHandleIntent(loadDayOld);
            assertEquals(expected[i], Audio428969_PlaylistManager.readStatus(manager));
        }
        // Without MAX_AGE, the last saved file, stamped an hour ahead, is rated FRESH.
        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.FRESH, Audio428969_PlaylistManager.readStatus(manager));
    }
}
