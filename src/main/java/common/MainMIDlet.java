package common;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import canvas.GameCanvas;

public class MainMIDlet extends MIDlet {

	public final GameCanvas canvas;

	public boolean paused = false;

	public MainMIDlet() {
		try {
			GameUtils.version = getAppProperty("MIDlet-Version");
			GameUtils.counter = Integer.parseInt(getAppProperty("default-lang"));
			if (GameUtils.counter >= 1) GameUtils.counter = 0;
			if (GameUtils.counter < 0) GameUtils.counter = 0;
		} catch (Exception e) {
			GameUtils.counter = 0;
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
		canvas.stopThread();
	}

	public final void exitApp() {
		destroyApp(false);
		super.notifyDestroyed();
	}

}
