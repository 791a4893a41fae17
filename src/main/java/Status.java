/** Six effect flags, five key flags and twelve marks. */
public final class Status {
    public boolean[] effects = new boolean[6];
    public boolean[] keys = new boolean[5];
    public boolean[] marks = new boolean[12];
}
