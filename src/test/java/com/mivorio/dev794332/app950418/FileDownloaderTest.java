/*
 * Runs FileDownloader against a local JDK HttpServer and checks the file it writes and the local
 * broadcasts it sends. The server serves a small audio body, the same bytes labelled as HTML, and
 * a 6 MiB audio response that holds after 3 MiB until the resume latch is released, so a download
 * can be caught mid-way. request builds the start intent with source, target path, accept header
 * and refused MIME types. await idles the main looper and polls what the receiver recorded, since
 * the transfer runs off the main thread. Cancel tests send a second command through the same
 * ServiceController.
 */
package com.mivorio.dev794332.app950418;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.mivorio.dev794332.app950418.";
    /**
     * One MiB; the big response is two halves of 3 MiB each.
     */
    private static final int MIB = 1024 * 1024;

    private HttpServer server;
    private final List<Intent> received = new ArrayList<>();
    /**
     * Released by a cancelling test or by tearDown; until then /big.wav stays blocked after its
     * first half.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    /**
     * Served for both the track and the page; its content only matters for the byte-for-byte
     * comparison.
     */
    private final byte[] body = "RIFF....WAVEfmt placeholder".getBytes();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Same bytes with an HTML content type, which request lists as unacceptable.
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/big.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // The declared length of 6 MiB gives the client its total although only half is
            // written before the wait.
            exchange.sendResponseHeaders(200, 6 * MIB);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[3 * MIB]);
            // Flushing pushes the first half to the client so it can report progress while the
            // handler waits.
            out.flush();
            try {
                // Waits at most 10 s; after a cancel the second write can fail on the closed
                // connection, which the catch absorbs.
                resume.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 * MIB]);
            } catch (Exception ignored) {
                // the client stopped reading
            }
            exchange.close();
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String b : Arrays.asList("DOWNLOADED", "DOWNLOADING", "ERROR", "PROGRESS", "CANCELLED")) {
            filter.addAction(P + "FileDownloader.broadcast." + b);
        }
        // LocalBroadcastManager needs every category of an intent in the filter, so broadcasts
        // with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps whole intents so tests can read their extras.
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Counting down first frees a handler still blocked in /big.wav; stop(0) then closes the
        // server without waiting.
        resume.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The refused list makes a text/html response an error even though the request succeeds.
     */
    private Intent request(String path, File target) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url(path))
                .putExtra(P + "extra.TO_PATH", target.getAbsolutePath())
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    /** Idles the main looper until a broadcast whose action ends with the suffix arrives. */
    private Intent await(String suffix) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about 5 s, before failing with everything received so far.
        for (int i = 0; i < 200; i++) {
            // Broadcasts sent from the download thread are delivered through the main looper, so
            // each round idles it first.
            ShadowLooper.idleMainLooper();
            // Also matches intents that arrived before this call.
            for (Intent intent : received) {
                if (intent.getAction().endsWith(suffix)) {
                    return intent;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no " + suffix + " in " + received);
    }

    /**
     * Only looks at what is already recorded; it does not idle.
     */
    private boolean receivedAction(String suffix) {
        for (Intent intent : received) {
            if (intent.getAction().endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadsTheFileAndReportsItsPath() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.wav");
        // create and startCommand run the service as a start with id 1 would.
        Robolectric.buildService(FileDownloader.class, request("/track.wav", target)).create().startCommand(0, 1);

        Intent downloaded = await(".DOWNLOADED");
        assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(url("/track.wav"), downloaded.getStringExtra(P + "extra.FROM_URI"));
        // The written file must equal the served body byte for byte.
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        // A DOWNLOADING broadcast must also have been sent.
        assertTrue(receivedAction(".DOWNLOADING"));
    }

    @Test
    public void refusedMimeTypeAndMissingFileAreErrors() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.wav");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, request("/page.html", target)).create();
        controller.startCommand(0, 1);
        // The error message must name the refused type.
        assertTrue(await(".ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));

        // Clears the first error so the next await cannot match it.
        received.clear();
        // Same service instance, new intent and start id 2; the server has no context for
        // /missing.wav, so it answers 404.
        controller.withIntent(request("/missing.wav", target)).startCommand(0, 2);
        assertTrue(await(".ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(receivedAction(".DOWNLOADED"));
    }

    @Test
    public void reportsProgressAndStopsWhenCancelled() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.wav");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, request("/big.wav", target)).create();
        controller.startCommand(0, 1);

        Intent progress = await(".PROGRESS");
        // With the server holding after 3 MiB, at least 2 MiB must already be reported, and the
        // total must be the declared 6 MiB.
        assertTrue(progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0) >= 2 * MIB);
        assertEquals(6L * MIB, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));

        // The cancel names the same source URI the download started with.
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL)
                .putExtra(P + "extra.FROM_URI", url("/big.wav"))).startCommand(0, 2);
        // Releasing the handler lets the blocked transfer move on and notice the cancel.
        resume.countDown();

        await(".CANCELLED");
        // The partial file is removed asynchronously, so poll for about 5 s.
        for (int i = 0; i < 200 && target.exists(); i++) {
            Thread.sleep(25);
        }
        assertFalse("the part is deleted", target.exists());
        // Waits and idles once more so a late DOWNLOADED would be caught.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertFalse(receivedAction(".DOWNLOADED"));
    }

    @Test
    public void aCancelWithoutExtrasStopsTheRunningDownload() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.wav");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, request("/big.wav", target)).create();
        controller.startCommand(0, 1);
        await(".PROGRESS");

        // A cancel with no extras at all, so no source URI names the download.
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL)).startCommand(0, 2);
        resume.countDown();
        for (int i = 0; i < 200 && target.exists(); i++) {
            Thread.sleep(25);
        }
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertTrue(receivedAction(".CANCELLED"));
        // Stopping the transfer must not also report an error.
        assertFalse(receivedAction(".ERROR"));
    }
}
