public final class Target {
}
