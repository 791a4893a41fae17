/** The display stage: current screen, the focus scroller, the overlay stage and the viewport. */
public final class Stage {
    public byte kind;
    public GameScreen screen;
    public Button focus;
    public Stage overlay;
    public short[] viewport = new short[4];

    public Stage(int kind) {
        this.kind = (byte) kind;
    }
}
