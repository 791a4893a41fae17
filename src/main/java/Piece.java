public final class Piece {
}
