public final class Stage {
}
