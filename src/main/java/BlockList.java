public final class BlockList {
}
