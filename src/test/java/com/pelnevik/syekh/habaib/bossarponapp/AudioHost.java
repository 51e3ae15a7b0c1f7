package com.pelnevik.syekh.habaib.bossarponapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * The host's part for the audio screens' tests: runs the services a screen starts and binds
 * (Robolectric only records them), tells Robolectric's media player about the tracks, and serves
 * the tracks' http URLs on localhost.
 */
final class AudioHost {
    static final int PORT = 47869;
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final Audio428969_PlaylistManager playlistManager =
            Robolectric.buildService(Audio428969_PlaylistManager.class).create().get();
    final HttpServer server;
    /** The M3U list the server gives for /more.m3u. */
    volatile String m3u = "#EXTM3U\n#EXTINF:-1,Extra\nhttp://localhost:" + PORT + "/extra.ogg\n";

    AudioHost() throws IOException {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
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
    ActivityController<Audio428969> open(Intent extras) {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        int entry = Arrays.asList(app.getResources().getStringArray(R.array.dashboard_classes))
                .indexOf(Audio428969.class.getName());
        shadowOf(list).performItemClick(entry);
        Intent launch = shadowOf(dashboard).getNextStartedActivity().putExtras(extras);
        ActivityController<Audio428969> screen = Robolectric.buildActivity(Audio428969.class, launch).setup();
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
            } else if (intent.getComponent().getClassName().equals(Audio428969_PlaylistManager.class.getName())) {
                playlistManager.onHandleIntent(intent);
            }
        }
    }
}
