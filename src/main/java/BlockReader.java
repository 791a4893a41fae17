/**
 * One in-memory save block: its bytes, the read/write position, and whether it held data.
 */
public final class BlockReader {
    public byte[] bytes;
    public int position;
    public boolean modified;
    public boolean valid;
    public int slotCount;
    public Slot[] slots;

    public BlockReader(byte[] bytes, boolean valid) {
        this.bytes = bytes;
        this.valid = valid;
    }
}
