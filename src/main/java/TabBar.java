public final class TabBar {
}
