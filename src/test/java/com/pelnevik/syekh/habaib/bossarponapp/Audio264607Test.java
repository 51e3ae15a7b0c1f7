/*
 * Robolectric tests that open the Audio264607 screen through an AudioHost built from the screen
 * class, its playlist manager and port 17870, then tap rows, buttons, menu items and long-press
 * entries as a user would. A fresh host is made before each test and closed after it. Shared
 * checks are AudioHost methods fed with this screen's data: four rows, with Chime at 0, Welcome at
 * 1, the Local radio stream at 2 and Extra at 3.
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

/** The Audio264607 screen's jobs, each run as a user does after opening it from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio264607Test {
    private AudioHost<Audio264607> host;

    @Before
    public void startHost() throws IOException {
        // The port must match the one in this file's expected stream URLs.
        host = new AudioHost<>(Audio264607.class, Audio264607_PlaylistManager.class, 17870);
    }

    @After
    public void stopHost() {
        // Some tests also close the host partway through, so this can be a second call.
        host.close();
    }

    private String shared() {
        // getNextStartedActivity removes the intent it returns, so each share is read once, right
        // after its menu tap.
        return shadowOf(host.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsTheTracksWithTheM3uEntriesExpanded() {
        host.open(new Intent());
        assertEquals(4, host.list().getAdapter().getItemCount());
        assertEquals("Chime", AudioHost.text(host.row(0), R.id.row_title));
        assertEquals("Two rising notes", AudioHost.text(host.row(0), R.id.row_description));
        assertEquals("Extra", AudioHost.text(host.row(3), R.id.row_title));
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTime() {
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
        // Two clicks on repeat reach ALL_TRACKS and the plain repeat icon; the other screens'
        // tests click once and expect the repeat-one icon.
        host.click(R.id.indicator_repeat);
        host.click(R.id.indicator_repeat);
        host.click(R.id.indicator_shuffle);
        // The old screen is torn down in lifecycle order before reopening, so the modes below must
        // come back from what was saved, not from the old instance.
        host.controller.pause().stop().destroy();
        host.run();
        host.open(new Intent());
        ImageView repeat = (ImageView) host.screen.findViewById(R.id.indicator_repeat);
        ImageView shuffle = (ImageView) host.screen.findViewById(R.id.indicator_shuffle);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(repeat.getColorFilter(), shuffle.getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
    }

    @Test
    public void modesSetByTheSubmenusAreCheckedAndLeadPlayback() {
        host.open(new Intent());
        host.menu(R.id.shuffle_mode_on);
        host.menu(R.id.repeat_mode_single);
        host.play(0);
        AudioItem first = host.audioService.getCurrentItem();
        // After one track length the very same AudioItem must still be current, compared by
        // identity, so repeat-single wins over shuffle at a track's end.
        AudioHost.wait(AudioHost.TRACK_MILLIS);
        assertTrue(first == host.audioService.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        host.controller.pause().stop().destroy();
        host.run();
        host.open(new Intent());
        android.view.Menu options = shadowOf(host.screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand on the reopened screen before the check marks are
        // read.
        host.screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void sharesWhatIsPlayingWithAStreamsUrl() {
        host.open(new Intent());
        host.play(0);
        host.menu(R.id.share);
        // Row 0's share text holds only its title, while row 2, the stream, adds its URL with this
        // test's port.
        assertEquals("Listening to Chime", shared());
        host.play(2);
        host.menu(R.id.share);
        assertEquals("Listening to Local radio http://localhost:17870/live", shared());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // Five is one more row than the four listed before a refresh.
        host.checkRefreshAddsTheNewEntry(5);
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
        host.checkSavedOnStopAndLoadedBack(1, 4);
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        host.checkAutoPlay(1, "Welcome");
    }

    @Test
    public void aLongPressedTrackIsShared() {
        host.open(new Intent());
        host.longPress(2, "Share");
        assertEquals("Listening to Local radio http://localhost:17870/live", shared());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetOrARemoteTrack() throws IOException {
        host.open(new Intent());
        // Each info list has six fields: the title first, three tag fields, a station figures
        // field, and the description last, with "-" where there is nothing to show.
        assertEquals(List.of("Welcome", "eSpeak NG", "Sample greetings", "2024", "-", "A short spoken welcome"),
                host.trackInfo(1));
        assertEquals(List.of("Chime", "-", "-", "-", "-", "Two rising notes"), host.trackInfo(0));
        // Extra is fetched from this port, so tellTags makes that URL answer with the Welcome
        // asset's tags, which its info must then show under its own title.
        host.tellTags(DataSource.toDataSource("http://localhost:17870/extra.ogg"), "audio/welcome.ogg");
        assertEquals(List.of("Extra", "eSpeak NG", "Sample greetings", "2024", "-", "Tracks listed on this machine"),
                host.trackInfo(3));
    }

    @Test
    public void trackInfoOfTheStreamShowsTheStationFiguresOrNoneWhenItCannotBeReached() {
        host.open(new Intent());
        // The expected lines read 12 as listeners, 9 as unique, 40 as peak, 100 as maximum and 128
        // as bitrate, with 1 giving Station online; the trailing text goes below the title after a
        // blank line.
        host.station = "<body>12,1,40,100,9,128,Morning show</body>";
        String br = System.getProperty("line.separator");
        assertEquals(List.of("Local radio" + br + br + "Morning show", "-", "-", "-",
                String.join(br, "Station online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                        "Maximum listeners: 100", "Bitrate: 128 kbps"),
                "A live stream served on this machine"), host.trackInfo(2));
        // Once the host is closed the stream gives no figures, so the title stands alone and the
        // figures field is "-".
        host.close();
        assertEquals(List.of("Local radio", "-", "-", "-", "-", "A live stream served on this machine"),
                host.trackInfo(2));
    }

    @Test
    public void trackInfoOfAnAssetBeingFetchedAsTheScreenTurnsDuringARefreshIsShown() throws InterruptedException {
        host.checkTrackInfoFetchedAgainWhenTurnedDuringARefresh(1, 4);
    }

    @Test
    public void aProgressDialogWithNoTrackLeftToDescribeSaysSo() {
        host.open(new Intent());
        // Dialog 3 is shown without any long-press before it; after host.run() a toast must
        // explain the failure and the dialog must be gone.
        host.screen.showDialog(3);
        host.run();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(host.screen).getDialogById(3));
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsAndStorageThenSetsTheTrack() throws IOException {
        host.open(new Intent());
        // Row 0 is Chime, so the ringtone must end up as the chime asset.
        host.setAsRingtone(0);
        assertTrue(host.isTheDefaultSound(RingtoneManager.TYPE_RINGTONE, "audio/chime.ogg"));
    }

    @Test
    public void setAsNotificationOrAlarmSoundSetsThatSoundButNotForTheStream() throws IOException {
        // Storage is mounted and write permission granted up front, so the long-press alone has to
        // set the sound without a permission step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.open(new Intent());
        host.longPress(0, "Set as notification sound");
        assertTrue(host.isTheDefaultSound(RingtoneManager.TYPE_NOTIFICATION, "audio/chime.ogg"));
        host.longPress(2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
