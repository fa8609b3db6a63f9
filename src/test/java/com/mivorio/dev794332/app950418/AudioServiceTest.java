/*
 * Drives AudioService directly through onStartCommand with the intents the activities send, then
 * checks both its getters and the local broadcasts it sends. setUp gives both track URIs fake 60 s
 * media in ShadowMediaPlayer. It also registers a receiver that appends each broadcast to the
 * broadcasts list in arrival order. send builds a service-targeted intent, optionally with a track
 * index, and idles the main looper so posted work and broadcasts land before the next assertion.
 * Each test builds a fresh service, gives it the two-track playlist and compares the states or
 * broadcasts that follow.
 */
package com.mivorio.dev794332.app950418;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven by the intents the activities send, read back through its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared prefix of the app's action, extra and broadcast names; each name is built as P plus a
     * suffix.
     */
    static final String P = "com.mivorio.dev794332.app950418.";
    /**
     * Index 0 of the playlist is this first URI titled "One", index 1 the second titled "Two".
     */
    static final String[] URIS = {"http://127.0.0.1/1.mp3", "http://127.0.0.1/2.mp3"};

    /** "ACTION" or "STATE_CHANGED:state" for each broadcast, in order. */
    final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        for (String uri : URIS) {
            // MediaInfo takes a duration and a preparation delay: 60000 ms with no delay, so a
            // track only ends when a test fires its completion listener.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded; anything else the service sends is ignored.
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // LocalBroadcastManager delivers an intent only if all its categories appear in the
        // filter, so broadcasts carrying the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, e.g. P + "broadcast.STATE_CHANGED" becomes "STATE_CHANGED".
                String action = intent.getAction().substring((P + "broadcast.").length());
                // Only state changes get their state appended, e.g. "STATE_CHANGED:Playing"; the
                // other actions are stored bare.
                broadcasts.add(action.equals("STATE_CHANGED") ? action + ":" + intent.getStringExtra(P + "extra.STATE") : action);
            }
        }, filter);
    }

    static Playlist playlist(Playlist.RepeatMode repeatMode) {
        // Uses the same expander the Audio521217 page uses, so the list matches what that page
        // hands the service, with titles "One" and "Two" and the repeat mode under test.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(P + "Audio521217", "test");
        expander.repeatMode = repeatMode;
        return expander.expand(URIS, new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"file", "file"}).build();
    }

    /**
     * A negative index leaves the extra out, as the pause, next, previous and stop calls below do.
     */
    static void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        if (index >= 0) intent.putExtra(P + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // Runs what the service posted to the main looper, such as preparation finishing and its
        // broadcasts, so the state is settled on return.
        ShadowLooper.idleMainLooper();
    }

    static String playing(AudioService service) {
        // Collapses the service into one comparable string: the current title while playing,
        // otherwise the player state name such as "Stopped".
        return service.isPlaying() ? service.getCurrentItem().title : service.getPlayerState().name();
    }

    @Test
    public void playsTheListOnByRepeatMode() {
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK};
        // Each row lists what plays at three steps for its mode: OFF stops after the last track,
        // ALL_TRACKS wraps back to the first, and ONE_TRACK repeats the same track.
        String[][] expected = {{"One", "Two", "Stopped"}, {"One", "Two", "One"}, {"One", "One", "One"}};
        for (int m = 0; m < modes.length; m++) {
            // A new service per mode, so nothing carries over from the previous mode.
            AudioService service = Robolectric.buildService(AudioService.class).create().get();
            service.setPlaylist(playlist(modes[m]));
            send(service, service.getPlayAction(), 0);
            List<String> played = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                played.add(playing(service));
                // Firing the completion listener acts as the track reaching its end; the null
                // guard skips this once no player exists.
                if (service.player != null) shadowOf(service.player).invokeCompletionListener();
                ShadowLooper.idleMainLooper();
            }
            // The mode name is the failure message, so a failing row names its mode.
            assertEquals(modes[m].name(), String.join(",", expected[m]), String.join(",", played));
            service.onDestroy();
        }
    }

    @Test
    public void controlIntentsChangeTheStateAndBroadcast() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
        send(service, service.getPlayAction(), 0);
        // Playing from stopped sends four broadcasts: track change and now-playing text first,
        // then Preparing and Playing.
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]", broadcasts.toString());
        // Seeking before the pause lets the pause be checked by the position it keeps, 3000 ms.
        service.seekTo(3000);
        send(service, service.getPauseAction(), -1);
        assertEquals(3000, service.getCurrentPosition());
        send(service, service.getPlayAction(), 0);
        // A second play on the paused track must resume near 3000 ms, not start again from 0; the
        // upper bound allows for time passing while idling.
        assertTrue("resumed, not restarted", service.getCurrentPosition() >= 3000 && service.getCurrentPosition() < 4000);
        send(service, service.getNextAction(), -1);
        assertEquals("Two", playing(service));
        send(service, service.getPreviousAction(), -1);
        assertEquals("One", playing(service));
        send(service, service.getStopAction(), -1);
        // subList(4, ...) skips the four broadcasts already checked. Pause sends POSITION_CHANGED
        // before Paused, resume only Playing, while next and previous each send the full
        // four-broadcast track change, and stop ends with Stopped.
        assertEquals("[POSITION_CHANGED, STATE_CHANGED:Paused, STATE_CHANGED:Playing,"
                + " TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED:Preparing, STATE_CHANGED:Playing,"
                + " TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED:Preparing, STATE_CHANGED:Playing, STATE_CHANGED:Stopped]",
                broadcasts.subList(4, broadcasts.size()).toString());
        assertTrue(service.isStopped());
        // Stopping also clears the current item.
        assertNull(service.getCurrentItem());
    }

    @Test
    public void playerErrorBroadcastsAndStops() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
        // Starting at index 1 still sends the same four play broadcasts, which the subList below
        // skips.
        send(service, service.getPlayAction(), 1);
        // what=1 and extra=0 are passed to the service's error listener through the shadow player.
        shadowOf(service.player).invokeErrorListener(1, 0);
        ShadowLooper.idleMainLooper();
        // The service must report Stopped before ERROR, and nothing else after the play.
        assertEquals("[STATE_CHANGED:Stopped, ERROR]", broadcasts.subList(4, broadcasts.size()).toString());
    }

    @Test
    public void autoplayForAnotherListLoadsItThenPlays() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Context context = RuntimeEnvironment.getApplication();
        Intent load = new Intent(P + "Audio521217.PlaylistManager.action.LOAD");
        // Targets the playlist manager service by class name, so the started-service check below
        // can read its action.
        load.setClassName(context, P + "Audio521217_PlaylistManager");
        // The play intent names another list's manager prefix and carries a pending intent that
        // loads that list, so the service cannot play at once.
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio521217.PlaylistManager.")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // Instead of playing, the service fires the pending intent; its target shows up as the
        // next started service.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // It stays stopped until the list arrives.
        assertTrue(service.isStopped());
        // onPlaylistLoaded is static; handing it the list makes the waiting service play the index
        // it was asked for, 1, which is "Two".
        AudioService.onPlaylistLoaded(playlist(Playlist.RepeatMode.OFF));
        ShadowLooper.idleMainLooper();
        assertEquals("Two", playing(service));
    }

    @Test
    public void aCachedTrackPlaysFromItsFile() {
        // Marks the second track as downloaded to a named file and registers the map, so the
        // service can find the cached copy.
        AudioCacheMap cache = new AudioCacheMap(1024, null);
        cache.setFileName(URIS[1], "2.mp3");
        cache.setDownloaded(URIS[1], true);
        AudioCacheService.registerMap("audio_cache.dat", cache);
        // The cached path is a separate data source and needs its own media info, or the shadow
        // player has nothing to play from it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getPath(URIS[1])), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
        send(service, service.getPlayAction(), 1);
        // The player must be fed the cached path rather than the track's URI.
        assertEquals(DataSource.toDataSource(cache.getPath(URIS[1])), shadowOf(service.player).getDataSource());
        assertTrue(service.isPlaying() && !service.isStreaming());
        // Passing null removes the static registration so later tests do not see the cache.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    @Test
    public void focusLossPauses() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
        send(service, service.getPlayAction(), 0);
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // The shadow AudioManager keeps the last focus request; calling its listener with
        // AUDIOFOCUS_LOSS acts as another app taking focus.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPaused());
        // The last broadcast must be the Paused state.
        assertEquals("STATE_CHANGED:Paused", broadcasts.get(broadcasts.size() - 1));
    }
}
