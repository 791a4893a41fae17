public final class Holder {
}
