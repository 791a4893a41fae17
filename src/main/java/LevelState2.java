public final class LevelState2 {
}
