import java.util.Vector;

/**
 * A widget holding queued events (int[2]: code, value) until they are processed; its ticks go to
 * its owner's update.
 */
public class Queue extends Button {
    public EventHandler owner;
    public Vector items = new Vector();

    public void update(int n, int delta) {
        if (owner != null) {
            owner.update(n, delta);
        }
    }

    public void reset() {
        items.removeAllElements();
    }
}
