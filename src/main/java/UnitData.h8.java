public final class UnitData {
    // Countdown timers shown for the data (released with it), and its sound node.
    public TimerState[] effects;
    public MediaPlayerNode sound;
    // Piece aimed at and how (low bits: target mode 4 or 5).
    public Slot target;
    public byte targetInfo;
    // Deadlines [0] countdown end and [1] survival end (ms, 0 = none); alarm shows when one runs out.
    public int[] deadlines = new int[2];
    public boolean alarm;
    public boolean defaultAlarm;
}
