/*
 * Creates the game canvas once and maps the MIDlet lifecycle onto it: startApp shows and resumes
 * it, pauseApp pauses it before notifying the platform, destroyApp clears its loop thread, and
 * exitApp destroys and then notifies.
 */
package common;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import canvas.GameCanvas;

public class MainMIDlet extends MIDlet {

	public final GameCanvas canvas;

	/**
	 * While true, the canvas loop keeps sleeping in half-second steps.
	 */
	public boolean paused = false;

	public MainMIDlet() {
		try {
			GameUtils.version = getAppProperty("MIDlet-Version");
			GameUtils.defaultLanguage = Integer.parseInt(getAppProperty("default-lang"));
			// A parsed value of 1 or more, or below 0, becomes 0, as does a missing or unparsable
			// property.
			if (GameUtils.defaultLanguage >= 1) GameUtils.defaultLanguage = 0;
			if (GameUtils.defaultLanguage < 0) GameUtils.defaultLanguage = 0;
		} catch (Exception e) {
			GameUtils.defaultLanguage = 0;
		}

		this.canvas = new GameCanvas(this);
	}

	public final void startApp() throws MIDletStateChangeException {
		setDisplay(canvas);
		canvas.resume();
	}

	public final void setDisplay(Displayable displayable) {
		Display.getDisplay(this).setCurrent(displayable);
	}

	public final void pauseApp() {
		canvas.pause();
		super.notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		// Clearing the thread reference ends the canvas loop, whose condition compares the running
		// thread with it.
		canvas.stopThread();
	}

	public final void exitApp() {
		destroyApp(false);
		super.notifyDestroyed();
	}

}
