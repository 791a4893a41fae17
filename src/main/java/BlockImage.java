public final class BlockImage {
}
