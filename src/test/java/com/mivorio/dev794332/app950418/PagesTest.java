/*
 * Opens each of five pages from the home screen and checks its track list, playback, blink timer
 * and track-info dialog. setUp serves the remote lists as a single 2 s entry titled "Listed 1",
 * clicks the home entry whose text equals the page's title string and opens the started activity
 * through Pages. Resources are found by the page name plus a suffix, so each page needs entries
 * such as name_activity_title and name_track_titles. Playback is read from the AudioService
 * instance Pages keeps, and tearDown stops the server and resets DataSource's static state.
 */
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

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pages Audio509743, Audio509746, Audio521209, Audio521218 and Audio521219 opened from the home screen, with their remote
 * lists served on this machine: each shows its tracks and plays the one tapped, and each page's own
 * track-info lookup shows an asset's tags.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PagesTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> pages() {
        // Page names, each used as a resource prefix.
        return Arrays.asList(new Object[][]{{"Audio509743"}, {"Audio509746"}, {"Audio521209"}, {"Audio521218"}, {"Audio521219"}});
    }

    /**
     * Page name; resources and, in MissingPagesTest, the manager class are found through it.
     */
    final String name;
    private HttpServer server;
    /**
     * Package-private so MissingPagesTest can read the opened page.
     */
    Activity page;

    public PagesTest(String name) {
        this.name = name;
    }

    private int res(String type, String suffix) {
        // getIdentifier returns 0 when no resource matches.
        return page.getResources().getIdentifier(name + suffix, type, page.getPackageName());
    }

    @Before
    public void setUp() throws Exception {
        server = Pages.serveLists("#EXTINF:2,Listed 1\n/tracks/listed_1.wav\n");
        Activity home = Robolectric.setupActivity(Home.class);
        ListView pages = (ListView) home.findViewById(R.id.pages);
        String title = home.getString(home.getResources().getIdentifier(name + "_activity_title", "string", home.getPackageName()));
        for (int i = 0; i < pages.getCount(); i++) {
            // Clicks the entry matching the page's title; Pages.open then opens the activity
            // started last.
            if (title.equals(pages.getItemAtPosition(i))) pages.performItemClick(null, i, i);
        }
        page = Pages.open(home);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // DataSource keeps static state, such as the file descriptor transform set in the
        // track-info test, which would otherwise carry into the next test.
        DataSource.reset();
    }

    private RecyclerView list() {
        return (RecyclerView) page.findViewById(R.id.recycler);
    }

    @Test
    public void showsItsTracksAndPlaysTheTappedOne() throws Exception {
        String[] titles = page.getResources().getStringArray(res("array", "_track_titles"));
        // The list entry (the last) gives way to its one entry.
        assertEquals(titles.length, list().getAdapter().getItemCount());
        // The first row must show the first title.
        assertEquals(titles[0], ((TextView) list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_title)).getText().toString());
        // The last adapter item is the entry from the served list.
        assertEquals("Listed 1", ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(titles.length - 1)).title);

        // Tapping the first row must start it in the bound AudioService.
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        Pages.idle();

        assertTrue(Pages.audioService.isPlaying());
        assertEquals(titles[0], Pages.audioService.getCurrentItem().title);
        assertEquals(titles[0], ((TextView) page.findViewById(R.id.track_title)).getText().toString());

        // A player error must replace the page's track title with the error string formatted with
        // that title.
        shadowOf(Pages.audioService.player).invokeErrorListener(1, 0);
        Pages.idle();
        assertEquals(page.getString(R.string.audio_error_playing, titles[0]), ((TextView) page.findViewById(R.id.track_title)).getText().toString());
    }

    /** True while one of the page's blink timers runs. */
    private boolean blinking() throws Exception {
        // BlinkTimer's running field is read by reflection.
        Field running = BlinkTimer.class.getDeclaredField("running");
        running.setAccessible(true);
        // Walks from the page class up to Activity so timers declared in superclasses count; any
        // running timer makes this true.
        for (Class<?> c = page.getClass(); c != Activity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType() == BlinkTimer.class) {
                    field.setAccessible(true);
                    if (running.getBoolean(field.get(page))) return true;
                }
            }
        }
        return false;
    }

    @Test
    public void leavingThePageStopsItsBlink() throws Exception {
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        Pages.idle();
        // If no timer runs while playing, pausing is tried too; the assertion needs a blink in one
        // of the two states.
        if (!blinking()) {
            AudioServiceTest.send(Pages.audioService, Pages.audioService.getPauseAction(), -1);
            Pages.idle();
        }
        assertTrue(blinking());
        // A full teardown of the activity must stop every timer.
        Pages.controller.pause().stop().destroy();
        assertFalse(blinking());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Every asset the page opens reads as one tagged file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // With every file descriptor read as "asset", tags added for this one source answer for
        // any asset the page opens.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The test expects this item, with item id 0 and group id 6, to open the info for the
        // first track.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        page.onContextItemSelected(item);
        Pages.idle();

        // The info appears as the latest dialog; its scroll view holds the text fields.
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        String[] titles = page.getResources().getStringArray(res("array", "_track_titles"));
        assertEquals(titles[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // The three tags are joined with spaces so one comparison covers them.
        assertEquals("Artist Album 1999", ((TextView) info.findViewById(R.id.artist_text)).getText() + " "
                + ((TextView) info.findViewById(R.id.album_text)).getText() + " " + ((TextView) info.findViewById(R.id.year_text)).getText());

        // Turned while the lookup runs, the page restores its progress dialog (as the framework
        // does) before its list has come back.
        page.onContextItemSelected(item);
        // recreate stands in for a rotation; page now refers to the new instance.
        page = Pages.controller.recreate().get();
        page.showDialog(3);
        Pages.idle();
        info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // The lookup begun before recreation must still fill the dialog on the new page.
        assertEquals("Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
    }
}
