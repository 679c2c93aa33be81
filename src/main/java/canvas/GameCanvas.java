package canvas;

import com.nokia.mid.ui.FullCanvas;

import common.GameUtils;
import common.MainMIDlet;

import javax.microedition.lcdui.Graphics;

import main.PuzzleGame;

/**
 * Full screen canvas that drives the game loop and forwards paint and key
 * events to the game engine.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	private final MainMIDlet midlet;

	/**
	 * The run loop keeps going only while this field still holds the running thread, so clearing
	 * it in stopThread ends the loop at its next check.
	 */
	private Thread thread;

	private int frameCounter;

	private long frameCounterStart;

	public PuzzleGame engine;

	private boolean fastMode;

	public boolean paused;

	public GameCanvas(MainMIDlet midlet) {
		this.midlet = midlet;
		GameUtils.initScreen(this);

		engine = new PuzzleGame(this.midlet);
	}

	protected final void hideNotify() {
		if (thread != null) pause();
	}

	protected final void showNotify() {
		if (thread != null) resume();
	}

	/**
	 * The first call sets engine state -1 and starts the loop thread. Later calls only bring up
	 * the engine message when coming back from a pause.
	 */
	public final void resume() {
		if (thread == null) {
			engine.setState(-1);
			thread = new Thread(this);
			thread.start();
		} else {
			if (paused) {
				engine.showMessage();
			}
		}

		paused = false;
	}

	public final void pause() {
		engine.stopMenuMusic();
		// Only state 10 is moved to state 9. Other states are left unchanged.
		if (engine.state == 10) engine.setState(9);

		paused = true;
	}

	public final void run() {
		try {
			Thread thisThread = Thread.currentThread();
			long time = System.currentTimeMillis();
			frameCounter = 0;

			while (thisThread == thread) {
				if (paused && isShown()) resume();

				// If thread is paused then sleep half a second and continue running
				if (paused) {
					Thread.sleep(500);
					// Restarting the clock here keeps the paused time out of the next board step.
					time = System.currentTimeMillis();
					continue;
				}

				while (midlet.paused) {
					Thread.sleep(500);

				}
				// Note system time
				long frameStart = System.currentTimeMillis();

				engine.playPendingMusic();

				// Update board state
				if (engine.state == 10) {
					// The board step is capped at 100 ms. A 350 ms stall advances the board by
					// only 100 ms.
					long elapsed = System.currentTimeMillis() - time;
					time = System.currentTimeMillis();
					int step = (int) (elapsed > 100 ? 100 : elapsed);
					engine.board.update(step);
				}

				// Repaint the game screen
				this.repaint();
				this.serviceRepaints();
				Thread.yield();

				// Keep each frame at about 50ms
				int delay = (int) (50 - (System.currentTimeMillis() - frameStart));

				if (fastMode) delay = 0;
				if (delay > 5) {
					Thread.sleep(delay);
				} else {
					// Allow other processes to do some work
					Thread.sleep(5);
				}

				// frameCounter counts the frames drawn in the current window of at most 2 seconds.
				if (System.currentTimeMillis() - frameCounterStart > 2000) {
					frameCounterStart = System.currentTimeMillis();
					frameCounter = 0;
				}
				frameCounter++;
			}
		} catch (Throwable t) {
			// Stop the game if any exception occurs on run() method
		}
	}

	public final void repaintNow() {
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		if (paused) return;

		try {
			engine.paint(g);
		} catch (Throwable t) {
			// Ignore any exception thrown while painting
		}

	}

	protected final void keyPressed(int keyCode) {
		if (paused) return;

		int gameKey;
		switch (keyCode) {
		// Keys -7 and -6 map straight to -12 and -11. All other keys go through getGameAction.
		case -7:
			gameKey = -12;
			break;
		case -6:
			gameKey = -11;
			break;
		default:
			gameKey = this.getGameAction(keyCode);
		}
		engine.handleKey(gameKey, keyCode);
	}

	protected final void keyReleased(int keyCode) {
		if (paused) return;

		keyCode = this.getGameAction(keyCode);
	}

	public final void stopThread() {
		thread = null;
	}
}
