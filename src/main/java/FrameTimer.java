/**
 * A millisecond interval (default 60), an elapsed count, and the target Frame.
 */
public final class FrameTimer
{
    public int intervalMs = 60;
    public int elapsed;
    public Frame target;
}
