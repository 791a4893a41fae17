/**
 * Node of an item-list chain that ListGroup.first starts and next continues.
 */
public final class ItemList {
    public Entry entries;
    public ItemList next;
    public byte state;
}
