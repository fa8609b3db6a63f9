/*
 * Runs each of ten page-specific playlist manager services, found by reflection from the page
 * name, by building the intents a page sends, handling them on one service instance and collecting
 * the local broadcasts it sends back. manager() loads the class, prefix() asks it for its action
 * prefix, and current() sets or reads its static current playlist. expand() builds an EXPAND
 * intent naming the page's array resources. run() registers a receiver, handles the intents and
 * reduces each reply to "ACTION:STATUS". The current playlist is static and outlives any one
 * service, so every test sets it before running.
 */
package com.mivorio.dev794332.app950418;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The ten pages' playlist managers, each driven by the intents its page sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Package name with its trailing dot; class names, playlist ids and the extra prefix X are all
     * built from it.
     */
    private static final String P = "com.mivorio.dev794332.app950418.";
    /**
     * Every extra key, the STATUS that run() reads back included, starts with this prefix.
     */
    private static final String X = P + "PlaylistManager.extra.";
    private static final String[] PAGES = {"Audio509696", "Audio509743", "Audio509746", "Audio509749", "Audio521209",
            "Audio521211", "Audio521214", "Audio521217", "Audio521218", "Audio521219"};
    /**
     * The one track URI used by the player's list and its registered media info, so the expanded
     * list's current item can be compared with it.
     */
    private static final String TRACK = "http://127.0.0.1:8765/tracks/listed.wav";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> replies = new ArrayList<>();

    /**
     * The class name is package + page + "_PlaylistManager"; asSubclass throws ClassCastException
     * if that class is not an IntentService.
     */
    private Class<? extends IntentService> manager(String page) throws Exception {
        return Class.forName(P + page + "_PlaylistManager").asSubclass(IntentService.class);
    }

    private String prefix(String page) throws Exception {
        // getActionPrefix is static, since it is invoked with a null receiver; every action and
        // broadcast name is built from its result.
        return (String) manager(page).getMethod("getActionPrefix").invoke(null);
    }

    /**
     * A non-null playlist is stored first through the static setCurrentPlaylist; null only reads.
     * Both calls use a null receiver, so the value lives beyond the service instance that run()
     * builds.
     */
    private Object current(String page, Playlist playlist) throws Exception {
        Class<?> c = manager(page);
        if (playlist != null) c.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
        return c.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    /** The page's list before EXPAND: id, name and modes, no tracks. */
    private static Playlist base(String page, String uri) {
        // The id is package + page and the name is page + " list", the name the expand test
        // expects to survive.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(P + page, page + " list");
        // A null uri gives a list with no tracks; otherwise one track titled "Listed", with an
        // empty description and type "file".
        return (uri == null ? expander.expand(new String[0], new String[0], new String[0], new String[0])
                : expander.expand(new String[] {uri}, new String[] {"Listed"}, new String[] {""}, new String[] {"file"})).build();
    }

    private Intent expand(String page) throws Exception {
        Intent intent = new Intent(prefix(page) + "action.EXPAND");
        // Resource names drop "track_" from the lowercased key, e.g. for page Audio509696:
        // TRACK_TYPES gives "track_types", then "types", then "Audio509696_track_types", and FILES
        // gives "Audio509696_track_files". getIdentifier yields 0 for an array that does not
        // exist.
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            String name = page + "_track_" + array.toLowerCase().replace("track_", "");
            intent.putExtra(X + array + "_RES_ID", context.getResources().getIdentifier(name, "array", context.getPackageName()));
        }
        return intent;
    }

    /** Handles the intents on one manager instance, the first through onStartCommand; returns the replies' statuses. */
    private List<String> run(String page, Intent... intents) throws Exception {
        // replies is shared with the receiver below and cleared so that each call reports only its
        // own broadcasts.
        replies.clear();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // The four reply actions sit under prefix + "broadcast.". CATEGORY_DEFAULT is added
        // because a filter must list every category an incoming intent carries.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix(page) + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The first intent becomes the service's start intent; create() runs onCreate only and
        // handles nothing.
        IntentService service = Robolectric.buildService(manager(page), intents[0]).create().get();
        // onHandleIntent is protected, so it is made accessible and called directly, which runs
        // each intent synchronously on this thread.
        Method handle = manager(page).getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (int i = 0; i < intents.length; i++) {
            // With several intents the first goes through onStartCommand (flags 0, start id 1), as
            // when a page starts the service; later intents and a lone intent go straight to
            // onHandleIntent. In the cancel test, CANCEL therefore arrives before EXPAND is
            // handled.
            if (i == 0 && intents.length > 1) service.onStartCommand(intents[0], 0, 1);
            else handle.invoke(service, intents[i]);
        }
        // LocalBroadcastManager delivers through a main-looper handler, so idling here delivers
        // the queued replies before the receiver is removed.
        ShadowLooper.idleMainLooper();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        List<String> statuses = new ArrayList<>();
        for (Intent reply : replies) {
            String action = reply.getAction();
            // Keeps the action's last dotted segment plus the STATUS extra, e.g. prefix +
            // "broadcast.ERROR" with CANCELLED_EXPANDING gives "ERROR:CANCELLED_EXPANDING"; a
            // reply with no extra shows ":null".
            statuses.add(action.substring(action.lastIndexOf('.') + 1) + ":" + reply.getStringExtra(X + "STATUS"));
        }
        return statuses;
    }

    @Test
    public void aFileThatIsNoPlaylistIsALoadError() throws Exception {
        for (String page : PAGES) {
            OutputStream out = context.openFileOutput(page + ".json", Context.MODE_PRIVATE);
            // The JSON array is never closed, so the file exists but cannot be parsed as a
            // playlist.
            out.write("{\"savedTimeMillis\": 1, \"items\": [".getBytes("UTF-8"));
            out.close();
            Intent load = new Intent(prefix(page) + "action.LOAD").putExtra(X + "FILENAME", page + ".json").putExtra(X + "MAX_AGE_MILLISECS", 0L);
            assertEquals(page, "[PLAYLIST_NOT_LOADED:ERROR_LOADING]", run(page, load).toString());
        }
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() throws Exception {
        for (String page : PAGES) {
            // Each page starts from an empty list with its id and name so that the expand has a
            // current playlist to work on.
            current(page, base(page, null));
            // Exactly one ERROR reply is expected, and no PLAYLIST_EXPANDED.
            assertEquals(page, "[ERROR:CANCELLED_EXPANDING]", run(page, new Intent(prefix(page) + "action.CANCEL"), expand(page)).toString());
        }
    }

    @Test
    public void theExpandedListTakesThePlayingTrackAndKeepsItsName() throws Exception {
        // Registers TRACK with the shadow media player as 60000 ms long with no preparation delay,
        // so it can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        HttpServer lists = Pages.serveLists("#EXTM3U\n" + TRACK + "\n");
        try {
            for (String page : PAGES) {
                // The player is given a list holding TRACK and told to play, so it is playing that
                // track before the manager expands.
                service.setPlaylist(base(page, TRACK));
                AudioServiceTest.send(service, service.getPlayAction(), 0);
                // The manager's current list is reset to the empty base after each play, so the
                // check below sees only what EXPAND produced.
                current(page, base(page, null));
                // A successful expand sends one PLAYLIST_EXPANDED with no STATUS extra.
                assertEquals(page, "[PLAYLIST_EXPANDED:null]", run(page, expand(page)).toString());
                Playlist expanded = (Playlist) current(page, null);
                assertEquals(page, AudioService.PlaybackState.Playing, expanded.playerState);
                assertEquals(page, TRACK, expanded.getCurrentItem().uri);
                assertEquals(page + " list", expanded.name);
            }
        } finally {
            lists.stop(0);
            service.onDestroy();
        }
    }

    @Test
    public void anExpandWithoutAnArrayIdFailsOnPage509746() throws Exception {
        current("Audio509746", base("Audio509746", null));
        Intent expand = expand("Audio509746");
        // Dropping one of the four resource-id extras is enough for this page to answer
        // ERROR_EXPANDING.
        expand.removeExtra(X + "DESCRIPTIONS_RES_ID");
        assertEquals("[ERROR:ERROR_EXPANDING]", run("Audio509746", expand).toString());
    }
}
