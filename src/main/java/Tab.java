/**
 * One tab: the animation it plays and the frame it starts from.
 */
public final class Tab {
    public Animation animation;
    public int startFrame;
}
