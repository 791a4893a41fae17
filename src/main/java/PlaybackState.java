/**
 * Playback fields: a linked frame timer, an active flag, a step, an offset and two indices.
 */
public final class PlaybackState {
    public FrameTimer link;
    public boolean active;
    public int step;
    public int offset;
    public int savedIndex;
    public int currentIndex;
}
