/** Entry of an item list: its element, item, store slot and style decoration. */
public final class Entry {
    public Shape[] border;
    public Shape icon;
    public byte style;
    public Entry next;
    public Element element;
    public Object item;
    public int slot;
}
