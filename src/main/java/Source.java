public final class Source {
}
