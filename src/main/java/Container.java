public final class Container {
}
