public final class Cursor
{
    /** Bit 1: the menu counter groups are held; bit 2: the game group is held. */
    public int flags;
}
