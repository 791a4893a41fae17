/**
 * Pairs a loaded Frame resource with an id and a code.
 */
public final class ResourceHandle {
    public Frame resource;
    public int id;
    public int code;
}
