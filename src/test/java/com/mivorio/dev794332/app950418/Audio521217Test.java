/*
 * Runs page Audio521217 the way a user reaches it: the home list's "Evening Tones" row is clicked
 * and Pages.open yields the page, with Pages.serveLists given one remote #EXTINF entry. Each test
 * then works the page through its rows, options menu and context menu, and checks
 * Pages.audioService, the latest dialog and the activities the page starts.
 */
package com.mivorio.dev794332.app950418;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Page Audio521217 opened from the home screen, with its remote list served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class Audio521217Test {
    private HttpServer server;
    private Activity home;
    private Audio521217 page;

    @Before
    public void setUp() throws Exception {
        server = Pages.serveLists("#EXTINF:2,Evening 1\n/tracks/evening_1.wav\n");
        // The cache name is registered as null first, so the non-null map found in the first test
        // must be one the page selected.
        AudioCacheService.registerMap("audio_cache.dat", null);
        home = Robolectric.setupActivity(Home.class);
        ListView pages = (ListView) home.findViewById(R.id.pages);
        // Clicks every row whose item equals the label; an unmatched label clicks nothing.
        for (int i = 0; i < pages.getCount(); i++) {
            if ("Evening Tones".equals(pages.getItemAtPosition(i))) pages.performItemClick(null, i, i);
        }
        page = (Audio521217) Pages.open(home);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private String rowTitle(int position) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row not laid out, so these helpers
        // expect the row on screen.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    private void tapRow(int position) throws Exception {
        ((RecyclerView) page.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performClick();
        Pages.idle();
    }

    private void contextItem(int group, int position) throws Exception {
        // The position doubles as the item id; the group picks the action, 6 for track info and 1
        // for ringtone in these tests.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        page.onContextItemSelected(item);
        Pages.idle();
    }

    @Test
    public void showsItsTracksAndPlaysTheTappedOne() throws Exception {
        assertEquals(5, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Low Tone", rowTitle(0));
        assertNotNull("the page selects the shared cache", AudioCacheService.findRegisteredMap("audio_cache.dat"));
        // The fifth row is the entry from the served list, titled by its #EXTINF line.
        assertEquals("Evening 1", ((AudioItem) ((PlaylistAdapter) ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter()).getItem(4)).title);

        tapRow(1);

        assertTrue(Pages.audioService.isPlaying());
        assertEquals("High Tone", Pages.audioService.getCurrentItem().title);
        assertEquals("High Tone", text(R.id.track_title));
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals("0:02", text(R.id.time_total));
        // 1100 ms of main-looper time lets the position update run; truncated to whole seconds it
        // reads 0:01.
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("0:01", text(R.id.time_current));

        page.findViewById(R.id.pause).performClick();
        Pages.idle();
        assertTrue(Pages.audioService.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());

        // Code 1 is MediaPlayer's unknown error; the player stops and the page shows the failure
        // in place of the title.
        shadowOf(Pages.audioService.player).invokeErrorListener(1, 0);
        Pages.idle();
        assertTrue(Pages.audioService.isStopped());
        assertEquals("Unable to play High Tone", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheMenu() throws Exception {
        page.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Pages.audioService.getShuffleMode());

        page.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Pages.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        contextItem(6, 0);

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Low Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A low tone bundled with the app", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void shareNamesThePlayingTrack() throws Exception {
        tapRow(2);
        page.onOptionsItemSelected(new RoboMenuItem(R.id.share));

        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The page's arrays are not rewritten in this class, so the shared URL keeps the 8765 port
        // they name.
        assertEquals("Listening to Chime http://127.0.0.1:8765/tracks/chime.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Asks to set track 0 as ringtone and answers the storage permission request as the user would. */
    private void setRingtone(int answer) throws Exception {
        // Setting a ringtone first asks for storage permission; the answer comes back as the
        // result of the permission request activity.
        contextItem(1, 0);
        String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Robolectric records the request as a started activity; its result carries the asked
        // names and the chosen answer.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer}));
        Pages.idle();
    }

    @Test
    public void ringtoneWaitsForTheStoragePermission() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the media provider under the media authority, so the granted run has somewhere
        // to insert the file.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");

        setRingtone(PackageManager.PERMISSION_DENIED);
        // A denied request sets no ringtone.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(page, RingtoneManager.TYPE_RINGTONE));

        setRingtone(PackageManager.PERMISSION_GRANTED);
        // Once granted, the page inserts its bundled track file and makes it the default ringtone.
        assertEquals("low_tone.wav", new java.io.File(SetRingtoneServiceTest.MediaProvider.inserted.getAsString(android.provider.MediaStore.MediaColumns.DATA)).getName());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(page, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void upReturnsHome() {
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        // The Up item starts Home and finishes the page.
        assertEquals(Home.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
