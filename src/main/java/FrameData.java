public final class FrameData {
}
