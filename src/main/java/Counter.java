/**
 * Resource reference table: entries[slot] holds a count word (bits 0-15 count, 16-23 tag) and
 * timers[slot] the FrameTimer of that resource; slot = id & 0x7FFF.
 */
public final class Counter {
    public int[] entries = new int[60];
    public FrameTimer[] timers = new FrameTimer[60];
    public boolean locked;
}
