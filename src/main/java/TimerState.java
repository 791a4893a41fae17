/**
 * A countdown/elapsed clock shown in a label. owner supplies the deadlines.
 */
public final class TimerState {
    public int kind;
    public UnitData owner;
    public SpriteLayer label;
    public Widget widget;
    public int elapsed;
    public int displayedTime = -1;

    public TimerState(int kind) {
        this.kind = kind;
    }

    /**
     * Adds delta to the clock; the kind-3 clock refreshes its label when the shown second changes,
     * the kind-0 timer the data's HUD counter (the score).
     */
    public final void update(int mode, int delta) {
        elapsed += delta;
        if (kind == 0 && owner != null && owner.counter != null) {
            GameUtil.updateCounter(owner.counter);
        }
        if (kind == 3 && owner != null && label != null && elapsed / 1000 * 1000 != displayedTime) {
            GameUtil.showTime(elapsed, this);
        }
    }
}
