public final class PieceBag {
}
