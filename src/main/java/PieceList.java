/**
 * Holds the first piece of a list in its head field.
 */
public final class PieceList {
    public Piece head;
}
