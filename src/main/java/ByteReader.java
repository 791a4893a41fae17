public final class ByteReader {
}
