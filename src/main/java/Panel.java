public final class Panel {
}
