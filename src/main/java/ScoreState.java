public final class ScoreState {
}
