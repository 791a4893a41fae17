/*
 * A group whose members are kept in a Vector, with an int limit.
 */
import java.util.Vector;

public final class EntityGroup {
    public Vector members = new Vector();
    public int limit;
}
