/** A scrolling list: rows in a viewport, a selection and scroll arrows. */
public final class ListView extends Button {
    public byte mode;
    public int count;
    public int selection;
    public int flags;
    public Object[] rows;
    public Widget viewport;
    public Widget background;
    public Element upArrow;
    public Element downArrow;
}
