/*
 * Robolectric tests that open the Audio269095 screen through an AudioHost on port 17872 and act as
 * a user would, with a new host per test. Its five rows are Chime, Welcome, Tone, the stream
 * titled Station, and Extra. Besides the shared AudioHost checks, one test links the mode buttons,
 * the saved modes after reopening and the mode submenus in a single run.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.util.List;

/** The Audio269095 screen's jobs, each run as a user does after opening it from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio269095Test {
    private AudioHost<Audio269095> host;

    @Before
    public void startHost() throws IOException {
        // Port 17872 must match the expected share URL below.
        host = new AudioHost<>(Audio269095.class, Audio269095_PlaylistManager.class, 17872);
    }

    @After
    public void stopHost() {
        host.close();
    }

    @Test
    public void listsTheTracksWithTheirTitlesAndDescriptions() {
        host.open(new Intent());
        assertEquals(5, host.list().getAdapter().getItemCount());
        assertEquals("Chime", AudioHost.text(host.row(0), R.id.row_title));
        assertEquals("Two rising notes", AudioHost.text(host.row(0), R.id.row_description));
        assertEquals("Extra", AudioHost.text(host.row(4), R.id.row_title));
    }

    @Test
    public void aTappedRowPlaysWithItsTextAndTimeUpdating() {
        // Row 1 must play as Welcome.
        host.checkTappedRowPlays(1, "Welcome", 0);
    }

    @Test
    public void pausePlayNextPreviousSeekAndStopFromTheMenu() {
        host.checkPauseAndPlayAgain();
        host.checkNextPreviousSeekAndStop("Welcome", "Extra");
    }

    @Test
    public void modesSetByTheButtonsAreKeptWhenReopenedAndTheSubmenusChangeThem() {
        host.open(new Intent());
        // One click each sets repeat to ONE_TRACK and shuffle on, which must survive the reopen.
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
        // The submenus then override the restored modes with shuffle off and repeat all, so
        // playing the last row and waiting one track length must wrap to the title read from row 0
        // beforehand.
        host.menu(R.id.shuffle_mode_off);
        host.menu(R.id.repeat_mode_all);
        String first = AudioHost.text(host.row(0), R.id.row_title);
        host.play(4);
        AudioHost.wait(AudioHost.TRACK_MILLIS);
        assertEquals(first, host.text(R.id.track_title));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        // The repeat icon must follow the submenu change from repeat-one to plain repeat.
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sharesWhatIsPlaying() {
        host.open(new Intent());
        host.play(0);
        host.menu(R.id.share);
        Intent share = shadowOf(host.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Row 0's share text is its title alone.
        assertEquals("Listening to Chime", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // One more row than the five shown before the refresh.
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
        // 5 matches this screen's row count.
        host.checkSavedOnStopAndLoadedBack(2, 5);
    }

    @Test
    public void trackInfoOfAnAssetBeingFetchedAsTheScreenTurnsDuringARefreshIsShown() throws InterruptedException {
        host.checkTrackInfoFetchedAgainWhenTurnedDuringARefresh(1, 5);
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        // Row 2 on this screen is Tone.
        host.checkAutoPlay(2, "Tone");
    }

    @Test
    public void longPressShareSendsThatTracksTitleAndItsAddress() {
        host.open(new Intent());
        host.longPress(3, host.app.getString(R.string.audio_context_menu_share));
        Intent share = shadowOf(host.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Row 3 is the stream, so its URL with this port follows the title.
        assertEquals("Listening to Station http://localhost:17872/live", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTrackTagsAndItsOwnTitleWhenItHasNoTags() {
        host.open(new Intent());
        assertEquals(List.of("Welcome", "eSpeak NG", "Sample greetings", "2024", "-", "A short spoken welcome"),
                host.trackInfo(1));
        assertEquals(List.of("Chime", "-", "-", "-", "-", "Two rising notes"), host.trackInfo(0));
        // Once the info has been shown, dialog 3 is expected to be gone.
        assertEquals(null, shadowOf(host.screen).getDialogById(3));
    }

    @Test
    public void aStreamsTrackInfoShowsTheStationFiguresUnlessItsPageIsMissingOrUnreachable() {
        host.open(new Intent());
        // Worked figures: 12 listeners with 9 unique, peak 40, maximum 100, bitrate 128, and 1
        // giving Station online; Morning show goes below the title after a blank line.
        host.station = "<body>12,1,40,100,9,128,Morning show</body>";
        String br = System.getProperty("line.separator");
        assertEquals(List.of("Station" + br + br + "Morning show", "-", "-", "-", String.join(br, "Station online",
                "Listeners: 12 (9 unique)", "Peak listeners: 40", "Maximum listeners: 100", "Bitrate: 128 kbps"),
                "A live stream served on this machine"), host.trackInfo(3));
        // After closing the host, only title and description remain for the stream.
        host.close();
        assertEquals(List.of("Station", "-", "-", "-", "-", "A live stream served on this machine"), host.trackInfo(3));
    }

    @Test
    public void aStationWithoutAPageIsNotAskedAgain() throws IOException {
        host.open(new Intent());
        // The first lookup finds no page; the second page has full figures and text, yet the first
        // field must still be the bare title Station.
        host.station = null;
        assertEquals("Station", host.trackInfo(3).get(0));
        host.station = "12,1,40,100,9,128,Morning show";
        assertEquals("Station", host.trackInfo(3).get(0));
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsAndStorageThenSetsTheTrack() throws IOException {
        host.open(new Intent());
        // Row 0 is Chime, whose asset must become the ringtone.
        host.setAsRingtone(0);
        assertTrue(host.isTheDefaultSound(RingtoneManager.TYPE_RINGTONE, "audio/chime.ogg"));
    }

    @Test
    public void setAsNotificationSoundSetsThatSound() throws IOException {
        host.open(new Intent());
        // Storage and write permission are granted after opening but before the long-press, which
        // must then set the sound directly.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.longPress(0, host.app.getString(R.string.audio_context_menu_notification_sound));
        assertTrue(host.isTheDefaultSound(RingtoneManager.TYPE_NOTIFICATION, "audio/chime.ogg"));
    }
}
