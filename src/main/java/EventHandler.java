/**
 * Default handler: onEvent always returns false and onResize does nothing.
 */
public class EventHandler {
    public boolean onEvent(Widget widget, int eventId, int value) {
        return false;
    }

    public void onResize(int width, int height) {
    }
}
