/*
 * Wraps AudioManager's focus calls for AudioService and reports each result as a boolean. The
 * stream-type overloads register this object as the focus listener. The AudioFocusRequest
 * overloads rely on the request's listener, which AudioService also sets to this object. Either
 * way, every focus change is passed on to AudioService.onAudioFocusChange.
 */
package com.mivorio.dev230101.app308857;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService and tells it when the focus changes.
 * Each call returns whether the audio manager granted it.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * The same listener passed in requestFocus(int) has to be given here, so the manager matches
     * it to the earlier request.
     */
    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * The request must be the same object that was passed to requestFocus, which is why
     * AudioService builds it only once.
     */
    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        service.onAudioFocusChange(focusChange);
    }
}
