public final class Record {
    // Id, state and index of the kind-0 unit's action record.
    public int id;
    public byte state;
    public int index;
}
