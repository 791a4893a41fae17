public final class Block {
}
