public final class Voice
{
    /** Per-row flags and values handed to the record screens (loadPresence, loadScores). */
    public boolean[] present;
    public int[] values;
}
