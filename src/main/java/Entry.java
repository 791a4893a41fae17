/** Entry of an item list: its element, item, store slot and style decoration. */
public final class Entry {
    public Shape[] border;
    public Shape icon;
    public byte style;
    public Entry next;
    public Element element;
    public Object item;
    public int slot;

    // Command code of a list entry (handleInput re-dispatches it as a key).
    public int code;
    // The nine frame buttons of a unit's window.
    public Button[] buttons;

    public Entry() {
    }

    public Entry(Button[] buttons) {
        this.buttons = buttons;
    }

    // Resource timers of the entry's five slots, filled from the start (countFilled).
    public FrameTimer[] slots = new FrameTimer[5];
}
