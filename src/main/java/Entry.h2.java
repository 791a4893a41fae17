public final class Entry {
    // Command code of a list entry (GameUtil.4 re-dispatches it as a key).
    public int code;
    // The nine frame buttons of a unit's window.
    public Button[] buttons;

    public Entry() {
    }

    public Entry(Button[] buttons) {
        this.buttons = buttons;
    }
}
