/*
 * Plays soundboard sounds on top of AudioService. onStartCommand maps the soundboard action
 * strings to the inherited play, pause, skip, stop, rewind and URL methods. While the service
 * exists, it listens for the audio-becoming-noisy broadcast and turns it into a pause. Audio focus
 * is requested as transient and duckable. On Android O and later this goes through a cached
 * AudioFocusRequest, and on older versions through the music stream. The focus state changes only
 * when the helper reports success. Playback begins in onPrepared, which marks the state Playing,
 * updates the notification and starts the player.
 */
package com.mivorio.dev794332.app950418;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The system sends this when audio is about to switch to the speaker, such as when
            // headphones are unplugged.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent i = new Intent("com.mivorio.dev794332.app950418.soundboard.action.PAUSE", null, context,
                        AudioService.class);
                i.putExtra("com.mivorio.dev794332.app950418.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // The intent goes straight to onStartCommand instead of startService, so the pause
                // runs at once on this instance.
                onStartCommand(i, 0, 0);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context and paired with the unregister in onDestroy;
            // any failure is swallowed, so the service still starts.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws, and that exception is
            // swallowed here as well.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches none of the strings below, does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app950418.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev794332.app950418.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev794332.app950418.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev794332.app950418.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev794332.app950418.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev794332.app950418.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev794332.app950418.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev794332.app950418.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // If the process is killed, the system does not recreate the service until a new start
        // request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    final void play(Intent intent) {
        // Restart the current sound from the beginning when it is already playing
        if (playbackState == AudioService.PlaybackState.Playing && player != null
                && player.supports(MediaControls.Action.SEEK_TO)) {
            player.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from Android O; older versions request focus for the music
        // stream. No request is made while the state is already FOCUSED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState != AudioService.FocusState.FOCUSED && audioFocusHelper != null &&
                    audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                audioFocusState = AudioService.FocusState.FOCUSED;
            }
        } else {
            if (audioFocusState != AudioService.FocusState.FOCUSED && audioFocusHelper != null &&
                    audioFocusHelper.requestFocusForStream(AudioManager.STREAM_MUSIC)) {
                audioFocusState = AudioService.FocusState.FOCUSED;
            }
        }
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once and cached, so abandoning focus passes the same request object that gained
        // it, as AudioManager requires.
        if (audioFocusRequest == null) {
            // Transient focus that lets other apps duck. A delayed grant is accepted, and
            // setWillPauseWhenDucked(true) makes the system report ducking to the listener instead
            // of lowering the volume itself.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        // Focus is abandoned only while it is held, and the state returns to NO_FOCUS only if the
        // helper reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState == AudioService.FocusState.FOCUSED && audioFocusHelper != null &&
                    audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                audioFocusState = AudioService.FocusState.NO_FOCUS;
            }
        } else {
            if (audioFocusState == AudioService.FocusState.FOCUSED && audioFocusHelper != null &&
                    audioFocusHelper.abandonFocusLegacy()) {
                audioFocusState = AudioService.FocusState.NO_FOCUS;
            }
        }
    }

    /**
     * Track info, source URL and the playback lifecycle callbacks below are empty, so those
     * base-class events have no effect here.
     */
    @Override
    protected final void onTrackInfo(String title, long duration) {
    }

    @Override
    protected final void onSourceUrl(String url) {
    }

    @Override
    final int getSourceType() {
        return 1;
    }

    @Override
    final int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    @Override
    public final String getPlayAction() {
        // Each action getter returns the exact string that onStartCommand matches, so intents
        // built from them route back to the same branch.
        return "com.mivorio.dev794332.app950418.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev794332.app950418.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev794332.app950418.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev794332.app950418.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev794332.app950418.soundboard.action.REWIND";
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackError() {
    }

    @Override
    protected final void onPlaybackReleased() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // The state is set to Playing before the notification is updated. The notification text is
        // the current title followed by the localized playing string in parentheses, and the
        // player starts last.
        setPlaybackState(AudioService.PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }
}
