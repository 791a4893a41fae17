public final class Part {
}
