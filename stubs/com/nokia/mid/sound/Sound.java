/*
 * Stand-in for the Nokia UI API's Sound, the phone's tone player, which no
 * registry serves: only the members SoundPlayer calls. It keeps the tone and
 * its state but makes no audio.
 */
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;

	private byte[] data;

	private int gain;

	private boolean playing;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public Sound(int freq, long duration) {
	}

	public void init(byte[] data, int type) {
		this.data = data;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loop) {
		playing = true;
	}

	public void stop() {
		playing = false;
	}

	public void release() {
		stop();
		data = null;
	}
}
