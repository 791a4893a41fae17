public final class ByteArrayPool {
}
