package main;

import common.Cursor;
import common.GameUtils;
import common.LevelConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * The rules of the three games: Blockers (gameMode 0), Light Up (1) and
 * Clear Out (2), played on a main.Board.
 */
public final class Board2
{
	//Light Up cell types
	static final byte WALL = 1, SOURCE = 2, SENSOR = 3, BOMB = 4, SWITCH = 5, MIRROR = 6, SPLITTER = 7, MIXER = 8;

	//Blockers: the first level with two main blocks; Light Up: the first level with the mixer
	static final int TWO_MAINS_LEVEL = 16, MIXER_LEVEL = 11;

	/**
	 * Directions are indexed 0 up, 1 right, 2 down, 3 left, so (d + 2) % 4 is the opposite side.
	 * Light Up sources, mixers and cell links use the same order.
	 */
	private static final int[] DX = { 0, 1, 0, -1 }, DY = { -1, 0, 1, 0 };

	public Board puzzle;

	/**
	 * The bytes of the current level file.
	 */
	public byte[] puzzleData;

	public int page, pageCount;

	public byte gameMode;

	public int level;

	public boolean campaignMode, randomMode, timed;

	public int score, levelScore, totalMoves, elapsedTime, levelMoves, bonus, moves;

	public boolean mineHit, scorePending, blockersCompleted, lightupCompleted;

	public short reservedScore, blockersScore, lightupScore;

	public final Cursor cursor = new Cursor();

	/**
	 * Blockers: the id of the selected block, 0 when none.
	 */
	public byte selected;

	/**
	 * Clear Out Infinite: blocks still to clear for the target, target size and time left in ms.
	 */
	public int toClear, target, timeLeft;

	/**
	 * Light Up: pieces left of each kind (mirror, splitter, mixer), the one in hand (-1 none).
	 */
	public int[] pieces = new int[3];

	public int piece;

	public boolean switchLevel, lightOn;

	private int blinkTime;

	private boolean bombHit;

	private final PuzzleGame engine;

	public Board2(PuzzleGame engine)
	{
		this.engine = engine;
	}

	/**
	 * Deals a Clear Out board or reads level n of the Blockers or Light Up file.
	 */
	public final void loadLevel(int n)
	{
		moves = elapsedTime = bonus = levelScore = 0;
		mineHit = lightOn = switchLevel = false;
		selected = 0;
		if(gameMode == 2)
		{
			int hud = engine.renderer.sprites.getFrame(0).height;
			// The Clear Out board is sized in 16 pixel cells over the screen less the HUD. A 240 x
			// 320 screen with a 20 pixel HUD gives 15 x 18 cells.
			puzzle = new Board(GameUtils.screenWidth / 16, (GameUtils.screenHeight - hud) / 16);
			puzzle.fillRandom();
			for(int i = 0; i < 3; i++)
			{
				// Three random picks become blinking blocks. A cell picked twice leaves fewer than
				// three.
				puzzle.cells[GameUtils.nextBounded(puzzle.width)][GameUtils.nextBounded(puzzle.height)].type = 1;
			}
			score = level = 0;
			// Infinite mode starts with a target of 10 blocks and 60 seconds.
			target = toClear = 10;
			timeLeft = 60000;
		} else
		{
			String[] rows;
			try
			{
				rows = readLevel(n);
			} catch(IOException e)
			{
				// On a read error the previous board and cursor stay as they were.
				return;
			}
			//a Blockers cell is one character, a Light Up cell two
			puzzle = new Board(rows[1].length() / (gameMode + 1), rows.length - 1);
			if(gameMode == 0)
			{
				loadBlockers(rows);
			} else
			{
				loadLightUp(rows);
			}
		}
		// The cursor is bounded by the new board and starts at the top left.
		cursor.maxX = puzzle.width;
		cursor.maxY = puzzle.height;
		cursor.moveTo(0, 0);
	}

	/**
	 * Returns the lines of level n (from 1) of the level file; levels are parted by blank lines.
	 */
	private final String[] readLevel(int n) throws IOException
	{
		// The level file is read once, and its bytes are kept for later levels.
		if(puzzleData == null)
		{
			InputStream in = getClass().getResourceAsStream(LevelConfig.levelFiles[gameMode]);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for(int c = in.read(); c >= 0; c = in.read())
			{
				out.write(c);
			}
			in.close();
			puzzleData = out.toByteArray();
		}
		Vector lines = new Vector();
		int start = 0;
		// i runs one past the end so that a last line without a newline is still taken.
		for(int i = 0; i <= puzzleData.length; i++)
		{
			if(i < puzzleData.length && puzzleData[i] != '\n')
			{
				continue;
			}
			// trim() also drops a '\r' left by CRLF line ends.
			String line = new String(puzzleData, start, i - start).trim();
			start = i + 1;
			// A blank line ends a level only after some lines were taken, so a run of blank lines
			// counts as one. n counts down at each end; the lines are returned at the end where n
			// reaches 0, or at the end of the data.
			if(line.length() > 0)
			{
				lines.addElement(line);
			} else if(lines.size() > 0 && --n > 0)
			{
				lines.removeAllElements();
			} else if(lines.size() > 0)
			{
				break;
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Plays the next level, or the one setupRandomLevel() chose in Random Mode.
	 */
	public final void startLevel()
	{
		// Random Mode keeps the level that setupRandomLevel() chose.
		if(!randomMode)
		{
			level++;
		}
		if(campaignMode)
		{
			//save where Continue resumes
			if(gameMode == 0)
			{
				engine.blockersContinueLevel = (short) level;
				// The level reached only grows, so continuing at an earlier level never lowers it.
				engine.blockersLevel = (short) Math.max(level, engine.blockersLevel);
				blockersScore = (short) score;
			} else
			{
				engine.lightupContinueLevel = (short) level;
				engine.lightupLevel = (short) Math.max(level, engine.lightupLevel);
				lightupScore = (short) score;
			}
			// Progress is saved before the level loads, so quitting mid-level resumes at this
			// level.
			engine.saveSettings(false);
		}
		loadLevel(level);
	}

	/**
	 * Random Mode: a random level among those reached.
	 */
	public final void setupRandomLevel()
	{
		// Levels count from 1, one above nextBounded's result, and the range is bounded by the
		// Blockers level reached.
		level = 1 + GameUtils.nextBounded(engine.blockersLevel);
	}

	/**
	 * Keys: Canvas game actions, -12 the right soft key.
	 */
	public final void handleKey(int key, int keyCode)
	{
		int dx = key == Canvas.LEFT ? -1 : key == Canvas.RIGHT ? 1 : 0;
		int dy = key == Canvas.UP ? -1 : key == Canvas.DOWN ? 1 : 0;
		// The soft key is tested first, so it works in every game and whether or not a block is
		// selected.
		if(key == -12)
		{
			engine.setState(9);
		} else if(gameMode == 1 && (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM9))
		{
			lightUpKey(keyCode);
		} else if(key == Canvas.FIRE)
		{
			if(gameMode == 2)
			{
				clearGroup(cursor.x, cursor.y);
			} else if(gameMode == 0)
			{
				selectBlock();
			} else
			{
				lightUpFire();
			}
		} else if(selected != 0 && dx + dy != 0)
		{
			slide(dx, dy);
		} else
		{
			// With no arrow both steps are 0 and the cursor stays put.
			cursor.moveTo(cursor.x + dx, cursor.y + dy);
		}
	}

	/**
	 * Counts time, cycles the blinking blocks and runs the Infinite mode clock.
	 */
	public final void update(int ms)
	{
		// elapsedTime runs in every game, and Light Up scores by it.
		elapsedTime += ms;
		if(gameMode != 2 || puzzle == null)
		{
			return;
		}
		blinkTime += ms;
		// Subtracting 800 keeps the remainder, so a long frame does not lose time.
		if(blinkTime >= 800)
		{
			blinkTime -= 800;
			for(int x = 0; x < puzzle.width; x++)
			{
				for(int y = 0; y < puzzle.height; y++)
				{
					Board.Cell c = puzzle.cells[x][y];
					if(c.type == 1 && c.filled != 0)
					{
						// Blinking blocks step through the five Clear Out colours together, so two
						// blinking neighbours keep the same colour difference.
						c.color = (byte) ((c.color + 1) % 5);
					}
				}
			}
		}
		if(timed)
		{
			timeLeft -= ms;
			if(timeLeft <= 0)
			{
				// The clock stops at 0 and the round ends. Meeting a target before then adds time
				// instead.
				timeLeft = 0;
				engine.redrawPending = false;
				engine.setState(34);
			}
		}
	}

	private final void banner(String text)
	{
		engine.bannerText = text;
		engine.redrawPending = true;
	}

	//#############################################################################
	// CLEAR OUT
	//#############################################################################

	/**
	 * Clears the group of two or more same coloured blocks joined to (x, y).
	 */
	private final void clearGroup(int x, int y)
	{
		// A lone block is never cleared, because the group needs a matching neighbour.
		if(!puzzle.hasAdjacentMatch(x, y))
		{
			return;
		}
		// The colour is read before clearFrom() overwrites it.
		int n = clearFrom(x, y, puzzle.cells[x][y].color);
		SoundManager.playChannel(4, false);
		// In Clear Out, moves counts cleared blocks. The HUD shows the cells minus moves as blocks
		// left.
		moves += n;
		// Groups of three or more extend the combo and smaller ones reset it. The banner shows
		// once, when the combo reaches 2.
		if(n < 3)
		{
			puzzle.combo = 0;
		} else if(++puzzle.combo == 2)
		{
			banner(GameUtils.getText(90));
		}
		// The combo is raised before scoring, so the group that brings it to 2 already counts
		// double. For example, 4 blocks at combo 3 score 4 * 3 * 3 = 36. The total stops at 32767.
		score = Math.min(Short.MAX_VALUE, score + n * (n - 1) * multiplier());
		collapse();
		if(timed)
		{
			// Blocks cleared beyond the target are not carried over. Clearing 12 blocks with 3
			// left resets toClear to the new target.
			toClear -= n;
			if(toClear <= 0)
			{
				//target met: more time and a larger target
				timeLeft += 15000;
				target += 10;
				toClear = target;
				banner(GameUtils.getText(91) + target + GameUtils.getText(92) + timeLeft / 1000);
			}
		} else if(!playable())
		{
			engine.redrawPending = false;
			engine.setState(34);
		}
	}

	/**
	 * The score multiplier: the combo count in Combo Time, at most 5.
	 */
	final int multiplier()
	{
		// A combo of 0 or 1 scores single, and the factor stops at 5.
		return Math.max(1, Math.min(puzzle.combo, 5));
	}

	/**
	 * Flood fill of one colour from (x, y), returning the number of blocks cleared. Each cell is
	 * emptied before its neighbours are visited, so it is counted once. Its new colour 0x10 lies
	 * outside the five colours, so an emptied cell never matches.
	 */
	private final int clearFrom(int x, int y, byte color)
	{
		if(!puzzle.inBounds(x, y) || puzzle.cells[x][y].filled == 0 || puzzle.cells[x][y].color != color)
		{
			return 0;
		}
		Board.Cell c = puzzle.cells[x][y];
		c.color = 0x10;
		c.filled = 0;
		c.type = 0;
		return 1 + clearFrom(x + 1, y, color) + clearFrom(x - 1, y, color) + clearFrom(x, y + 1, color) + clearFrom(x, y - 1, color);
	}

	/**
	 * Lets the blocks fall into the gaps and closes up empty columns; in
	 * Infinite mode new blocks fill the gaps instead.
	 */
	private final void collapse()
	{
		int filledColumns = 0;
		for(int x = 0; x < puzzle.width; x++)
		{
			Board.Cell[] column = puzzle.cells[x];
			int bottom = puzzle.height;
			// Filled cells are swapped down below bottom, from the bottom up, keeping their order.
			// Everything above bottom is empty afterwards.
			for(int y = puzzle.height - 1; y >= 0; y--)
			{
				if(column[y].filled != 0)
				{
					Board.Cell c = column[y];
					column[y] = column[--bottom];
					column[bottom] = c;
				}
			}
			// Infinite mode refills the gaps at once, so no column ever empties there.
			for(int y = 0; timed && y < bottom; y++)
			{
				column[y].color = (byte) GameUtils.nextBounded(5);
				column[y].filled = 1;
			}
			// After compaction, a column whose bottom cell is empty is empty throughout. Filled
			// columns are swapped left in order, so empty columns gather on the right.
			if(column[puzzle.height - 1].filled != 0)
			{
				puzzle.cells[x] = puzzle.cells[filledColumns];
				puzzle.cells[filledColumns++] = column;
			}
		}
	}

	/**
	 * True while two neighbours share a colour, or a blinking block has a neighbour that does not blink.
	 */
	private final boolean playable()
	{
		for(int x = 0; x < puzzle.width; x++)
		{
			for(int y = 0; y < puzzle.height; y++)
			{
				if(puzzle.hasAdjacentMatch(x, y))
				{
					return true;
				}
				// A blinking block reaches any fixed colour within five steps, so a filled
				// neighbour that does not blink is a move to come. Two blinking neighbours never
				// come to match.
				for(int d = 0; puzzle.cells[x][y].type == 1 && puzzle.cells[x][y].filled != 0 && d < 4; d++)
				{
					if(puzzle.inBounds(x + DX[d], y + DY[d]) && puzzle.cells[x + DX[d]][y + DY[d]].filled != 0 && puzzle.cells[x + DX[d]][y + DY[d]].type != 1)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	//#############################################################################
	// BLOCKERS
	//#############################################################################

	/**
	 * First line: each main block's letter (O, G, Y) and the column and row of
	 * its exit; then a row of cells a line: '.' free, '#' wall, a letter a block.
	 */
	private final void loadBlockers(String[] rows)
	{
		for(int y = 0; y < puzzle.height; y++)
		{
			for(int x = 0; x < puzzle.width; x++)
			{
				char ch = rows[y + 1].charAt(x);
				Board.Cell c = puzzle.cells[x][y];
				if(ch != '.')
				{
					// The letter itself is the block id, and all walls share '#'.
					c.color = (byte) ch;
					c.filled = 1;
					// Type 1 is a wall, 2 to 4 are the O, G and Y main blocks, and 0 is any other
					// block.
					c.type = (byte) ("#OGY".indexOf(ch) + 1);
					//the axis the block slides along
					boolean across = x + 1 < puzzle.width && rows[y + 1].charAt(x + 1) == ch || x > 0 && rows[y + 1].charAt(x - 1) == ch;
					// A cell with no same-letter cell beside it, walls and single cells included,
					// gets the down axis.
					c.dx = (byte) (across ? 1 : 0);
					c.dy = (byte) (across ? 0 : 1);
				}
			}
		}
		boolean two = false;
		// Each header entry takes four characters: id, column digit, row digit and a separator.
		// Exit coordinates therefore run 0 to 9.
		for(int i = 0; i + 2 < rows[0].length(); i += 4)
		{
			//mark the exit: as many cells as the main block, along its axis
			char id = rows[0].charAt(i);
			int x = rows[0].charAt(i + 1) - '0', y = rows[0].charAt(i + 2) - '0';
			Board.Cell main = cellOf((byte) id);
			for(int k = 0; k < blockLength((byte) id); k++)
			{
				puzzle.cells[x + k * main.dx][y + k * main.dy].marked = (byte) id;
			}
			// two ends true only when a second entry was read.
			two = i > 0;
		}
		if(level == 1)
		{
			banner(GameUtils.getText(96));
		} else if(two && level == TWO_MAINS_LEVEL)
		{
			banner(GameUtils.getText(97));
		}
	}

	/**
	 * Returns the first cell of a block in column order (leftmost, then topmost), or null when no
	 * cell has that id.
	 */
	private final Board.Cell cellOf(byte id)
	{
		for(int x = 0; x < puzzle.width; x++)
		{
			for(int y = 0; y < puzzle.height; y++)
			{
				if(puzzle.cells[x][y].color == id)
				{
					return puzzle.cells[x][y];
				}
			}
		}
		return null;
	}

	/**
	 * Counts the cells of one block.
	 */
	private final int blockLength(byte id)
	{
		int n = 0;
		for(int x = 0; x < puzzle.width; x++)
		{
			for(int y = 0; y < puzzle.height; y++)
			{
				n += puzzle.cells[x][y].color == id ? 1 : 0;
			}
		}
		return n;
	}

	/**
	 * Selects the block under the cursor, or releases the selected one.
	 */
	private final void selectBlock()
	{
		Board.Cell c = puzzle.cells[cursor.x][cursor.y];
		// FIRE with a block selected always releases it. An empty cell or a wall selects nothing.
		byte id = selected != 0 || c.filled == 0 || c.type == 1 ? 0 : c.color;
		for(int x = 0; x < puzzle.width; x++)
		{
			for(int y = 0; y < puzzle.height; y++)
			{
				// Every cell of the block is flagged, so the whole block is drawn selected.
				puzzle.cells[x][y].selected = id != 0 && puzzle.cells[x][y].color == id;
			}
		}
		selected = id;
		SoundManager.playChannel(9, false);
	}

	/**
	 * Slides the selected block one cell along its axis, when that cell is free.
	 */
	private final void slide(int dx, int dy)
	{
		Board.Cell c = cellOf(selected);
		// A move across the block's axis is ignored, with no sound and no count.
		if(dx * c.dx + dy * c.dy == 0)
		{
			return;
		}
		// The bounding box of the block. As the block lies in one row or column, this gives its
		// two ends.
		int x0 = puzzle.width, y0 = puzzle.height, x1 = -1, y1 = -1;
		for(int x = 0; x < puzzle.width; x++)
		{
			for(int y = 0; y < puzzle.height; y++)
			{
				if(puzzle.cells[x][y].color == selected)
				{
					x0 = Math.min(x0, x);
					y0 = Math.min(y0, y);
					x1 = Math.max(x1, x);
					y1 = Math.max(y1, y);
				}
			}
		}
		//the cell the block moves into and the one it leaves
		int fx = dx + dy > 0 ? x1 + dx : x0 + dx, fy = dx + dy > 0 ? y1 + dy : y0 + dy;
		int tx = dx + dy > 0 ? x0 : x1, ty = dx + dy > 0 ? y0 : y1;
		if(!puzzle.inBounds(fx, fy) || puzzle.cells[fx][fy].filled != 0)
		{
			SoundManager.playChannel(7, false);
			return;
		}
		// The block moves by turning its trailing cell into a new leading cell. A block at x 0 to
		// 2 moving right fills x 3 and empties x 0. Exit marks stay with the board cells.
		Board.Cell from = puzzle.cells[tx][ty], to = puzzle.cells[fx][fy];
		to.color = from.color;
		to.type = from.type;
		to.dx = from.dx;
		to.dy = from.dy;
		to.filled = 1;
		to.selected = true;
		from.color = 0x10;
		from.type = from.filled = 0;
		from.selected = false;
		// The cursor moves with the block, so it stays on it.
		cursor.moveTo(cursor.x + dx, cursor.y + dy);
		moves++;
		SoundManager.playChannel(8, false);
		for(int x = 0; x < puzzle.width; x++)
		{
			for(int y = 0; y < puzzle.height; y++)
			{
				// A marked cell holds the id of the main block that must cover it. Any other
				// content means the level goes on.
				if(puzzle.cells[x][y].marked != 0 && puzzle.cells[x][y].color != puzzle.cells[x][y].marked)
				{
					return;
				}
			}
		}
		//every main block stands on its exit
		levelMoves = moves;
		if(campaignMode)
		{
			// Only campaign games add to the running move count.
			totalMoves += moves;
		}
		// Fewer moves earn more. With 3 moves the bonus is 180 and the score 470 + 180 = 650. From
		// 45 moves on, only the floor of 50 is left.
		bonus = moves <= 20 ? (21 - moves) * 10 : 0;
		levelScore = Math.max(50, 500 - moves * 10) + bonus;
		engine.setState(35);
	}

	//#############################################################################
	// LIGHT UP
	//#############################################################################

	/**
	 * First line: the mirrors, splitters and mixers handed out; then a row a
	 * line, two characters a cell: ".." free, "##" wall, "**" bomb, "$$" light
	 * switch, "S" and a colour a sensor, a direction (^ > v <) and a colour a
	 * source. Colours: R G Y B M C W.
	 */
	private final void loadLightUp(String[] rows)
	{
		for(int i = 0; i < 3; i++)
		{
			// Each count is one digit, at characters 0, 2 and 4.
			pieces[i] = rows[0].charAt(i * 2) - '0';
		}
		piece = -1;
		// Starting from -1, nextPiece() takes the first kind with pieces left.
		nextPiece();
		for(int y = 0; y < puzzle.height; y++)
		{
			for(int x = 0; x < puzzle.width; x++)
			{
				char kind = rows[y + 1].charAt(x * 2);
				Board.Cell c = puzzle.cells[x][y];
				// Types follow the string's order: 0 free, 1 wall, 2 source, 3 sensor, 4 bomb, 5
				// switch, and 6 to 8 the right, down and left sources.
				c.type = (byte) (".#^S*$>v<".indexOf(kind));
				// A colour is a 3 bit mask: 1 red, 2 green, 4 blue. So Y is 3, M is 5, C is 6 and
				// W is 7.
				c.color = (byte) "-RGYBMCW".indexOf(rows[y + 1].charAt(x * 2 + 1));
				if(c.type >= 6)
				{
					//a source pointing right, down or left
					c.dx = (byte) (c.type - 5);
					c.type = SOURCE;
				}
				switchLevel |= c.type == SWITCH;
			}
		}
		// The beams are traced at load only to be drawn, and the result does not end the level.
		trace();
		if(level == 1)
		{
			banner(GameUtils.getText(93));
		} else if(level == 5)
		{
			banner(GameUtils.getText(94));
		} else if(level == MIXER_LEVEL)
		{
			banner(GameUtils.getText(95));
		}
	}

	/**
	 * 1 takes the next piece, 7 and 9 rotate the piece under the cursor.
	 */
	private final void lightUpKey(int keyCode)
	{
		Board.Cell c = puzzle.cells[cursor.x][cursor.y];
		if(keyCode == Canvas.KEY_NUM1)
		{
			nextPiece();
		} else if(c.filled != 0)
		{
			// 9 turns a placed piece one step clockwise and 7 one step back (+3 mod 4). Mirrors
			// and splitters look only at the low bit.
			c.dx = (byte) ((c.dx + (keyCode == Canvas.KEY_NUM9 ? 1 : 3)) % 4);
			check();
		}
	}

	private final void nextPiece()
	{
		// Tries the kinds after the current one, ending with the current one itself; from 2 it
		// tries 0, 1, then 2. Leaves -1 when none is left.
		for(int i = 1; i <= 3; i++)
		{
			if(pieces[(piece + i + 3) % 3] > 0)
			{
				piece = (piece + i + 3) % 3;
				return;
			}
		}
		piece = -1;
	}

	/**
	 * Turns the switch on, puts the piece in hand down on a free cell, or picks up a placed piece.
	 */
	private final void lightUpFire()
	{
		Board.Cell c = puzzle.cells[cursor.x][cursor.y];
		// The switch is tested first, and nothing here turns it off.
		if(c.type == SWITCH)
		{
			lightOn = true;
		} else if(c.filled != 0)
		{
			// Only placed pieces are filled here. Picking one up puts it back in hand and in its
			// count.
			piece = c.type - MIRROR;
			pieces[piece]++;
			c.type = c.filled = c.dx = 0;
		} else if(c.type == 0 && piece >= 0)
		{
			// A piece goes only on a free cell and always starts in direction 0.
			c.type = (byte) (MIRROR + piece);
			c.filled = 1;
			c.dx = 0;
			if(--pieces[piece] == 0)
			{
				nextPiece();
			}
		} else
		{
			// Nothing changed, so there is no sound and no check.
			return;
		}
		SoundManager.playChannel(9, false);
		check();
	}

	/**
	 * Runs the beam and ends the level when it hits a bomb, lights every
	 * sensor, or fails to once the switch is on.
	 */
	private final void check()
	{
		// On a switch level nothing is judged until the switch is on.
		if(switchLevel && !lightOn)
		{
			return;
		}
		boolean lit = trace();
		// A bomb ends the level even if every sensor is lit.
		if(bombHit)
		{
			mineHit = true;
			SoundManager.playChannel(5, false);
			engine.setState(34);
		} else if(lit)
		{
			int seconds = elapsedTime / 1000;
			// At 20 seconds the bonus is 200 and the score 500 + 200 = 700. From 110 seconds on,
			// only the floor of 50 is left.
			bonus = seconds <= 60 ? (60 - seconds) * 5 : 0;
			levelScore = Math.max(50, 600 - seconds * 5) + bonus;
			engine.setState(35);
		} else if(switchLevel)
		{
			engine.setState(34);
		}
	}

	/**
	 * Runs every beam from the sources until the mixers' inputs settle; each
	 * cell keeps the colours that cross each of its sides in its links.
	 * Returns true when every sensor is lit.
	 */
	private final boolean trace()
	{
		boolean changed = true;
		// Each round runs with the mixer outputs of the round before. A mixer whose collected
		// input differs from its output takes that input as its output, and the beams run again.
		for(int round = 0; changed; round++)
		{
			changed = false;
			// bombHit reflects only the last round.
			bombHit = false;
			for(int pass = 0; pass < 2; pass++)
			{
				for(int x = 0; x < puzzle.width; x++)
				{
					for(int y = 0; y < puzzle.height; y++)
					{
						Board.Cell c = puzzle.cells[x][y];
						if(pass == 0)
						{
							// offsetY collects a mixer's input for this round. offsetX, its
							// output, is reset only in the first round.
							c.upLink = c.rightLink = c.downLink = c.leftLink = c.offsetY = 0;
							c.offsetX = round == 0 ? 0 : c.offsetX;
							// marked flags a lit sensor and is cleared each round.
							c.marked = 0;
						} else if(c.type == SOURCE)
						{
							emit(x, y, c.dx, c.color);
						} else if(c.type == MIXER && c.offsetX != 0)
						{
							emit(x, y, c.dx, c.offsetX);
						}
					}
				}
			}
			for(int x = 0; x < puzzle.width; x++)
			{
				for(int y = 0; y < puzzle.height; y++)
				{
					Board.Cell c = puzzle.cells[x][y];
					if(c.type == MIXER && c.offsetY != c.offsetX)
					{
						//the mix grows with each beam that enters
						c.offsetX = c.offsetY;
						changed = true;
					}
				}
			}
		}
		boolean lit = true;
		for(int x = 0; x < puzzle.width; x++)
		{
			for(int y = 0; y < puzzle.height; y++)
			{
				// A board without sensors counts as lit.
				lit &= puzzle.cells[x][y].type != SENSOR || puzzle.cells[x][y].marked != 0;
			}
		}
		return lit;
	}

	/**
	 * Sends a beam of a colour out of cell (x, y) in direction d.
	 */
	private final void emit(int x, int y, int d, int color)
	{
		// Stops when this colour has already left this cell this way, which ends loops between
		// mirrors.
		while(addBeam(puzzle.cells[x][y], d, color, true))
		{
			x += DX[d];
			y += DY[d];
			if(!puzzle.inBounds(x, y))
			{
				return;
			}
			Board.Cell c = puzzle.cells[x][y];
			// The entering side is recorded too, so the drawn beam reaches the cell's centre from
			// both sides.
			addBeam(c, (d + 2) % 4, color, false);
			switch(c.type)
			{
				case SENSOR:
					// Only the exact colour lights a sensor, but any beam stops there.
					if(c.color == color)
					{
						c.marked = 1;
					}
					return;

				case BOMB:
					bombHit = true;
					return;

				case MIXER:
					// A mixer absorbs the beam and adds its colour to its input: red (1) and green
					// (2) make yellow (3).
					c.offsetY |= color;
					return;

				case SPLITTER:
					// A splitter sends a reflected copy and lets the beam go on straight.
					emit(x, y, (c.dx & 1) == 0 ? d ^ 1 : 3 - d, color);
					break;

				case MIRROR:
					//'/' or '\' turns the beam a quarter turn
					d = (c.dx & 1) == 0 ? d ^ 1 : 3 - d;
					break;

				case 0:
					break;

				// Walls, sources and switches stop the beam.
				default:
					return;
			}
		}
	}

	/**
	 * Adds a colour to a side of a cell (bits 0 to 2); a beam that leaves
	 * through it also sets its colour's bit from bit 4 on, and gets false if
	 * a beam of that colour left that way already.
	 */
	private static final boolean addBeam(Board.Cell c, int side, int color, boolean leaving)
	{
		short old = side == 0 ? c.upLink : side == 1 ? c.rightLink : side == 2 ? c.downLink : c.leftLink;
		// Each colour mask has its own bit, 1 << (3 + color). Red uses bit 4 and white bit 10, so
		// the bits fit in a short.
		int gone = leaving ? 1 << (3 + color) : 0;
		short now = (short) (old | color | gone);
		if(side == 0)
		{
			c.upLink = now;
		} else if(side == 1)
		{
			c.rightLink = now;
		} else if(side == 2)
		{
			c.downLink = now;
		} else
		{
			c.leftLink = now;
		}
		// True only for the first beam of this colour leaving by this side.
		return (old & gone) == 0;
	}
}
