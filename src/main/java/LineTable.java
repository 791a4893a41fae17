/** Growable int table of 3 ints per line: start, end, width. */
public final class LineTable {
    public int[] data;
    public int size;
    public int growth;

    public LineTable(int capacity, int growth) {
        this.data = new int[capacity];
        this.growth = growth;
        this.size = 0;
    }
}
