public final class FrameQueue {
}
