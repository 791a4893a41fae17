public final class AnimHandle {
}
