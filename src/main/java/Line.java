/**
 * One board row: two column bitmasks and per-column values and tiles (10 columns).
 */
public final class Line {
    public int filledColumns;
    public int extraFlags;
    public int[] values = new int[10];
    public Tile[] cells = new Tile[10];
}
