import java.util.Vector;

/**
 * Listener group: ticks and events reach every child listener in order. mode 1 groups are the
 * looping kind (readAnimLoop); flags bit 1 lets refreshChildren recurse into a child group.
 */
public final class Anim extends Listener {
    public byte mode;
    public byte flags;
    public Vector children;
    public boolean dirty;
    public int frame;
    public int scale;
    public int phase;

    public Anim(int mode) {
        this.mode = (byte) mode;
        GameUtil.initList(this);
    }

    /** A group is itself a listener: it passes the event on to its children. */
    public void onEvent(int id, int param) {
        GameUtil.broadcastEvent(id, param, this);
    }
}
