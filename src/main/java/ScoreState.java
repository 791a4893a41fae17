/** Score values waiting for the action state, their count and the display listener. */
public final class ScoreState {
    public boolean pending;
    public int[] values;
    public int count;
    public Listener display;
}
