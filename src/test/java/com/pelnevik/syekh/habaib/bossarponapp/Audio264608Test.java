/*
 * Robolectric tests that open the Audio264608 screen through an AudioHost on port 17871 and act as
 * a user would. A new host is built before each test and closed after it. This screen lists five
 * rows: Chime, Welcome, Tone, the Local station stream and Extra, so row indexes here differ from
 * the four-row Audio264607 list. Station figures are driven by setting host.station before asking
 * for track info.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

/** The Audio264608 screen's jobs, each run as a user does after opening it from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio264608Test {
    /**
     * The stream row's description, expected as the last info field in every stream test here.
     */
    private static final String STREAM = "A live stream served on this machine";

    private AudioHost<Audio264608> host;

    @Before
    public void startHost() throws IOException {
        // Port 17871 reappears in the expected share URL.
        host = new AudioHost<>(Audio264608.class, Audio264608_PlaylistManager.class, 17871);
    }

    @After
    public void stopHost() {
        host.close();
    }

    @Test
    public void listsTheTracksWithTheM3uEntriesExpanded() {
        host.open(new Intent());
        assertEquals(5, host.list().getAdapter().getItemCount());
        assertEquals("Chime", AudioHost.text(host.row(0), R.id.row_title));
        assertEquals("Two rising notes", AudioHost.text(host.row(0), R.id.row_description));
        assertEquals("Extra", AudioHost.text(host.row(4), R.id.row_title));
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTimes() {
        host.checkTappedRowPlays(1, "Welcome", 0);
    }

    @Test
    public void pausePlayNextPreviousSeekAndStop() {
        host.checkPauseAndPlayAgain();
        host.checkNextPreviousSeekAndStop("Welcome", "Extra");
    }

    @Test
    public void modesSetByTheButtonsAreKeptWhenTheScreenIsReopened() {
        host.open(new Intent());
        // A single repeat click must announce repeating the current track and, after reopening,
        // show the repeat-one icon.
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.controller.pause().stop().destroy();
        host.run();
        host.open(new Intent());
        ImageView repeat = (ImageView) host.screen.findViewById(R.id.indicator_repeat);
        ImageView shuffle = (ImageView) host.screen.findViewById(R.id.indicator_shuffle);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(repeat.getColorFilter(), shuffle.getColorFilter());
        // Here the shuffle mode is read from the service playlist's field, not from the service's
        // getter.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
    }

    @Test
    public void modesSetByTheSubmenusLeadPlaybackAtATracksEnd() {
        host.open(new Intent());
        host.menu(R.id.shuffle_mode_on);
        host.menu(R.id.repeat_mode_all);
        // Playing the last row with repeat-all and waiting one track length must wrap to whatever
        // item the adapter now shows at row 0, compared by identity; with shuffle on, that item
        // need not be Chime.
        host.play(4);
        AudioHost.wait(AudioHost.TRACK_MILLIS);
        assertSame(((PlaylistAdapter) host.list().getAdapter()).getItem(0), host.audioService.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    }

    @Test
    public void sharesWhatIsPlayingWithTheStreamsUrl() {
        host.open(new Intent());
        // Row 3 is the stream, so its URL follows the title.
        host.play(3);
        host.menu(R.id.share);
        Intent share = shadowOf(host.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Local station http://localhost:17871/live", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // Six is one more than the five rows listed first.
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
        // The 5 is this screen's row count.
        host.checkSavedOnStopAndLoadedBack(2, 5);
    }

    @Test
    public void trackInfoOfAnAssetBeingFetchedAsTheScreenTurnsDuringARefreshIsShown() throws InterruptedException {
        host.checkTrackInfoFetchedAgainWhenTurnedDuringARefresh(1, 5);
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        // Row 2 here is Tone, not the stream.
        host.checkAutoPlay(2, "Tone");
    }

    @Test
    public void trackInfoShowsTheTagsReadFromTheFile() {
        host.open(new Intent());
        assertEquals(List.of("Welcome", "eSpeak NG", "Sample greetings", "2024", "-", "A short spoken welcome"),
                host.trackInfo(1));
        // Tone's expected info has "-" in all three tag fields and the figures field.
        assertEquals(List.of("Tone", "-", "-", "-", "-", "Three seconds of a steady tone"), host.trackInfo(2));
    }

    @Test
    public void aLiveStreamsInfoShowsTheStationFigures() {
        host.open(new Intent());
        // The figures sit inside html and body tags, and the expected info still reads them out of
        // the body.
        host.station = "<html><body>12,1,40,100,9,128,Morning show</body></html>";
        String br = System.getProperty("line.separator");
        assertEquals(List.of("Local station" + br + br + "Morning show", "-", "-", "-",
                String.join(br, "Station online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                        "Maximum listeners: 100", "Bitrate: 128 kbps"), STREAM), host.trackInfo(3));
    }

    @Test
    public void aStationPageThatIsNotFoundIsNotAskedForAgain() {
        host.open(new Intent());
        // First the page is missing, then it holds figures without the trailing text field; both
        // lookups must give the same bare title, dashes and description.
        host.station = null;
        assertEquals(List.of("Local station", "-", "-", "-", "-", STREAM), host.trackInfo(3));
        host.station = "12,1,40,100,9,128";
        assertEquals(List.of("Local station", "-", "-", "-", "-", STREAM), host.trackInfo(3));
    }

    @Test
    public void aStationThatCannotBeReachedShowsTheTitleAndDescriptionOnly() {
        host.open(new Intent());
        // The host is closed before the info is asked for.
        host.close();
        assertEquals(List.of("Local station", "-", "-", "-", "-", STREAM), host.trackInfo(3));
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsThenStorageThenSetsTheTrack() throws IOException {
        host.open(new Intent());
        // Row 1 is Welcome, so its asset becomes the ringtone.
        host.setAsRingtone(1);
        assertTrue(host.isTheDefaultSound(RingtoneManager.TYPE_RINGTONE, "audio/welcome.ogg"));
    }

    @Test
    public void setAsNotificationOrAlarmSoundSetsThatSoundAndALiveStreamIsRefused() throws IOException {
        host.open(new Intent());
        // Here the screen is opened before storage is mounted and permission granted; the
        // long-press must still set the sound without asking.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Menu labels come from string resources, so the tap matches the shown entry.
        host.longPress(1, host.app.getString(R.string.audio_context_menu_notification_sound));
        assertTrue(host.isTheDefaultSound(RingtoneManager.TYPE_NOTIFICATION, "audio/welcome.ogg"));
        // Row 3 is the stream, which must be refused.
        host.longPress(3, host.app.getString(R.string.audio_context_menu_alarm_sound));
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShareSharesThatTrack() {
        host.open(new Intent());
        host.longPress(2, host.app.getString(R.string.audio_context_menu_share));
        Intent share = shadowOf(host.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A packaged track's share text is its title with no URL.
        assertEquals("Listening to Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
