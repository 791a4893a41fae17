/**
 * A list item that plays a looping strip and stands for an input code (the command it sends when
 * confirmed). Read from packs like any Button, followed by its input code.
 */
public final class ImageLoader extends Button {
    public int inputCode;
    public boolean playing;
    public boolean attached;
    // Scroll position of the strip; a (re)start begins 350 units before the visible start.
    public int offset;

    /** Reads the item's container, then the input code it sends (a short). */
    public void read(Frame frame) {
        super.read(frame);
        inputCode = GameCore.readShort(frame);
    }

    /** Brings the item's drawing up to date after its page was reloaded. */
    public void update() {
        refresh();
    }

    /** Starts the strip again from its lead-in position and repaints. */
    public void restart() {
        offset = -350;
        refresh();
    }
}
