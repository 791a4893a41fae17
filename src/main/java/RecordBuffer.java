/** Record-store buffer: header, data with position/limit/size, record key and validity. */
public final class RecordBuffer {
    public byte[] header;
    public byte mode;
    public int size;
    public BitString key;
    public int length;
    public byte[] data;
    public int limit;
    public int position;
    public boolean valid;
}
