public final class Entry {
    // Resource timers of the entry's five slots, filled from the start (countFilled).
    public FrameTimer[] slots = new FrameTimer[5];
}
