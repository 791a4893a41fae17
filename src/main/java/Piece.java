/** A falling piece: its blocks, position, flags and list links. */
public final class Piece {
    public Piece next;
    public Piece previous;
    public BlockList blocks = new BlockList();
    public int flags;
    public int status;
    public int x;
    public int y;
    public boolean refreshed;
    public UnitData owner;
}
