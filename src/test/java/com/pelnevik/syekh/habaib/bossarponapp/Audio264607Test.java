package com.pelnevik.syekh.habaib.bossarponapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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

    /** Long-presses the row for its track info: title, artist, album, year, station, description ("-" hidden). */
    private List<String> trackInfo(int index) {
        host.longPress(index, "Track info");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> rows = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            rows.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-");
        }
        dialog.dismiss();
        screen.removeDialog(2);
        return rows;
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetOrARemoteTrack() throws IOException {
        open(new Intent());
        assertEquals(List.of("Welcome", "eSpeak NG", "Sample greetings", "2024", "-", "A short spoken welcome"),
                trackInfo(1));
        assertEquals(List.of("Chime", "-", "-", "-", "-", "Two rising notes"), trackInfo(0));
        host.tellTags(DataSource.toDataSource("http://localhost:47870/extra.ogg"), "audio/welcome.ogg");
        assertEquals(List.of("Extra", "eSpeak NG", "Sample greetings", "2024", "-", "Tracks listed on this machine"),
                trackInfo(3));
    }

    @Test
    public void trackInfoOfTheStreamShowsTheStationFiguresOrNoneWhenItCannotBeReached() {
        open(new Intent());
        host.station = "<body>12,1,40,100,9,128,Morning show</body>";
        String br = System.getProperty("line.separator");
        assertEquals(List.of("Local radio" + br + br + "Morning show", "-", "-", "-",
                String.join(br, "Station online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                        "Maximum listeners: 100", "Bitrate: 128 kbps"),
                "A live stream served on this machine"), trackInfo(2));
        host.close();
        assertEquals(List.of("Local radio", "-", "-", "-", "-", "A live stream served on this machine"), trackInfo(2));
    }

    @Test
    public void aProgressDialogWithNoTrackLeftToDescribeSaysSo() {
        open(new Intent());
        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen).getDialogById(3));
    }

    private void assertChimeIsTheDefault(int type) throws IOException {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        try (InputStream copy = screen.getContentResolver().openInputStream(sound);
             InputStream chime = screen.getAssets().open("audio/chime.ogg")) {
            assertArrayEquals(chime.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsAndStorageThenSetsTheTrack() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open(new Intent());
        host.longPress(0, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertChimeIsTheDefault(RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void setAsNotificationOrAlarmSoundSetsThatSoundButNotForTheStream() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(new Intent());
        host.longPress(0, "Set as notification sound");
        assertChimeIsTheDefault(RingtoneManager.TYPE_NOTIFICATION);
        host.longPress(0, "Set as alarm sound");
        assertChimeIsTheDefault(RingtoneManager.TYPE_ALARM);
        host.longPress(2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
