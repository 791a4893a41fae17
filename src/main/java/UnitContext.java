/**
 * The child widgets of a unit's screen, by index (child 3 of a kind-1 unit is its drop panel).
 */
public final class UnitContext {
    public Object[] children;
}
