/*
 * Wraps AudioManager for AudioService and is itself the focus-change listener, both for the legacy
 * calls and for the AudioFocusRequest that the service builds.
 */
package com.mivorio.dev794332.app950418;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks for and gives up the audio focus for an AudioService. Each call returns true on success.
 * Losing the focus pauses the playback.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocusForStream(int streamType) {
        // AUDIOFOCUS_GAIN asks for focus of unknown length on the given stream.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocusLegacy() {
        // The legacy abandon call is matched by listener, so it passes the same object that
        // requestFocusForStream registered.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any change other than a full gain, including transient losses and ducking, marks
        // NO_FOCUS and pauses. A later gain restores FOCUSED but does not resume playback.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.audioFocusState = AudioService.FocusState.FOCUSED;
        } else {
            service.audioFocusState = AudioService.FocusState.NO_FOCUS;
            service.pauseIfPlaying();
        }
    }
}
