public final class TrackState {
}
