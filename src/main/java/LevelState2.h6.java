public final class LevelState2 {
    /** Shared layout layers; slot 0 is laid out from frame 1114146. */
    public ObjectPool layers = new ObjectPool(0);
}
