/** A fixed-size bit buffer written one bit at a time. */
public final class BitBuffer {
    public byte[] data;
    public int position;

    public BitBuffer(int size) {
        data = new byte[size];
    }
}
