public final class PlaybackState {
}
