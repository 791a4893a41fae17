/**
 * Well of 40 lines (line 39 at the bottom); first is the topmost occupied line, 40 when empty.
 */
public final class Well {
    public Line[] lines;
    public int first;
    public Button front;
    public Button back;
    public ChunkHolder ownSlots;
    public ChunkHolder sharedSlots;

    public Well() {
        lines = new Line[40];
        for (int i = 0; i < 40; i++)
            lines[i] = new Line();
        first = 40;
    }
}
