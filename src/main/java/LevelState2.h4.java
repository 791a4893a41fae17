public final class LevelState2 {
    public Widget buffer;
    public int locale;
    public ChunkHolder slots;
}
