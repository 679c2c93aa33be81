/*
 * Holds a grid of colored cells for a tile-matching game, along with a running score and combo
 * counter. The constructor gives every cell the empty color 0x10 and no links. fillRandom then
 * gives each cell a random color and marks it filled. Cells are addressed as cells[x][y]: the
 * first index runs up to width and the second up to height. hasAdjacentMatch and inBounds use the
 * same order.
 */
package main;

import common.GameUtils;

public final class Board
{

    /**
     * Per-slot state held in the cells array; all fields are public and mutable, and the four link
     * fields start at -1.
     */
    public static final class Cell
    {
        public byte color;
        
        public byte
        type,
        dx,dy;
        public short
        leftLink,
        rightLink,
        upLink,
        downLink,
        offsetX,
        offsetY,
        row,
        column;
        public byte filled;
        public byte marked;
 
        public boolean selected;
 
        public Cell()
        {
            // 0x10 is the empty color: hasAdjacentMatch reports no match for a cell with this
            // color.
            this.color = 0x10;
            this.type = 0;
            this.leftLink = -1;
            this.rightLink = -1;
            this.upLink = -1;
            this.downLink = -1;
            this.offsetX = 0;
            this.offsetY = 0;
            this.row = 0;
            this.column = 0;
            this.filled = 0;
            this.marked = 0;
        }
    }
    
    public short width;
    
    public short height;
    
    public int score;
    
    public Cell[][] cells;
    
    public int combo;
    
    /**
     * width and height are narrowed to short before the array is sized, so values above 32767
     * wrap.
     */
    Board(int width, int height)
    {
        this.width = (short) width;
        this.height = (short) height;

        this.cells = new Cell[this.width][this.height];

        for (int col = 0; col < this.width; col++)
        {
            for (int row = 0; row < this.height; row++)
            {
                cells[col][row] = new Cell();
                // The first array index goes into the row field and the second into column, each
                // through a byte cast, so an index of 128 or more is stored as a negative number
                // (for example 200 becomes -56).
                cells[col][row].row = (byte)col;
                cells[col][row].column = (byte)row;
            }
        }
        score = 0;
        combo = 0;
    }
       
    /**
     * Fill the board with random data;
     */
    public final void fillRandom()
    {
        // Covers every cell, with the first index bounded by width and the second by height,
        // matching the allocation order.
        for (int row = 0; row < width; row++)
        {
            for (int col = 0; col < height; col++)
            {
                cells[row][col].color = (byte) GameUtils.nextBounded(5);
                cells[row][col].filled = 1;
            }
        }
    }

    /**
     * Checking neighborhood of specific cell
     * 
     * @param row
     *            index of row
     * @param col
     *            index of column
     * @return true if there are same cells next to given cell, false otherwise
     */
    public final boolean hasAdjacentMatch(int row, int col)
    {
        // An empty cell never matches, even when a neighbour is also empty. Otherwise the four
        // orthogonal neighbours are compared, each only after an edge check, and the first equal
        // color returns true. Example: at (0,0) only (1,0) and (0,1) are examined.
        if (cells[row][col].color != 0x10)
        {
            byte value = cells[row][col].color;

            if (row + 1 < this.width
                    && cells[row + 1][col].color == value)
            {
                return true;
            }
            if (row - 1 >= 0
                    && cells[row - 1][col].color == value)
            {
                return true;
            }
            if (col + 1 < this.height
                    && cells[row][col + 1].color == value)
            {
                return true;
            }
            if (col - 1 >= 0
                    && cells[row][col - 1].color == value)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Is tile in board boundaries
     * 
     * @param row
     * @param column
     * @return true if row, column is in boundaries of board
     */
    public final boolean inBounds(int row, int column)
    {
        // hasAdjacentMatch indexes cells[row][col] without a bounds check, so callers can use this
        // test first.
        if (row < 0 || row >= width || column < 0 || column >= height)
        {
            return false;
        }
        return true;
    }
}
