/** Raw byte block of a pack (type 33): count * 3 + 4 bytes. */
public final class ArrayHolder {
    public byte[] data;
}
