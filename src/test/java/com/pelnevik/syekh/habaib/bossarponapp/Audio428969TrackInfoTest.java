package com.pelnevik.syekh.habaib.bossarponapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** The Audio428969 screen's long-press jobs: track info, set as a sound, share. */
@RunWith(RobolectricTestRunner.class)
public class Audio428969TrackInfoTest {
    private AudioHost<Audio428969> host;
    private Audio428969 screen;

    @Before
    public void open() throws IOException {
        host = new AudioHost<>(Audio428969.class, Audio428969_PlaylistManager.class, 47869);
        screen = host.open(new Intent()).get();
    }

    @After
    public void stopHost() {
        host.close();
    }

    /** Long-presses the row and picks the entry of the context menu, leaving what follows queued. */
    private void longPress(int index, int entry) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(index).itemView.performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getTitle().equals(screen.getString(entry))) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
        fail("no menu entry " + screen.getString(entry));
    }

    /** Long-presses the row for its track info and returns the info dialog, closing the one open before. */
    private Dialog trackInfo(int index) {
        Dialog open = shadowOf(screen).getDialogById(2);
        if (open != null) {
            ((android.support.v7.app.AlertDialog) open).getButton(Dialog.BUTTON_POSITIVE).performClick();
            // Robolectric prepares a dialog only when it makes it, Android on each showDialog.
            screen.removeDialog(2);
        }
        longPress(index, R.string.audio_context_menu_track_info);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    /** Title, artist, album, year, station and description, as the dialog shows them. */
    private static List<String> rows(Dialog dialog) {
        List<String> rows = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            rows.add(text(dialog, id));
        }
        return rows;
    }

    @Test
    public void trackInfoShowsTheTagsReadFromTheTrack() {
        Dialog info = trackInfo(0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof ProgressDialog).findFirst().get();
        assertEquals(screen.getString(R.string.getting_track_info), shadowOf(progress).getMessage());
        assertEquals(null, shadowOf(screen).getDialogById(3));
        assertEquals(List.of("Welcome", "eSpeak NG", "Sample greetings", "2024", "(hidden)", "A short spoken welcome"),
                rows(info));
    }

    @Test
    public void aRemoteTracksTagsAreReadFromItsUrl() throws IOException {
        host.tellTags(DataSource.toDataSource("http://localhost:47869/extra.ogg"), "audio/welcome.ogg");
        assertEquals(List.of("Extra", "eSpeak NG", "Sample greetings", "2024", "(hidden)",
                "Tracks listed on this machine"), rows(trackInfo(4)));
    }

    @Test
    public void aTrackWithoutTagsOrThatCannotBeReadShowsItsTitleAndDescriptionOnly() throws IOException {
        assertEquals(List.of("Tone", "(hidden)", "(hidden)", "(hidden)", "(hidden)", "Three seconds of a steady tone"),
                rows(trackInfo(1)));
        ShadowMediaMetadataRetriever.addException(host.assetSource("audio/chime.ogg"), new IllegalArgumentException());
        assertEquals(List.of("Chime", "(hidden)", "(hidden)", "(hidden)", "(hidden)", "Two rising notes"),
                rows(trackInfo(2)));
    }

    @Test
    public void aLiveStreamsInfoShowsTheStationFigures() {
        host.station = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Morning show, live</body></html>";
        String br = System.getProperty("line.separator");
        assertEquals(List.of("Local radio" + br + br + "Morning show, live", "(hidden)", "(hidden)", "(hidden)",
                String.join(br, "Station online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                        "Maximum listeners: 100", "Bitrate: 128 kbps"),
                "A live stream served on this machine"), rows(trackInfo(3)));
        host.station = "3,0,5,10,2,64";
        assertEquals("Local radio", text(trackInfo(3), R.id.title_text));
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text).startsWith("Station offline" + br));
    }

    @Test
    public void anUnreachableStreamShowsItsTitleAndDescriptionOnly() {
        host.close();
        assertEquals(List.of("Local radio", "(hidden)", "(hidden)", "(hidden)", "(hidden)",
                "A live stream served on this machine"), rows(trackInfo(3)));
    }

    /** What the station page's fetch reports to a TrackInfoFetcher.TrackInfoListener. */
    private List<String> fetchStation(String url) {
        List<String> reports = new ArrayList<>();
        new ShoutcastInfoTask(new TrackInfoFetcher.TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                reports.add(trackInfo == TrackInfo.empty() ? "empty" : trackInfo.bitrate + " kbps");
            }

            @Override
            public void onLoadError(String url, int code) {
                reports.add("error " + code);
            }
        }).execute(url);
        host.run();
        return reports;
    }

    @Test
    public void aStationPageThatIsMissingUnreadableOrUnreachableGivesNoFigures() {
        String stream = "http://localhost:47869/live";
        host.station = "1,1,1,1,1,32";
        assertEquals(List.of("32 kbps"), fetchStation(stream));
        host.station = null;
        assertEquals(List.of("error -1", "empty"), fetchStation(stream));
        host.station = "<html><body>Not a station</body></html>";
        assertEquals(List.of("error -3", "empty"), fetchStation(stream));
        host.close();
        assertEquals(List.of("error -2", "empty"), fetchStation(stream));
    }

    private static byte[] bytes(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** Checks that the default sound of the type is a copy of the Welcome track in the storage's folder. */
    private void assertWelcomeIsTheDefault(int type, String folder) throws IOException {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        assertArrayEquals(bytes(screen.getAssets().open("audio/welcome.ogg")),
                bytes(screen.getContentResolver().openInputStream(sound)));
        try (Cursor item = screen.getContentResolver().query(sound,
                new String[] {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(item.moveToFirst());
            assertEquals(folder, item.getString(0));
            assertEquals("Welcome", item.getString(1));
        }
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsThenStorageThenSetsTheTrack() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        longPress(0, R.string.audio_context_menu_ringtone);
        host.run();
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertWelcomeIsTheDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
    }

    @Test
    public void setAsNotificationOrAlarmSoundSetsThatSound() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        longPress(0, R.string.audio_context_menu_notification_sound);
        host.run();
        assertWelcomeIsTheDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        longPress(0, R.string.audio_context_menu_alarm_sound);
        host.run();
        assertWelcomeIsTheDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void shareSendsTheTracksTitle() {
        longPress(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
