/*
 * Loads four sound effects into one SoundPool when built and plays them on request, checking the
 * sound option on each play.
 */
package com.cymeren.sounds;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;

import com.cymeren.Container;
import com.cymeren.R;
import com.cymeren.pref.Options;

/**
 * Plays the short mouse sounds, only while the sound option is on.
 */
public class SoundPlayer {

	private static final int MAX_STREAMS = 4;

	private SoundPool soundPool;
	private int mouseDown;
	private int mouseUp;
	private int scroll;
	private int swipe;

	/**
	 * The sounds are loaded once here; the option is read on every play, so a change on the
	 * options screen counts at once.
	 */
	public SoundPlayer(Activity activity) {
		soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		// SoundPool loads in the background, so a play right after construction may be silent.
		mouseDown = soundPool.load(activity, R.raw.mouse_down, 1);
		mouseUp = soundPool.load(activity, R.raw.mouse_up, 1);
		scroll = soundPool.load(activity, R.raw.scroll, 1);
		swipe = soundPool.load(activity, R.raw.swipe2, 1);
	}

	private void play(int soundId) {
		if (Container.instance().getOptions().getBoolean(Options.SOUND, Options.SOUND_DEFAULT)) {
			// Full volume on both channels, lowest priority, no loop, normal speed.
			soundPool.play(soundId, 1, 1, 0, 0, 1);
		}
	}

	public void playMouseDown() {
		play(mouseDown);
	}

	public void playMouseUp() {
		play(mouseUp);
	}

	public void playScroll() {
		play(scroll);
	}

	public void playSwipe() {
		play(swipe);
	}
}
