import java.io.InputStream;

/**
 * Stream reader over a resource of the jar stored as numbered parts basePath + "0", basePath +
 * "1", ... Every part but the last holds partSize bytes (see loadResource); position counts the
 * bytes read in the current part, limit is its size and block its number.
 */
public final class ByteReader {
    public BitString basePath;
    public InputStream stream;
    public byte[] buffer;
    public int buffered;
    public int position;
    public int limit;
    public int block;
    public int partSize;
    public int totalSize;
    public int chunkSize;
    public int readCount;

    /** Not yet open: the first read opens part 0. */
    public ByteReader(BitString basePath, int partSize, int totalSize) {
        this.basePath = basePath;
        this.partSize = partSize;
        this.totalSize = totalSize;
        this.buffer = new byte[8];
        this.block = -1;
        this.position = 0;
        this.limit = 0;
    }
}
