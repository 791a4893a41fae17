public final class GameView {
}
