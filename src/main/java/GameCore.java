public final class GameCore {
}
