/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a MIDP 2.0
 * Canvas in full-screen mode, so the game gets the whole screen and the raw soft
 * keys (-6 left, -7 right) reach keyPressed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
