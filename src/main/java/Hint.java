public final class Hint {
}
