package scroll;

/**
 * The ramp of an auto-scroll: the scroll speed grows from 0 to 1 over rampUp ms from startTime, and
 * after stopTime falls back to 0 over rampDown ms. deltaTime is the time of the last scroll step.
 */
public final class ScrollAnimator {
    public int rampUp = 500;
    public int rampDown = 500;
    public long startTime = Long.MIN_VALUE;
    public long stopTime = -1;
    public long deltaTime;
    public float stopValue;
    public float velocityY;

    /** The ramp value (0..1) at the time. */
    public float getValueAt(long time) {
        if (time < startTime) {
            return 0f;
        }
        if (stopTime < 0 || time < stopTime) {
            return Math.min(1f, Math.max(0f, (time - startTime) / (float) rampUp)) * 0.5f;
        }
        float down = Math.min(1f, Math.max(0f, (time - stopTime) / (float) rampDown));
        return (1 - stopValue) + stopValue * down;
    }
}
