/*
 * Loads one image from the resources and draws it whole or as one of several rectangular frames,
 * optionally rotated or flipped through the Nokia DirectGraphics API. Frames are stored with
 * defineFrame into an array sized once by the constructor. renderFrame saves the caller's clip,
 * lets drawFrameAligned work out where the whole image must be drawn so that the chosen frame
 * lands at the target point under the current transform, then restores the clip. A rotation of -1
 * means a plain Graphics.drawImage.
 */
package common;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {

	public static final int[] orientOrderA = { 0, 2, 1, 3 };
	public static final int[] orientOrderB = { 0, 5, 3, 4 };

	/**
	 * Size of the frames array; zero or less leaves frames null, and getFrameHeight then reports
	 * the whole image height.
	 */
	private int frameCount = 0;

	public FrameData[] frames;

	public Image image;

	/**
	 * Index of the frame drawn last by renderFrame, read by getFrameHeight.
	 */
	private int currentFrame = 0;

	/**
	 * DirectGraphics transform value derived from transformMode by updateRotation, or -1 for no
	 * transform.
	 */
	private int rotation;

	protected int transformMode;

	private DirectGraphics directGraphics;

	/**
	 * A failed image load is swallowed and leaves image null; getImageWidth and getImageHeight
	 * then return 0.
	 */
	private AnimatedSprite(final String imgName) {
		Image image = null;
		try {
			image = Image.createImage("/" + imgName);
		} catch (Throwable e) {
		}
		this.image = image;
		this.rotation = -1;
	}

	public AnimatedSprite(String imgName, int frameCount) {
		this(imgName);
		this.frameCount = frameCount;

		if (this.frameCount > 0)
			frames = new FrameData[this.frameCount];
		else
			frames = null;

	}

	public final FrameData getFrame(int index) {
		return frames[index];
	}

	public final int getFrameHeight() {
		return frames == null ? this.image.getHeight() : frames[currentFrame].height;
	}

	public final int getImageWidth() {
		if (this.image != null) return this.image.getWidth();
		return 0;
	}

	public final int getImageHeight() {
		if (this.image != null) return this.image.getHeight();
		return 0;
	}

	public final void defineFrame(int left, int top, int width, int height, int offsetX, int offsetY, int index) {
		frames[index] = new FrameData(left, top, width, height, offsetX, offsetY);
	}

	public final void draw(Graphics graphics) {
		this.drawAt(graphics, 0, 0);
	}

	public final void drawAt(Graphics graphics, int x, int y) {
		this.drawRotated(graphics, x, y);
	}

	/**
	 * The rotation is recomputed from transformMode on every draw, so a direct change to the
	 * protected field also takes effect.
	 */
	public final void drawRotated(Graphics graphics, int x, int y) {
		updateRotation();
		if (this.rotation != -1) {
			this.directGraphics = DirectUtils.getDirectGraphics(graphics);
			this.directGraphics.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT, rotation);
		} else {
			graphics.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Identity mapping; drawFrameAligned passes every index through it before indexing frames.
	 */
	public final int toFrameIndex(int index) {
		return index;
	}

	public final void drawFrameClip(Graphics graphics, int x, int y, int frame, boolean setClip) {
		renderFrame(graphics, x, y, frame, setClip, false);
	}

	/**
	 * Shifts the target by the frame offset, optionally clips to the frame size, and draws the
	 * whole image moved so the frame rectangle falls on the clip. Normal example: frame left 16,
	 * top 0, size 16x16, no offset, target (50,20) gives the image at (34,20), so image columns
	 * 16..31 land on 50..65. The centered flag is not read.
	 */
	public final int drawFrameAligned(Graphics graphics, int x, int y, int frameIndex, boolean setClip, boolean centered) {
		frameIndex = this.toFrameIndex(frameIndex);
		FrameData frame = this.frames[frameIndex];
		x -= frame.offsetX;
		y -= frame.offsetY;

		if (setClip) graphics.setClip(x, y, this.frames[frameIndex].width, this.frames[frameIndex].height);
		int left = 0;
		int top = y - frame.top;

		// Under a transform the frame's corner moves inside the transformed image. Horizontal flip
		// example with image width 64 and the frame above: left = 50 - (64 - 16 - 16) = 18;
		// flipped columns 32..47 hold the frame and land on 50..65.
		if (this.transformMode == 4) // flipH
			left = x - (this.image.getWidth() - frame.left - frame.width);
		else if (this.transformMode == 3) // rot90
		{
			left = x - frame.top;
			top = y - (this.image.getWidth() - frame.left - frame.width);
		} else if (this.transformMode == 5) // rot90flipH
		{
			left = x - (this.image.getHeight() - frame.top - frame.height);
			top = y - (this.image.getWidth() - frame.left - frame.width);
		} else if (this.transformMode == 1) // rot180
		{
			left = x - (this.image.getWidth() - frame.left - frame.width);
			top = y - (this.image.getHeight() - frame.top - frame.height);
		} else if (this.transformMode == 2) // rot270
		{
			left = x - (this.image.getHeight() - frame.top - frame.height);
			top = y - frame.left;
		} else // normal
			left = x - frame.left;

		this.drawRotated(graphics, left, top);

		return frameIndex;
	}

	/**
	 * The clip is restored after drawing, so a setClip request never leaks into the caller's later
	 * drawing.
	 */
	public final void renderFrame(Graphics graphics, int x, int y, int frameIndex, boolean setClip, boolean centered) {
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipW = graphics.getClipWidth();
		final int clipH = graphics.getClipHeight();
		this.currentFrame = this.drawFrameAligned(graphics, x, y, frameIndex, setClip, centered);
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Modes outside 0..5 leave the previous rotation in place.
	 */
	private final void updateRotation() {
		switch (transformMode) {
		case 0:
			rotation = -1;
			break;
		case 1:
			rotation = DirectGraphics.ROTATE_180;
			break;
		case 2:
			rotation = DirectGraphics.ROTATE_270;
			break;
		case 3:
			rotation = DirectGraphics.ROTATE_90;
			break;
		case 4:
			rotation = DirectGraphics.FLIP_HORIZONTAL;
			break;
		case 5:
			rotation = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
			break;
		}
	}

	public final void setTransform(int transformMode) {
		this.transformMode = transformMode;
		updateRotation();
	}

	public static final class FrameData {

		int left;

		int top;

		int width;

		public int height;

		int offsetX;

		int offsetY;

		/**
		 * Left, top, width and height locate the frame inside the untransformed image; offsetX and
		 * offsetY are subtracted from the draw point.
		 */
		FrameData(int left, int top, int width, int height, int offsetX, int offsetY) {
			this.left = left;
			this.top = top;
			this.width = width;
			this.height = height;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
		}

	}
}
