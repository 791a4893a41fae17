/**
 * A paged view: its children are the pages (widgets/items, count of them), one of which is current.
 */
public final class Bitmap extends Button {
    public byte mode;
    public int current = -1;
    public int shown = -1;
    public int count;
    public Widget[] widgets;
    public Object[] items;
    public int state;
    public boolean cached;
    public boolean horizontal;
    public UnitData unit;
    public Widget content;
    public Widget viewport;
    public Widget background;

    public Bitmap(int kind) {
        mode = (byte) kind;
    }

    /** Reads the container, then takes its children as the pages, in order. */
    public void read(Frame f) {
        super.read(f);
        count = GameUtil.countChildren(this);
        widgets = new Widget[count];
        int i = 0;
        for (Widget w = firstChild; w != null; w = w.parent)
            widgets[i++] = w;
        items = widgets;
        // Mode 1 (type 96) is a scrolled view: its first child is the content it moves, within itself.
        if (mode == 1) {
            content = firstChild;
            viewport = this;
        }
    }
}
