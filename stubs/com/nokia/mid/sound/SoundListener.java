// Stand-in for the Nokia UI API's SoundListener (not served by any registry).
package com.nokia.mid.sound;

public interface SoundListener {

	void soundStateChanged(Sound sound, int event);
}
