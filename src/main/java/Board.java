/**
 * The runtime's shared board: prepare gives it 40 row slots, and clearBoard zeroes their masks.
 */
public final class Board {
    public PieceList activePieces = new PieceList();
    public PieceList heldPieces = new PieceList();
    public Slot[] slots;
}
