/**
 * Pairs an entity and an int with the save block fillRecord stores.
 */
public final class DataRecord {
    public Entity entity;
    public int data;
    public BlockReader block;
}
