/*
 * Shared test host for the audio screens. open() taps the screen's entry in the launcher, then
 * run() feeds every started service intent to a single instance of each service on the test
 * thread. It keeps idling the main looper until nothing is left. The volatile fields m3u, m3uHeld,
 * m3uAsked and station are shared between the test thread and the HTTP server's threads, which
 * read them on each request. The check methods are scenarios that each screen's test runs with its
 * own indexes, titles and sizes. close() must be called at the end to release a held M3U request
 * and stop the server.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for the audio screens' tests: runs the services a screen starts and binds
 * (Robolectric only records them), tells Robolectric's media player about the tracks and its media
 * retriever about the assets' tags, runs the track-info tasks at once, and serves the tracks' http
 * URLs and the live stream's station page on localhost.
 */
final class AudioHost<A extends Activity> {
    /**
     * The duration every media source reports. checkTappedRowPlays reads it as the total "0:03".
     */
    static final int TRACK_MILLIS = 3000;
    /** The Vorbis comments the retriever reads as tags (Android reads DATE as the year). */
    private static final Map<String, Integer> TAG_KEYS = Map.of(
            "TITLE", MediaMetadataRetriever.METADATA_KEY_TITLE, "ARTIST", MediaMetadataRetriever.METADATA_KEY_ARTIST,
            "ALBUM", MediaMetadataRetriever.METADATA_KEY_ALBUM, "DATE", MediaMetadataRetriever.METADATA_KEY_YEAR);

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The single AudioService instance that both bindService and run() reach, so the tests can
     * read its state and position directly.
     */
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final Class<A> screenClass;
    /**
     * Built from the class the test gives, so each screen's own playlist manager handles its
     * expand intents.
     */
    final IntentService playlistManager;
    final SetRingtoneService ringtoneService = Robolectric.buildService(SetRingtoneService.class).create().get();
    /** The port of the localhost URLs in the screen's track arrays. */
    final int port;
    final HttpServer server;
    /** The M3U list the server gives for /more.m3u. */
    volatile String m3u;
    /** While set, the server holds the M3U list back until it is counted down; m3uAsked once asked. */
    volatile CountDownLatch m3uHeld;
    /**
     * Set on a server thread and polled by the test thread, so a volatile write is needed for the
     * poll to see it.
     */
    volatile boolean m3uAsked;
    /** The station page the server gives for /7.html; null answers 404. */
    volatile String station;

    AudioHost(Class<A> screenClass, Class<? extends IntentService> playlistManagerClass, int port) throws IOException {
        this.screenClass = screenClass;
        this.playlistManager = Robolectric.buildService(playlistManagerClass).create().get();
        this.port = port;
        // By default the list adds one track titled "Extra"; the port is the constructor's, so its
        // URL reaches this server.
        m3u = "#EXTM3U\n#EXTINF:-1,Extra\nhttp://localhost:" + port + "/extra.ogg\n";
        // Registers the binder before any screen binds, so a screen's bindService gets
        // audioService's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        // Every source, whatever it is, gets TRACK_MILLIS as its duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/more.m3u", exchange -> {
            try {
                // A held request marks itself asked, then waits up to 10 seconds and answers
                // anyway when the wait times out. If interrupted, it returns without sending any
                // response.
                if (m3uHeld != null) {
                    m3uAsked = true;
                    m3uHeld.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                return;
            }
            byte[] body = m3u.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/7.html", exchange -> {
            // A null station answers 404 with an empty body. A length of 0 makes HttpServer send a
            // chunked body, which closing the empty stream ends.
            byte[] body = station == null ? new byte[0] : station.getBytes("UTF-8");
            exchange.sendResponseHeaders(station == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The tasks that fetch track info run at once, on the thread that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // All the app's assets are in one package file, so an asset's offset names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Runs after the descriptor transform is set, so each asset's tags are keyed by its
        // offset, just as the screen's own descriptor will be.
        for (String asset : app.getAssets().list("audio")) {
            tellTags(assetSource("audio/" + asset), "audio/" + asset);
        }
    }

    /** What the retriever is set to for an asset. */
    DataSource assetSource(String asset) throws IOException {
        // The DataSource keeps only the transformed name built from the offset, so closing the
        // descriptor here leaves it usable.
        try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    /** Tells the media retriever the title, artist, album and date of an Ogg Vorbis asset's comments. */
    void tellTags(DataSource source, String asset) throws IOException {
        // Reads the whole asset into memory and parses the Vorbis comment header from those bytes.
        byte[] ogg;
        try (InputStream in = app.getAssets().open(asset)) {
            ogg = in.readAllBytes();
        }
        ByteBuffer header = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        // ISO-8859-1 maps each byte to one char, so the string index is the byte offset. Adding 7
        // skips the packet-type byte and "vorbis", landing on the vendor length.
        header.position(new String(ogg, StandardCharsets.ISO_8859_1).indexOf("\003vorbis") + 7);
        int vendorLength = header.getInt();
        // The header's fields are little-endian 32-bit lengths. The vendor string is skipped, then
        // comes the number of comments and each comment as a length plus "KEY=value" bytes.
        header.position(header.position() + vendorLength);
        for (int count = header.getInt(); count > 0; count--) {
            int length = header.getInt();
            String[] comment = new String(ogg, header.position(), length, StandardCharsets.UTF_8).split("=", 2);
            header.position(header.position() + length);
            // Keys are matched in upper case, so "Title" and "title" both count. Any comment not
            // in TAG_KEYS is skipped.
            Integer key = TAG_KEYS.get(comment[0].toUpperCase());
            if (key != null) {
                ShadowMediaMetadataRetriever.addMetadata(source, key, comment[1]);
            }
        }
    }

    void close() {
        // Counting down first ends a server thread still waiting in await; stop(0) then stops
        // without waiting for open exchanges.
        if (m3uHeld != null) {
            m3uHeld.countDown();
        }
        server.stop(0);
    }

    /** Taps the launcher's entry for the class. */
    static void tapLauncherEntry(DashboardActivity launcher, Class<?> entry) {
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // The entry's row is the class name's index in the dashboard_classes array.
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.dashboard_classes))
                .indexOf(entry.getName());
        shadowOf(list).performItemClick(position);
    }

    /** Opens the screen as the launcher does, by tapping its entry, and lets it settle. */
    ActivityController<A> open(Intent extras) {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        tapLauncherEntry(dashboard, screenClass);
        // The launch intent is the one the dashboard started for the tap, with the test's extras
        // added.
        Intent launch = shadowOf(dashboard).getNextStartedActivity().putExtras(extras);
        // setup() creates, starts and resumes the screen; run() then handles the service intents
        // that start-up sent.
        controller = Robolectric.buildActivity(screenClass, launch).setup();
        screen = controller.get();
        run();
        return controller;
    }

    /** Runs the intents started for the services, and what they lead to, until all is done. */
    void run() {
        // Each service's work can post to the main looper or start further services, so the looper
        // is idled before each fetch. The loop ends only once no started intent is left. An intent
        // for any other component is taken off the queue and dropped.
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Every start gets start id 1 and no flags.
                audioService.onStartCommand(intent, 0, 1);
            } else if (intent.getComponent().getClassName().equals(playlistManager.getClass().getName())) {
                handle(playlistManager, intent);
            } else if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                handle(ringtoneService, intent);
            }
        }
    }

    /** Runs the service's work on the intent, as its worker thread does. */
    void handle(IntentService service, Intent intent) {
        try {
            // onHandleIntent is protected, hence the reflection. It runs on the calling thread,
            // not on a worker. An exception thrown by the work arrives wrapped and fails the test
            // as an AssertionError.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen open() opened last, its controller, and the steps a user takes on it. */
    A screen;
    /**
     * Replaced on each open(), and on recreate() in the turn check.
     */
    ActivityController<A> controller;

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The row of the track, laid out. */
    View row(int index) {
        RecyclerView list = list();
        // The list is measured and laid out at 480 by 2000 pixels so its view holders exist. Only
        // rows laid out within that height have one.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    void play(int index) {
        // Each step a user takes is followed by run(), so the service intents it starts are done
        // before the test reads the screen.
        row(index).performClick();
        run();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    static void wait(int millis) {
        // Advances the main looper's clock by millis and runs what falls due, such as the screen's
        // time updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Long-presses the track's row and taps the entry with this text in the menu that opens. */
    void longPress(int index, String entry) {
        row(index).performLongClick();
        // The long-press menu is the latest dialog. Entries are matched by the text their items
        // give, and the first match is clicked.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(entry)) {
                shadowOf(menu).clickOnItem(i);
                run();
                return;
            }
        }
        throw new AssertionError("No entry " + entry);
    }

    /**
     * Long-presses the row for its track info, closing the info dialog open before; gives the
     * title, artist, album, year, station and description the dialog shows ("-" for a hidden one).
     */
    List<String> trackInfo(int index) {
        // Dialog 2 is the track info dialog. It is closed and removed so that the next showDialog
        // builds it anew for the new row.
        Dialog open = shadowOf(screen).getDialogById(2);
        if (open != null) {
            ((android.support.v7.app.AlertDialog) open).getButton(Dialog.BUTTON_POSITIVE).performClick();
            // Robolectric prepares a dialog only when it makes it, Android on each showDialog.
            screen.removeDialog(2);
        }
        longPress(index, app.getString(R.string.audio_context_menu_track_info));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was made but not shown means the screen did not show the info.
        if (!dialog.isShowing()) {
            throw new AssertionError("no track info shown");
        }
        List<String> rows = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            // A hidden field reads as "-", so the list always has six rows in the order of the
            // ids.
            rows.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-");
        }
        return rows;
    }

    /**
     * Sets the track as the ringtone from its long-press menu the first time: confirms, allows the
     * app to change system settings in the Settings screen it opens, then grants the storage it asks.
     */
    void setAsRingtone(int index) {
        // Storage is mounted and the settings op starts as errored, so the screen has to send the
        // user to the Settings screen first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        longPress(index, app.getString(R.string.audio_context_menu_ringtone));
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        run();
        // The screen's request for the Settings screen is read back and then answered with
        // RESULT_OK, after the op has been switched to allowed.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        run();
        // Only after the settings step does the screen ask for storage. The grant is recorded and
        // the result is handed to the screen with the same request code.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        run();
    }

    /** Whether the default sound of the type is a copy of the asset. */
    boolean isTheDefaultSound(int type, String asset) throws IOException {
        // The sound counts as the asset only if every byte of both streams is equal.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream copy = app.getContentResolver().openInputStream(sound);
             InputStream original = app.getAssets().open(asset)) {
            return Arrays.equals(original.readAllBytes(), copy.readAllBytes());
        }
    }

    /** Refresh reads the M3U list again: the list grows to the size, its new last row the added entry. */
    void checkRefreshAddsTheNewEntry(int size) {
        open(new Intent());
        // The entry is appended to the served list before Refresh, so size must count it.
        m3u += "#EXTINF:-1,Another\nhttp://localhost:" + port + "/another.ogg\n";
        menu(R.id.refresh);
        assertEquals(size, list().getAdapter().getItemCount());
        assertEquals("Another", text(row(size - 1), R.id.row_title));
    }

    /**
     * The playlist, playing the track, is saved when the screen stops and loaded back when it comes
     * back (not expanded again: the changed M3U list would leave it shorter than the size).
     */
    void checkSavedOnStopAndLoadedBack(int index, int size) {
        open(new Intent());
        play(index);
        // The first item is kept so that, after the restart, assertNotSame proves the list was
        // loaded back as new objects.
        Object shown = ((PlaylistAdapter) list().getAdapter()).getItem(0);
        controller.pause().stop();
        run();
        // Emptying the list means a re-expansion would leave fewer rows than size, so a full list
        // after restart shows it was loaded, not expanded.
        m3u = "#EXTM3U\n";
        controller.restart().start().resume();
        run();
        assertNotSame(shown, ((PlaylistAdapter) list().getAdapter()).getItem(0));
        assertEquals(size, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(index).findViewById(R.id.row_indicator).getVisibility());
    }

    /** Has the server give an M3U list of count tracks, titled "title 0" on. */
    void serveMore(String title, int count) {
        StringBuilder list = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < count; i++) {
            // For example, serveMore("Mine", 2) gives the titles "Mine 0" and "Mine 1" at /0.ogg
            // and /1.ogg.
            list.append("#EXTINF:-1,").append(title).append(" ").append(i).append("\nhttp://localhost:").append(port).append("/").append(i).append(".ogg\n");
        }
        m3u = list.toString();
    }

    /** The tracks' titles in the order the list holds them. */
    List<String> titles() {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    /** After Shuffle, a tap on each row plays the track the row reads. */
    void checkRowsAfterShuffleAreWhatTapsPlay() {
        open(new Intent());
        int size = list().getAdapter().getItemCount();
        // Lays the list out once before Shuffle is tapped.
        row(0);
        click(R.id.indicator_shuffle);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            shown.add(text(row(i), R.id.row_title));
        }
        for (int i = 0; i < size; i++) {
            // Each tap is checked against the title read before any tap, so a row that changes
            // after a tap would fail.
            play(i);
            assertEquals(shown.get(i), text(R.id.track_title));
        }
    }

    /**
     * Refresh while the track plays leaves it current, and Next goes on from it: with Shuffle off,
     * then with Shuffle on (the refreshed list, with eight more tracks, in another order).
     */
    void checkRefreshKeepsThePlayingTrack(int index) {
        serveMore("Mine", 8);
        open(new Intent());
        // Runs the same steps with Shuffle off and then on; the eight extra tracks give the
        // shuffled order room to differ.
        for (int shuffleMenu : new int[] {R.id.shuffle_mode_off, R.id.shuffle_mode_on}) {
            menu(shuffleMenu);
            play(index);
            String playing = text(R.id.track_title);
            menu(R.id.refresh);
            List<String> titles = titles();
            // The playing track is found by its title, so the titles in the list need to be
            // distinct.
            int current = titles.indexOf(playing);
            assertEquals(current, audioService.getPlaylist().getCurrentIndex());
            assertEquals(View.VISIBLE, row(current).findViewById(R.id.row_indicator).getVisibility());
            click(R.id.next);
            // Next wraps around. For example, with 10 titles and current 9, the track expected is
            // at index (9 + 1) % 10 = 0.
            assertEquals(titles.get((current + 1) % titles.size()), text(R.id.track_title));
        }
    }

    /** With Shuffle on, Refresh gives the tracks (here a long M3U list's too) in another order. */
    void checkRefreshWithShuffleOnShuffles() {
        // With 20 extra entries the shuffled order is unlikely to match by chance. Sorting both
        // lists shows the tracks are the same.
        serveMore("Extra", 20);
        open(new Intent());
        List<String> inOrder = titles();
        menu(R.id.shuffle_mode_on);
        menu(R.id.refresh);
        List<String> refreshed = titles();
        assertNotEquals(inOrder, refreshed);
        refreshed.sort(null);
        inOrder.sort(null);
        assertEquals(inOrder, refreshed);
    }

    /**
     * The screen turns while a Refresh waits for the M3U list and the asset track's info is being
     * fetched: shown again as Android does, the progress dialog fetches it anew, and the info shows;
     * the refreshed list of the size follows.
     */
    void checkTrackInfoFetchedAgainWhenTurnedDuringARefresh(int index, int size) throws InterruptedException {
        open(new Intent());
        // The held latch makes the server keep the M3U back, so the refresh stays pending while
        // the screen turns.
        m3uHeld = new CountDownLatch(1);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        shadowOf(Looper.getMainLooper()).idle();
        // The expand intent is taken off the queue by hand and run on its own thread, which blocks
        // in the server until the latch is counted down.
        Intent expand = shadowOf(app).getNextStartedService();
        Thread refresh = new Thread(() -> handle(playlistManager, expand));
        refresh.start();
        // Polls every 10 milliseconds for up to about 10 seconds until the server has received the
        // request.
        for (int i = 0; !m3uAsked && i < 1000; i++) {
            Thread.sleep(10);
        }
        // Tasks are dropped while the long-press runs, so the info fetch started before the turn
        // never finishes.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        longPress(index, app.getString(R.string.audio_context_menu_track_info));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen = controller.recreate().get();
        // Shows dialog 3, the progress dialog, again as Android does after recreation; run() then
        // lets the new fetch finish.
        screen.showDialog(3);
        run();
        View info = shadowOf(screen).getDialogById(2).getWindow().getDecorView();
        assertEquals("Welcome", text(info, R.id.title_text));
        assertEquals("eSpeak NG", text(info, R.id.artist_text));
        m3uHeld.countDown();
        refresh.join();
        // After the refresh thread has ended, run() handles what it led to before the size is
        // checked.
        run();
        assertEquals(size, list().getAdapter().getItemCount());
    }

    /** Opened with the AutoPlayTrack extra, the screen plays that track. */
    void checkAutoPlay(int index, String title) {
        open(new Intent().putExtra("AutoPlayTrack", index));
        assertEquals(title, text(R.id.track_title));
        // The service, not only the screen, must be in the Playing state.
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
    }

    /** A tapped row plays: its title, the pause button, the time going on, the row shown as current. */
    void checkTappedRowPlays(int index, String title, int otherIndex) {
        open(new Intent());
        play(index);
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // After 1000 milliseconds the current time reads "0:01", and TRACK_MILLIS of 3000 reads
        // "0:03".
        wait(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, row(index).findViewById(R.id.row_indicator).getVisibility());
        assertEquals(View.INVISIBLE, row(otherIndex).findViewById(R.id.row_indicator).getVisibility());
    }

    /** The first track, paused after a second, plays on from where it was. */
    void checkPauseAndPlayAgain() {
        open(new Intent());
        play(0);
        wait(1000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The position after resuming is at least the second played before the pause.
        assertTrue(audioService.getPosition() >= 1000);
    }

    /**
     * Playing the first track: Next plays the second, Previous twice the last; a drag on the seek
     * bar seeks; Stop from the menu stops and shows the time back at the start.
     */
    void checkNextPreviousSeekAndStop(String second, String last) {
        // Expects the first track to be playing already. Next goes to the second, one Previous
        // back to the first, and a second Previous wraps to the last.
        click(R.id.next);
        assertEquals(second, text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(last, text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly, with fromUser true, for 2000 milliseconds; the service's
        // position and the "0:02" label must both follow.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        run();
        assertEquals(2000, audioService.getPosition());
        assertEquals("0:02", text(R.id.time_current));
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }
}
