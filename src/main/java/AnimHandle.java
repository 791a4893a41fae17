/**
 * An animation read from frame data, with the offset read after it.
 */
public final class AnimHandle {
    public Anim anim;
    public int offset;
}
