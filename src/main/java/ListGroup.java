/** Chain of item lists waiting for layout. */
public final class ListGroup {
    public ItemList first;
}
