/**
 * Head of a piece's block chain; createPiece links four blocks from it.
 */
public final class BlockList {
    public Block head;
}
