public final class Listener2 {
}
