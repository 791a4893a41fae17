/** A level's item slots and the pending/active list groups. */
public final class ItemStore {
    public Object[] slots;
    public ListGroup pending;
    public ListGroup active;
}
