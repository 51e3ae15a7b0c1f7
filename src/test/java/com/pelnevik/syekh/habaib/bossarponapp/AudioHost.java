package com.pelnevik.syekh.habaib.bossarponapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

/**
 * The host's part for the audio screens' tests: runs the services a screen starts and binds
 * (Robolectric only records them), tells Robolectric's media player about the tracks, and serves
 * the tracks' http URLs on localhost.
 */
final class AudioHost<A extends Activity> {
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final Class<A> screenClass;
    final IntentService playlistManager;
    /** The port of the localhost URLs in the screen's track arrays. */
    final int port;
    final HttpServer server;
    /** The M3U list the server gives for /more.m3u. */
    volatile String m3u;

    AudioHost(Class<A> screenClass, Class<? extends IntentService> playlistManagerClass, int port) throws IOException {
        this.screenClass = screenClass;
        this.playlistManager = Robolectric.buildService(playlistManagerClass).create().get();
        this.port = port;
        m3u = "#EXTM3U\n#EXTINF:-1,Extra\nhttp://localhost:" + port + "/extra.ogg\n";
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/more.m3u", exchange -> {
            byte[] body = m3u.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    void close() {
        server.stop(0);
    }

    /** Opens the screen as the launcher does, by tapping its entry, and lets it settle. */
    ActivityController<A> open(Intent extras) {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        int entry = Arrays.asList(app.getResources().getStringArray(R.array.dashboard_classes))
                .indexOf(screenClass.getName());
        shadowOf(list).performItemClick(entry);
        Intent launch = shadowOf(dashboard).getNextStartedActivity().putExtras(extras);
        ActivityController<A> screen = Robolectric.buildActivity(screenClass, launch).setup();
        this.screen = screen.get();
        run();
        return screen;
    }

    /** Runs the intents started for the services, and what they lead to, until all is done. */
    void run() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (intent.getComponent().getClassName().equals(playlistManager.getClass().getName())) {
                handle(intent);
            }
        }
    }

    /** Runs the playlist manager's work on the intent, as its worker thread does. */
    private void handle(Intent intent) {
        try {
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(playlistManager, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen open() opened last; the helpers below act on it as a user does. */
    A screen;

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The row of the list at the index, laid out. */
    View row(int index) {
        RecyclerView list = list();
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

    /** Taps the row and runs what it starts. */
    void tap(int index) {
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

    static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
