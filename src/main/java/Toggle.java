public final class Toggle {
}
