package com.cymeren.sounds;

import android.app.Activity;

public class SoundPlayer {
	public SoundPlayer(Activity activity) { throw new UnsupportedOperationException("TODO"); }
	public void playMouseDown() { throw new UnsupportedOperationException("TODO"); }
	public void playMouseUp() { throw new UnsupportedOperationException("TODO"); }
	public void playScroll() { throw new UnsupportedOperationException("TODO"); }
	public void playSwipe() { throw new UnsupportedOperationException("TODO"); }
}
