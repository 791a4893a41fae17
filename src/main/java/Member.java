/**
 * Holds only one byte of flags and has no behaviour.
 */
public final class Member {
    public byte flags;
}
