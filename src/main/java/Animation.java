import java.util.Vector;

/** Keyframed animation; kind 1 is a play list whose frames are the running animations. */
public final class Animation {
    public byte kind;
    public int frame;
    public boolean loop;
    public int timing;
    public Vector frames = new Vector();
    public boolean done;

    public Animation(int kind) {
        this.kind = (byte) kind;
    }
}
