// Stand-in for the Nokia UI API's DeviceControl (not served by any registry). It is a device:
// it keeps the state it is asked for and makes no light or vibration.
package com.nokia.mid.ui;

public class DeviceControl {

	/** The level last asked of each light. */
	public static int[] lights = new int[4];

	/** The frequency of the running vibration, 0 when none runs. */
	public static int vibraFrequency;

	public static void setLights(int num, int level) {
		lights[num] = level;
	}

	public static void startVibra(int freq, long duration) {
		vibraFrequency = freq;
	}

	public static void stopVibra() {
		vibraFrequency = 0;
	}
}
