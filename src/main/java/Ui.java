/**
 * Screen-binding helpers of GameUtil.executeOpcode.
 */
public final class Ui {
    public static SpriteLayer getSpriteAt(Frame f, int position) {
        return (SpriteLayer) GameUtil.getAt(position, f);
    }

    public static ImageBuffer getImageAt(Frame f, int position) {
        return (ImageBuffer) GameUtil.getAt(position, f);
    }

    /** Highlights row of the view's list (as Up/Down do); the other rows stay shown. */
    public static void setSelection(Bitmap view, int row) {
        GameUtil.selectItem(row, true, view);
    }

    /** The run the result screen shows (the last one folded by updateStats). */
    public static RunState currentRun() {
        return GameCore.app.runtime.state.run;
    }

    /** records[index] of the statistics table into the label in slot `slot`. */
    public static void showStat(int slot, byte index, Game g) {
        GameCore.setText(Core.formatNumber(GameUtil.getValue(index, GameCore.app.runtime.state.records), numberFormat(index)),
                getSpriteAt(g.node.target, slot));
    }

    /** Format of records[index]: 18 is a rate x100 (two decimals), 16 a play time in ms. */
    public static byte numberFormat(byte index) {
        return index == 18 ? (byte) 7 : index == 16 ? (byte) 2 : (byte) 0;
    }

    /** Stat index of a run's block into the label in slot `slot`; 19 is a duration in ms. */
    public static void showStatValue(AnimationState block, byte index, int slot, Game g) {
        byte format = index == 19 ? (byte) 2 : (byte) 0;
        GameCore.setText(Core.formatNumber(GameUtil.getValue(index, block), format), getSpriteAt(g.node.target, slot));
    }

    /** Binds the default slots (button 1, list 2, view 3, layer 4) of screens read field by field. */
    public static void prepareScreen(Game g) {
        // A screen with no pack (assignText's 16) has no slots to bind.
        if (g.node == null)
            return;
        Frame frame = g.node.target;
        g.button = GameUtil.getNodeAt(frame, 1);
        g.bitmap = GameUtil.getEffectAt(frame, 2);
        g.currentBitmap = GameUtil.getEffectAt(frame, 3);
        g.posLayer = GameUtil.getNodeAt(frame, 4);
    }

    public static void setVisible(boolean visible, Widget w) {
        w.enabled = visible;
        GameUtil.invalidate(w);
    }

    /** Lays the view's pages out again after a change of count. */
    public static void relayout(Bitmap view) {
        if (view.current >= view.count)
            view.current = view.count - 1;
        GameUtil.invalidate(view);
    }

    /** The grade/unlock value of row i of voice 1 (its sample byte). */
    public static int slotValue(int i, Voice voice) {
        return voice.sample[i];
    }

    /** Puts text into the first text label of the view's current page. */
    public static void setContent(Bitmap view, BitString text) {
        for (Widget w = view.firstChild; w != null; w = w.parent) {
            if (w instanceof SpriteLayer) {
                GameCore.setText(text, (SpriteLayer) w);
                return;
            }
        }
    }
}
