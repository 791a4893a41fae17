public final class BitBuffer {
}
