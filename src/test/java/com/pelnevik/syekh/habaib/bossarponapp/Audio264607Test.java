package com.pelnevik.syekh.habaib.bossarponapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

/** The Audio264607 screen's jobs, each run as a user does after opening it from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio264607Test {
    private AudioHost<Audio264607> host;
    private ActivityController<Audio264607> controller;
    private Audio264607 screen;

    @Before
    public void startHost() throws IOException {
        host = new AudioHost<>(Audio264607.class, Audio264607_PlaylistManager.class, 47870);
    }

    @After
    public void stopHost() {
        host.close();
    }

    private void open(Intent extras) {
        controller = host.open(extras);
        screen = controller.get();
    }

    private String shared() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsTheTracksWithTheM3uEntriesExpanded() {
        open(new Intent());
        assertEquals(4, host.list().getAdapter().getItemCount());
        assertEquals("Chime", AudioHost.text(host.row(0), R.id.row_title));
        assertEquals("Two rising notes", AudioHost.text(host.row(0), R.id.row_description));
        assertEquals("Extra", AudioHost.text(host.row(3), R.id.row_title));
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTime() {
        open(new Intent());
        host.play(1);
        assertEquals("Welcome", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        AudioHost.wait(1000);
        assertEquals("0:01", host.text(R.id.time_current));
        assertEquals("0:03", host.text(R.id.time_total));
        assertEquals(View.VISIBLE, host.row(1).findViewById(R.id.row_indicator).getVisibility());
        assertEquals(View.INVISIBLE, host.row(0).findViewById(R.id.row_indicator).getVisibility());
    }

    @Test
    public void pausePlayNextPreviousSeekAndStop() {
        open(new Intent());
        host.play(0);
        AudioHost.wait(1000);
        host.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(host.audioService.getPosition() >= 1000);

        host.click(R.id.next);
        assertEquals("Welcome", host.text(R.id.track_title));
        host.click(R.id.prev);
        host.click(R.id.prev);
        assertEquals("Extra", host.text(R.id.track_title));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.run();
        assertEquals(2000, host.audioService.getPosition());
        assertEquals("0:02", host.text(R.id.time_current));

        host.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", host.text(R.id.time_current));
    }

    @Test
    public void modesSetByTheButtonsAreKeptWhenTheScreenIsReopened() {
        open(new Intent());
        host.click(R.id.indicator_repeat);
        host.click(R.id.indicator_repeat);
        host.click(R.id.indicator_shuffle);
        controller.pause().stop().destroy();
        host.run();
        open(new Intent());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(repeat.getColorFilter(), shuffle.getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
    }

    @Test
    public void modesSetByTheSubmenusAreCheckedAndLeadPlayback() {
        open(new Intent());
        host.menu(R.id.shuffle_mode_on);
        host.menu(R.id.repeat_mode_single);
        host.play(0);
        AudioItem first = host.audioService.getCurrentItem();
        AudioHost.wait(AudioHost.TRACK_MILLIS);
        assertTrue(first == host.audioService.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        controller.pause().stop().destroy();
        host.run();
        open(new Intent());
        android.view.Menu options = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void sharesWhatIsPlayingWithAStreamsUrl() {
        open(new Intent());
        host.play(0);
        host.menu(R.id.share);
        assertEquals("Listening to Chime", shared());
        host.play(2);
        host.menu(R.id.share);
        assertEquals("Listening to Local radio http://localhost:47870/live", shared());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        open(new Intent());
        host.m3u += "#EXTINF:-1,Another\nhttp://localhost:" + host.port + "/another.ogg\n";
        host.menu(R.id.refresh);
        assertEquals(5, host.list().getAdapter().getItemCount());
        assertEquals("Another", AudioHost.text(host.row(4), R.id.row_title));
    }

    @Test
    public void thePlaylistIsSavedWhenTheScreenStopsAndLoadedWhenItComesBack() {
        open(new Intent());
        host.play(1);
        Object shown = ((PlaylistAdapter) host.list().getAdapter()).getItem(0);
        controller.pause().stop();
        host.run();
        host.m3u = "#EXTM3U\n";
        controller.restart().start().resume();
        host.run();
        assertNotSame(shown, ((PlaylistAdapter) host.list().getAdapter()).getItem(0));
        assertEquals(4, host.list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, host.row(1).findViewById(R.id.row_indicator).getVisibility());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Welcome", host.text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
    }

    @Test
    public void aLongPressedTrackIsShared() {
        open(new Intent());
        host.longPress(2, "Share");
        assertEquals("Listening to Local radio http://localhost:47870/live", shared());
    }
}
