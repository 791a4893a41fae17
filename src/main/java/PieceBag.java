/** A shuffled bag of the seven piece kinds. */
public final class PieceBag {
    public byte[] kinds = { 0, 1, 2, 3, 4, 5, 6 };
    public int index;
}
