/*
 * Plays a generated tone or a tone-format sound from the resource "/name.dat" through the Nokia
 * Sound API, only when GameUtils.soundEnabled. setTone picks the mode: a positive frequency plays
 * that tone once, a negative one makes play do nothing, and zero makes play load the resource and
 * play it once or looped.
 */
package common;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

public final class SoundPlayer {

	private Sound sound;

	/**
	 * Static, so every player reads resources into the same 100 bytes.
	 */
	private static byte[] buffer = new byte[100];

	private int toneFreq;

	private int toneDuration;

	private String resourceName;

	public final void setTone(int freq, int duration, String name) {
		resourceName = name;

		if (freq != 0) {
			toneFreq = freq;
			toneDuration = duration;
		} else {
			toneFreq = 0;
			toneDuration = 0;
		}
	}

	public final void loadSound(String path) {
		try {
			final DataInputStream dataStream = new DataInputStream(buffer.getClass().getResourceAsStream("/" + path + ".dat"));
			dataStream.read(buffer);
			sound = new Sound(buffer, Sound.FORMAT_TONE);
			sound.setGain(255);
		} catch (Exception ignore) {
		}
	}

	public final void play(int volume, int loop, boolean looping) {
		// Stopping first keeps the new sound from overlapping the previous one.
		stop();

		if (GameUtils.soundEnabled) {
			if (toneFreq > 0) {
				sound = new Sound(toneFreq, toneDuration);
				sound.setGain(150);
				sound.play(1);
			} else if (toneFreq < 0) {
				return;
			} else {
				loadSound(resourceName);
				if (sound == null) {
					return;
				}

				sound.init(buffer, Sound.FORMAT_TONE);

				if (looping) {
					// Loop count 0 repeats until stopped.
					sound.play(0);
				} else {
					sound.play(1);
				}
			}
		}
	}

	public final void stop() {
		if (sound == null) {
			return;
		}
		sound.stop();
	}

	/**
	 * Afterwards sound is null, so stop and release do nothing until play creates a new sound.
	 */
	public final void release() {
		stop();
		if (sound != null) {
			sound.release();
			sound = null;
		}
	}

}
