public final class Element {
}
