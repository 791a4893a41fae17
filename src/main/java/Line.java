public final class Line {
}
