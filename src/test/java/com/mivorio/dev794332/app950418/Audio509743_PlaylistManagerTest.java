/*
 * Checks the playlist manager's EXPAND, SAVE, LOAD and CANCEL handling by calling onHandleIntent
 * directly on services Robolectric builds, while an in-process HttpServer serves one M3U list. The
 * Manager subclass rewrites URLs in the page's string arrays to the static port set in setUp, so
 * setUp must run before any intent. Replies go through LocalBroadcastManager, wait on the main
 * looper and are collected only once the test idles it. The current playlist is static on the
 * manager and the saved file stays in app storage, so state passes from one run to the next within
 * a test.
 */
package com.mivorio.dev794332.app950418;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Drives the Audio509743 playlist manager as its page does: explicit intents with the manager's
 * actions, replies caught from LocalBroadcastManager. The page's arrays name the stand-in server's
 * port 8765; the manager here reads them with the port of a server started by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio509743_PlaylistManagerTest {
    /**
     * Prefix of the manager's actions and broadcasts; extras use the shorter X prefix, which has
     * no page name.
     */
    private static final String P = "com.mivorio.dev794332.app950418.Audio509743.PlaylistManager.";
    private static final String X = "com.mivorio.dev794332.app950418.PlaylistManager.extra.";
    private static final String FILE = "Audio509743_playlist.json";

    /**
     * Static because Robolectric creates Manager with its no-argument constructor, so an instance
     * cannot be handed the port.
     */
    private static int port;

    /** The manager reading its page's arrays with the test server's port in place of 8765. */
    public static class Manager extends Audio509743_PlaylistManager {
        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            // A new Resources over the same assets, metrics and configuration, so every lookup
            // except string arrays behaves as before.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] array = super.getStringArray(id);
                    for (int i = 0; i < array.length; i++) {
                        // Entries that do not contain this host and port pass through unchanged.
                        array[i] = array[i].replace("127.0.0.1:8765", "127.0.0.1:" + port);
                    }
                    return array;
                }
            };
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> replies = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            replies.add(intent);
        }
    };
    private HttpServer server;
    /**
     * Status code sent with the list; the body goes out either way, so a 404 differs only in this
     * code.
     */
    private volatile int listStatus = 200;
    /**
     * Counted down when the list request arrives, proving the expansion has reached its download.
     */
    private final CountDownLatch listRequested = new CountDownLatch(1);
    /**
     * Counted down by the cancel test after CANCEL, letting the held request finish.
     */
    private final CountDownLatch listReleased = new CountDownLatch(1);
    /**
     * When set, the handler blocks for up to 5 seconds on listReleased before replying.
     */
    private volatile boolean holdList;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lists/evening.m3u", exchange -> {
            listRequested.countDown();
            if (holdList) {
                try {
                    listReleased.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // The first entry is relative and is expected back resolved against the list's server;
            // the second is already absolute.
            byte[] body = ("#EXTM3U\n#EXTINF:120,Dusk\n/tracks/dusk.wav\n"
                    + "http://127.0.0.1:" + port + "/tracks/night.wav\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(listStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // Adding the default category lets replies that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        server.stop(0);
    }

    /** The base playlist the page stores before EXPAND: id, folder and modes, no tracks. */
    private static void storeBasePlaylist() {
        Playlist.PlaylistExpander expansion = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expansion.folder = "Audio509743/playlist_1";
        expansion.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expansion.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expansion.repeatMode = Playlist.RepeatMode.OFF;
        expansion.id = "com.mivorio.dev794332.app950418.Audio509743";
        // EXPAND works on this stored playlist, so every expansion case calls this first.
        Audio509743_PlaylistManager.setCurrentPlaylist(expansion.build());
    }

    private static Intent expandIntent() {
        Intent intent = new Intent(P + "action.EXPAND");
        intent.putExtra(X + "FILES_RES_ID", R.array.Audio509743_track_files);
        intent.putExtra(X + "TITLES_RES_ID", R.array.Audio509743_track_titles);
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio509743_track_descriptions);
        intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio509743_track_types);
        intent.putExtra(X + "FILENAME", FILE);
        return intent;
    }

    private static Intent loadIntent(long maxAge) {
        return new Intent(P + "action.LOAD").putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Runs one intent on a fresh manager as its worker thread would, then delivers the replies. */
    private Intent run(Intent intent) {
        replies.clear();
        // A fresh service per intent, so only the static playlist and the saved files carry over
        // between runs.
        Robolectric.buildService(Manager.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper; without this idle, replies stays
        // empty.
        ShadowLooper.idleMainLooper();
        // Each handled intent must answer with exactly one broadcast.
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    private static String status(Intent reply) {
        return reply.getStringExtra(X + "STATUS");
    }

    @Test
    public void expandSaveThenLoadFreshAndStale() throws Exception {
        assertTrue(Playlist.isExpandable(context, R.array.Audio509743_track_types, R.array.Audio509743_track_files));
        storeBasePlaylist();
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", run(expandIntent()).getAction());
        Playlist expanded = Audio509743_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(1).isCacheable());
        assertTrue(expanded.getItem(2).sourceType.isLiveStream());
        // The relative /tracks/dusk.wav entry comes back as a full URL on the server's port.
        assertEquals("http://127.0.0.1:" + port + "/tracks/dusk.wav", expanded.getItemUri(3));
        assertEquals("Dusk", expanded.getItem(3).title);
        assertEquals("Evening", expanded.getItem(4).title);
        assertTrue(expanded.getItem(4).isCacheable());
        assertEquals("Audio509743/playlist_1", expanded.folder);

        assertEquals(P + "broadcast.PLAYLIST_SAVED", run(new Intent(P + "action.SAVE").putExtra(X + "FILENAME", FILE)).getAction());

        // 86400000 ms is 24 hours; the file was just written, so it loads and the status
        // preference reads FRESH.
        assertEquals(P + "broadcast.PLAYLIST_LOADED", run(loadIntent(86400000L)).getAction());
        Playlist loaded = Audio509743_PlaylistManager.getCurrentPlaylist();
        // Loading builds a new object that still counts as the same playlist, in the same order.
        assertFalse(loaded.sameInstance(expanded));
        assertTrue(loaded.isSamePlaylist(expanded));
        assertTrue(loaded.hasSameOrder(expanded));
        assertEquals("Audio509743/playlist_1", loaded.folder);
        assertTrue(loaded.getItem(2).sourceType.isLiveStream());
        assertEquals(PlaylistStatus.FRESH, Audio509743_PlaylistManager.readStatusPreference(RuntimeEnvironment.getApplication()));

        // Saved two days ago, the file is too old for a 24-hour load.
        JSONObject json = new JSONObject(new Scanner(context.openFileInput(FILE), "UTF-8").useDelimiter("\\A").next());
        // 48 hours before now exceeds the 24-hour limit used next, so the load answers STALE
        // instead of loading.
        json.put("savedTimeMillis", System.currentTimeMillis() - 2 * 86400000L);
        writeFile(json.toString());
        Intent stale = run(loadIntent(86400000L));
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", status(stale));
    }

    @Test
    public void loadReportsMissingAndMalformedFilesAndExpandAFailedList() throws Exception {
        // No file has been written in this test yet, so the load answers NOT_FOUND.
        Intent missing = run(loadIntent(0));
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", status(missing));

        // Truncated JSON: the file exists but cannot be parsed, giving ERROR_LOADING.
        writeFile("{\"savedTimeMillis\": 1, \"items\": [");
        Intent malformed = run(loadIntent(0));
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", malformed.getAction());
        assertEquals("ERROR_LOADING", status(malformed));

        // A failed expansion replies on the ERROR action, not PLAYLIST_NOT_LOADED.
        listStatus = 404;
        storeBasePlaylist();
        Intent failed = run(expandIntent());
        assertEquals(P + "broadcast.ERROR", failed.getAction());
        assertEquals("ERROR_EXPANDING", status(failed));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // Keeps the list request waiting, so the expansion is still running when CANCEL arrives.
        holdList = true;
        storeBasePlaylist();
        Intent expand = expandIntent();
        Manager manager = Robolectric.buildService(Manager.class, expand).create().get();
        // onHandleIntent runs on its own thread here, so the test thread can send CANCEL while it
        // works.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        assertTrue(listRequested.await(5, TimeUnit.SECONDS));
        // CANCEL goes in through onStartCommand, the path a second start takes, while the first
        // intent is still being handled.
        manager.onStartCommand(new Intent(P + "action.CANCEL"), 0, 2);
        // The request finishes only after CANCEL, so the cancellation is seen during the
        // expansion.
        listReleased.countDown();
        worker.join(5000);
        // replies fills only when the main looper is idled, so clearing first leaves only this
        // expansion's answer.
        replies.clear();
        ShadowLooper.idleMainLooper();
        assertEquals(1, replies.size());
        assertEquals(P + "broadcast.ERROR", replies.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", status(replies.get(0)));
    }

    private void writeFile(String text) throws Exception {
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
