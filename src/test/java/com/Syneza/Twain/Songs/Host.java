/*
 * Test harness that stands in for the Android system under Robolectric. Services sit in a map
 * keyed by class name and are created on first use. start() and run() feed started-service intents
 * into them, and launch() and tap() drive the activity and then call run() so that queued work
 * settles. listen() hands tests a live list of received broadcasts. stop() must be called after
 * each test to unregister receivers, destroy activities and services, and clear static playlist
 * and cache state.
 */
package com.Syneza.Twain.Songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part under Robolectric: starts each service the app asks for (one instance a
 * class, as the system keeps it), binds AudioCacheService, launches the screen, and waits for the
 * work on the services' threads and the main looper.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<ActivityController<Audio514837>> activities = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Counts starts across all services, so the first onStartCommand gets id 1, the next 2, and so
     * on, as the system numbers them.
     */
    private int startId;

    Host() {
        // Reports external storage as mounted, so any storage-state check in the app sees it as
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Creating with create() runs onCreate once. Later calls for the same class return the stored
     * instance. The cast holds because each entry was built from the class whose name is its key.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Delivers an intent to its service, as startService does on a device. */
    void start(Intent intent) throws ClassNotFoundException {
        // Needs an explicit component, since getComponent() is dereferenced; a class name that
        // cannot be loaded throws ClassNotFoundException.
        service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
    }

    AudioCacheService bindCache() {
        AudioCacheService cache = service(AudioCacheService.class);
        // After this, a bindService call for AudioCacheService receives the binder of this same
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        return cache;
    }

    Audio514837 launch() throws Exception {
        // Binding is registered before setup(), which runs the activity through create, start and
        // resume, where a bind may happen.
        bindCache();
        ActivityController<Audio514837> controller = Robolectric.buildActivity(Audio514837.class).setup();
        // Kept so that stop() can take it down.
        activities.add(controller);
        run();
        return controller.get();
    }

    static ListView list(Audio514837 activity) {
        // Takes the first child of the content frame, so the activity's root view must be the
        // ListView.
        return (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Taps (or long-taps) a row as a user does, waits for the threads the tap starts, then runs. */
    void tap(Audio514837 activity, int position, boolean longTap) throws Exception {
        // Snapshot of live threads; any thread present after the tap but not before is treated as
        // started by it.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ListView list = list(activity);
        if (longTap) {
            // Calls the listener directly with a null view and the position as the id.
            list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        } else {
            list.performItemClick(null, position, position);
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // Each new thread gets up to 10 seconds; join returns quietly on timeout, so a
                // thread still running is left as it is.
                thread.join(10000);
            }
        }
        run();
    }

    static List<String> rows(Audio514837 activity) {
        ListView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((String) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /** Collects the local broadcasts of the given actions. */
    List<Intent> listen(String... actions) {
        // A copy-on-write list lets tests iterate the heard intents while delivery appends to
        // them.
        final List<Intent> heard = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent with no categories still matches this filter, since every category an intent
        // carries must be in the filter, not the reverse.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Recorded so that stop() can unregister it.
        receivers.add(receiver);
        return heard;
    }

    /** Runs started services and both kinds of looper until nothing is left to do. */
    void run() throws Exception {
        // Ends only after three passes in a row find nothing to do. Any pass that starts a service
        // or finds the main looper busy resets the count to zero, because work done in one place
        // can post more elsewhere.
        for (int quiet = 0; quiet < 3; ) {
            boolean busy = false;
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists bindService's intent too; a bind runs no command.
                if (!started.filterEquals(new Intent(app, AudioCacheService.class))) {
                    start(started);
                }
                // Counts as activity even for a skipped bind intent, so the loop makes another
                // pass.
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    // Drains every non-main looper, such as service worker threads, so their
                    // queued messages run now.
                    shadowOf(looper).idle();
                }
            }
            // Checked before idle(), which empties the queue and would hide that work was pending.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Runs as run() does until the condition holds, for work on threads of the app's own. */
    void runUntil(BooleanSupplier condition) throws Exception {
        // Allows 10 seconds. Each pass drains queued work, tests the condition, then sleeps 10 ms
        // so the app's own threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Serves a folder on 127.0.0.1 as the song server does: 404 for a missing file. */
    static HttpServer serve(final File folder, int port) throws IOException {
        // A backlog of 0 lets the system choose the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The request path is resolved under the folder, e.g. /songs/a.wav maps to
                // folder/songs/a.wav.
                File file = new File(folder, exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    String name = file.getName();
                    // Chooses the type by extension: .html, .m3u, and audio/wav for every other
                    // file.
                    exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : name.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/wav");
                    // Declares the exact body length; the 404 branch passes -1, meaning no body.
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                }
                // Runs on both branches, so every response is finished.
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** Ends what this host started, so that nothing reaches the next test. */
    void stop() throws ReflectiveOperationException {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        for (ActivityController<Audio514837> controller : activities) {
            // Walks each activity through the lifecycle in order before the services are
            // destroyed.
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Static state survives between tests in the same process, so it is cleared here.
        Audio514837_PlaylistManager.setCurrentPlaylist(null);
        // Reflection sets the private static caches field to null, so the next test starts without
        // one.
        java.lang.reflect.Field caches = AudioCacheService.class.getDeclaredField("caches");
        caches.setAccessible(true);
        caches.set(null, null);
    }
}
