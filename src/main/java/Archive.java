/**
 * A count and an array of byte arrays held as its entries.
 */
public final class Archive {
    public int count;
    public byte[][] entries;
}
