/** Saved progress records; Profile.progress. */
public final class Progress {
    public Record[] records;
}
