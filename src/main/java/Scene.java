/** The playfield scene: its items, read from packs, and the chain of its tile slots. */
public final class Scene {
    public Object[] items = new Object[16];
    public ChunkHolder nodes = new ChunkHolder();
}
