public final class GameScreen {
}
