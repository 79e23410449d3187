/*
 * A sound-playing service built on AudioService. It supplies the soundboard action strings and
 * handles audio focus with a request object built once. Incoming intents are routed by action in
 * onStartCommand to play, pause, skip, stop, rewind and related methods. Between onCreate and
 * onDestroy a receiver for the audio-becoming-noisy broadcast is registered, and it pauses
 * playback by calling onStartCommand directly.
 */
package com.mivorio.dev230101.app308857;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev230101.app308857.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev230101.app308857.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev230101.app308857.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev230101.app308857.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev230101.app308857.soundboard.action.REWIND";
    }

    @Override
    void abandonFocus() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later, focus is given up through the same cached request used to gain
            // it. The state moves to NoFocus only when the helper reports success, so a failed
            // abandon leaves it Focused.
            if(focusState == AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus(createAudioFocusRequest())) {
                focusState = AudioFocus.NoFocus;
            }
        } else if(focusState == AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
            focusState = AudioFocus.NoFocus;
        }
    }

    @Override
    void requestFocus() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A request is made only when focus is not already held, so repeated play calls do not
            // stack focus requests.
            if(focusState != AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(createAudioFocusRequest())) {
                focusState = AudioFocus.Focused;
            }
        } else if(focusState != AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = AudioFocus.Focused;
        }
    }

    @Override
    AudioFocusRequest createAudioFocusRequest() {
        // The request is built once and cached, so that requestFocus and abandonFocus pass the
        // identical object. It asks for long-term gain, accepts delayed gain, and pauses on duck
        // instead of letting the system lower the volume.
        if (audioFocusRequest == null) {
            audioFocusRequest = (new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN))
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    int getServiceType() {
        return 1;
    }

    @Override
    int getServiceFlags() {
        // START_NOT_STICKY tells the system not to recreate the service after it is killed, unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onTrackChanged(String trackName, long trackLength) {
	}

	@Override
	protected final void onTitleChanged(String title) {
	}

	@Override
	protected final void onPlaybackStarted() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	protected final void onPlaybackCompleted() {
	}

	@Override
	final void play(Intent intent) {
		// Restart from the beginning when the sound is already playing
		if (playbackState == PlaybackState.Playing && playbackControl != null && playbackControl.isActionSupported(PlaybackControl.Action.SEEK_TO))
			playbackControl.seekTo(0);
		super.play(intent);
	}

    protected AudioFocusRequest audioFocusRequest = null;

    private final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
             // become noisy
            if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The pause intent is handed straight to this instance's onStartCommand rather
                // than sent through the system, so it runs synchronously on the same service.
                Intent pauseIntent = new Intent("com.mivorio.dev230101.app308857.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev230101.app308857.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

	// Lifecycle Methods

	@Override
	public void onCreate()
	{
		super.onCreate();

        try {
            // The receiver is registered on the application context, so onDestroy unregisters it
            // from that same context. Any registration failure is swallowed and leaves the service
            // running without noisy handling.
            getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch(Exception ex) {
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

        try {
            // If the receiver was never registered, unregisterReceiver throws
            // IllegalArgumentException, which the empty catch absorbs.
            getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
        } catch(Exception ex) {
        }
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// When the player is prepared, the state becomes Playing and the notification shows the
		// title followed by the localized playing text, such as "Bell (Playing)", before it is
		// refreshed.
		setState(PlaybackState.Playing);
		this.setNotificationText(this.getTitle() + " (" + this.getString(R.string.audio_notification_playing) + ')');
		updateNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent and any action not listed below are ignored, and the service still returns
		// START_NOT_STICKY.
		if (intent != null) {
			String action = intent.getAction();
            if("com.mivorio.dev230101.app308857.soundboard.action.PLAY".equals(action)) {
                this.play(intent);
            } else if("com.mivorio.dev230101.app308857.soundboard.action.PAUSE".equals(action)) {
                this.pause(true);
            } else if("com.mivorio.dev230101.app308857.soundboard.action.SKIP".equals(action)) {
                this.skip();
            } else if("com.mivorio.dev230101.app308857.soundboard.action.STOP".equals(action)) {
                this.stop();
            } else if("com.mivorio.dev230101.app308857.soundboard.action.REWIND".equals(action)) {
                this.rewind();
            } else if("com.mivorio.dev230101.app308857.soundboard.action.URL".equals(action)) {
                this.playUrl(intent);
            } else if("com.mivorio.dev230101.app308857.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.pauseIfPlaying();
            } else if("com.mivorio.dev230101.app308857.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.playIfPaused(intent);
            }
		}

		return START_NOT_STICKY;
	}

	// Binder

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder wrapping this service instance.
		return new LocalBinder<>(this);
	}
}
