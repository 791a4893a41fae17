public final class GameCore {
    /** The unit that is up in the screen switcher (the one commands act on), or null. */
    public static Unit findUnit(ActionProcessor actions) {
        return actions.finished;
    }

    /** Starts closing the unit that is up: it becomes current and onResize tears it down. */
    public static void closeShown(ActionProcessor actions) {
        if (actions.finished != null) {
            actions.current = actions.finished;
            actions.finished = null;
        }
    }

    /** Asks the screen switcher for the unit: pending at once when nothing is up or coming up, else target. */
    public static void processEntry(Unit unit, Entry entry) {
        if (unit == null) {
            return;
        }
        ActionProcessor actions = app.runtime.state.actions;
        if (actions.current == null && actions.pending == null) {
            actions.pending = unit;
        } else {
            actions.target = unit;
        }
    }

    /** Makes the unit the next one the switcher brings up, replacing an earlier request. */
    public static void bindUnit(Unit unit, ActionProcessor actions) {
        actions.target = unit;
    }

    /** Applies an entry's code to the unit as its choice. */
    public static void applyEntry(Unit unit, int code) {
        if (unit != null) {
            unit.choice = code;
        }
    }

    /** Starts the sequencer on a track, or stops it and detaches its timer. */
    public static void setPlaying(byte track, boolean playing, BeepSequencer sequencer) {
        if (playing) {
            sequencer.track = track;
            sequencer.index = 0;
            replay(sequencer);
            attach(sequencer.timer, app.runtime.input);
        } else {
            sequencer.active = false;
            sequencer.track = -1;
            GameUtil.removeListener(sequencer.timer, app.runtime.input);
        }
    }

    /** Stops a counter voice (kind 0): its counters go back to -1, as when created. */
    public static void stopVoice(Voice voice) {
        if (voice.counters != null) {
            for (int i = 0; i < voice.counters.length; i++) {
                voice.counters[i] = -1;
            }
        }
        voice.enabled = false;
    }

    /** True when the piece, turned to direction dir and moved by (dx, dy), fits the 10 x 40 well. */
    public static boolean canMoveTo(int dx, int dy, int dir, Slot slot) {
        Listener2 path = slot.owner.unit.path;
        int turns = (dir - slot.size) & 3;
        for (Tile t = slot.tiles; t != null; t = t.next) {
            int tx = t.x;
            int ty = t.y;
            for (int k = 0; k < turns; k++) {
                int x = tx;
                tx = -ty;
                ty = x;
            }
            int x = slot.end + dx + tx;
            int y = slot.start + dy + ty;
            if (x < 0 || x > 9 || y > 39) {
                return false;
            }
            if (y >= 0 && GameUtil.lineHasFlag(x, y, path)) {
                return false;
            }
        }
        return true;
    }

    /** Resource id of the list's variant for a state: slot of id in the low 15 bits, state above. */
    public static int lookupStateValue(int id, byte state) {
        return (id & 0x7FFF) | (state << 15);
    }

    /** Takes the tile's button off the screen. */
    public static void detachTile(Tile tile) {
        if (tile.button != null) {
            bindLayer((Button) null, tile.button);
        }
    }

    /** Drops what the tile holds once its piece is gone (modes 2 and 3). */
    public static void releaseTile(Tile tile) {
        tile.button = null;
        tile.sprite = null;
        tile.entries = null;
    }

    /** The player of frame index of the bitmap. */
    public static ImageLoader getPlayer(int index, Bitmap bitmap) {
        return (ImageLoader) bitmap.items[index];
    }

    /** The values with the action's pending amount added to entry key (a new array). */
    public static int[] applyAction(int[] values, ActionState action) {
        int[] out = new int[values.length];
        System.arraycopy(values, 0, out, 0, values.length);
        if (action.key >= 0 && action.key < out.length) {
            out[action.key] += action.pending;
        }
        return out;
    }
}
