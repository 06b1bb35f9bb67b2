/*
 * Plays soundboard sounds by routing start intents to the inherited AudioService playback methods,
 * and supplies the action strings that those methods share. onStartCommand maps each known action
 * to one call, ignores null intents and unknown actions, and returns START_NOT_STICKY so the
 * system does not recreate the service after killing it. When the player finishes preparing,
 * onPrepared marks the state Playing, puts the title into the notification text, and then starts
 * the player. Replaying while playing seeks to zero first, and audio focus is requested only when
 * it is not already held.
 */
package com.meldetec.musiksundamp3;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	@Override
	public void onPrepared(MediaPlayer mp) {
		this.setPlaybackState(AudioService.PlaybackState.Playing);
		this.setNotificationText(this.getCurrentTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
		this.startMediaPlayer();
	}

	/**
	 * Track events, stop, pause, resume, queue changes and setSource all have empty bodies here,
	 * so these hooks do nothing for the soundboard.
	 */
	@Override
	protected final void onTrackEvent(String event, long time) {}

	@Override
	protected final void onPlaybackStopped() {}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onPlaybackResumed() {
	}

	@Override
	protected final void onQueueChanged() {
	}

	@Override
	protected final void setSource(String url) {
	}

	@Override
	final void play(Intent intent)
	{
		// Restart from the beginning when a sound is already playing
		if (this.playbackState == AudioService.PlaybackState.Playing && (this.controller != null) && this.controller.supports(PlayerCommand.SEEK_TO))
		{
			// seekTo runs only when a controller exists and reports SEEK_TO support; otherwise
			// super.play handles the intent alone.
			this.controller.seekTo(0);
		}
		super.play(intent);
	}

	@Override
	final void updateFocus()
	{
		// The request is skipped while focus is GAINED; a refused request or a null audioFocus
		// leaves focusState unchanged, so the next call tries again.
		if ((this.focusState != AudioService.FocusState.GAINED) && (this.audioFocus != null) && (this.audioFocus.requestFocus(AudioManager.STREAM_MUSIC)))
		{
			this.focusState = AudioService.FocusState.GAINED;
		}
	}

	@Override
	final int getType()
	{
		return 2;
	}

	@Override
	final int getMode()
	{
		return 1;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.meldetec.musiksundamp3.soundboard.action.PLAY".equals(action)) {
				this.play(intent);
			}
			else if ("com.meldetec.musiksundamp3.soundboard.action.PAUSE".equals(action)) {
				this.pause(true);
			}
			else if ("com.meldetec.musiksundamp3.soundboard.action.SKIP".equals(action)) {
				this.skip();
			} else if ("com.meldetec.musiksundamp3.soundboard.action.STOP".equals(action)) {
				this.stop();
			} else if ("com.meldetec.musiksundamp3.soundboard.action.REWIND".equals(action)) {
				this.rewind();
			} else if ("com.meldetec.musiksundamp3.soundboard.action.URL".equals(action)) {
				this.playUrl(intent);
			} else if ("com.meldetec.musiksundamp3.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				this.pauseIfPlaying();
			} else if ("com.meldetec.musiksundamp3.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				this.playIfPaused(intent);
			}
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that wraps this service.
		return new ServiceBinder<>(this);
	}

	/**
	 * These strings match the ones onStartCommand dispatches on, so an intent built with one of
	 * them reaches the matching method.
	 */
	@Override
	public final String getPlayAction(){
		return "com.meldetec.musiksundamp3.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction(){
		return "com.meldetec.musiksundamp3.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction(){
		return "com.meldetec.musiksundamp3.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction(){
		return "com.meldetec.musiksundamp3.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction(){
		return "com.meldetec.musiksundamp3.soundboard.action.REWIND";
	}
}
