/*
 * Robolectric tests that open the Audio428969 screen through an AudioHost on port 17869 and act as
 * a user would, with a new host per test. Its rows come in a different order from the other
 * screens: Welcome, Tone, Chime, the Local radio stream, then Extra. One test makes the stream
 * fail to load and checks the error title.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** The Audio428969 screen's jobs, each run as a user does after opening it from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio428969Test {
    private AudioHost<Audio428969> host;

    @Before
    public void startHost() throws IOException {
        // The same port as Audio428969TrackInfoTest, which builds the same screen.
        host = new AudioHost<>(Audio428969.class, Audio428969_PlaylistManager.class, 17869);
    }

    @After
    public void stopHost() {
        host.close();
    }

    @Test
    public void listsTheTracksWithTheirTitlesAndDescriptions() {
        host.open(new Intent());
        assertEquals(5, host.list().getAdapter().getItemCount());
        assertEquals("Welcome", AudioHost.text(host.row(0), R.id.row_title));
        assertEquals("A short spoken welcome", AudioHost.text(host.row(0), R.id.row_description));
        assertEquals("Extra", AudioHost.text(host.row(4), R.id.row_title));
    }

    @Test
    public void aTappedRowPlaysAndShowsAsCurrent() {
        // Row 0 is Welcome here, where other screens put Welcome at row 1.
        host.checkTappedRowPlays(0, "Welcome", 1);
    }

    @Test
    public void pausePlayNextPreviousSeekAndStop() {
        host.checkPauseAndPlayAgain();
        // Tone takes Welcome's place in the navigation check because Tone is row 1 here.
        host.checkNextPreviousSeekAndStop("Tone", "Extra");
    }

    @Test
    public void modesSetByTheButtonsAreKeptWhenTheScreenIsReopened() {
        host.open(new Intent());
        // One click each must give ONE_TRACK and the repeat-one icon after reopening.
        host.click(R.id.indicator_repeat);
        host.click(R.id.indicator_shuffle);
        host.controller.pause().stop().destroy();
        host.run();
        host.open(new Intent());
        ImageView repeat = (ImageView) host.screen.findViewById(R.id.indicator_repeat);
        ImageView shuffle = (ImageView) host.screen.findViewById(R.id.indicator_shuffle);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(repeat.getColorFilter(), shuffle.getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
    }

    @Test
    public void modesSetByTheSubmenusLeadPlaybackAtATracksEnd() {
        host.open(new Intent());
        host.menu(R.id.shuffle_mode_on);
        host.menu(R.id.repeat_mode_all);
        // Row 4 is last; with repeat-all and shuffle on, one track length later the current item
        // must be identical to whatever the adapter now shows at row 0.
        host.play(4);
        AudioHost.wait(AudioHost.TRACK_MILLIS);
        assertSame(((PlaylistAdapter) host.list().getAdapter()).getItem(0), host.audioService.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
    }

    @Test
    public void sharesWhatIsPlaying() {
        host.open(new Intent());
        host.play(0);
        host.menu(R.id.share);
        Intent share = shadowOf(host.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Welcome", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // One more than the five rows first listed.
        host.checkRefreshAddsTheNewEntry(6);
    }

    @Test
    public void afterShuffleTheRowsAreWhatTapsPlay() {
        host.checkRowsAfterShuffleAreWhatTapsPlay();
    }

    @Test
    public void refreshKeepsThePlayingTrack() {
        host.checkRefreshKeepsThePlayingTrack(1);
    }

    @Test
    public void refreshWithShuffleOnShuffles() {
        host.checkRefreshWithShuffleOnShuffles();
    }

    @Test
    public void thePlaylistIsSavedWhenTheScreenStopsAndLoadedWhenItComesBack() {
        host.checkSavedOnStopAndLoadedBack(2, 5);
    }

    @Test
    public void trackInfoOfAnAssetBeingFetchedAsTheScreenTurnsDuringARefreshIsShown() throws InterruptedException {
        // Row 0 carries Welcome's tags on this screen.
        host.checkTrackInfoFetchedAgainWhenTurnedDuringARefresh(0, 5);
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        // Row 2 on this screen is Chime.
        host.checkAutoPlay(2, "Chime");
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheErrorAsTheTitle() {
        // The failure is registered for the stream's URL before the screen opens, built from
        // host.port so it matches the URL used; playing row 3 must then show the error in the
        // title and leave the service Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:" + host.port + "/live"),
                new IOException("refused"));
        host.open(new Intent());
        host.play(3);
        assertEquals("Cannot play Local radio", host.text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
    }
}
