// Stand-in for the Nokia UI API's FullCanvas (not served by any registry): a Canvas that
// covers the whole screen, so the soft keys reach keyPressed as raw key codes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	/** The raw key codes of the arrow and soft keys. */
	public static final int KEY_UP_ARROW = -1;
	public static final int KEY_DOWN_ARROW = -2;
	public static final int KEY_LEFT_ARROW = -3;
	public static final int KEY_RIGHT_ARROW = -4;
	public static final int KEY_SOFTKEY1 = -6;
	public static final int KEY_SOFTKEY2 = -7;

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
