/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the
 * image manipulations AnimatedSprite uses (rotations counter-clockwise in degrees,
 * horizontal flip applied before the rotation), drawn by DirectUtils through
 * MIDP 2.0's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	public static final int FLIP_HORIZONTAL = 0x2000;

	public static final int ROTATE_90 = 90;

	public static final int ROTATE_180 = 180;

	public static final int ROTATE_270 = 270;

	public void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
