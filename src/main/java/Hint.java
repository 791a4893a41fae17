/** Tutorial hint sequence: step reached, mode and the message shown. */
public final class Hint {
    public int step;
    public int mode;
    public int message;
}
