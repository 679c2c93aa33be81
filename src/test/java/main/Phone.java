package main;

import common.GameUtils;
import common.MainMIDlet;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator's Headless mode and drives its
 * PuzzleGame through keys and paint, frame by frame, as the game loop does.
 */
public abstract class Phone
{
	/**
	 * These are the values handleKey takes as its first argument. The soft keys are negative.
	 */
	static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8, SOFT_LEFT = -11, SOFT_RIGHT = -12;

	static MainMIDlet midlet;

	static Graphics screen;

	PuzzleGame game;

	Board2 board;

	/**
	 * Boots only once, so every test shares the MIDlet and its record stores, which is why
	 * firstStart clears the stores.
	 */
	static synchronized void boot() throws Exception
	{
		if(midlet != null)
		{
			return;
		}
		Headless.main(new String[] { "--usesystemclassloader", "common.MainMIDlet", "--propertiesjad", "src/main/resources/apd.jad" });
		// Waits up to 100 * 50 ms = 5 s for the MIDlet to appear.
		for(int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet); i++)
		{
			Thread.sleep(50);
		}
		midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
		//the test runs the frames itself
		midlet.canvas.stopThread();
		// Gives the canvas thread time to end so that no frame runs alongside the test's.
		Thread.sleep(300);
		// Off-screen graphics the size of the screen, for paint.
		screen = Image.createImage(GameUtils.screenWidth, GameUtils.screenHeight).getGraphics();
	}

	/**
	 * A first start: no saved settings or scores.
	 */
	@Before
	public void firstStart() throws Exception
	{
		boot();
		String[] stores = RecordStore.listRecordStores();
		// listRecordStores returns null when there are no stores.
		for(int i = 0; stores != null && i < stores.length; i++)
		{
			RecordStore.deleteRecordStore(stores[i]);
		}
		restart();
	}

	/**
	 * Starts the game anew, as the canvas does when the MIDlet starts.
	 */
	void restart()
	{
		game = new PuzzleGame(midlet);
		midlet.canvas.engine = game;
		board = game.board;
		// -1 starts the game as at launch.
		game.setState(-1);
	}

	void paint()
	{
		game.paint(screen);
	}

	void keys(int[] keys)
	{
		for(int i = 0; i < keys.length; i++)
		{
			game.handleKey(keys[i], 0);
			paint();
		}
	}

	void key(int key)
	{
		keys(new int[] { key });
	}

	/**
	 * Lets a timed screen run out.
	 */
	void skip()
	{
		// A far negative stateTime makes the timed screen's time run out on the next frame.
		game.stateTime = -10000;
		paint();
	}

	/**
	 * Paints until the state changes, at most n frames.
	 */
	void frames(int n)
	{
		// Stops at the first frame that changes the state.
		for(int s = game.state; n > 0 && game.state == s; n--)
		{
			paint();
		}
	}

	/**
	 * From the first start to the main menu, sound off.
	 */
	void toMainMenu()
	{
		paint();
		skip();
		// DOWN, FIRE answers Set Sound Off.
		keys(new int[] { DOWN, FIRE });
		skip();
	}

	/**
	 * Opens the main menu's item i (0 Clear Out, 1 Blockers, 2 Light Up, 3 Settings, 4 Help).
	 */
	void open(int i)
	{
		for(int k = 0; k < i; k++)
		{
			key(DOWN);
		}
		key(FIRE);
	}

	/**
	 * Starts again and opens the main menu's item i, the saved settings read back.
	 */
	void reopen(int i)
	{
		restart();
		paint();
		// The two skips pass the first screen and the splash (26) to reach the main menu.
		skip();
		skip();
		open(i);
	}

	void moveTo(int x, int y)
	{
		while(board.cursor.x != x || board.cursor.y != y)
		{
			// Moves along x first, then y, and keeps going until the cursor gets there.
			key(board.cursor.x < x ? RIGHT : board.cursor.x > x ? LEFT : board.cursor.y < y ? DOWN : UP);
		}
	}

	/**
	 * Loads a game from its menu: the loading screen, then play.
	 */
	void load()
	{
		frames(20);
		paint();
	}

	String items() throws Exception
	{
		StringBuffer s = new StringBuffer();
		for(int i = 0; i < game.menu.items.size(); i++)
		{
			Object item = game.menu.items.elementAt(i);
			// Each item's text id sits in a field named value, read by reflection.
			Field value = item.getClass().getDeclaredField("value");
			value.setAccessible(true);
			s.append(i > 0 ? "|" : "").append(GameUtils.getText(value.getInt(item)));
		}
		return s.toString();
	}
}
