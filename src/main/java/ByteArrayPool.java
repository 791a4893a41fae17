/**
 * Pool passed to the animation handle builder.
 */
public final class ByteArrayPool {
}
