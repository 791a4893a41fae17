public final class DataRecord {
    public Entity entity;
    public Object data;
}
