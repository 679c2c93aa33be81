/*
 * Holds a cursor position that moveTo updates only while enabled, clamping x and y to 0 through
 * maxX-1 and maxY-1.
 */
package common;

public final class Cursor {

	public int x = 0;

	public int y = 0;

	public int maxX = 0;

	public int maxY = 0;

	public boolean enabled = true;

	public final void moveTo(int x, int y) {
		if (enabled) {
			this.x = x;
			this.y = y;

			// With maxX 10, a requested x of 15 becomes 9.
			if (this.x >= this.maxX)
				this.x = this.maxX - 1;
			else if (this.x < 0) this.x = 0;
			if (this.y >= this.maxY)
				this.y = this.maxY - 1;
			else if (this.y < 0) this.y = 0;
		}
	}
}
