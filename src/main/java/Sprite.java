public final class Sprite {
}
