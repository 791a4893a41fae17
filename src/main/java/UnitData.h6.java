public final class UnitData {
    /** Piece in play, its enabled flag, locked piece count and level (piece game). */
    public Piece piece;
    public boolean enabled;
    public int lockedCount;
    public int level;
}
