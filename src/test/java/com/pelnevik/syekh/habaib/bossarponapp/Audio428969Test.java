package com.pelnevik.syekh.habaib.bossarponapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** The Audio428969 screen's jobs, each run as a user does after opening it from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio428969Test {
    private AudioHost<Audio428969> host;
    private ActivityController<Audio428969> controller;
    private Audio428969 screen;

    @Before
    public void startHost() throws IOException {
        host = new AudioHost<>(Audio428969.class, Audio428969_PlaylistManager.class, 47869);
    }

    @After
    public void stopHost() {
        host.close();
    }

    private void open(Intent extras) {
        controller = host.open(extras);
        screen = controller.get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int index) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void play(int index) {
        row(index).performClick();
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void listsTheTracksWithTheirTitlesAndDescriptions() {
        open(new Intent());
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Welcome", text(row(0), R.id.row_title));
        assertEquals("A short spoken welcome", text(row(0), R.id.row_description));
        assertEquals("Extra", text(row(4), R.id.row_title));
    }

    @Test
    public void aTappedRowPlaysAndShowsAsCurrent() {
        open(new Intent());
        play(0);
        assertEquals("Welcome", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        wait(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_indicator).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.row_indicator).getVisibility());
    }

    @Test
    public void pauseAndPlayAgain() {
        open(new Intent());
        play(0);
        wait(1000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(host.audioService.getPosition() >= 1000);
    }

    @Test
    public void nextAndPrevious() {
        open(new Intent());
        play(0);
        click(R.id.next);
        assertEquals("Tone", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Extra", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open(new Intent());
        play(1);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.run();
        assertEquals(2000, host.audioService.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void stopFromTheMenu() {
        open(new Intent());
        play(0);
        wait(1000);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void modesSetByTheButtonsAreKeptWhenTheScreenIsReopened() {
        open(new Intent());
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        controller.pause().stop().destroy();
        host.run();
        open(new Intent());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(repeat.getColorFilter(), shuffle.getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
    }

    @Test
    public void modesSetByTheSubmenusLeadPlaybackAtATracksEnd() {
        open(new Intent());
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        play(4);
        wait(AudioHost.TRACK_MILLIS);
        assertSame(((PlaylistAdapter) list().getAdapter()).getItem(0), host.audioService.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
    }

    @Test
    public void sharesWhatIsPlaying() {
        open(new Intent());
        play(0);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Welcome", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        open(new Intent());
        host.m3u += "#EXTINF:-1,Another\nhttp://localhost:" + host.port + "/another.ogg\n";
        menu(R.id.refresh);
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Another", text(row(5), R.id.row_title));
    }

    @Test
    public void thePlaylistIsSavedWhenTheScreenStopsAndLoadedWhenItComesBack() {
        open(new Intent());
        play(2);
        Object shown = ((PlaylistAdapter) list().getAdapter()).getItem(0);
        controller.pause().stop();
        host.run();
        host.m3u = "#EXTM3U\n";
        controller.restart().start().resume();
        host.run();
        assertNotSame(shown, ((PlaylistAdapter) list().getAdapter()).getItem(0));
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_indicator).getVisibility());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Chime", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheErrorAsTheTitle() {
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:" + host.port + "/live"),
                new IOException("refused"));
        open(new Intent());
        play(3);
        assertEquals("Cannot play Local radio", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
    }
}
