public final class Style {
}
