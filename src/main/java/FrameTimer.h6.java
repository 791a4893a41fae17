public final class FrameTimer
{
    /** Bits 0-13 hold users (0 = releasable), bit 14 marks a tick-tagged timer, bits 16-31 the tag. */
    public int flags;
}
