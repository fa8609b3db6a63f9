/*
 * Exercises AudioCacheService through onStartCommand with the intents the activities send, against
 * an in-process server where .wav paths answer 200 and all others 404. The cache hands work to
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater by starting them;
 * Robolectric records those starts, and drain runs each in turn until none is left, keeping any
 * other started intent. AsyncTasks run inline and a receiver gathers broadcasts, so a test can
 * read results right after drain. One service instance lives for a whole test, so cache state
 * builds up across its commands.
 */
package com.mivorio.dev794332.app950418;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService driven by the intents the activities send, its helper services run in turn. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev794332.app950418.";
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tracks/", exchange -> {
            // The same body goes out with a 404, so a failed download still receives bytes, only
            // with a non-success code.
            byte[] body = "RIFF-audio".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith(".wav") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/tracks/";
        // AsyncTask work runs at once on the calling thread, so its results exist before the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Built once per test; every start and selectCache below acts on this instance.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Sends the action with extra = value; a PendingIntent value downloads a.wav with AUTOPLAY, as the activities do. */
    private void start(String action, String extra, Object value) {
        // Cleared first, so received finds only broadcasts caused by this command.
        broadcasts.clear();
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        if (value instanceof PendingIntent) {
            intent.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", (PendingIntent) value);
        }
        // A String value is the extra itself; any other value uses base + a.wav, so
        // start(DOWNLOAD, FROM_URI, play()) downloads a.wav with autoplay. The start id is always
        // 1.
        service.onStartCommand(intent.putExtra(P + "extra." + extra, value instanceof String ? (String) value : base + "a.wav"), 0, 1);
    }

    /** Runs the downloader, loader, saver and updater the cache started until none is left; returns the other started intents. */
    private List<Intent> drain() {
        List<Intent> others = new ArrayList<>();
        // Idling first delivers work already queued before any service is taken.
        ShadowLooper.idleMainLooper();
        // The looper is idled after each service, so broadcasts it sent and services it started
        // are seen on the next pass.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            // An intent without a component goes to others.
            String name = intent.getComponent() == null ? "" : intent.getComponent().getShortClassName();
            if (name.endsWith("FileDownloader")) {
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.endsWith("AudioCacheLoader")) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.endsWith("AudioCacheSaver")) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.endsWith("AudioCacheUpdater")) {
                Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            } else {
                others.add(intent);
            }
        }
        return others;
    }

    /** The broadcast of that name sent since the last start, or null. */
    private Intent received(String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
                return intent;
            }
        }
        return null;
    }

    private PendingIntent play() {
        // When the cache fires this after a download, Robolectric records it as a started service,
        // which drain returns among the others.
        return PendingIntent.getService(app, 1, new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadAutoplaysAndSavesThenAnswersAlreadyInCacheThenDeletes() throws Exception {
        String url = base + "a.wav";
        service.selectCache("audio_cache.dat");
        // Lets the loader started by selectCache finish before the download.
        drain();
        start("DOWNLOAD", "FROM_URI", play());
        // Autoplay fired: the PLAY intent is the first start that is not a helper.
        assertEquals(P + "audio.action.PLAY", drain().get(0).getAction());
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        File file = new File(service.getItemPath(item.fileName));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertEquals("RIFF-audio", new String(Files.readAllBytes(file.toPath())));
        // The saver has written the map to the file, so a fresh load sees the URL as cached.
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Same URL again: no new download, only ALREADY_IN_CACHE.
        start("DOWNLOAD", "FROM_URI", url);
        drain();
        assertNotNull(received("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());

        start("DELETE", "FROM_URI", url);
        drain();
        assertNotNull(received("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.hasCachedFile(url));
    }

    @Test
    public void downloadForACacheFileSwitchedAwayFromIsWrittenThereByTheUpdater() throws Exception {
        String url = base + "a.wav";
        service.selectCache("a.dat");
        drain();
        start("DOWNLOAD", "FROM_URI", play());
        // Caches switch while the download is pending; its result must still reach a.dat.
        service.selectCache("b.dat");
        assertEquals(P + "audio.action.PLAY", drain().get(0).getAction());
        assertNotNull(received("DOWNLOADED"));
        AudioCacheMap saved = AudioCacheMap.load(app, "a.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
        assertTrue(new File(saved.getPath(url)).exists());
        // The newly selected b.dat map holds no entry for the URL.
        assertFalse(service.hasItem(url));
    }

    @Test
    public void failedDownloadEndsInError() {
        String url = base + "missing.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        drain();
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
        // The error message carries the server's 404.
        assertTrue(received("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void saveThenLoadRoundTripsTheMap() {
        // Entries made without downloading: u1 paused at 42, u2 flagged.
        service.setItemProgressState("u1", 42, CacheItem.Status.PAUSED);
        service.setItemFlag("u2", true);
        start("SAVE_CACHE", "FILENAME", "saved.dat");
        drain();
        assertNotNull(received("SAVED"));
        AudioCacheMap saved = AudioCacheService.findRegisteredMap("saved.dat");
        start("LOAD_CACHE", "FILENAME", "saved.dat");
        drain();
        AudioCacheMap loaded = AudioCacheService.findRegisteredMap("saved.dat");
        // Loading registers a new map under the name instead of reusing the saved one.
        assertNotSame(saved, loaded);
        assertEquals(42, loaded.getItem("u1").progress);
        assertEquals(CacheItem.Status.PAUSED, loaded.getStatus("u1"));
        // A set flag counts as cached; a paused item with progress does not.
        assertTrue(loaded.isCached("u2"));
        assertFalse(loaded.isCached("u1"));
    }
}
