/** Preview queue of coming pieces (kind 2 is a ring buffer). */
public final class FrameQueue {
    public byte state;
    public byte kind;
    public Frame[] buffer;
    public int head;
    public int capacity;
}
