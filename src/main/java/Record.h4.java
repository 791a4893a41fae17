public final class Record {
    // Last accepted transition and the pending kind / group last seen (canTransition).
    public int lastState;
    public int lastKind;
    public int lastGroup;
}
