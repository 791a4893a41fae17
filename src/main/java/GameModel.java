public final class GameModel {
}
