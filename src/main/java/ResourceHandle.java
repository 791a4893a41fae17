public final class ResourceHandle {
    public Frame resource;
    public int id;
}
