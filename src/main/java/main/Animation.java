/*
 * Plays a sequence of frame values over time: update adds the elapsed delta and advances one frame
 * per whole frameDuration, wrapping to the start when looping or setting finished at the last
 * frame otherwise. A new animation is idle, so update does nothing until reset is called.
 */
package main;

public final class Animation {

    public int[] frames;
    private int frameTime;
    private int frameIndex;
    private int frameDuration;
    private boolean finished;
    private boolean idle;
    private boolean looping;

    public Animation(int[] frames, int frameDuration) {
        this.frames = frames;
        idle = true;
        finished = false;

        this.frameDuration = frameDuration;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final int currentFrame() {
        return frames[frameIndex];
    }

    public final void update(int delta) {
        if (!idle && !finished) {
            frameTime += delta;
            // Loops so that one large delta can skip several frames; with duration 100 and delta
            // 250 it advances two frames and carries 50 over.
            while (frameTime >= (frameDuration))
            {
                if (frameIndex < frames.length - 1) {
                    frameIndex++;
                } else if (looping) {
                    frameIndex = 0;
                } else {
                    finished = true;
                }
                frameTime -= frameDuration;
            }
        }
    }

    public final void reset() {
        idle = false;
        finished = false;
        frameIndex = 0;
    }

    public final void setLooping(boolean loop) {
        looping = loop;
    }

}
