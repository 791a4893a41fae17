/**
 * A millisecond interval (default 60), an elapsed count, and the target Frame.
 */
public final class FrameTimer
{
    public int intervalMs = 60;
    public int elapsed;
    public Frame target;

    /** Bits 0-13 hold users (0 = releasable), bit 14 marks a tick-tagged timer, bits 16-31 the tag. */
    public int flags;
}
