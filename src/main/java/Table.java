/** Rows of three ints. */
public final class Table {
    public int[] values;
}
