/** Tick listener that drives a BeepSequencer with the elapsed time. */
public final class SequencerTask extends Listener {
    public BeepSequencer sequencer;

    public void onEvent(int id, int elapsed) {
        sequencer.onResize(id, elapsed);
    }
}
