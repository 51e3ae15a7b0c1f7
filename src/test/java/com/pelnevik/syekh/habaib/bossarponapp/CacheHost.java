/*
 * Stands in for the network and for the system's service handling in the cache tests. The
 * constructor starts an HTTP server on a free localhost port and records matching local broadcasts
 * in the order they arrive. Tests build request URLs with url, queue service starts through the
 * app, then call runStartedServices or waitUntil to deliver those starts to one lazily created
 * instance per service class and to run the main looper. The release latch holds /slow.mp3 halfway
 * through its body. close must run after each test to free the latch, the services, the receiver
 * and the server.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the cache tests: a small HTTP server on localhost, the system's running of
 * the services the app starts (one instance per service class), and a catcher of local broadcasts.
 */
class CacheHost {
    static final String PKG = "com.pelnevik.syekh.habaib.bossarponapp.";
    /**
     * Body of every served path: 1000 zero bytes, so /slow.mp3 declares 2000.
     */
    static final byte[] TRACK = new byte[1000];

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    /** Lets /slow.mp3 send its second half. */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's pool threads and read on the test thread, hence volatile; it holds
     * the Accept header of the latest request, or null if that request had none.
     */
    volatile String acceptHeader;
    private final HttpServer server;
    /**
     * Keyed by class name so that runStartedServices, which has only the intent's component name,
     * reaches the same controller that service() created.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
    /**
     * Incremented before each startCommand, so start ids run 1, 2, 3 and so on across all services
     * for the host's life.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    CacheHost(String... actions) throws IOException {
        // Port 0 lets the OS pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> send(exchange, "audio/mpeg", TRACK, false));
        server.createContext("/page.mp3", exchange -> send(exchange, "text/html", TRACK, false));
        server.createContext("/slow.mp3", exchange -> send(exchange, "audio/mpeg", TRACK, true));
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(PKG + action);
        }
        // LocalBroadcastManager requires every category of an intent to be in the filter, so
        // adding DEFAULT lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private void send(HttpExchange exchange, String type, byte[] body, boolean slow) throws IOException {
        acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        // The slow response declares twice the body length, so a reader holding the first 1000
        // bytes keeps waiting for the rest.
        exchange.sendResponseHeaders(200, slow ? 2 * body.length : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        if (slow) {
            out.flush();
            try {
                // Waits at most 10 seconds; after that the second half is sent anyway.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            out.write(body);
        }
        out.close();
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * Creates the service, running onCreate, only on the first call for a class and returns that
     * same instance afterwards.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<?> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    void destroy(Class<? extends Service> type) {
        services.remove(type.getName()).destroy();
    }

    /** Starts each intent the app has sent to startService / startForegroundService so far. */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // getNextStartedService removes each intent from the shadow's queue, so the loop ends once
        // all pending starts are delivered, including starts sent during delivery.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
            services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Polls up to 1000 rounds of 10 ms, about 10 seconds. Each round delivers pending service
     * starts and runs the main looper, where broadcasts from worker threads arrive. The method
     * then asserts that the condition holds.
     */
    void waitUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Whether the worker thread of the IntentService named so still runs. */
    static boolean workerRunning(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // IntentService names its worker thread "IntentService[" followed by the name passed
            // to its constructor and "]".
            if (thread.getName().equals("IntentService[" + name + "]")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans from the end so the newest broadcast with the action wins; returns null if none came.
     */
    Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((PKG + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    void close() {
        // Counted down first so a /slow.mp3 handler still waiting can finish before the server
        // stops.
        release.countDown();
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }
}
