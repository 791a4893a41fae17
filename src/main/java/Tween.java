public final class Tween {
}
