/** Three option check marks. */
public final class Options {
    public boolean[] checked = new boolean[3];
}
