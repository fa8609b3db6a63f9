/*
 * Tests the three track info AsyncTasks. LocalFileTask and RemoteTrackTask read tags through a
 * shadowed MediaMetadataRetriever whose canned metadata or exceptions are keyed by data source.
 * ShoutcastStatusTask fetches a status page from a local HTTP server. Every callback appends to
 * one results list in arrival order, so the assertions index into it. finish() waits for the
 * background work and then idles the main looper, so each callback has run before anything is
 * checked.
 */
package com.mivorio.dev794332.app950418;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The track info lookups: tags of assets and remote files, and a live stream's status page. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    /**
     * Started only by the status tests; tearDown stops it when it was set.
     */
    private HttpServer server;
    /** The status page the server answers with; null answers 404. */
    private volatile String page;
    private final List<Object> results = new ArrayList<>();

    private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
        @Override
        public void onTrackDetails(TrackDetails details) {
            results.add(details);
        }
    };

    private final ShoutcastStatusTask.StatusListener statusListener = new ShoutcastStatusTask.StatusListener() {
        @Override
        public void onResult(TrackInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String url, int code) {
            // An error is stored as "url code", so one string comparison checks both.
            results.add(url + " " + code);
        }
    };

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Waits for a started task to end, its delivery on the main looper included. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() waits up to 10 s for the background result and throws TimeoutException after that;
        // the result is delivered by a post to the main looper, so idling runs the callback.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addTags(DataSource source, String artist, String album, String year) {
        // Canned tags are found only when the task opens exactly this data source.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void assetTagsReachTheCallback() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        // The file is left empty because the shadowed retriever answers from the canned metadata,
        // not from the file's bytes.
        new FileOutputStream(file).close();
        AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The key is the descriptor, start offset and length, so the task must hand the retriever
        // the same three values to find the tags.
        addTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), "Artist", "Album", "1999");

        finish(new LocalFileTask(tagCallback).execute(afd));

        TrackDetails details = (TrackDetails) results.get(0);
        assertEquals("Artist Album 1999", details.artist + " " + details.album + " " + details.year);
        file.delete();
    }

    @Test
    public void remoteTagsMissingTagsAndUnreadableFiles() throws Exception {
        // These URLs serve only as keys for the shadow's canned answers.
        addTags(DataSource.toDataSource("http://127.0.0.1:1/tagged.mp3"), "Artist", "Album", "2001");
        // Opening page.html throws IllegalArgumentException, the unreadable case.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:1/page.html"), new IllegalArgumentException());

        finish(new RemoteTrackTask(tagCallback).execute("http://127.0.0.1:1/tagged.mp3"));
        // No metadata is registered for this URL, so it stands for a file with no tags.
        finish(new RemoteTrackTask(tagCallback).execute("http://127.0.0.1:1/untagged.mp3"));
        finish(new RemoteTrackTask(tagCallback).execute("http://127.0.0.1:1/page.html"));

        TrackDetails tagged = (TrackDetails) results.get(0);
        assertEquals("Artist Album 2001", tagged.artist + " " + tagged.album + " " + tagged.year);
        TrackDetails untagged = (TrackDetails) results.get(1);
        assertNull(untagged.artist);
        assertNull(untagged.album);
        assertNull(untagged.year);
        // An unreadable file reaches the callback as null rather than as empty details.
        assertNull(results.get(2));
    }

    private String startStatusServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /7.html answers 200, and only while page is set; everything else is a 404 "not
            // found". Since the task is given the /stream URL, it must request /7.html on the same
            // host to get the page.
            boolean found = page != null && exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = (found ? page : "not found").getBytes("UTF-8");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void statusPageOfTheStreamServerIsRead() throws Exception {
        String url = startStatusServer();
        // From the assertion below, the comma fields map to current listeners 12, status 1, peak
        // 30, max 100, unique 9 and bitrate 128; the title is the rest, with "&amp;" turned into
        // "&" and its comma kept.
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,100,9,128,Band &amp; Co - Song, live</body></html>";

        finish(new ShoutcastStatusTask(statusListener).execute(url));

        assertEquals(1, results.size());
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("1 12 9 30 100 128 Band & Co - Song, live", info.serverStatus + " " + info.currentListeners + " " + info.uniqueListeners + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.bitrate + " " + info.getSongTitle());
    }

    @Test
    public void badOrMissingStatusPageIsReportedThenEmpty() throws Exception {
        String url = startStatusServer();
        page = "<html><body>Stream is offline</body></html>";
        finish(new ShoutcastStatusTask(statusListener).execute(url));
        page = null;
        finish(new ShoutcastStatusTask(statusListener).execute(url));

        // Each bad response gives an onError with a negative code and then onResult with the
        // shared TrackInfo.empty() instance: -3 for a body without the fields and -1 for the 404.
        assertEquals(url + " -3", results.get(0));
        assertSame(TrackInfo.empty(), results.get(1));
        assertEquals(url + " -1", results.get(2));
        assertSame(TrackInfo.empty(), results.get(3));
    }
}
