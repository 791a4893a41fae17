public final class Scene {
    public Object[] items = new Object[16];
}
