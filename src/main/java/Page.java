public final class Page {
}
