public final class DataBuffer {
}
