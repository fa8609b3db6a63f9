package com.mivorio.dev794332.app950418;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Pages Audio521218 and Audio521219 opened from the home screen, with their remote lists served on this machine. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio521218And521219Test {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> pages() {
        return Arrays.asList(new Object[][]{
                {"Bells and Chimes", "Chime", "Bell", "http://127.0.0.1:8765/tracks/gong.wav"},
                {"Signal Tones", "Beep", "Buzz", "http://127.0.0.1:8765/tracks/signal.wav"}});
    }

    private final String title;
    private final String firstTrack;
    private final String secondTrack;
    private final String remoteFile;
    private HttpServer server;
    private Activity page;

    public Audio521218And521219Test(String title, String firstTrack, String secondTrack, String remoteFile) {
        this.title = title;
        this.firstTrack = firstTrack;
        this.secondTrack = secondTrack;
        this.remoteFile = remoteFile;
    }

    @Before
    public void setUp() throws Exception {
        // The pages' list URLs (values/audio521218.xml, audio521219.xml) name the stand-in track server's
        // port, which another test run on this machine may hold for a moment.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (java.net.BindException e) {
                if (tries == 30) throw e;
                Thread.sleep(100);
            }
        }
        server.createContext("/lists/", exchange -> {
            byte[] body = "#EXTINF:2,Listed\n/tracks/listed.wav\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Activity home = Robolectric.setupActivity(Home.class);
        ListView pages = (ListView) home.findViewById(R.id.pages);
        for (int i = 0; i < pages.getCount(); i++) {
            if (title.equals(pages.getItemAtPosition(i))) pages.performItemClick(null, i, i);
        }
        page = Pages.open(home);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private RecyclerView list() {
        return (RecyclerView) page.findViewById(R.id.recycler);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsItsTracksAndPlaysTheTappedOne() throws Exception {
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals(firstTrack, text(list().findViewHolderForAdapterPosition(0).itemView, R.id.row_title));
        assertEquals("Listed", ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(4)).title);

        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        Pages.idle();

        assertTrue(Pages.audioService.isPlaying());
        assertEquals(secondTrack, Pages.audioService.getCurrentItem().title);
        assertEquals(secondTrack, text(page.getWindow().getDecorView(), R.id.track_title));
    }

    /** The page's lookup runs through its own helpers, which keep a file's tags (its old inline copy blanked them). */
    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        DataSource file = DataSource.toDataSource(remoteFile);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Towers");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        RoboMenuItem trackInfo = new RoboMenuItem(2);
        trackInfo.setGroupId(6);

        page.onContextItemSelected(trackInfo);
        Pages.idle();

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("The Ringers", text(info, R.id.artist_text));
        assertEquals("Towers", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.year_text).getVisibility());
    }
}
