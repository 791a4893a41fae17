/** Raw data block of a pack: variant 0, 1 or 2, then an int length and that many bytes. */
public final class DataBuffer {
    public byte variant;
    public byte[] data;

    public DataBuffer(int variant) {
        this.variant = (byte) variant;
    }
}
