public final class BitString {
}
