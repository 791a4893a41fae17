public final class Head {
}
