public final class Picture {
}
