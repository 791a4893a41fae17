public final class Selection {
}
