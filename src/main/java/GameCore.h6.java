import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCore {
    /** Length of a unit's in and out transition, in ms. */
    public static final int TRANSITION_MS = 200;

    public static boolean isRoomReady(Room room) {
        return room.active;
    }

    public static void setRoomActive(boolean active, Room room) {
        room.active = active;
    }

    /** Starts the unit's in or out transition clock; the phase is left alone. */
    public static void activateUnit(Unit unit) {
        unit.transitionStart = System.currentTimeMillis();
    }

    /**
     * Per-kind resource needs: 1 the shared menu groups, 2 the game group as well, 4 the menu
     * groups without the menu input, 16 game input.
     */
    public static boolean hasFlag(int bit, Unit unit) {
        int flags;
        switch (unit.kind) {
        case 0:
            flags = 16;
            break;
        case 5:
        case 9:
            flags = 0;
            break;
        case 3:
        case 4:
        case 7:
            flags = 1 | 2;
            break;
        default:
            flags = 1;
            break;
        }
        return (flags & bit) != 0;
    }

    public static void setActionMode(int mode, ActionState actions) {
        actions.mode = mode;
    }

    /** Asks for the unit's own resource frame. */
    public static void prepareUnit(Unit unit) {
        if (unit.frameTimer == null) {
            unit.frameTimer = obtainTimer(unit.id);
        }
    }

    /** Ready once the unit's frame and, if asked for, the shared resource frame are loaded. */
    public static boolean isUnitReady(Unit unit) {
        FrameTimer timer = unit.frameTimer;
        if (timer == null || !GameUtil.isValidSlot(timer)) {
            return false;
        }
        return unit.resource == null || GameUtil.isValidSlot(unit.resource);
    }

    /** Phase-3 work of the step-driven kinds: their layout only. */
    public static void prepareSimple(Unit unit) {
        GameUtil.buildLayout(unit);
    }

    /** Teardown end of kinds that acquired the shared resource frame. */
    public static void finishUnit(Unit unit) {
        if (unit.resource != null) {
            recycle(unit.resource);
            unit.resource = null;
        }
        recycleUnit(unit);
    }

    /** Releases the unit's own frame and forgets its layout. */
    public static void recycleUnit(Unit unit) {
        if (unit.frameTimer != null) {
            recycle(unit.frameTimer);
            unit.frameTimer = null;
        }
        if (unit.script != null) {
            GameUtil.removeListener(unit.script, app.runtime.input);
        }
        unit.layout = null;
        unit.grid = null;
        unit.caption = null;
    }

    /** Closes the unit's goal game, or its next one when there is no goal. */
    public static void dropGoal(Unit unit) {
        if (unit.goal != null) {
            GameUtil.closeGame(unit.goal);
            unit.goal = null;
        } else if (unit.nextGoal != null) {
            GameUtil.closeGame(unit.nextGoal);
            unit.nextGoal = null;
        }
    }

    /** Stops the clock and clears what it shows. */
    public static void releaseTimer(TimerState timer) {
        timer.elapsed = 0;
        timer.displayedTime = -1;
        timer.label = null;
    }

    /** Drops a stale timer from the reference table and releases it. */
    public static void expireTimer(FrameTimer timer) {
        FrameTimer[] timers = app.runtime.state.counter.timers;
        for (int i = 0; i < timers.length; i++) {
            if (timers[i] == timer) {
                timers[i] = null;
            }
        }
        timer.target = null;
    }

    public static void releaseWindow(Entry window) {
        window.item = null;
        window.element = null;
        window.next = null;
    }

    /** Nulls count entries from start. */
    public static void releaseArray(byte start, int count, Object[] items) {
        for (int i = start; i < start + count && i < items.length; i++) {
            items[i] = null;
        }
    }

    /**
     * Moves child into container's chain (unlinking it from its old container first); a null
     * container only unlinks.
     */
    public static void bindLayer(Button container, Widget child) {
        if (child == null) {
            return;
        }
        Button old = child.image;
        if (old != null) {
            GameUtil.unlinkNode(child, old);
            child.image = null;
            child.onHide();
        }
        if (container != null) {
            GameUtil.appendNode(child, container);
            child.image = container;
            child.onShow();
        }
    }

    /** Shows or hides a widget (enabled is its visible flag). */
    public static void setVisible(boolean visible, Widget widget) {
        if (widget.enabled != visible) {
            widget.enabled = visible;
            if (visible) {
                widget.onShow();
            } else {
                widget.onHide();
            }
            GameUtil.invalidate(widget);
        }
    }

    /** Lets a button take the pointer or focus, or not (hoverable is its selectable flag). */
    public static void setEnabled(boolean enabled, Button button) {
        button.hoverable = enabled;
        GameUtil.invalidate(button);
    }

    /** Binds a softkey link to a command; command 0 hides the key. */
    public static void setSoftkey(int position, int command, Link link) {
        link.position = position;
        link.index = command;
        if (link.button != null) {
            setVisible(command != 0, link.button);
            setEnabled(command != 0, link.button);
        }
    }

    /** Places the widget so that its centre is at (x, y). */
    public static void setCenter(short x, short y, Widget widget) {
        GameUtil.setSizeAndRefresh((short) (x - widget.width / 2), (short) (y - widget.height / 2), widget);
    }

    /** The index-th child of a container, or null. */
    public static Widget childOf(int index, Button container) {
        Widget w = container.firstChild;
        for (int i = 0; i < index && w != null; i++) {
            w = w.parent;
        }
        return w;
    }

    public static AnimationFrame rowAt(int index, ListView list) {
        return (AnimationFrame) list.rows[index];
    }

    public static AnimationFrame rowAt(int index, Bitmap grid) {
        return (AnimationFrame) grid.items[index];
    }

    /** Scrolls the list content to y. */
    public static void scrollTo(Button list, int y) {
        list.offsetY = (short) y;
        GameUtil.invalidate(list);
    }

    /** The score voice: per-level values, filled by loadScores. */
    public static Voice loadScoreTable() {
        return app.runtime.state.voices[0];
    }

    /** Puts the unit's screen on top of the runtime, or hides it again. */
    public static void showOverlay(Button overlay, GameRuntime runtime) {
        bindLayer(runtime, overlay);
    }

    /** Gives the unit's screen the focus. */
    public static void bindUnit(Unit unit) {
        if (unit.overlay != null) {
            unit.overlay.makeCurrent();
        }
    }

    /** Stores a state code and the ready flag on the data. */
    public static void applyData(byte state, boolean ready, UnitData data) {
        data.form = state;
        data.ready = ready;
    }

    /** The shared timer of resource id (its pack loaded on first use); counts one more user. */
    public static FrameTimer obtainTimer(int id) {
        Counter counter = app.runtime.state.counter;
        int slot = id & 0x7FFF;
        FrameTimer timer = counter.timers[slot];
        if (timer == null) {
            timer = new FrameTimer();
            timer.target = GameUtil.loadResource(id);
            counter.timers[slot] = timer;
        }
        GameUtil.updateCounter(id, counter);
        return timer;
    }

    /** Counts one user less of the timer; the table frees it at zero. */
    public static void recycle(FrameTimer timer) {
        Counter counter = app.runtime.state.counter;
        for (int i = 0; i < counter.timers.length; i++) {
            if (counter.timers[i] == timer) {
                GameUtil.releaseCounter(i, counter);
                return;
            }
        }
    }

    /** Work area of Resampler: two keyframes of up to four channels. */
    public static int[] scratch = new int[8];

    // Resampler params: p[1] channels, p[4] time shift, p[5] interpolation, p[6] period, p[7] key
    // count n, p[8..8+n-1] key times, then n keys of p[1] values each.

    /** Index of the last key whose time is at or before t; before the first key, the last one. */
    public static int findKey(int t, short[] p) {
        int n = p[7];
        int found = n - 1;
        for (int k = 0; k < n; k++) {
            if (p[8 + k] << p[4] <= t) {
                found = k;
            }
        }
        return found < 0 ? 0 : found;
    }

    /** i wrapped into the key range. */
    public static int keyIndex(int i, short[] p) {
        int n = p[7];
        if (n <= 0) {
            return 0;
        }
        int k = i % n;
        return k < 0 ? k + n : k;
    }

    /** Copies the channel values of key i (wrapped) to out[base..]. */
    public static void loadKeyframe(int i, int[] out, int base, short[] p) {
        int channels = p[1];
        int k = keyIndex(i, p);
        int from = 8 + p[7] + k * channels;
        for (int c = 0; c < channels; c++) {
            out[base + c] = p[from + c];
        }
    }

    /** The key a resampler stands on: its first value, plus the captured base when pitched. */
    public static int keyOf(Resampler resampler) {
        int key = resampler.history[0];
        if (resampler.pitch != 0) {
            key += resampler.history[4];
        }
        return key;
    }

    /** The option index of a key counted from first; keys before first give 0. */
    public static byte mapKey(byte key, byte first) {
        int index = key - first;
        return (byte) (index < 0 ? 0 : index);
    }

    /** Starts the sequencer's note pairs again from a note-on. */
    public static void replay(BeepSequencer sequencer) {
        sequencer.phase = false;
        sequencer.active = true;
    }

    /** Writes each char of s as two big-endian bytes from offset. */
    public static void putChars(String s, byte[] data, int offset) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            data[offset + 2 * i] = (byte) (c >> 8);
            data[offset + 2 * i + 1] = (byte) c;
        }
    }

    /** Tells a stored widget entry that it was removed (value 1) or changed (0). */
    public static void notifyEntry(byte event, boolean removed, Object entry) {
        if (entry instanceof Widget) {
            Widget w = (Widget) entry;
            GameUtil.dispatchEvent(w, event, removed ? 1 : 0, w);
        }
    }

    public static void setStatus(byte status, ResultPanel panel) {
        panel.status = status;
    }

    /** Sends event second with value to scene item first, when it is a widget. */
    public static void sendSceneEvent(byte first, byte second, boolean flag, int value, Scene scene) {
        Object item = scene.items[first];
        if (item instanceof Widget) {
            Widget w = (Widget) item;
            GameUtil.dispatchEvent(w, second, value, w);
        }
    }

    /** Sets the player's level from a 0-255 volume. */
    public static void updateVolume(short volume, Player player) {
        if (player == null) {
            return;
        }
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume * 100 / 255);
        }
    }

    /** True if any cell of the data's blocked map is set. */
    public static boolean isBlocked(UnitData data) {
        if (data.blocked == null) {
            return false;
        }
        for (int i = 0; i < data.blocked.length; i++) {
            for (int j = 0; j < data.blocked[i].length; j++) {
                if (data.blocked[i][j]) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A new piece of the kind with four blocks, owned by nobody yet. */
    public static Piece createPiece(byte kind, PieceBag bag) {
        Piece piece = new Piece();
        Block last = null;
        for (int i = 0; i < 4; i++) {
            Block block = new Block();
            block.kind = kind;
            block.previous = last;
            if (last == null) {
                piece.blocks.head = block;
            } else {
                last.next = block;
            }
            last = block;
        }
        return piece;
    }

    /** Shuffles the bag's kinds in place. */
    public static void shuffle(PieceBag bag) {
        for (int i = bag.kinds.length - 1; i > 0; i--) {
            int j = random(0, i);
            byte k = bag.kinds[i];
            bag.kinds[i] = bag.kinds[j];
            bag.kinds[j] = k;
        }
    }

    /** Reads a save block: a short length and that many bytes; an empty block is not valid. */
    public static BlockReader readBlock(Frame frame) {
        int length = readShort(frame);
        return new BlockReader(readArray(length, frame), length > 0);
    }

    /**
     * The resource ids the pack of id depends on (its loaded dependency packs), at most
     * out.length, never id itself; returns how many were written.
     */
    public static int getChildren(int id, int[] out, Counter counter) {
        int slot = id & 0x7FFF;
        Frame pack = (Frame) packs.get(new Integer(slot));
        if (pack == null || pack.frame == null) {
            return 0;
        }
        int n = 0;
        for (int i = 0; i < pack.frame.length && n < out.length; i++) {
            Frame dependency = pack.frame[i];
            if (dependency != null && (dependency.tag & 0x7FFF) != slot) {
                out[n++] = dependency.tag & 0x7FFF;
            }
        }
        return n;
    }

    /** A pack is loaded once its values were read (GameUtil.loadResource is synchronous). */
    public static boolean isLoaded(Frame frame) {
        return frame.extra != null;
    }
}
