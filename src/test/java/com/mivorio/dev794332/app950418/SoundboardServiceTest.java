/*
 * Drives SoundboardService through its own action prefix with AudioServiceTest's helpers. It
 * checks that PLAY takes audio focus and that PLAY while playing restarts the track. It also
 * checks PAUSE and SKIP to the next track, the pause on an audio-becoming-noisy broadcast, and
 * that STOP releases focus.
 */
package com.mivorio.dev794332.app950418;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** SoundboardService's own commands, its audio focus, and the pause when audio becomes noisy. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Each command is this prefix plus its name, e.g. ACTION + "PLAY".
     */
    static final String ACTION = "com.mivorio.dev794332.app950418.soundboard.action.";

    @Test
    public void playPauseSkipStopAndNoisyPause() {
        for (String uri : AudioServiceTest.URIS) {
            // Each URI gets 60000 ms of media info with no preparation delay, so the shadow media
            // player can prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        // A list under RepeatMode.OFF; the checks below compare playing() with the titles "One"
        // and "Two".
        service.setPlaylist(AudioServiceTest.playlist(Playlist.RepeatMode.OFF));
        AudioServiceTest.send(service, ACTION + "PLAY", -1);
        assertEquals("One", AudioServiceTest.playing(service));
        assertEquals(AudioService.FocusState.FOCUSED, service.audioFocusState);
        // Seeking to 5000 ms first makes the restart to position 0 observable.
        service.seekTo(5000);
        AudioServiceTest.send(service, ACTION + "PLAY", -1);
        assertEquals("PLAY while playing restarts", 0, service.getCurrentPosition());
        AudioServiceTest.send(service, ACTION + "PAUSE", -1);
        assertTrue(service.isPaused());
        AudioServiceTest.send(service, ACTION + "SKIP", -1);
        assertEquals("Two", AudioServiceTest.playing(service));
        // The noisy broadcast goes through the application context, and idling the main looper
        // delivers it to the service's receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPaused());
        AudioServiceTest.send(service, ACTION + "STOP", -1);
        assertTrue(service.isStopped());
        assertEquals(AudioService.FocusState.NO_FOCUS, service.audioFocusState);
    }
}
