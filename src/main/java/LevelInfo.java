public final class LevelInfo {
}
