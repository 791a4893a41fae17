/**
 * The loader's timer and, once bound, the frame it loaded.
 */
public final class LoaderState {
    public FrameTimer timer;
    public Frame frame;
}
