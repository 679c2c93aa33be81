/*
 * Draws each screen with the MIDP Graphics API: the splash and logo, a gradient menu background,
 * framed panels and boxes, the seven-letter name entry, the high score table and the board of the
 * current game. drawGame reads the shared Board2 (its board, cursor, gameMode, scores and pieces)
 * and hands each cell to the drawing method of that game. It fits the largest square cell into the
 * screen area above the HUD. The tick and offset fields carry state between frames: tick drives
 * the cursor blink and offset holds the board's top edge. Light Up colours are 3-bit masks (1 red,
 * 2 green, 4 blue) that rgb() turns into screen colours.
 */
package main;

import common.AnimatedSprite;
import common.GameUtils;
import common.MenuPanel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws every screen: splash, logo, menu backgrounds, panels, name entry,
 * high scores and the three games.
 */
public final class Scene
{
	/**
	 * Indexed by a Clear Out cell's colour 0 to 4, the range Board2 deals with nextBounded(5) and
	 * cycles with % 5; a cleared cell's colour 0x10 never reaches this table because
	 * drawClearOutCell returns first on empty cells.
	 */
	private static final int[] BLOCK_COLORS = { 0xe03030, 0x30c040, 0x3060e0, 0xf0d020, 0xb040d0 };

	//Blockers: a block, a wall, the orange, green and yellow main blocks
	private static final int[] BLOCKER_COLORS = { 0x4080c0, 0x606060, 0xff8020, 0x40d040, 0xf0e040 };

	public boolean paused, hinting, finished;

	/**
	 * drawGame increments tick once a frame, so (tick & 4) flips the cursor colour every 4 frames;
	 * offset is the y of the board's top row, recomputed on each drawGame.
	 */
	public int tick, offset;

	/**
	 * HUD art; its frame 0 gives the height of the HUD.
	 */
	public AnimatedSprite sprites;

	/**
	 * The current game's art, freed between levels.
	 */
	public Image gameImage;

	public Image splashImage;

	private final PuzzleGame engine;

	private final MenuPanel menu;

	private final Board2 board;

	public Scene(PuzzleGame engine, MenuPanel menu, Board2 board)
	{
		this.engine = engine;
		this.menu = menu;
		this.board = board;
		sprites = GameUtils.loadData("hud");
		// A missing or unreadable splash image leaves splashImage null, and drawSplash then shows
		// only the black screen and the title text.
		try
		{
			splashImage = Image.createImage("/splash.png");
		} catch(Exception e)
		{
		}
	}

	public final void reset()
	{
		tick = 0;
		offset = 0;
	}

	/**
	 * Draws s in the title font, centred across the screen with y as its top edge.
	 */
	private static final void drawCentered(Graphics g, String s, int y, int color)
	{
		g.setFont(PuzzleGame.fontTitle);
		GameUtils.drawShadowedString(g, s, GameUtils.screenWidth / 2, y, color, 0, Graphics.TOP | Graphics.HCENTER);
	}

	public final void drawSplash(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
		if(splashImage != null)
		{
			g.drawImage(splashImage, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
		drawCentered(g, GameUtils.getText(0), GameUtils.screenHeight / 3, 0xffdd55);
	}

	public final void drawLogo(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
		drawCentered(g, GameUtils.getText(80), GameUtils.screenHeight / 2, 0xffffff);
	}

	public final void drawBackground(Graphics g)
	{
		// Resets the clip to the whole screen so a clip left by an earlier draw does not cut off
		// the bands.
		g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
		for(int y = 0; y < GameUtils.screenHeight; y += 4)
		{
			// Red rises from 0x10 and blue from 0x50 down the screen; with screenHeight 320 the
			// band at y = 160 gets red 0x10 + 0x18 = 0x28 and blue 0x50 + 0x28 = 0x78.
			g.setColor(0x10 + y * 0x30 / GameUtils.screenHeight, 0x20, 0x50 + y * 0x50 / GameUtils.screenHeight);
			g.fillRect(0, y, GameUtils.screenWidth, 4);
		}
		//the confirmation inside the pause menu shows its question
		if(engine.state == 9)
		{
			drawTitle(g);
		}
	}

	/**
	 * Background of the menus, with the title of a menu that does not draw its own.
	 */
	public final void drawMenuBackground(Graphics g)
	{
		drawBackground(g);
		drawTitle(g);
	}

	private final void drawTitle(Graphics g)
	{
		// The title is drawn here only when the menu draws none itself, no child menu is open and
		// a title is set.
		if(!menu.hasTitle && !menu.hasChild && menu.title != null)
		{
			drawCentered(g, menu.title, 6, 0xffffff);
		}
	}

	public final void drawPanel(Graphics g, int x, int y, int w, int h)
	{
		// A filled panel with a light outer border and a dark inner one; drawRect covers w + 1
		// pixels, so w - 1 keeps the border inside the w by h area.
		g.setColor(0x203070);
		g.fillRect(x, y, w, h);
		g.setColor(0x8090d0);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0x101840);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	public final void drawBox(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(0);
		g.fillRect(x, y, w, h);
		g.setColor(0x405080);
		g.drawRect(x, y, w - 1, h - 1);
	}

	public final void drawNameEntry(Graphics g)
	{
		drawBackground(g);
		int y = GameUtils.screenHeight / 3;
		drawCentered(g, GameUtils.getText(79), y, 0xffffff);
		y += PuzzleGame.fontTitle.getHeight() * 2;
		for(int i = 0; i < 7; i++)
		{
			// Slot i = 3 sits at the screen centre, so the seven slots span from 54 pixels left of
			// it to 54 pixels right of it.
			int x = GameUtils.screenWidth / 2 + (i - 3) * 18;
			if(i == engine.cursorIndex)
			{
				g.setColor(0xffdd55);
				g.drawRect(x - 8, y - 2, 16, PuzzleGame.fontTitle.getHeight() + 3);
			}
			// letterIndexes holds each slot's position in alphabet, and the slot at cursorIndex
			// gets the yellow frame drawn above.
			GameUtils.drawShadowedString(g, String.valueOf(engine.alphabet[engine.letterIndexes[i]]), x, y, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public final void drawHighScores(Graphics g)
	{
		drawBackground(g);
		menu.render(g);
		// The table starts two menu-font lines below the menu's top, leaving room for what
		// menu.render draws there.
		int y = menu.topY + PuzzleGame.fontMenu.getHeight() * 2 + 4;
		int[] xs = { 8, GameUtils.screenWidth / 2, GameUtils.screenWidth - 8 };
		int[] anchors = { Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT };
		int[] headings = { 103, 101, 102 };
		g.setFont(PuzzleGame.fontCounter);
		// Row -1 is the heading row in yellow; rows 0 to recordCount - 1 show each entry's name on
		// the left, level in the centre and score on the right.
		for(int row = -1; row < engine.recordCount; row++, y += PuzzleGame.fontCounter.getHeight() + 4)
		{
			for(int col = 0; col < 3; col++)
			{
				String s;
				if(row < 0)
				{
					s = GameUtils.getText(headings[col]);
				} else
				{
					ScoreEntry e = engine.highScores[row];
					s = col == 0 ? e.getName() : String.valueOf(col == 1 ? e.getLevel() : e.getScore());
				}
				GameUtils.drawShadowedString(g, s, xs[col], y, row < 0 ? 0xffdd55 : 0xffffff, 0, Graphics.TOP | anchors[col]);
			}
		}
	}

	/**
	 * Draws the board of the current game, its cursor and its HUD.
	 */
	public final void drawGame(Graphics g)
	{
		tick++;
		int w = GameUtils.screenWidth, h = GameUtils.screenHeight;
		int hud = sprites.getFrame(0).height;
		Board p = board.puzzle;
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		//Light Up keeps a strip for its pieces above the HUD
		int area = h - hud * (board.gameMode == 1 ? 2 : 1);
		int size = Math.min(w / p.width, area / p.height);
		int ox = (w - size * p.width) / 2;
		// Clear Out starts the board at the top because Board2 sizes that board as (screenHeight -
		// hud) / 16 rows, which fills the area; the other games centre the board vertically.
		offset = board.gameMode == 2 ? 0 : (area - size * p.height) / 2;
		for(int x = 0; x < p.width; x++)
		{
			for(int y = 0; y < p.height; y++)
			{
				Board.Cell c = p.cells[x][y];
				int cx = ox + x * size, cy = offset + y * size;
				if(board.gameMode == 2)
				{
					drawClearOutCell(g, c, cx, cy, size);
				} else if(board.gameMode == 0)
				{
					drawBlockersCell(g, p, x, y, cx, cy, size);
				} else
				{
					drawLightUpCell(g, c, cx, cy, size);
				}
			}
		}
		//the cursor
		g.setColor((tick & 4) == 0 ? 0xffffff : 0xffdd55);
		g.drawRect(ox + board.cursor.x * size, offset + board.cursor.y * size, size - 1, size - 1);
		// A second rectangle one pixel inside the first makes the cursor frame two pixels thick.
		g.drawRect(ox + board.cursor.x * size + 1, offset + board.cursor.y * size + 1, size - 3, size - 3);

		//the HUD
		g.setColor(0x102050);
		g.fillRect(0, h - hud, w, hud);
		String left, right, middle = "";
		if(board.gameMode == 2)
		{
			left = GameUtils.getText(41) + ": " + board.score;
			// In Clear Out moves counts the blocks cleared, so this is the number of cells still
			// filled.
			right = (p.width * p.height - board.moves) + GameUtils.getText(40);
			if(board.timed)
			{
				// Adding 999 rounds the seconds up, so 1 ms left still shows 1 and the clock reads
				// 0 only when time is out.
				left = GameUtils.getText(91) + board.toClear + GameUtils.getText(92) + (board.timeLeft + 999) / 1000;
				right = String.valueOf(board.score);
			}
			if(p.combo >= 2)
			{
				middle = "x" + board.multiplier();
			}
		} else
		{
			left = GameUtils.getText(46) + " " + board.level;
			right = board.gameMode == 0 ? GameUtils.getText(45) + " " + board.moves : GameUtils.getText(32) + " " + board.elapsedTime / 1000;
		}
		g.setFont(PuzzleGame.fontCounter);
		int ty = h - hud / 2 - PuzzleGame.fontCounter.getHeight() / 2;
		GameUtils.drawShadowedString(g, left, 3, ty, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
		GameUtils.drawShadowedString(g, right, w - 3, ty, 0xffffff, 0, Graphics.TOP | Graphics.RIGHT);
		GameUtils.drawShadowedString(g, middle, w * 5 / 8, ty, 0xff5050, 0, Graphics.TOP | Graphics.HCENTER);
		if(board.gameMode == 1)
		{
			//the piece menu: what is left of each piece, the one in hand framed
			for(int i = 0; i < 3; i++)
			{
				// Each of the three pieces gets a third of the width in the strip just above the
				// HUD, drawn one pixel smaller than the strip and facing direction 0.
				int px = 4 + i * (w / 3), py = h - hud * 2 + 1;
				drawPiece(g, Board2.MIRROR + i, 0, px, py, hud - 2);
				GameUtils.drawShadowedString(g, "x" + board.pieces[i], px + hud + 2, ty - hud, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
				// No frame is drawn when piece is -1, that is when no piece is in hand.
				if(i == board.piece)
				{
					g.setColor(0xffdd55);
					g.drawRect(px - 2, py - 1, w / 3 - 6, hud - 1);
				}
			}
		}
		// State 35 is the one Board2 sets when a level is won; the message is centred in the board
		// area, not in the whole screen.
		if(engine.state == 35)
		{
			drawCentered(g, GameUtils.getText(51), area / 2 - PuzzleGame.fontTitle.getHeight() / 2, 0xffdd55);
		}
	}

	private final void drawClearOutCell(Graphics g, Board.Cell c, int x, int y, int size)
	{
		if(c.filled == 0)
		{
			return;
		}
		g.setColor(BLOCK_COLORS[c.color]);
		g.fillRect(x + 1, y + 1, size - 2, size - 2);
		g.setColor(0xffffff);
		g.drawLine(x + 2, y + 2, x + size - 4, y + 2);
		// Board2.update cycles the colour of these type 1 blocks, so the inner frame keeps them
		// apart from plain blocks of the same colour.
		if(c.type == 1)
		{
			//a blinking block
			g.drawRect(x + 3, y + 3, size - 7, size - 7);
		}
	}

	private final void drawBlockersCell(Graphics g, Board p, int x, int y, int cx, int cy, int size)
	{
		Board.Cell c = p.cells[x][y];
		g.setColor(0x282828);
		g.fillRect(cx, cy, size, size);
		g.setColor(0x383838);
		g.drawRect(cx, cy, size - 1, size - 1);
		if(c.marked != 0)
		{
			//the exit of a main block, in its colour
			g.setColor(BLOCKER_COLORS["#OGY".indexOf(c.marked) + 1]);
			g.drawRect(cx + 2, cy + 2, size - 5, size - 5);
			g.drawLine(cx + 2, cy + 2, cx + size - 3, cy + size - 3);
		}
		if(c.filled == 0)
		{
			return;
		}
		//a block's cells join across the edges they share
		int left = x > 0 && p.cells[x - 1][y].color == c.color ? 0 : 2;
		int top = y > 0 && p.cells[x][y - 1].color == c.color ? 0 : 2;
		int right = x + 1 < p.width && p.cells[x + 1][y].color == c.color ? 0 : 2;
		int bottom = y + 1 < p.height && p.cells[x][y + 1].color == c.color ? 0 : 2;
		g.setColor(c.selected ? 0xffffff : BLOCKER_COLORS[c.type]);
		g.fillRect(cx + left, cy + top, size - left - right, size - top - bottom);
		// A selected block is filled white first and then refilled 2 pixels inside in its own
		// colour, which leaves a white outline.
		if(c.selected)
		{
			g.setColor(BLOCKER_COLORS[c.type]);
			g.fillRect(cx + left + 2, cy + top + 2, size - left - right - 4, size - top - bottom - 4);
		}
	}

	private static final int rgb(int color)
	{
		// Each colour bit adds a primary, so 3 (red and green) gives 0xff2020 | 0x20ff20 =
		// 0xffff20 and 7 gives near white.
		return ((color & 1) != 0 ? 0xff2020 : 0) | ((color & 2) != 0 ? 0x20ff20 : 0) | ((color & 4) != 0 ? 0x4040ff : 0);
	}

	private final void drawLightUpCell(Graphics g, Board.Cell c, int x, int y, int size)
	{
		int mid = size / 2;
		g.setColor(c.type == Board2.WALL ? 0x707070 : 0x181828);
		g.fillRect(x, y, size, size);
		g.setColor(0x303048);
		g.drawRect(x, y, size - 1, size - 1);
		// On a level with a switch, beams and lit sensors stay hidden until the switch is on.
		boolean shown = !board.switchLevel || board.lightOn;
		if(shown)
		{
			//the beam, half a cell for each side it crosses
			short[] sides = { c.upLink, c.rightLink, c.downLink, c.leftLink };
			// The endpoints are the midpoints of the up, right, down and left sides, in the
			// direction order Board2 uses for DX and DY.
			int[] ex = { mid, size - 1, mid, 0 }, ey = { 0, mid, size - 1, mid };
			for(int d = 0; d < 4; d++)
			{
				// Only bits 0 to 2 of a link hold the beam colour; the higher bits Board2.addBeam
				// sets to mark beams that left through that side are masked off.
				if((sides[d] & 7) != 0)
				{
					g.setColor(rgb(sides[d] & 7));
					g.drawLine(x + mid, y + mid, x + ex[d], y + ey[d]);
					// The second line is shifted one pixel across the beam (x for the vertical
					// sides, y for the horizontal ones), so each beam is two pixels wide.
					g.drawLine(x + mid + 1 - d % 2, y + mid + d % 2, x + ex[d] + 1 - d % 2, y + ey[d] + d % 2);
				}
			}
		}
		switch(c.type)
		{
			case Board2.SOURCE:
				g.setColor(rgb(c.color));
				g.fillRect(x + 3, y + 3, size - 6, size - 6);
				g.setColor(0xffffff);
				// The white mark sits mid - 3 pixels from the centre toward the side the source
				// emits through (dx 0 up, 1 right, 2 down, 3 left).
				g.fillRect(x + mid - 2 + (mid - 3) * (c.dx == 1 ? 1 : c.dx == 3 ? -1 : 0), y + mid - 2 + (mid - 3) * (c.dx == 2 ? 1 : c.dx == 0 ? -1 : 0), 4, 4);
				break;

			case Board2.SENSOR:
				g.setColor(rgb(c.color));
				g.drawArc(x + 3, y + 3, size - 7, size - 7, 0, 360);
				if(shown && c.marked != 0)
				{
					g.fillArc(x + 5, y + 5, size - 11, size - 11, 0, 360);
				}
				break;

			case Board2.BOMB:
				g.setColor(0xc02020);
				g.fillArc(x + 3, y + 3, size - 6, size - 6, 0, 360);
				g.setColor(0);
				g.drawString("*", x + mid, y + 2, Graphics.TOP | Graphics.HCENTER);
				break;

			case Board2.SWITCH:
				g.setColor(board.lightOn ? 0x30e030 : 0x805020);
				g.fillRect(x + 3, y + 3, size - 6, size - 6);
				g.setColor(0xffffff);
				// The white lever is drawn in the upper half when the light is on and in the lower
				// half when it is off.
				g.fillRect(x + mid - 2, y + (board.lightOn ? 4 : mid), 4, mid - 4);
				break;

			default:
				// Free cells, walls and placed pieces end up here; drawPiece draws only mirrors,
				// splitters and mixers.
				drawPiece(g, c.type, c.dx, x, y, size);
				break;
		}
	}

	/**
	 * A mirror ('/' or '\'), a splitter (half mirror) or the mixer crystal
	 * pointing where it sends its mix.
	 */
	private static final void drawPiece(Graphics g, int type, int dir, int x, int y, int size)
	{
		// An even dir gives a = size - 3 and b = 2, a line from lower left to upper right ('/');
		// an odd dir gives '\'. This matches emit in Board2, where an even mirror turns a beam
		// going up (0) to the right (d ^ 1 = 1).
		int a = (dir & 1) == 0 ? size - 3 : 2, b = size - 1 - a;
		if(type == Board2.MIRROR || type == Board2.SPLITTER)
		{
			g.setColor(type == Board2.MIRROR ? 0xe0e0ff : 0x60c0ff);
			g.drawLine(x + 2, y + a, x + size - 3, y + b);
			g.drawLine(x + 3, y + a, x + size - 2, y + b);
			if(type == Board2.SPLITTER)
			{
				g.setColor(0x181828);
				g.fillRect(x + size / 2 - 1, y + size / 2 - 1, 3, 3);
			}
		} else if(type == Board2.MIXER)
		{
			int m = size / 2;
			g.setColor(0xd080ff);
			g.fillTriangle(x + m, y + 2, x + size - 3, y + m, x + m, y + size - 3);
			g.fillTriangle(x + m, y + 2, x + 2, y + m, x + m, y + size - 3);
			g.setColor(0xffffff);
			// The dot sits m - 2 pixels from the centre toward dir, the side the mixer sends its
			// mix out of.
			g.fillRect(x + m - 1 + (m - 2) * (dir == 1 ? 1 : dir == 3 ? -1 : 0), y + m - 1 + (m - 2) * (dir == 2 ? 1 : dir == 0 ? -1 : 0), 3, 3);
		}
	}
}
