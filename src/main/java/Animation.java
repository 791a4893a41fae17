public final class Animation {
}
