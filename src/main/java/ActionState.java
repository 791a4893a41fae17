/**
 * Key-repeat state of a unit (key, countdown, owner data) and the runtime's action mode and
 * pending action id.
 */
public final class ActionState {
    public int key;
    public int countdown;
    public UnitData owner;
    public int mode;
    public int pending;

    public ActionState() {
    }

    public ActionState(UnitData owner) {
        this.owner = owner;
    }
}
