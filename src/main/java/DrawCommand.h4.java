public final class DrawCommand extends Button {
    // Text panel: the widget it is laid out in, its scroll, left edge and content height.
    public Widget owner;
    public short scroll;
    public short left;
    public short contentHeight;
    public Object source;
    public Object cache;
    public Object buffer;
    public Object lines;
}
