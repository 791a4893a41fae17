/** A timed step towards params[4..7], reported to listener. */
public final class Tween {
    public int[] params = new int[8];
    public Listener listener;
    public int duration;
    public int elapsed;
    public int step;
}
