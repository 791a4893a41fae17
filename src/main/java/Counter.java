public final class Counter {
}
