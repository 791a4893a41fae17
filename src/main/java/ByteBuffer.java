public class ByteBuffer {
}
