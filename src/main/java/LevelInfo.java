/** A level entry: its id and its level state. */
public final class LevelInfo {
    public int id;
    public LevelState stats;
}
