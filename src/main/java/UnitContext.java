/**
 * The child widgets of a unit's screen, by index (the layout values; child 3 of a kind-1 unit is its text list).
 */
public final class UnitContext {
    public Object[] children;
}
