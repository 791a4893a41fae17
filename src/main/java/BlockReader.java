public final class BlockReader {
}
