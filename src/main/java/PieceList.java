public final class PieceList {
}
