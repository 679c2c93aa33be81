/*
 * Plays Blockers through simulated key presses on the Phone harness, and checks the move counts,
 * scores and saved progress after the levels are solved. Each test depends on the bundled level
 * file, whose block letters and solutions appear in the move strings. The tests also cover sliding
 * rules, restarting a level, Stage and Random Mode keeping their scores out of the record, and a
 * final level leading to the high score table.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.GameUtils;

import org.junit.Test;

public class BlockersTest extends Phone
{
	/**
	 * Plays moves such as "O-3 E+2": block O three cells back along its axis, then E two forward.
	 */
	void solve(String moves)
	{
		// Each move takes four characters: block letter, sign, a single digit count and a
		// separator, so counts above 9 cannot be written.
		for(int i = 0; i < moves.length(); i += 4)
		{
			byte id = (byte) moves.charAt(i);
			int n = moves.charAt(i + 2) - '0';
			Board.Cell c = null;
			for(int x = 0; x < board.puzzle.width; x++)
			{
				for(int y = 0; y < board.puzzle.height; y++)
				{
					// The scan stops at the first cell of the block found, column by column; any
					// cell of the block selects the whole block.
					if(c == null && board.puzzle.cells[x][y].color == id)
					{
						moveTo(x, y);
						c = board.puzzle.cells[x][y];
					}
				}
			}
			key(FIRE);
			boolean back = moves.charAt(i + 1) == '-';
			for(int k = 0; k < n; k++)
			{
				// The block's own axis decides the arrow: dx 1 means it slides left or right,
				// otherwise up or down.
				key(c.dx == 1 ? (back ? LEFT : RIGHT) : (back ? UP : DOWN));
			}
			// Only while play goes on (state 10) is FIRE pressed to release the block; after a
			// winning move the state has left 10, and an extra FIRE would act on the next screen.
			if(game.state == 10)
			{
				key(FIRE);
			}
		}
	}

	void blockersMenu()
	{
		toMainMenu();
		open(1);
	}

	/**
	 * Progress as saved settings hold it, read back at a start.
	 */
	void saved(int continueLevel, int reached, int score)
	{
		game.blockersContinueLevel = (short) continueLevel;
		game.blockersLevel = (short) reached;
		board.blockersScore = (short) score;
		game.saveSettings(false);
		reopen(1);
	}

	@Test
	public void newGameSolvesLevelsOneAndTwoAndSavesProgress() throws Exception
	{
		blockersMenu();
		key(FIRE);
		load();
		assertEquals(16, game.state);
		assertEquals(GameUtils.getText(96), game.bannerText);
		key(FIRE);
		assertEquals(1, board.level);
		solve("O-3");
		assertEquals(35, game.state);
		skip();
		assertEquals(30, game.state);
		assertEquals(3, board.levelMoves);
		assertEquals(3, board.totalMoves);
		assertEquals(180, board.bonus);
		// Three moves give bonus (21 - 3) * 10 = 180 and levelScore max(50, 500 - 30) + 180 = 650.
		assertEquals(650, board.levelScore);
		assertEquals(650, board.score);
		skip();
		assertEquals(31, game.state);
		skip();
		assertEquals(10, game.state);
		assertEquals(2, board.level);
		assertEquals(0, board.moves);
		assertEquals(2, game.blockersContinueLevel);
		assertEquals(2, game.blockersLevel);
		assertEquals(650, board.blockersScore);
		solve("O-1 E+2 O-1");
		assertEquals(35, game.state);
		// Level two takes four moves, so totalMoves is 3 + 4 = 7 and levelScore is 460 + 170 =
		// 630, the second term of the score checked after the restart.
		assertEquals(7, board.totalMoves);
		skip();
		skip();
		skip();

		//a restart offers Continue at level 3, with the score
		reopen(1);
		assertEquals("Continue Game|New game|Random Mode|Stage|Highscores|Help", items());
		key(FIRE);
		load();
		assertEquals(3, board.level);
		assertEquals(650 + 630, board.score);
		assertTrue(board.campaignMode);
	}

	@Test
	public void blocksSlideOnlyAlongTheirAxisIntoFreeCells()
	{
		blockersMenu();
		key(FIRE);
		load();
		key(FIRE);
		//B lies across at the top, C beside it on the right
		solve("B+1");
		assertEquals(0, board.moves);
		assertEquals((byte) 'B', board.puzzle.cells[1][0].color);
		key(FIRE);
		// DOWN runs across B's axis, so slide ignores it and the moves stay at 0.
		key(DOWN);
		assertEquals(0, board.moves);
		key(LEFT);
		assertEquals(1, board.moves);
		assertEquals((byte) 'B', board.puzzle.cells[0][0].color);
		assertEquals(0, board.puzzle.cells[2][0].filled);
		//released, the arrows move the cursor again
		key(FIRE);
		key(DOWN);
		assertEquals(1, board.moves);
		assertEquals(1, board.cursor.y);

		//Restart level: the same level anew, its moves back to 0
		key(SOFT_RIGHT);
		keys(new int[] { DOWN, FIRE });
		key(FIRE);
		assertEquals(10, game.state);
		assertEquals(1, board.level);
		assertEquals(0, board.moves);
		assertEquals((byte) 'B', board.puzzle.cells[1][0].color);
	}

	@Test
	public void stageAndRandomModeStayOutOfTheHighScores()
	{
		// With progress at level 16, the third item is taken, which should be Stage; level 16 is
		// the first with two main blocks, hence banner 97.
		saved(1, 16, 0);
		keys(new int[] { DOWN, DOWN, FIRE });
		load();
		assertEquals(16, board.level);
		assertFalse(board.campaignMode);
		assertEquals(GameUtils.getText(97), game.bannerText);
		key(FIRE);
		solve("Y-1 B-1 F+1 D-2 G+1");
		assertEquals(35, game.state);
		skip();
		// Stage play leaves campaignMode off, so the win adds nothing to the score.
		assertEquals(0, board.score);

		saved(1, 16, 0);
		keys(new int[] { DOWN, FIRE });
		load();
		assertTrue(board.randomMode);
		// setupRandomLevel picks from 1 to blockersLevel, here 16.
		assertTrue(board.level >= 1 && board.level <= 16);
	}

	@Test
	public void levelThirtyInAContinuedGameWinsAndEntersTheTable()
	{
		saved(30, 30, 5000);
		key(FIRE);
		load();
		assertEquals(30, board.level);
		solve("B+1 E+2 I+1 A+1 I+2 B-2 H+1 A+3 H-1 B+2 E-3 I-2 G-2 C-1 I-1 B-2 C-1 L-1 Y+1 L-2 C+2 G+2");
		assertEquals(35, game.state);
		skip();
		assertEquals(30, game.state);
		skip();
		assertTrue(board.blockersCompleted);
		assertEquals(20, game.state);
		// Confirms the entered name on the name entry screen (state 20), and the frames let the
		// table update.
		key(SOFT_LEFT);
		frames(20);
		assertEquals(board.score, game.highScores[0].getScore());
	}
}
