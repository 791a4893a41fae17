public final class Record {
    // Bits of the ten columns this progress record covers.
    public short mask;
}
