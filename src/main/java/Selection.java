/**
 * A resource handle paired with an int of flags.
 */
public final class Selection {
    public ResourceHandle handle;
    public int flags;
}
