public final class ScrollBar {
}
