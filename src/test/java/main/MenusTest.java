/*
 * Walks the menus from a first start with no record stores: the sound prompt, the main menu,
 * Settings and About, the help screens, exit confirmation, and the high-score tables with name
 * entry. Persistence is checked by building a new PuzzleGame with restart and reading the same
 * record stores back. items() turns each menu entry into its text, so a menu is compared as one
 * joined string.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.GameUtils;

import org.junit.Test;

public class MenusTest extends Phone
{
	@Test
	public void firstStartAsksForSoundThenSecondStartReadsItBack() throws Exception
	{
		paint();
		// A first start shows a timed screen (133) and then the sound prompt (131).
		assertEquals(133, game.state);
		skip();
		assertEquals(131, game.state);
		assertEquals("Set Sound On|Set Sound Off", items());
		key(FIRE);
		assertTrue(GameUtils.soundEnabled);
		assertEquals(26, game.state);
		skip();
		assertEquals(1, game.state);
		assertEquals("Play Clear Out|Play Blockers|Play Light Up|Settings|Help", items());

		// Clearing the flag before restart shows that the next start takes sound on from the
		// settings and skips the prompt, since one skip reaches 26.
		GameUtils.soundEnabled = false;
		restart();
		paint();
		skip();
		assertEquals(26, game.state);
		assertTrue(GameUtils.soundEnabled);
	}

	@Test
	public void settingsToggleSoundAndAboutShowsTheVersion() throws Exception
	{
		toMainMenu();
		open(3);
		assertEquals(3, game.state);
		assertEquals("Sound Off|About", items());
		// The first item shows the current setting, and FIRE flips it.
		key(FIRE);
		assertEquals("Sound On|About", items());
		assertTrue(GameUtils.soundEnabled);
		restart();
		GameUtils.soundEnabled = false;
		// loadSettings brings back the value that the toggle saved.
		game.loadSettings();
		assertTrue(GameUtils.soundEnabled);

		toMainMenu();
		open(3);
		keys(new int[] { DOWN, FIRE });
		assertEquals(4, game.state);
		assertTrue(board.pageCount > 1);
		// FIRE turns About's pages, and the 20-press cap stops the loop if About never closes back
		// to Settings.
		for(int i = 0; i < 20 && game.state == 4; i++)
		{
			key(FIRE);
		}
		assertEquals(3, game.state);
		assertTrue(GameUtils.version, "1.1.0".equals(GameUtils.version));
	}

	@Test
	public void mainHelpOpensAndReturns()
	{
		toMainMenu();
		open(4);
		frames(5);
		assertEquals(64, game.state);
		key(SOFT_RIGHT);
		assertEquals(1, game.state);
	}

	@Test
	public void exitAsksAndNoReturns() throws Exception
	{
		toMainMenu();
		key(DOWN);
		assertEquals(1, game.menu.selectedIndex);
		// SOFT_RIGHT on the main menu asks to quit (25), and No returns to the main menu.
		key(SOFT_RIGHT);
		assertEquals(25, game.state);
		assertEquals("Yes, quit|No, don't quit", items());
		keys(new int[] { DOWN, FIRE });
		assertEquals(1, game.state);
	}

	@Test
	public void gameMenusAndTheirHelp() throws Exception
	{
		toMainMenu();
		open(0);
		assertEquals("Normal mode|Infinite mode|Highscores|Help", items());
		keys(new int[] { DOWN, DOWN, DOWN, FIRE });
		frames(5);
		assertEquals(60, game.state);
		keys(new int[] { FIRE, DOWN, UP });
		assertEquals(1, board.page);
		// FIRE keeps turning pages until the help closes into the Clear Out menu (27), with the
		// loop capped at 20 presses.
		for(int i = 0; i < 20 && game.state == 60; i++)
		{
			key(FIRE);
		}
		assertEquals(27, game.state);
		key(SOFT_RIGHT);
		open(1);
		assertEquals("New game|Highscores|Help", items());
		keys(new int[] { DOWN, DOWN, FIRE });
		frames(5);
		assertEquals(62, game.state);
		// Blockers help (62) returns to the Blockers menu (28). On a first start, the Light Up
		// menu (29) lists the same items.
		key(SOFT_RIGHT);
		assertEquals(28, game.state);
		key(SOFT_RIGHT);
		open(2);
		assertEquals(29, game.state);
		assertEquals("New game|Highscores|Help", items());
	}

	@Test
	public void highScoresShowTheDefaultsOfEachTable()
	{
		toMainMenu();
		open(1);
		keys(new int[] { DOWN, FIRE });
		assertEquals(21, game.state);
		// Each table starts with five default rows, from ZED at 500 down to VIC at 100.
		assertEquals(5, game.recordCount);
		assertEquals("ZED", game.highScores[0].getName());
		assertEquals(500, game.highScores[0].getScore());
		assertEquals("VIC", game.highScores[4].getName());
		assertEquals(100, game.highScores[4].getScore());
		key(FIRE);
		assertEquals(28, game.state);
	}

	@Test
	public void aBeatenScoreIsSavedUnderTheNameEntered()
	{
		toMainMenu();
		board.gameMode = 0;
		board.score = 250;
		// Entering state 15 with 250 points in mode 0 leads to name entry (20), since the score
		// beats a default row.
		game.setState(15);
		assertEquals(20, game.state);
		//"BO": B is the alphabet's letter 2, O is letter 15, reached backwards past '9'
		keys(new int[] { DOWN, DOWN, RIGHT });
		// 37 - 15 gives 22 UP presses.
		for(int i = 0; i < 37 - 15; i++)
		{
			key(UP);
		}
		key(SOFT_LEFT);
		frames(20);
		assertEquals(21, game.state);
		// 250 lands at index 3, and the row that held 200 moves down to the last place.
		assertEquals("BO", game.highScores[3].getName().trim());
		assertEquals(250, game.highScores[3].getScore());
		assertEquals(100 + 100, game.highScores[4].getScore());

		restart();
		// After restart, loading table 0 from the store shows that the name was saved.
		game.loadHighScores((byte) 0);
		assertEquals("BO", game.highScores[3].getName().trim());
	}
}
