public final class StringResult {
}
