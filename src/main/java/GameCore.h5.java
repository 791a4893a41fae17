public final class GameCore {
    /** True when (x, y) lies inside the widget's absolute rectangle. */
    public static boolean hitTest(short x, short y, Widget w) {
        int left = computeOrigin(w);
        int top = GameUtil.computeExtent(w);
        return x >= left && y >= top && x < left + w.width && y < top + w.height;
    }

    /** Focus moved from previous to current (depthDelta levels deeper): both are redrawn. */
    public static void switchFocus(Widget previous, Widget current, int depthDelta) {
        if (previous != null && previous != current)
            GameUtil.invalidate(previous);
        if (current != null)
            GameUtil.invalidate(current);
    }

    /** Sets position and size, redrawing the old and the new bounds. */
    public static void setBounds(short x, short y, short width, short height, Widget w) {
        GameUtil.invalidate(w);
        w.posX = x;
        w.posY = y;
        w.width = width;
        w.height = height;
        w.onHide();
        GameUtil.invalidate(w);
    }

    public static void setHoverable(boolean hoverable, Widget w) {
        w.hoverable = hoverable;
        GameUtil.invalidate(w);
    }

    /** history[0], plus the stored offset history[4] when pitch is set. */
    public static int readFlags(Resampler sampler) {
        int[] h = sampler.history;
        return sampler.pitch != 0 ? h[0] + h[4] : h[0];
    }

    /** The current menu (GameCore.menu, see openMenu), made on first use. */
    public static Menu menu() {
        if (menu == null)
            menu = new Menu();
        return menu;
    }
}
