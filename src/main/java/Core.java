public final class Core {
}
