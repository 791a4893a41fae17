/**
 * Owner link of a Slot: the unit data the slot belongs to.
 */
public final class Head {
    public UnitData unit;
}
