import java.util.Vector;

public final class GameCore {
    // ── Sound nodes ──

    // Prefetch slots in the kind-4 node under the root.
    public static int slotCount = 10;

    // The kind-2 root node; built on first use.
    public static MediaPlayerNode soundRoot;

    // Kind-0 nodes registered at construction.
    public static Vector nodes = new Vector();

    public static MediaPlayerNode current() {
        if (soundRoot == null)
            new MediaPlayerNode(2);
        return soundRoot;
    }

    public static void registerNode(MediaPlayerNode node) {
        nodes.addElement(node);
    }

    /** The node's player state; 200 (realized) while no player exists, so one may be created. */
    public static int getState(MediaPlayerNode node) {
        if (node == null)
            return 0;
        if (node.player == null)
            return 200;
        return node.player.getState();
    }

    /** Binds the track's player node into its sound row. */
    public static void attach(MediaPlayerNode track) {
        if (track.sound != null)
            track.sound.parent = track.parent;
    }

    /** Stops the node and unbinds it from every row of the root. */
    public static void detach(MediaPlayerNode node) {
        stopNode(node);
        Row[] rows = current().sounds;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].parent == node)
                rows[i].parent = null;
        }
    }

    public static void stopNode(MediaPlayerNode node) {
        if (node.player == null)
            return;
        try {
            node.player.stop();
        } catch (Throwable t) {
        }
    }

    /** Frees the node's prefetch slot and drops its player back to realized. */
    public static void releaseNode(MediaPlayerNode node) {
        GameUtil.removeChild(node, current().next);
        if (node.player == null)
            return;
        try {
            node.player.deallocate();
        } catch (Throwable t) {
        }
    }

    // ── Playfield entities ──

    /** x in the high 16 bits, y in the low 16 bits. */
    public static int makePoint(short x, short y) {
        return x << 16 | y & 0xFFFF;
    }

    public static short[] pointArray(int point) {
        return new short[] { (short) (point >> 16), (short) point };
    }

    /** One past the highest occupied piece slot. */
    public static int nextSlot(PlayfieldLayer field) {
        int n = field.pieceSlots.length;
        while (n > 0 && field.pieceSlots[n - 1] == null)
            n--;
        return n;
    }

    /** Moves the occupied slots down over the empty ones, keeping their order. */
    public static void compact(PlayfieldLayer field) {
        Cell[] slots = field.pieceSlots;
        int to = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                Cell c = slots[i];
                slots[i] = null;
                slots[to++] = c;
            }
        }
    }

    /** Removes the entities whose removal was deferred while the sprites were updated. */
    public static void flushRows(PlayfieldLayer field) {
        boolean removed = false;
        for (int i = 0; i < field.clearedRows.length; i++) {
            if (field.clearedRows[i]) {
                field.clearedRows[i] = false;
                field.pieceSlots[i] = null;
                removed = true;
            }
        }
        if (removed)
            compact(field);
    }

    /** Hooks the playfield to the tick dispatcher. */
    public static void clearCells(PlayfieldLayer field, Anim list) {
        attach(field, list);
    }

    /** A unit takes pointer input only while it runs. */
    public static boolean isActive(Unit unit) {
        return unit != null && unit.running;
    }

    /** Passes a claim event to the handler when its region 0 accepts that kind (flag bits 2 / 4). */
    public static void dispatchEvent(int event, int value, byte kind, ClaimHandler handler) {
        ItemState[] regions = handler.children;
        if (regions != null && regions[0] != null && (regions[0].flags & kind) != 0)
            handler.update(event, value);
    }

    /** Sends an input event with the packed point to the target (null: the game itself). */
    public static void handleInput(int event, short[] coords, short[] bounds, Widget target, Game game) {
        GameUtil.dispatchEvent(game, event, makePoint(coords[0], coords[1]), target != null ? target : game);
    }

    // ── Game labels ──

    // Frame holding the game texts.
    public static final int TEXT_FRAME = -2145484743;

    /** A copy of the text with the packed id's index. */
    public static BitString text(int id) {
        return new BitString(GameUtil.getPresetAt(GameUtil.getFrameAt(TEXT_FRAME), id & 0x7FFF));
    }

    public static void resetTitle(Game game) {
        game.label = null;
    }

    /** Appends value with thousands groups (grouped) and, unless plain, a minus sign when negative. */
    public static void writeNumber(BitString out, int value, boolean grouped, boolean signed) {
        if (value < 0 && signed) {
            GameUtil.appendString(encodeText("-").chars, out);
            value = -value;
        }
        String digits = String.valueOf(value);
        if (!grouped) {
            GameUtil.appendString(encodeText(digits).chars, out);
            return;
        }
        StringBuffer sb = new StringBuffer();
        int n = digits.length();
        for (int i = 0; i < n; i++) {
            if (i > 0 && (n - i) % 3 == 0)
                sb.append(',');
            sb.append(digits.charAt(i));
        }
        GameUtil.appendString(encodeText(sb.toString()).chars, out);
    }

    // ── Well rows and tiles ──

    /** Head of a tile chain. */
    public static Tile firstTile(Tile tiles) {
        return tiles;
    }

    public static byte kindOfTile(Tile tile) {
        return tile.type;
    }

    /** Empties the line: no column set, every value v, no tiles. */
    public static void initLink(UnitData data, byte v, Line line) {
        line.flags = 0;
        line.extraFlags = 0;
        for (int i = 0; i < 10; i++) {
            line.values[i] = v;
            line.cells[i] = null;
        }
    }

    /** Puts the tile in column k of the line and marks the column. */
    public static void applyAt(int k, Tile tile, Line line) {
        line.cells[k] = tile;
        line.flags |= 1 << k;
        if (tile != null)
            tile.x = k;
    }

    /** Gives every tile of the slot the mode and its button in the unit's tile set. */
    public static void applyLayoutThree(Slot slot, byte mode, Button[] tiles) {
        int i = 0;
        for (Tile t = slot.tiles; t != null; t = t.next) {
            GameUtil.setChannelMode(mode, t);
            if (tiles != null && i < tiles.length && tiles[i] != null)
                t.button = tiles[i];
            i++;
        }
    }

    /** After the rows moved, each tile in rows from..to takes its row as y. */
    public static void shiftPath(int from, int to, Listener2 path) {
        for (int row = from; row <= to; row++) {
            Tile[] cells = path.lines[row].cells;
            for (int k = 0; k < cells.length; k++) {
                if (cells[k] != null)
                    cells[k].y = row;
            }
        }
    }

    // ── Units and voices ──

    /** The progress voice (achievement and grade flags). */
    public static Voice currentVoice() {
        return app.runtime.state.voices[1];
    }

    public static boolean isHeld(Voice voice) {
        return GameUtil.pendingKind(voice) != -1;
    }

    /** Frees the unit data a button state held: its slots and sound go, the data stays for reuse. */
    public static void releaseUnit(UnitData data) {
        data.controller = null;
        data.paused = false;
    }

    /** Re-links the widget chain so that button sits between target and right. */
    public static void relink(Button button, Button target, Button right) {
        button.parent = right;
        target.parent = button;
    }

    /** The action state no longer belongs to any unit data. */
    public static void freeEntry(ActionState state) {
        if (state != null)
            state.owner = null;
    }

    /** Stops the animation (id is the effect it played) and rewinds it. */
    public static void stopAnimation(byte id, AnimationState state) {
        state.paused = true;
        state.frame = 0;
    }

    public static void releaseDrawCommand(DrawCommand command) {
        bindLayer((Button) null, command);
    }

    /** The resampler starts over on its next event. */
    public static void markDirty(boolean dirty, Resampler resampler) {
        if (dirty)
            resampler.initialized = 0;
    }

    /** Shows (with its lead-in when animate) or hides a list item; notify repaints it. */
    public static void showFrame(boolean show, boolean notify, boolean animate, ImageLoader item) {
        setVisible(show, item);
        GameUtil.setPlaying(show && animate, item);
        if (notify)
            GameUtil.invalidate(item);
    }

    public static void resetOption(byte index, OptionsMenu menu) {
        menu.selection = index;
    }

    /** Only the progress voice (kind 1) updates records. */
    public static boolean canUpdate(Voice voice) {
        return voice.kind == 1;
    }

    public static void clearCounters(Voice voice) {
        if (voice.counters != null)
            for (int i = 0; i < voice.counters.length; i++)
                voice.counters[i] = -1;
    }

    public static void resetGate(Voice voice) {
        for (int i = 0; i < voice.gateOn.length; i++)
            voice.gateOn[i] = false;
    }

    public static void resetKeys(Voice voice) {
        for (int i = 0; i < voice.holding.length; i++)
            voice.holding[i] = false;
    }

    /** A record held by a producer is locked. */
    public static boolean isLocked(Record record) {
        return record.producer != -1;
    }

    /** Hides the unit's banner while the cooldown runs. */
    public static void showBanner(UnitData data) {
        if (data.banner != null)
            data.banner.active = false;
    }

    /** Sets the slot's status and the level it applies at. */
    public static void setState(int status, int level, Slot slot) {
        slot.kind = (byte) status;
        slot.level = level;
    }
}
