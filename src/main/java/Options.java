public final class Options {
}
