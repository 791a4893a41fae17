public final class Overlay {
}
