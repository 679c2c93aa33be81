/*
 * Plays Light Up levels through the Phone harness. Tests start a level from New game, Continue or
 * the Stage item, lay pieces, and check the beam's links, the state after a win or a failure, and
 * the progress stored in settings. lay moves the cursor, selects a piece with key code 49, places
 * it with FIRE and turns it with key code 57, while turnSwitchOn presses the first switch it
 * finds. saved writes progress through saveSettings and then restarts, so the values reach the
 * menu only as read back from the store.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.GameUtils;

import org.junit.Test;

public class LightUpTest extends Phone
{
	void digit(int keyCode)
	{
		// Sends the code as handleKey's second argument, with 0 in the first, and then paints the
		// frame.
		game.handleKey(0, keyCode);
		paint();
	}

	/**
	 * Lays pieces such as "3,5,M,1": at column 3, row 5 a mirror (M, P splitter, X mixer) turned once with 9.
	 */
	void lay(String pieces)
	{
		// Each piece takes eight characters: fields at offsets 0, 2, 4 and 6, and a separator at
		// 7. Later pieces therefore need a trailing space, while a lone piece may omit it.
		for(int i = 0; i < pieces.length(); i += 8)
		{
			moveTo(pieces.charAt(i) - '0', pieces.charAt(i + 2) - '0');
			// Key code 49 steps the selected piece until its index matches the letter's place in
			// "MPX": M is 0, P is 1 and X is 2.
			while(board.piece != "MPX".indexOf(pieces.charAt(i + 4)))
			{
				digit(49);
			}
			key(FIRE);
			// The digit at offset 6 counts the presses of key code 57.
			for(int r = pieces.charAt(i + 6) - '0'; r > 0; r--)
			{
				digit(57);
			}
		}
	}

	void turnSwitchOn()
	{
		for(int x = 0; x < board.puzzle.width; x++)
		{
			for(int y = 0; y < board.puzzle.height; y++)
			{
				// Stops at the first switch in column-major order; when there is none, nothing is
				// pressed.
				if(board.puzzle.cells[x][y].type == Board2.SWITCH)
				{
					moveTo(x, y);
					key(FIRE);
					return;
				}
			}
		}
	}

	/**
	 * Progress as saved settings hold it, read back at a start; opens the Light Up menu.
	 */
	void saved(int continueLevel, int reached, int score)
	{
		game.lightupContinueLevel = (short) continueLevel;
		game.lightupLevel = (short) reached;
		board.lightupScore = (short) score;
		game.saveSettings(false);
		reopen(2);
	}

	/**
	 * Plays a level from the Stage item, past its hint.
	 */
	void stage(int level)
	{
		saved(1, level, 0);
		// DOWN and FIRE choose the menu's second item, and after loading, FIRE passes the hint.
		keys(new int[] { DOWN, FIRE });
		load();
		key(FIRE);
		assertEquals(level, board.level);
	}

	@Test
	public void levelOneSolvedAndProgressSavedForContinue() throws Exception
	{
		toMainMenu();
		open(2);
		key(FIRE);
		load();
		assertEquals(GameUtils.getText(93), game.bannerText);
		key(FIRE);
		board.update(4000);
		lay("3,5,M,0");
		// The one mirror was level 1's only piece.
		assertEquals(0, board.pieces[0]);
		assertEquals(35, game.state);
		skip();
		assertEquals(30, game.state);
		// The win screen (35) passes to the score screen (30), where a bonus of 56 times 5 adds to
		// 580 for a level score of 860.
		assertEquals(56 * 5, board.bonus);
		assertEquals(580 + 280, board.levelScore);
		skip();
		skip();
		assertEquals(2, board.level);
		// Two more screens lead into level 2. The settings now hold 2 for both the Continue level
		// and the reached level, and 860 as the score.
		assertEquals(2, game.lightupContinueLevel);
		assertEquals(2, game.lightupLevel);
		assertEquals(860, board.lightupScore);

		reopen(2);
		// Saved progress puts Continue Game at the top, and FIRE on it resumes level 2 with 860
		// points.
		assertEquals("Continue Game|New game|Stage|Highscores|Help", items());
		key(FIRE);
		load();
		assertEquals(2, board.level);
		assertEquals(860, board.score);
	}

	@Test
	public void piecesArePickedUpAndTheBeamTurnsAtMirrors()
	{
		toMainMenu();
		open(2);
		key(FIRE);
		load();
		key(FIRE);
		Board.Cell source = board.puzzle.cells[3][7];
		assertEquals(Board2.SOURCE, source.type);
		//the beam runs up the column from the source
		assertTrue((board.puzzle.cells[3][0].downLink & 7) != 0);
		// A mirror at (3,3) turns the upward beam right, so the top cell goes dark and (4,3) is
		// lit from its left.
		lay("3,3,M,0");
		assertEquals(0, board.puzzle.cells[3][0].downLink & 7);
		assertTrue((board.puzzle.cells[4][3].leftLink & 7) != 0);
		//9 turns the mirror to '\', 7 back to '/'
		digit(57);
		assertTrue((board.puzzle.cells[2][3].rightLink & 7) != 0);
		assertEquals(0, board.puzzle.cells[4][3].leftLink & 7);
		digit(55);
		assertTrue((board.puzzle.cells[4][3].leftLink & 7) != 0);
		// FIRE on a placed piece picks it up: the count returns to 1, the cell empties, and the
		// beam runs up the column again.
		key(FIRE);
		assertEquals(1, board.pieces[0]);
		assertEquals(0, board.puzzle.cells[3][3].type);
		assertTrue((board.puzzle.cells[3][0].downLink & 7) != 0);
	}

	@Test
	public void switchTurnedOnTooEarlyThenRight()
	{
		stage(5);
		assertEquals(GameUtils.getText(94), game.bannerText);
		// Turning the switch on before the beam is set ends the attempt with no mine hit and leads
		// to the retry menu (12).
		turnSwitchOn();
		assertEquals(34, game.state);
		skip();
		assertEquals(33, game.state);
		assertFalse(board.mineHit);
		skip();
		assertEquals(12, game.state);
		// The first FIRE picks Try again and the second passes the hint.
		key(FIRE);
		key(FIRE);
		assertEquals(5, board.level);
		assertFalse(board.lightOn);
		// Two mirrors set the beam, but play goes on until the switch is turned on, which wins
		// (35).
		lay("6,3,M,1 2,3,M,0 ");
		assertEquals(10, game.state);
		turnSwitchOn();
		assertEquals(35, game.state);
	}

	@Test
	public void bombHitEndsTheLevelAndTryAgainDealsItAnew() throws Exception
	{
		stage(9);
		lay("4,5,M,1");
		assertTrue(board.mineHit);
		assertEquals(34, game.state);
		skip();
		assertEquals(33, game.state);
		skip();
		assertEquals(12, game.state);
		assertEquals("Try again|Exit to menu", items());
		// Try again redeals level 9: the mine flag clears, the four pieces return and the cell is
		// empty.
		key(FIRE);
		assertEquals(10, game.state);
		assertEquals(9, board.level);
		assertFalse(board.mineHit);
		assertEquals(4, board.pieces[0]);
		assertEquals(0, board.puzzle.cells[4][5].type);
	}

	@Test
	public void mixerAddsTheColoursAndThePauseMenuShowsLightUpHelp()
	{
		stage(11);
		assertEquals(GameUtils.getText(95), game.bannerText);
		key(SOFT_RIGHT);
		// Help from the Light Up pause menu opens the Light Up help (63), not the Clear Out help
		// (60).
		keys(new int[] { DOWN, DOWN, DOWN, DOWN, FIRE });
		frames(5);
		assertEquals(63, game.state);
		key(SOFT_RIGHT);
		assertEquals(9, game.state);
		key(FIRE);
		assertEquals(10, game.state);
		//red and green enter the crystal, yellow leaves it for the yellow sensor
		lay("2,4,X,2");
		// The yellow beam reads 3 in the low bits, and lighting the sensor wins the level.
		assertEquals(3, board.puzzle.cells[2][5].upLink & 7);
		assertEquals(35, game.state);
	}

	@Test
	public void levelThirtyInAContinuedGameWinsAndEntersTheTable()
	{
		saved(30, 30, 5000);
		// Continue holds level 30 with 5000 points, so FIRE on the first item resumes level 30.
		key(FIRE);
		load();
		assertEquals(30, board.level);
		lay("5,0,M,1 3,2,M,0 3,1,M,0 5,1,X,2 5,2,M,0 4,2,M,0 4,4,P,0 ");
		assertEquals(10, game.state);
		turnSwitchOn();
		assertEquals(35, game.state);
		skip();
		skip();
		// Winning level 30 marks Light Up completed and goes to name entry (20).
		assertTrue(board.lightupCompleted);
		assertEquals(20, game.state);
	}
}
