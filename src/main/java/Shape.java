public final class Shape {
}
