public final class LinkNode {
}
