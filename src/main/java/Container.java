/** Group holding a header, an item array and layout cells. */
public final class Container extends WidgetGroup {
    public Component header;
    public int count;
    public Element[] items;
    public Cell[] cells;
}
