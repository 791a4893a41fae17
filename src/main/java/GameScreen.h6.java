public final class GameScreen extends WidgetGroup {
    /** Set once the screen has told its popup it closed (notifyClosed). */
    public boolean closed;
}
