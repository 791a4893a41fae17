/**
 * A Queue subtype that adds no members of its own.
 */
public final class BufferKit extends Queue {
}
