/*
 * Opens a page activity as a device would, with AudioService and AudioCacheService bound to real
 * service instances and every started service run by hand. start makes every medium 2 s long,
 * registers the binders, builds and sets up the activity and then idles. idle loops the main
 * looper, runs each started service intent through run, and waits while app AsyncTasks are still
 * alive. The static audioService and controller keep the last opened page's service and activity
 * for tests to reach.
 */
package com.mivorio.dev794332.app950418;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a page under Robolectric as a device would: AudioService and AudioCacheService bind, and the services the page
 * starts (playlist managers, AudioService commands, SetRingtoneService) run; every medium plays 2 s.
 */
final class Pages {
    /**
     * Set by start; the instance whose binder the page gets and to which AudioService commands are
     * sent.
     */
    static AudioService audioService;
    /**
     * Set by start so tests can recreate, pause or destroy the page.
     */
    static ActivityController<? extends Activity> controller;

    /**
     * Serves every remote list the pages name as the given M3U body, on the stand-in track
     * server's address (their arrays name it), which another run on this machine may hold for a moment.
     */
    static HttpServer serveLists(String m3u) throws Exception {
        HttpServer server = null;
        // Retries binding every 100 ms and rethrows after the thirtieth retry fails, about 3 s in
        // all.
        for (int tries = 0; server == null; tries++) {
            try {
                // A fixed port, because the remote lists the pages name are expected on this
                // address.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (java.net.BindException e) {
                if (tries == 30) throw e;
                Thread.sleep(100);
            }
        }
        // Any path under /lists/ gets the same M3U body.
        server.createContext("/lists/", exchange -> {
            byte[] body = m3u.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Opens the page the activity started last. */
    static Activity open(Activity from) throws Exception {
        // The intent the home page started, which names the page class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Loads that class by name and starts it with the same intent, so the page sees its real
        // extras.
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    static <T extends Activity> T start(Class<T> page, Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every data source reports 2000 ms and no preparation delay, so any track a page plays
        // can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        // setupService creates and starts the service; its binder is what the page receives when
        // it binds.
        audioService = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        // The cache service binding is keyed on the intent the page binds with, and gets its own
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        // setup runs the activity through create, start and resume.
        ActivityController<T> built = Robolectric.buildActivity(page, intent).setup();
        controller = built;
        T activity = built.get();
        // Lets the work the page started while opening finish before the test looks at it.
        idle();
        return activity;
    }

    /** Runs the main looper and the started services until neither has work, waiting up to 5 s for background tasks. */
    static void idle() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // A 5 s limit; on timeout idle returns without failing.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent intent = app.getNextStartedService();
            // One started service per pass, so the main looper is idled between services.
            if (intent != null) {
                run(intent);
            } else if (!busy()) {
                return;
            } else {
                Thread.sleep(20);
            }
        }
    }

    /** True while an AsyncTask of the app is still running. */
    private static boolean busy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // AsyncTask threads are named "AsyncTask ..."; a thread counts only while its stack is
            // inside app code, so idle pool threads do not keep this true.
            if (t.getName().startsWith("AsyncTask")) {
                for (StackTraceElement e : t.getStackTrace()) {
                    if (e.getClassName().startsWith("com.mivorio")) return true;
                }
            }
        }
        return false;
    }

    private static void run(Intent intent) throws Exception {
        Class<?> c = Class.forName(intent.getComponent().getClassName());
        if (c == AudioCacheService.class && intent.getAction() == null) {
            return; // the page's bind, which Robolectric also lists as started
        } else if (c == AudioService.class) {
            // Commands go to the shared instance the page is bound to, not to a new service.
            audioService.onStartCommand(intent, 0, 1);
        } else if (IntentService.class.isAssignableFrom(c)) {
            // onHandleIntent is protected; calling it directly runs the work synchronously on this
            // thread instead of the IntentService worker.
            Method handle = c.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(Robolectric.buildService(c.asSubclass(IntentService.class), intent).create().get(), intent);
        } else {
            // Any other service is created and given one start command.
            Robolectric.buildService(c.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
        }
    }
}
