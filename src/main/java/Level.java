public final class Level {
}
