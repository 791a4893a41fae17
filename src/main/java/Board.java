public final class Board {
}
