/**
 * Default handler: onEvent always returns false and onResize does nothing.
 */
public class EventHandler {
    public boolean onEvent(Widget widget, int eventId, int value) {
        return false;
    }

    public void onResize(int width, int height) {
    }

    /** Per-tick hook (time, elapsed) reached through a Queue the handler owns. */
    public void update(int mode, int delta) {
    }
}
