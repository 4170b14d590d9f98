// Stand-in for the Nokia UI API's Sound (not served by any registry). It is a device: it keeps
// its clip, gain and state and makes no sound. A clip "plays" for 10 ms a byte and loop; then,
// or on stop(), the state turns to stopped and the listener hears it.
package com.nokia.mid.sound;

import java.util.Timer;
import java.util.TimerTask;

public class Sound {

	private static final int SOUND_PLAYING = 0;
	private static final int SOUND_STOPPED = 1;

	private static final Timer clock = new Timer();

	private byte[] data;
	private int gain;
	private int state = SOUND_STOPPED;
	private SoundListener listener;
	private TimerTask end;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public synchronized void init(byte[] data, int type) {
		stop();
		this.data = data;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	/** Plays the clip loops times; 0 repeats it until stop(). */
	public synchronized void play(int loops) {
		stop();
		state = SOUND_PLAYING;
		if (loops > 0) {
			end = new TimerTask() {
				public void run() {
					Sound.this.stop();
				}
			};
			clock.schedule(end, 10L * data.length * loops + 1);
		}
	}

	public void stop() {
		SoundListener heard;
		synchronized (this) {
			if (state != SOUND_PLAYING) {
				return;
			}
			state = SOUND_STOPPED;
			if (end != null) {
				end.cancel();
				end = null;
			}
			heard = listener;
		}
		if (heard != null) {
			heard.soundStateChanged(this, SOUND_STOPPED);
		}
	}

	public void release() {
		stop();
		data = null;
	}

	public int getState() {
		return state;
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}
}
