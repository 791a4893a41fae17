/** One tile of a piece, with its image, link and view. */
public final class Block {
    public Block next;
    public Block previous;
    public int kind;
    public byte state;
    public int x;
    public int y;
    public BlockImage image;
    public Listener link;
    public Widget view;
}
