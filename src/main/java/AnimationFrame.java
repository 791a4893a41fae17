public final class AnimationFrame {
}
