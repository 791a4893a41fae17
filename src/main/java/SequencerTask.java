public final class SequencerTask {
}
