/*
 * Robolectric tests of the Audio428969 screen's long-press jobs, each starting with the screen
 * already opened by the @Before method on port 17869. Track info is checked for packaged, remote,
 * tagless, unreadable and stream rows, with station figures driven through host.station.
 * fetchStation runs ShoutcastInfoTask directly and records what its listener hears, and
 * assertWelcomeIsTheDefault follows the default-sound Uri into the content resolver to check where
 * the copied track landed.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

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
import java.util.ArrayList;
import java.util.List;

/** The Audio428969 screen's long-press jobs: track info, set as a sound, share. */
@RunWith(RobolectricTestRunner.class)
public class Audio428969TrackInfoTest {
    private AudioHost<Audio428969> host;

    @Before
    public void open() throws IOException {
        host = new AudioHost<>(Audio428969.class, Audio428969_PlaylistManager.class, 17869);
        host.open(new Intent());
    }

    @After
    public void stopHost() {
        host.close();
    }

    @Test
    public void trackInfoShowsTheTagsReadFromTheTrack() {
        List<String> info = host.trackInfo(0);
        // Picks the first ProgressDialog among all shown dialogs; get() throws if none was shown,
        // which fails the test.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof ProgressDialog).findFirst().get();
        assertEquals(host.screen.getString(R.string.getting_track_info), shadowOf(progress).getMessage());
        // By the time the info is returned, dialog 3 must be gone.
        assertEquals(null, shadowOf(host.screen).getDialogById(3));
        assertEquals(List.of("Welcome", "eSpeak NG", "Sample greetings", "2024", "-", "A short spoken welcome"), info);
    }

    @Test
    public void trackInfoWithNoTrackLeftToDescribeSaysSo() {
        // Dialog 3, shown without any long-press, has no track to describe and must end in a
        // toast.
        host.screen.showDialog(3);
        host.run();
        assertEquals(host.screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRemoteTracksTagsAreReadFromItsUrl() throws IOException {
        // Row 4, Extra, is remote on this port; its URL is made to answer with the Welcome asset's
        // tags.
        host.tellTags(DataSource.toDataSource("http://localhost:17869/extra.ogg"), "audio/welcome.ogg");
        assertEquals(List.of("Extra", "eSpeak NG", "Sample greetings", "2024", "-",
                "Tracks listed on this machine"), host.trackInfo(4));
    }

    @Test
    public void aTrackWithoutTagsOrThatCannotBeReadShowsItsTitleAndDescriptionOnly() throws IOException {
        assertEquals(List.of("Tone", "-", "-", "-", "-", "Three seconds of a steady tone"), host.trackInfo(1));
        // Reading the chime asset's tags now throws, and row 2 must fall back to title and
        // description instead of failing.
        ShadowMediaMetadataRetriever.addException(host.assetSource("audio/chime.ogg"), new IllegalArgumentException());
        assertEquals(List.of("Chime", "-", "-", "-", "-", "Two rising notes"), host.trackInfo(2));
    }

    @Test
    public void aLiveStreamsInfoShowsTheStationFigures() {
        // Head tags before the body are ignored, and the text after the sixth comma is kept whole,
        // comma included, so the title line ends in Morning show, live.
        host.station = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Morning show, live</body></html>";
        String br = System.getProperty("line.separator");
        assertEquals(List.of("Local radio" + br + br + "Morning show, live", "-", "-", "-",
                String.join(br, "Station online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                        "Maximum listeners: 100", "Bitrate: 128 kbps"),
                "A live stream served on this machine"), host.trackInfo(3));
        // With 0 in the second field and no trailing text, the first field is the bare title and
        // the figures start with Station offline.
        host.station = "3,0,5,10,2,64";
        List<String> offline = host.trackInfo(3);
        assertEquals("Local radio", offline.get(0));
        assertTrue(offline.get(4).startsWith("Station offline" + br));
    }

    @Test
    public void anUnreachableStreamShowsItsTitleAndDescriptionOnly() {
        host.close();
        assertEquals(List.of("Local radio", "-", "-", "-", "-", "A live stream served on this machine"),
                host.trackInfo(3));
    }

    /** What the station page's fetch reports to a TrackInfoFetcher.TrackInfoListener. */
    private List<String> fetchStation(String url) {
        // Reports are kept in call order; host.run() comes before the list is returned, and the
        // expectations below rely on both callbacks having arrived by then.
        List<String> reports = new ArrayList<>();
        new ShoutcastInfoTask(new TrackInfoFetcher.TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                // An empty result is recognised by identity with TrackInfo.empty(); any other
                // result reports its bitrate.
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
    public void aStationPageThatIsMissingOrUnreadableGivesNoFigures() {
        String stream = "http://localhost:17869/live";
        host.station = null;
        // Both a missing page and a page without figures report an error code first, then an empty
        // result.
        assertEquals(List.of("error -1", "empty"), fetchStation(stream));
        host.station = "<html><body>Not a station</body></html>";
        assertEquals(List.of("error -3", "empty"), fetchStation(stream));
    }

    /** Checks that the default sound of the type is a copy of the Welcome track in the storage's folder. */
    private void assertWelcomeIsTheDefault(int type, String folder) throws IOException {
        assertTrue(host.isTheDefaultSound(type, "audio/welcome.ogg"));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // The cursor is closed by try-with-resources; moveToFirst must succeed, or the default
        // sound points at no stored item.
        try (Cursor item = host.app.getContentResolver().query(sound,
                new String[] {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(item.moveToFirst());
            // The copy must sit in the given storage folder.
            assertEquals(folder, item.getString(0));
            assertEquals("Welcome", item.getString(1));
        }
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsThenStorageThenSetsTheTrack() throws IOException {
        host.setAsRingtone(0);
        // A ringtone goes to the ringtones folder.
        assertWelcomeIsTheDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
    }

    @Test
    public void setAsNotificationSoundSetsThatSound() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.longPress(0, host.app.getString(R.string.audio_context_menu_notification_sound));
        assertWelcomeIsTheDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        // Setting the sound must not raise any toast.
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void shareSendsTheTracksTitle() {
        host.longPress(1, host.app.getString(R.string.audio_context_menu_share));
        Intent share = shadowOf(host.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Row 1 is Tone; its share is plain text with no URL.
        assertEquals("Listening to Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
