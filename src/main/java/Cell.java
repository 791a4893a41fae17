/**
 * Cell of a piece (row, column, type, index, next in the piece's chain) or of a layout grid
 * (x, y, width, height, kind and the shape drawn for it). Base of Entity.
 */
public class Cell {
    public int row;
    public int column;
    public int type;
    public int index;
    public Cell next;
    public short x;
    public short y;
    public short width;
    public short height;
    public byte kind;
    public Shape shape;
}
