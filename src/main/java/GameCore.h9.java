public final class GameCore {
    // Parent and child link of each node index (-1 ends a chain); walked by reachesAncestor/Descendant.
    public static byte[] parentLinks;
    public static byte[] childLinks;

    /** Puts the tile into its column of the board row: value, tile and the column bit. */
    public static void applyLine(int value, Tile tile, Line line) {
        line.values[tile.x] = value;
        line.cells[tile.x] = tile;
        line.flags |= 1 << tile.x;
    }

    /** The page the view showed last (the cached effect). */
    public static short lookupEffect(Bitmap view) {
        return (short) view.shown;
    }

    /** Records a status in the bank and hands it to the window as its command code. */
    public static void postStatus(int status, Owner bank, Entry window) {
        bank.value = status;
        if (window != null)
            window.code = status;
    }

    /** Sum of the scores of the pieces worn (null slots count 0). */
    public static int scoreOf(PieceState[] gear) {
        int sum = 0;
        if (gear != null) {
            for (int i = 0; i < gear.length; i++) {
                if (gear[i] != null)
                    sum += gear[i].score;
            }
        }
        return sum;
    }

    /**
     * Empties a container widget: every child is unlinked; notify sends the widget the flag event
     * -128 with value, redraw repaints it.
     */
    public static void clear(Widget w, int value, boolean redraw, boolean notify) {
        if (w instanceof Button) {
            Button b = (Button) w;
            while (b.firstChild != null)
                GameUtil.unlinkNode(b.firstChild, b);
        }
        if (notify)
            GameUtil.dispatchEvent(w, -128, value, w);
        if (redraw)
            GameUtil.invalidate(w);
    }

    /** Adds a to the piece's score. */
    public static void add(byte a, PieceState piece) {
        piece.score += a;
    }

    /** Re-applies the menu choice carried in the button state: its item becomes the settings' item. */
    public static void applyConfig(ButtonState config) {
        settings().item = config.item;
    }

    /** Plays sound effect id while sound is on (a missing node plays nothing). */
    public static void playSound(int id, MediaPlayerNode[] sounds) {
        if (GameUtil.isSoundEnabled() && sounds != null && id < sounds.length && sounds[id] != null)
            GameUtil.updatePlayer(sounds[id]);
    }

    /** Folds the run in progress into the statistics (none when no run is recorded). */
    public static void markProgress(RunState run) {
        if (run != null)
            GameUtil.updateStats(run);
    }

    /** The content widget of the view, measured against the view by computeOffset. */
    public static WidgetGroup rawDelta(Bitmap view) {
        return (WidgetGroup) view.widget;
    }

    /** Tick limit of the view's unit (its mode limit). */
    public static short maxTicks(Bitmap view) {
        return (short) view.unit.limit;
    }
}
