/*
 * Holds a vertical list of menu items, each a text id shown through GameUtils.getText, optionally
 * with a bounded numeric value, plus an optional title and two labels drawn in the bottom corners.
 * render draws the title and items over the whole screen, then the labels, and restores the
 * caller's clip and font. onKey takes abstract codes and changes the selection or a value, or
 * reports the selected item to the engine. reset must run before items are added, since the
 * constructor leaves selectedIndex at -1, and highlight colors must be set before a selected row
 * is drawn.
 */
package common;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.PuzzleGame;

public final class MenuPanel {

	public AnimatedSprite sprite;

	/**
	 * Colors the selected row cycles through, one step per render, bouncing between the first and
	 * last entry.
	 */
	private int[] highlightColors;

	private int highlightColorCount;

	private int itemX;

	private int itemAnchor;

	private int highlightIndex;

	/**
	 * When true, highlightIndex moves up; it flips at each end of the color table.
	 */
	private boolean animReverse;

	private boolean hasRightLabel;

	private boolean hasLeftLabel;

	private char[] initials;

	public int titleX;

	public int titleAnchor;

	/**
	 * Extra vertical shift added to the computed list top.
	 */
	public int listOffset;

	public Vector items;

	public boolean hasChild;

	public boolean hasTitle;

	public boolean titleAbove;

	public boolean centered = false;

	public String title;

	public int originX;

	public int rightLabelOffset = 1;

	public int leftLabelX = 1;

	public int labelYOffset;

	/**
	 * Extra pixels added between consecutive rows.
	 */
	public int rowSpacing;

	public Font font;

	public Font dimFont;

	public Font labelFont;

	public int titleColor;

	public int titleShadowColor;

	public int dimColor;

	public int itemShadowColor;

	public int labelColor;

	public int labelBackColor;

	public int marginY;

	public int topY;

	public int selectedIndex;

	public String leftLabel;

	public String rightLabel;

	/**
	 * When true, the selected row is never drawn above topY plus the font height; reset clears it.
	 */
	private boolean pendingHighlight;

	private PuzzleGame engine;

	public MenuPanel(PuzzleGame engine) {
		this.engine = engine;
		items = new Vector();
		initials = new char[3];
		selectedIndex = -1;
		itemAnchor = Graphics.BOTTOM | Graphics.LEFT;
		titleAnchor = Graphics.BOTTOM | Graphics.LEFT;
		// originX is still 0 here, so items and title start at x 0 until setAnchor moves them.
		itemX = originX;
		titleX = originX;
	}

	/**
	 * Header height used by computeTop: the sprite frame height when a child sprite is shown,
	 * otherwise the font height.
	 */
	public final int getHeight() {
		if (sprite != null && hasChild) return sprite.getFrameHeight();
		return font.getHeight();
	}

	/**
	 * A max of 0 marks a plain item: renderItems draws no arrows or number for it.
	 */
	public final void addItem(int value) {
		items.addElement(new Item(value, (short) 0, (short) 0, (short) 0, true));
	}

	/**
	 * Stores the range min..max with current starting at max, so at first only the '<' arrow
	 * appears when max is above min.
	 */
	public final void addItemWithRange(int value, short min, short max, boolean flag, String labelOn, String labelOff) {
		items.addElement(new Item(value, max, min, max, flag));
	}

	/**
	 * selectedIndex becomes 0 even on an empty list, so selectedValue and onKey need at least one
	 * item added first.
	 */
	public final void reset(boolean attached, boolean withLabels) {
		items.removeAllElements();
		hasChild = false;
		hasTitle = false;
		centered = false;
		clearLabels();
		for (int i = 0; i < 3; i++) {
			initials[i] = 'A';
		}
		pendingHighlight = false;
		titleAbove = true;
		selectedIndex = 0;
	}

	/**
	 * Returns the adjustable value, not the text id.
	 */
	public final short selectedValue() {
		Item item = (Item) items.elementAt(selectedIndex);
		return item.current;
	}

	public final void clearSprite() {
		sprite = null;
		System.gc();
	}

	/**
	 * Copies the first count entries; count must not exceed colors.length.
	 */
	public final void setHighlightColors(int[] colors, int count) {
		highlightColors = new int[count];
		highlightColorCount = count;
		for (int i = 0; i < count; i++) {
			highlightColors[i] = colors[i];
		}
	}

	public final void setAnchor(int itemAnchor) {
		this.itemAnchor = Graphics.BOTTOM | Graphics.LEFT;
		titleAnchor = Graphics.BOTTOM | Graphics.LEFT;
		// Items and title move 10 pixels right of originX and anchor at their bottom-left corner.
		this.itemX = originX + 10;
		titleX = originX + 10;
	}

	public final void setLeftLabel(String text) {
		leftLabel = text;
		hasLeftLabel = true;
	}

	public final void setRightLabel(String text) {
		rightLabel = text;
		hasRightLabel = true;
	}

	public final void clearLabels() {
		leftLabel = "";
		rightLabel = "";
		hasLeftLabel = false;
		hasRightLabel = false;
	}

	public final void render(Graphics graphics) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		Font saveFont = graphics.getFont();

		graphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
		renderItems(graphics, 0);

		graphics.setFont(labelFont);

		if (hasLeftLabel) {
			GameUtils.drawShadowedString(graphics, leftLabel, leftLabelX, GameUtils.screenHeight - labelYOffset,
					labelColor, labelBackColor, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (hasRightLabel) {
			GameUtils.drawShadowedString(graphics, rightLabel, GameUtils.screenWidth - rightLabelOffset,
					GameUtils.screenHeight - labelYOffset, labelColor, labelBackColor, Graphics.BOTTOM | Graphics.RIGHT);
		}

		graphics.setClip(clipX, clipY, clipW, clipH);
		graphics.setFont(saveFont);
	}

	/**
	 * The argument spreads the list vertically: rows up to the selected one move up by it, rows
	 * below move down, and the title moves up or down depending on titleAbove. render passes 0.
	 */
	private final void renderItems(Graphics graphics, int i) {
		Item item = null;
		int textWidth = 0;
		int textHeight = font.getHeight();
		int yOffset = computeTop();
		graphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);

		if (hasChild) {
			if (sprite != null) {
			}
		} else if (hasTitle) {
			graphics.setFont(font);
			if (this.titleAbove) {
				GameUtils.drawShadowedString(graphics, this.title, this.titleX, this.topY + font.getHeight() - i,
						this.titleColor, this.titleShadowColor, this.titleAnchor);
			} else {
				GameUtils.drawShadowedString(graphics, this.title, this.titleX, this.topY + font.getHeight() + i,
						this.titleColor, this.titleShadowColor, this.titleAnchor);
			}
		}

		yOffset += this.listOffset;
		// A title leaves an 8 pixel gap before the first row, otherwise 2.
		yOffset += this.hasTitle ? 8 : 2;

		// Row pitch is the font height, less 2 when it exceeds 10, plus rowSpacing; with height 14
		// and spacing 3 rows sit 15 pixels apart, each drawn 12 pixels below its slot top.
		for (int j = 0; j < items.size(); j++, yOffset += (textHeight - (textHeight > 10 ? 2 : 0)) + rowSpacing) {
			String itemText;
			int yPos = yOffset + (textHeight - (textHeight > 10 ? 2 : 0));
			int color;
			if (selectedIndex == j) {
				graphics.setFont(font);
				// Starting at index 0 going down with three colors, successive renders use colors
				// 0, 0, 1, 2, 2, 1, 0, 0, because the step that passes an end is undone and flips
				// direction.
				color = highlightColors[highlightIndex];

				if (animReverse) {
					highlightIndex++;
				} else {
					highlightIndex--;
				}

				if (highlightIndex == highlightColorCount) { // up
					highlightIndex--;
					this.animReverse = false;
				} else if (highlightIndex < 0) { // down
					highlightIndex++;
					this.animReverse = true;
				}
			} else {
				color = dimColor;
				graphics.setFont(dimFont);
			}

			if (j <= this.selectedIndex) {
				yPos -= i;
				if (pendingHighlight && j == this.selectedIndex) {
					int yCheck = (this.topY + font.getHeight());
					if (yPos < yCheck) {
						yPos = yCheck;
					}
				}
			} else {
				yPos += i;
			}
			item = (Item) items.elementAt(j);
			itemText = GameUtils.getText(item.value);
			GameUtils.drawShadowedString(graphics, itemText, this.itemX, yPos, color, itemShadowColor, this.itemAnchor);

			// Layout example with text width 40 and '<' width 6: '<' at itemX+46, the number
			// centered at itemX+58, '>' at itemX+64. Each arrow appears only while the value can
			// still move that way.
			if (item.max != 0) {
				textWidth = font.charWidth('<');
				int totalWidth = font.stringWidth(itemText) + textWidth;

				if (item.current > item.min) {
					GameUtils.drawShadowedString(graphics, "<", (this.itemX + totalWidth), yPos, color, itemShadowColor,
							Graphics.BOTTOM | Graphics.LEFT);
				}
				totalWidth += textWidth * 2;

				GameUtils.drawShadowedString(graphics, Integer.toString(item.current), (this.itemX + totalWidth), yPos,
						color, itemShadowColor, (Graphics.BOTTOM | Graphics.HCENTER));

				totalWidth += textWidth;

				if (item.current < item.max) {
					GameUtils.drawShadowedString(graphics, ">", (this.itemX + totalWidth), yPos, color, itemShadowColor,
							Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		}

	}

	/**
	 * Responds to a key event: moves the selection, changes the selected
	 * item's value or triggers the selected item.
	 * 
	 * @param keyCode
	 *            the key code of the key that has been pressed
	 */
	public final void onKey(int keyCode) {
		Item item;
		switch (keyCode) {
		// Up; stops at the first row.
		case 255:
			if (selectedIndex > 0) {
				selectedIndex--;
			}
			break;
		// Down; stops at the last row.
		case 254:
			if (selectedIndex < items.size() - 1) {
				selectedIndex++;
			}
			break;
		// Activates the item by passing the menu title and the boxed text id to the engine.
		case 253:
			item = (Item) items.elementAt(selectedIndex);
			engine.onMenuAction(title, new Integer(item.value));
			break;
		// 250 lowers and 249 raises the value, each clamped to the item's min..max.
		case 250:
			item = (Item) items.elementAt(selectedIndex);
			if (item.current > item.min) {
				item.current--;
			}
			break;
		case 249:
			item = (Item) items.elementAt(selectedIndex);
			if (item.current < item.max) {
				item.current++;
			}
			break;
		}
	}

	/**
	 * Replaces the selected item's text id; its numeric value is left unchanged.
	 */
	public final void setSelectedValue(int value) {
		Item item = (Item) items.elementAt(selectedIndex);
		item.value = value;
	}

	/**
	 * Centers the list between the header and the label area. Example: topY 20, font height 16,
	 * screen 128, label font 12, labelYOffset 2, four items: top 36, space 82, list height 13*5 =
	 * 65, result 36 + (17>>1) = 44; centered adds 24 first, giving 68.
	 */
	private final int computeTop() {
		int top = topY + getHeight();
		int remaining = GameUtils.screenHeight - top;
		int space = remaining - (labelFont.getHeight() - labelYOffset);
		int rows = items.size() + 1;
		int listHeight = (font.getHeight() - 3) * rows;
		if (centered) top += ((font.getHeight() * 3) / 2);
		return top + ((space - listHeight) >> 1);
	}

	/**
	 * The private inner class representing the menu items
	 */
	private static final class Item {

		/**
		 * Text id passed to GameUtils.getText.
		 */
		int value;

		public short max;

		public short min;

		public short current;

		public boolean flag;

		Item(int value, short max, short min, short current, boolean flag) {
			this.value = value;
			this.max = max;
			this.min = min;
			this.current = current;
			this.flag = flag;
		}

	}
}
