/*
 * Plays Clear Out through the Phone harness. play walks from a first start into the Clear Out menu
 * and loads the chosen mode. Each test then rewrites the live board with deal or leave, moves the
 * cursor to a cell, presses FIRE, and checks moves, score, combo and game state. clearOne finds a
 * group to clear when the layout is not known in advance, and entry finds the table row that a
 * finished game wrote. The board lives in board.puzzle and is replaced when a level restarts, so
 * tests read it afresh after that.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import common.GameUtils;

import org.junit.Test;

public class ClearOutTest extends Phone
{
	void play(int mode)
	{
		toMainMenu();
		//the Blockers menu leaves its level behind
		open(1);
		// SOFT_RIGHT backs out of the Blockers menu to the main menu, so open(0) counts from its
		// first item.
		key(SOFT_RIGHT);
		open(0);
		// mode is the number of DOWN presses in the Clear Out menu: 0 picks Normal mode and 1
		// picks Infinite mode.
		for(int i = 0; i < mode; i++)
		{
			key(DOWN);
		}
		key(FIRE);
		load();
	}

	/**
	 * Clears the first group found; false when there is none.
	 */
	boolean clearOne()
	{
		// Scans column by column, each from the top row down, and stops at the first cell with a
		// same-coloured neighbour, so one call clears exactly one group.
		for(int x = 0; x < board.puzzle.width; x++)
		{
			for(int y = 0; y < board.puzzle.height; y++)
			{
				if(board.puzzle.hasAdjacentMatch(x, y))
				{
					moveTo(x, y);
					key(FIRE);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Paints rows of the colours given, top to bottom; the rest of the board alternates 3 and 4.
	 */
	void deal(String[] rows)
	{
		Board p = board.puzzle;
		for(int x = 0; x < p.width; x++)
		{
			for(int y = 0; y < p.height; y++)
			{
				// r counts the given rows from the bottom of the board. With height 12 and three
				// rows, y 9, 10 and 11 take rows[0], rows[1] and rows[2], and r is negative above
				// them.
				int r = y - (p.height - rows.length);
				// Outside the given strings the filler alternates 3 and 4 by the parity of x + y.
				// No two filler neighbours then share a colour, so only the dealt digits can form
				// groups.
				p.cells[x][y].color = (byte) (r >= 0 && x < rows[r].length() ? rows[r].charAt(x) - '0' : 3 + (x + y) % 2);
				// Type 0 also clears any blinking type that an earlier game or test left behind.
				p.cells[x][y].type = 0;
				p.cells[x][y].filled = 1;
			}
		}
	}

	/**
	 * Deals the rows as deal() does and empties the rest of the board.
	 */
	void leave(String[] rows)
	{
		deal(rows);
		Board p = board.puzzle;
		for(int x = 0; x < p.width; x++)
		{
			for(int y = 0; y < p.height; y++)
			{
				int r = y - (p.height - rows.length);
				// Cells above the given rows, or right of a string shorter than the board, become
				// empty, so the dealt blocks are the whole board.
				if(r < 0 || x >= rows[r].length())
				{
					p.cells[x][y].color = 0x10;
					p.cells[x][y].filled = 0;
				}
			}
		}
	}

	/**
	 * The entry of the table shown that has the score given, null when none.
	 */
	ScoreEntry entry(int score)
	{
		// Scans only the first recordCount rows and returns the first row whose score matches.
		for(int i = 0; i < game.recordCount; i++)
		{
			if(game.highScores[i].getScore() == score)
			{
				return game.highScores[i];
			}
		}
		return null;
	}

	@Test
	public void normalGamePlayedToTheTable()
	{
		play(0);
		assertEquals(10, game.state);
		assertEquals(11 * 12, board.puzzle.width * board.puzzle.height);
		int cleared = 0;
		// Loops while the game is in play (10) or shows the banner (16). The 500-turn cap ends a
		// game that stops progressing, so the asserts fail instead of the test hanging.
		for(int turn = 0; turn < 500 && (game.state == 10 || game.state == 16); turn++)
		{
			int before = board.moves;
			if(game.state == 16)
			{
				//the Combo Time banner
				key(FIRE);
			} else if(!clearOne())
			{
				//only blinking blocks can still match: let them cycle
				board.update(800);
			}
			// Sums each turn's rise in moves, so the check after the loop shows that moves grew
			// only during these turns.
			cleared += board.moves - before;
		}
		assertEquals(34, game.state);
		assertEquals(cleared, board.moves);
		assertTrue(board.score > 100);
		// Two timed screens pass before name entry (20). SOFT_LEFT then accepts the name, and the
		// table (21) appears within 20 frames.
		skip();
		assertEquals(33, game.state);
		skip();
		assertEquals(20, game.state);
		key(SOFT_LEFT);
		frames(20);
		assertEquals(21, game.state);
		// A normal game writes level 0 beside its score.
		assertEquals(0, entry(board.score).getLevel());
		// FIRE leaves the table for the Clear Out menu (27).
		key(FIRE);
		assertEquals(27, game.state);
	}

	@Test
	public void groupsClearFallAndEmptyColumnsCloseUp()
	{
		play(0);
		// From h-5 down, column 0 gets 1, 1, 0, 0, 0 and column 1 gets 2, 2 at h-3 and h-2, so
		// FIRE on (0, h-2) clears the three 0s.
		deal(new String[] { "1", "1", "02", "02", "0" });
		Board p = board.puzzle;
		int h = p.height;
		Board.Cell above = p.cells[0][h - 6];
		moveTo(0, h - 2);
		key(FIRE);
		// Three blocks cleared count as 3 moves and score 6.
		assertEquals(3, board.moves);
		assertEquals(6, board.score);
		// The filler cell above the 1s falls the three rows that the group left.
		assertSame(above, p.cells[0][h - 3]);
		// The three emptied cells gather at the top of column 0, in rows 0 to 2.
		assertEquals(0, p.cells[0][2].filled);

		//a lone block does nothing
		moveTo(1, h - 1);
		key(FIRE);
		assertEquals(3, board.moves);

		// Colouring every filled cell of column 0 with 0 makes the whole column one group, so
		// clearing it empties the column.
		for(int y = 3; y < h; y++)
		{
			p.cells[0][y].color = 0;
		}
		Board.Cell[] second = p.cells[1];
		moveTo(0, h - 1);
		key(FIRE);
		// The next column shifts left as the same array, and the rightmost column is left empty.
		assertSame(second, p.cells[0]);
		assertEquals(0, p.cells[p.width - 1][h - 1].filled);

		//a blinking block takes the next colour, and after the last the first
		p.cells[0][0].type = 1;
		p.cells[0][0].color = 4;
		// Each update(800) call steps the blinking block once: 4 goes to 0, then 0 goes to 1.
		board.update(800);
		assertEquals(0, p.cells[0][0].color);
		board.update(800);
		assertEquals(1, p.cells[0][0].color);
	}

	@Test
	public void comboTimeMultipliesAndASmallGroupEndsIt()
	{
		play(0);
		// In columns 0 to 2 the bottom row holds 2s, with 0s above them and 1s above those.
		deal(new String[] { "111", "000", "222" });
		int h = board.puzzle.height;
		// Clearing the three 2s scores 6 and drops the rest one row, which brings the 0s under the
		// cursor.
		moveTo(0, h - 1);
		key(FIRE);
		assertEquals(6, board.score);
		moveTo(0, h - 1);
		key(FIRE);
		// A second group in a row sets combo to 2, shows the banner and scores 6 times 2.
		assertEquals(2, board.puzzle.combo);
		assertEquals(16, game.state);
		assertEquals(GameUtils.getText(90), game.bannerText);
		assertEquals(6 + 6 * 2, board.score);
		// FIRE closes the banner before the next deal.
		key(FIRE);
		// A group of two ends Combo Time: combo returns to 0 and its 2 points are not multiplied.
		deal(new String[] { "11" });
		moveTo(0, h - 1);
		key(FIRE);
		assertEquals(0, board.puzzle.combo);
		assertEquals(6 + 12 + 2, board.score);
	}

	@Test
	public void infiniteModeRefillsEarnsTimeAndRunsOut()
	{
		play(1);
		assertTrue(board.timed);
		// Holds the clock before any group is cleared, for the time-bonus check.
		int time = board.timeLeft;
		clearOne();
		for(int x = 0; x < board.puzzle.width; x++)
		{
			for(int y = 0; y < board.puzzle.height; y++)
			{
				// After a clear in infinite mode, every cell is filled again.
				assertEquals(1, board.puzzle.cells[x][y].filled);
			}
		}
		//eleven more: the target met and a score for the table
		deal(new String[] { "00000000000" });
		moveTo(0, board.puzzle.height - 1);
		key(FIRE);
		// Meeting the target raises it to 20, adds 15000 to the clock, and shows text 91 followed
		// by the new target.
		assertEquals(20, board.target);
		assertEquals(time + 15000, board.timeLeft);
		assertTrue(game.bannerText.startsWith(GameUtils.getText(91) + 20));
		//the clock runs out in the frame that would show the banner
		board.update(board.timeLeft);
		assertEquals(34, game.state);
		skip();
		skip();
		key(SOFT_LEFT);
		frames(20);
		assertEquals(21, game.state);
		// The table holds 5 rows after the score is written.
		assertEquals(5, game.recordCount);
		assertEquals(0, entry(board.score).getLevel());
		assertTrue(board.timed);
	}

	@Test
	public void aComboThatEndsTheGameLeavesTheNameEntryTakingKeys()
	{
		play(0);
		// The bottom row holds eleven 0s and the row above holds 1s in columns 0 to 2. Everything
		// else is empty.
		leave(new String[] { "111", "00000000000" });
		int h = board.puzzle.height;
		moveTo(0, h - 1);
		// The first FIRE clears the eleven 0s for 110 points and the 1s fall to the bottom row.
		// The second FIRE clears them at combo 2 for 12 points, which empties the board and ends
		// the game.
		key(FIRE);
		key(FIRE);
		assertEquals(2, board.puzzle.combo);
		assertEquals(34, game.state);
		skip();
		skip();
		assertEquals(20, game.state);
		//"BA"
		keys(new int[] { DOWN, DOWN, RIGHT, DOWN, SOFT_LEFT });
		frames(20);
		assertEquals(21, game.state);
		// 110 + 12 is the score traced above. trim drops any padding stored after the two letters.
		assertEquals("BA", entry(110 + 12).getName().trim());
	}

	@Test
	public void blinkingBlocksAreAMoveLeftOnlyBesideABlockThatDoesNotBlink()
	{
		play(0);
		String[][] boards = { { "12300" }, { "1200" } };
		int h = board.puzzle.height;
		for(int i = 0; i < boards.length; i++)
		{
			leave(boards[i]);
			// Makes the 1 and the 2 in columns 0 and 1 blink, and FIRE on the first 0 clears the
			// pair of 0s.
			board.puzzle.cells[0][h - 1].type = board.puzzle.cells[1][h - 1].type = 1;
			moveTo(boards[i][0].indexOf('0'), h - 1);
			key(FIRE);
			// With "12300", the plain 3 stays beside the blinking 2, so play goes on (10). With
			// "1200", only the two blinking blocks remain and the game ends (34).
			assertEquals(i == 0 ? 10 : 34, game.state);
		}
	}

	@Test
	public void pauseMenuContinuesRestartsHelpsAndExits() throws Exception
	{
		play(0);
		Board first = board.puzzle;
		key(SOFT_RIGHT);
		assertEquals(9, game.state);
		assertEquals("Continue Game|Restart level|Exit to menu|Sound Off|Help", items());
		key(FIRE);
		// FIRE on the pause menu's first item returns to play on the very same board.
		assertEquals(10, game.state);
		assertSame(first, board.puzzle);
		key(SOFT_RIGHT);
		// Four DOWN presses and FIRE pick Help, which opens the Clear Out help (60); SOFT_RIGHT
		// returns from it to the pause menu.
		keys(new int[] { DOWN, DOWN, DOWN, DOWN, FIRE });
		frames(5);
		assertEquals(60, game.state);
		key(SOFT_RIGHT);
		assertEquals(9, game.state);
		//a game-loop frame in Restart's gap between dropping the board and dealing the next
		board.puzzle = null;
		// update must get through a frame with no board without failing.
		board.update(800);
		// DOWN and FIRE pick Restart level, which loads and deals a new board.
		keys(new int[] { DOWN, FIRE });
		load();
		assertEquals(10, game.state);
		assertNotSame(first, board.puzzle);
		key(SOFT_RIGHT);
		keys(new int[] { DOWN, DOWN, FIRE });
		assertEquals("Yes, quit|No, don't quit", items());
		// FIRE on Yes ends the game, shows the table and drops the board.
		key(FIRE);
		frames(20);
		assertEquals(21, game.state);
		assertNull(board.puzzle);
	}
}
