/**
 * Pairs an entity with an int value.
 */
public final class Target {
    public Entity entity;
    public int value;
}
