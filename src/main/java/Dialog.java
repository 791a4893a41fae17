public final class Dialog {
}
