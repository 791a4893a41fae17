public final class Record {
    // Animation frame last seen by updateRecord (-1: none yet).
    public int lastFrame = -1;
}
