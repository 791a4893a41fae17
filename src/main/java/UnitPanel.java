/**
 * One of the five info panels of a unit's screen: the data it shows (owner) and its view widget.
 */
public final class UnitPanel {
    public UnitData owner;
    public Button view = new Button();
    // Index of the entry the panel shows, and whether it may be redrawn (cleared while redrawing).
    public int index;
    public boolean active;
}
