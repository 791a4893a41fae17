public final class Tab {
}
