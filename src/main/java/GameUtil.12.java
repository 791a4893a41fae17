import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameUtil {

    private static void releasePieces(PieceList list) {
        for (Piece piece = list.head; piece != null; piece = piece.next) {
            for (Block block = piece.blocks.head; block != null; block = block.next) {
                releaseBlock(block);
            }
        }
    }

    private static void loadRecord(Frame frame, DataRecord record) {
        record.entity = (Entity) readValue((byte) 0, true, false, frame);
        record.data = GameCore.readInt(frame);
        record.block = GameCore.readBlock(frame);
    }

    public static void selectPrimary(short value, Link link) {
        ShapeTable settings = GameCore.app.runtime.state.shapes;
        // A value not found in the settings falls back to 12.
        if (indexOfCode(value, settings) != -1) {
            settings.width = value;
            return;
        }
        settings.width = 12;
    }

    // Binary search of the glyph table for the combined character code.
    public static int findGlyph(short high, short low, TextRenderer font) {
        // Masking low with 0xffff stops a negative short from sign-extending into the high half.
        // For example, high = 1 and low = 0x0041 give 0x10041.
        int code = low & 0xffff | high << 16 & ~0xffff;
        int lowIndex = 0;
        int highIndex = font.tableCount - 1;
        while (lowIndex <= highIndex) {
            // Addition binds tighter than the shift, so this is (lowIndex + highIndex) / 2. The
            // search needs kerning sorted ascending by column 0, and returns -1 when the code
            // is absent or tableCount is 0.
            int middle = lowIndex + highIndex >> 1;
            int entry = font.kerning[middle][0];
            if (code == entry) {
                return middle;
            }
            if (code < entry) {
                highIndex = middle - 1;
                continue;
            }
            lowIndex = middle + 1;
        }
        return -1;
    }

    private static int measureChar(short character, boolean first, boolean second, Row style) {
        return style.painter.probe(style.fontIndex, character, first, second, true);
    }

    /**
     * The track event is sent only while the flag is set and is followed by clearing it, so each
     * setting produces one event.
     */
    private static void clearFlag(boolean keep, AnimationState state) {
        if (!keep && state.table[1] != 0) {
            GameCore.fireEvent((byte) 14, (byte) 1, state);
            state.table[1] = 0;
        }
    }

    /**
     * Kind 7 keeps its target, phase and step, and only the counter and both layers are reset.
     */
    public static void resetUnit(Unit unit) {
        if (unit.kind != 7) {
            unit.counter = 0;
            if (unit.target != null) {
                GameCore.releaseTimer(unit.target);
            }
            unit.phase = 0;
            unit.step = 0;
            GameCore.setSoftkey(0, -10, unit.waypoint);
            GameCore.setSoftkey(1, -12, unit.anchor);
            return;
        }
        unit.counter = 0;
        GameCore.setSoftkey(0, -10, unit.waypoint);
        GameCore.setSoftkey(1, -12, unit.anchor);
    }

    public static void updateMembers(EntityGroup group, Scene scene) {
        int count = group.members.size();
        for (int i = 0; i < count; i++) {
            updateMember((Entity) group.members.elementAt(i), group);
        }
    }

    // Patches the extra data into the image bytes before decoding them.
    public static void createPicture(byte[] data, byte[] extra, Picture picture) {
        if (extra != null) {
            int length = extra.length - 4;
            data[33] = 0;
            data[34] = 0;
            data[35] = (byte) (length >>> 8);
            data[36] = (byte) (length & 0xff);
            GameCore.putChars("\u504c\u5445", data, 37);
            // Extra is copied whole from index 41, so data must hold at least 41 + extra.length
            // bytes or arraycopy throws.
            System.arraycopy(extra, 0, data, 41, extra.length);
        }
        // Image.createImage throws IllegalArgumentException if the patched bytes cannot be
        // decoded, and the picture is then left unchanged.
        Image image = Image.createImage(data, 0, data.length);
        picture.width = (short) image.getWidth();
        picture.height = (short) image.getHeight();
        picture.image = image;
    }

    /**
     * In mode 8 the flag is stored even without a piece. Disabling is then skipped while the data
     * is pending and the piece still has a block below kind 40.
     */
    public static void setEnabled(boolean enabled, UnitData data) {
        if (data.mode != 8) {
            applyEnabled(enabled, data);
            return;
        }
        data.enabled = enabled;
        if (data.piece != null) {
            if (!enabled && isPending(data) && hasActiveBlock(data)) {
                return;
            }
            applyEnabled(enabled, data);
        }
    }

    public static int getValue(byte index, AnimationState state) {
        byte type = state.kind;
        if (type != 0) {
            if (type != 1) {
                return state.table[index];
            }
            return state.table[index];
        }
        return state.table[index];
    }

    /**
     * Only command 1 is handled. Screen 14 closes the game, and other screens close the view.
     */
    public static boolean handleCommand(int command, Game game) {
        if (game.screenId != 14) {
            boolean handled = false;
            if (command == 1) {
                closeView(game);
                handled = true;
            }
            return handled;
        }
        boolean handled = false;
        if (command == 1) {
            closeGame(game);
            handled = true;
        }
        return handled;
    }

    /**
     * The level is clamped to 0 to 255 before it is stored. appliedLevel is read after the store
     * so that it picks up the clamped value.
     */
    private static void setPriority(short level, MediaPlayerNode node) {
        if (level > 255) {
            level = 255;
        }
        if (level < 0) {
            level = 0;
        }
        node.priority = level;
        node.volume = getAttribute(node);
        for (int i = 0; i < 1; i++) {
            GameCore.updateVolume(node.volume, node.player);
        }
    }

    public static boolean isSoundEnabled() {
        return GameCore.app.runtime.state.player.looping;
    }

    private static void loadTextStyle(Frame frame, Row style) {
        style.painter = (Painter) readValue((byte) 112, true, false, frame);
        style.fontIndex = (TextureRef) readValue((byte) 37, true, false, frame);
        if (style.painter instanceof TextRenderer) {
            style.fontIndex.pixelIndex = ((TextRenderer) style.painter).glyphCodes;
        }
    }

    /**
     * The locked count drops only for a held piece with state -2 that isLocked accepts. Such
     * pieces go to heldPieces, and all others go to activePieces.
     */
    public static void placePiece(Piece piece, UnitData data) {
        if (piece != null && pieceState(piece) == -2 && isLocked(piece)) {
            data.lockedCount--;
        }
        Board board = data.board;
        PieceList list = board.activePieces;
        if (piece != null && pieceState(piece) == -2) {
            list = board.heldPieces;
        }
        linkPiece(piece, list);
    }

    public static void restartGame(Game game) {
        GameCore.setVisible(false, game.view);
        GameCore.bindLayer(GameCore.app.runtime, game);
        resetPanel(game.panel);
        game.elapsed = 0;
        dispatchEvent(game, 1, 0, game);
    }

    private static boolean isLinkedStarted(MediaPlayerNode node) {
        MediaPlayerNode linked = node.next;
        if (linked != null && linked.player != null) {
            enterLock();
            boolean started;
            if (linked != null && GameCore.getState(linked) == 400) {
                started = true;
            } else {
                started = false;
            }
            decrementCounter();
            return started;
        }
        return false;
    }

    /**
     * A start time of -1 means unset, so the first call records it and later calls keep it.
     */
    public static void checkStart(tetrisrevolution midlet) {
        long currentTimeMillis = System.currentTimeMillis();
        if (midlet.startTime == -1L) {
            midlet.startTime = currentTimeMillis;
        }
        // The event is posted only when the midlet is not paused, exiting, in a menu or loading.
        if (!midlet.paused && !midlet.exiting && !midlet.inMenu && !midlet.loading) {
            dispatchEvent(midlet.runtime, 5, 0, midlet.runtime);
        }
    }

    /**
     * The lengths come from lengthOf, and only that many entries are compared.
     */
    public static boolean textEquals(BitString first, BitString second) {
        int length = GameCore.lengthOf(second.chars);
        if (GameCore.lengthOf(first.chars) != length) {
            return false;
        }
        short[] chars = first.chars;
        for (int i = 0; i < length; i++) {
            if (second.chars[i] != chars[i]) {
                return false;
            }
        }
        return true;
    }

    public static int indexOfId(ListView list, int id) {
        int count = list.count;
        for (int i = 0; i < count; i++) {
            if (GameCore.rowAt(i, list).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The entry is notified while it is still stored, and an event of -1 skips the notification.
     * Java masks int shift counts to five bits, so index must stay in 0 to 31 to clear its own
     * bit.
     */
    public static void clearSlot(int index, byte event, Slot slot) {
        if (slot.entries[index] != null) {
            if (event != -1) {
                GameCore.notifyEntry(event, true, slot.entries[index]);
            }
            slot.pendingMask &= ~(1 << index);
            slot.activeMask &= ~(1 << index);
            slot.entries[index] = null;
        }
    }

    public static void selectItem(int index, boolean flag, ListView list) {
        selectItemWith(index, flag, false, true, list);
    }

    public static short[] readShorts(int count, Frame frame) {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = GameCore.readShort(frame);
        }
        return values;
    }

    /**
     * Marks the piece as refreshed, which isBanner reads. Only blocks below kind 40 are updated,
     * and the piece counts as settled only if none of them is in kind range 20 to 39.
     */
    public static boolean refreshPiece(Piece piece) {
        boolean settled = true;
        piece.refreshed = true;
        for (Block block = piece.blocks.head; block != null; block = block.next) {
            int kind = block.kind;
            if (kind < 40) {
                updateBlock(kind, block.state, block, piece.owner);
                if (kind >= 20) {
                    settled = false;
                }
            }
        }
        return settled;
    }

    public static Voice getSecondVoice() {
        return GameCore.app.runtime.state.voices[1];
    }

    /**
     * Fills items from start to start + count - 1, so items must hold that range.
     */
    public static void loadSceneItems(Frame frame, byte start, int position, int count, Scene scene) {
        frame.position = position;
        for (int i = start; i < start + count; i++) {
            scene.items[i] = readSceneItem(frame, scene);
        }
    }

    public static void setSecondary(short value) {
        GameCore.app.runtime.state.shapes.height = value;
    }

    /**
     * A null block is ignored. A block with no previous block was the head, so the head moves to
     * its successor. The block keeps its own links.
     */
    public static void unlinkBlock(Block block, BlockList list) {
        if (block != null) {
            Block previous = block.previous;
            Block next = block.next;
            if (next != null) {
                next.previous = previous;
            }
            if (previous != null) {
                previous.next = next;
                return;
            }
            list.head = next;
        }
    }

    public static void setPieceState(byte state, Piece piece) {
        setBlockState(state, piece.blocks.head);
        int flags = 0;
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                flags = 8;
                break;
            case 10:
                flags = 4;
                break;
            case 11:
                flags = 8;
                break;
            case 12:
                flags = 4;
                break;
            // Any other state leaves the piece with no flags.
            default:
                break;
        }
        piece.flags = flags;
    }

    public static short getAttribute(MediaPlayerNode node) {
        return node.priority;
    }

    public static short getPrimary() {
        return GameCore.app.runtime.state.shapes.width;
    }

    public static boolean hasActiveBlock(UnitData data) {
        for (Block block = data.piece.blocks.head; block != null; block = block.next) {
            if (block.kind < 40) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passing the text's own array keeps it unchanged. Otherwise a new array with one extra slot
     * is allocated, so the text always ends in 0 even when source has no terminator.
     */
    public static void setText(short[] source, int offset, int length, BitString text) {
        if (text.chars == source) {
            return;
        }
        text.chars = null;
        text.chars = new short[length + 1];
        copyText(text.chars, source, 0, offset, length);
        text.chars[text.chars.length - 1] = 0;
    }

    /**
     * An exact match returns at once. Otherwise the last of the ten codes whose low 12 bits match
     * wins, and 1 is returned when none match. For example, 0x1005 matches a stored 0x2005.
     */
    public static short matchCode(short code) {
        short match = 1;
        for (int i = 0; i < 10; i++) {
            if (code == GameCore.app.runtime.state.shapes.cells[i]) {
                return GameCore.app.runtime.state.shapes.cells[i];
            }
            if ((code & 0xfff) == (GameCore.app.runtime.state.shapes.cells[i] & 0xfff)) {
                match = GameCore.app.runtime.state.shapes.cells[i];
            }
        }
        return match;
    }

    private static void resetUnitTimer(Unit unit) {
        unit.timer.reset();
        clearAnimation(GameCore.app.runtime.state.animation);
    }

    public static void placeButton(Widget widget, boolean flag, Button button) {
        short[] position = new short[2];
        computeOffset(position, (WidgetGroup) widget, flag, button);
        setSizeAndRefresh(position[0], position[1], button);
    }

    public static boolean isRootWithChildren(LinkNode node) {
        if (node.parent == null) {
            int hasFirst;
            if (node.first != null) {
                hasFirst = 1;
            } else {
                hasFirst = 0;
            }
            if (hasFirst != 0 || node.second != null) {
                return true;
            }
        }
        return false;
    }

    private static void updateMode(UnitData data) {
        if (data.mode != 4) {
            step(data);
            return;
        }
        step(data);
        boolean ready;
        if (!GameCore.isBlocked(data) && data.ready) {
            ready = true;
        } else {
            ready = false;
        }
        data.ready = ready;
    }

    public static void markDirty(Widget widget) {
        if (widget.dirty) {
            invalidate(widget);
        }
    }

    /**
     * True if any bit of bits << shift is set in either mask. For example, bits = 3 and shift = 4
     * test 0x30.
     */
    public static boolean isCellSet(int bits, int shift, int row, Board board) {
        Slot slot = board.slots[row];
        int mask = bits << shift;
        if ((slot.activeMask & mask) == 0 && (slot.pendingMask & mask) == 0) {
            return false;
        }
        return true;
    }

    public static void movePiece(int dx, int dy, boolean flag, Piece piece) {
        piece.x += dx;
        piece.y += dy;
        for (Block block = piece.blocks.head; block != null; block = block.next) {
            moveBlock(dx, dy, flag, block);
        }
    }

    public static void showResult(ResultPanel panel) {
        if (panel.owner.completed) {
            GameCore.setStatus((byte) 6, panel);
            return;
        }
        GameCore.setStatus((byte) 9, panel);
    }

    private static int firstColumn(Table table, int row) {
        return table.values[row * 3 + 0];
    }

    /**
     * Eight bytes of header plus a four-byte prefix per entry. Entries of 10 and 3 bytes give 8 +
     * 14 + 7 = 29.
     */
    public static int packedSize(Archive archive) {
        int size = 8;
        for (int i = 0; i < archive.count; i++) {
            size += 4 + archive.entries[i].length;
        }
        return size;
    }

    /**
     * Returns the x at which the next glyph starts. With x = 10, offset = 2 and applyOffset set,
     * the glyph draws at 8 and the result is 8 + width + 2.
     */
    public static short drawGlyph(TextureRef glyph, DrawContext context, int index, short x, short y, boolean applyOffset, TextRenderer font) {
        short[] data = glyph.pixelIndex;
        short width = GameCore.getEdgeSize(index, 6, data);
        short offset = GameCore.getEdgeSize(index, 4, data);
        if (applyOffset) {
            x -= offset;
        }
        GameCore.drawPart(index, context, x, y, width, GameCore.getEdgeSize(index, 7, data), false, false, glyph);
        return (short) (x + width + offset);
    }

    public static void releaseBlock(Block block) {
        if (block.image != null) {
            BlockImage image = block.image;
            GameCore.bindLayer((Button) null, (Widget) image);
            image.owner = null;
            block.image = null;
        }
        if (block.link != null) {
            removeListener(block.link, GameCore.app.runtime.input);
            block.link = null;
        }
        GameCore.bindLayer((Button) null, (Widget) block.view);
    }

    public static short contentHeight(ListView list) {
        Widget last = Core.lastItem(list);
        short height = last.height;
        return (short) (last.posY + height - Core.firstItem(list).height);
    }

    /**
     * The index is read before it is advanced, so kinds needs at least seven entries. After the
     * seventh piece the bag is reshuffled and restarts at 0.
     */
    public static Piece nextPiece(PieceBag bag) {
        Piece piece = GameCore.createPiece(bag.kinds[bag.index], bag);
        bag.index++;
        if (bag.index == 7) {
            GameCore.shuffle(bag);
            bag.index = 0;
        }
        return piece;
    }

    private static boolean isIdle(UnitData data) {
        if (data.mode != 8) {
            return true;
        }
        if (!isPending(data)) {
            return true;
        }
        return false;
    }

    public static void disposeGame(Game game) {
        if (game.parts != null) {
            for (int i = 0; i < game.partCount; i++) {
                dispose(game.parts[i]);
                game.parts[i] = null;
            }
            game.parts = null;
        }
        game.overlay = null;
        game.background = null;
        game.background = null;
        setStep(game);
    }

    public static void loadSceneItem(Frame frame, byte index, int position, Scene scene) {
        frame.position = position;
        scene.items[index] = readSceneItem(frame, scene);
    }

    /**
     * The widget itself counts as the root when it has no parent.
     */
    public static boolean isOnScreen(Widget widget) {
        Widget root;
        do {
            root = widget;
        } while ((widget = widget.image) != null);
        if (root == GameCore.app.runtime) {
            return true;
        }
        return false;
    }

    // Copies up to count values and stops after a terminating zero.
    private static void copyText(short[] dest, short[] source, int destOffset, int sourceOffset, int count) {
        for (int i = 0; i < count; i++) {
            dest[destOffset + i] = source[sourceOffset + i];
            if (source[sourceOffset + i] == 0) {
                return;
            }
        }
    }

    public static BitBuffer[] createBuffers(Codec codec) {
        BitBuffer[] buffers = new BitBuffer[5];
        buffers[1] = new BitBuffer(8);
        buffers[0] = new BitBuffer(18);
        buffers[2] = new BitBuffer(40);
        buffers[3] = new BitBuffer(260);
        buffers[4] = new BitBuffer(38);
        return buffers;
    }

    public static void setColor(int red, int green, int blue, DrawContext context) {
        context.graphics.setColor(red, green, blue);
    }

    public static boolean isBanner(UnitData data) {
        if (!data.piece.refreshed) {
            return true;
        }
        return false;
    }

    public static void clearAnimation(AnimationState state) {
        for (int i = 0; i < state.table.length; i++) {
            state.table[i] = 0;
        }
        for (int i = 0; i < state.visited.length; i++) {
            state.visited[i] = false;
        }
    }

    public static void stopAllChannels(MediaPlayerNode node) {
        enterLock();
        for (int i = 0; i < 1; i++) {
            stopPlayer(node.player);
        }
        decrementCounter();
    }

    // Offers the event to the target and then to each of its parents until one handles it.
    public static void dispatchEvent(Widget source, int code, int value, Widget target) {
        do {
            if (target.handleEvent(source, code, value)) {
                return;
            }
            if (target.handleDefault(source, code, value)) {
                return;
            }
        } while ((target = target.image) != null);
    }

    /**
     * Nothing happens on a disabled toggle or when the state is unchanged. The new state is
     * applied before the event is sent, so handlers see it.
     */
    public static void setChecked(boolean checked, Toggle toggle) {
        if (toggle.enabled && checked != toggle.checked) {
            applyChecked(checked, toggle);
            int value;
            if (checked) {
                value = 1;
            } else {
                value = 0;
            }
            dispatchEvent(toggle, -125, value, toggle);
        }
    }

    /**
     * The closed flag makes this run once, so the popup gets -108 at most once until closed is
     * cleared.
     */
    public static void notifyClosed() {
        GameScreen screen = Engine.stage.screen;
        if (!screen.closed) {
            Popup popup = screen.popup;
            if (popup != null) {
                dispatchEvent(popup, -108, -1, popup);
            }
            screen.closed = true;
        }
    }

    public static void setLimit(int value, EntityGroup group) {
        group.limit = value >> 0;
    }

    /**
     * Flag 4 is set only by setPieceState for states 10 and 12.
     */
    public static boolean isLocked(Piece piece) {
        if (piece.status != 2) {
            return false;
        }
        if ((piece.flags & 4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The data is always cleared, and a level of 0 or less leaves it cleared with no columns
     * reset.
     */
    public static void setLevel(int level, UnitData data) {
        clearData(data);
        if (level > 0) {
            data.level = level;
            for (int i = 0; i < 10; i++) {
                resetColumn(i, 20, data);
            }
        }
    }

    /**
     * Unlike clearAnimation, only the first eight values are cleared.
     */
    public static void clearTracks(AnimationState state) {
        for (int i = 0; i < 8; i++) {
            state.table[i] = 0;
        }
        state.frame = 0;
    }

    public static void postSceneEvent(byte first, byte second, int value, Scene scene) {
        GameCore.sendSceneEvent(first, second, false, value, scene);
    }

    public static boolean isVisible(Entity entity) {
        return entity.isOnScreen();
    }

    /**
     * Each of the first count flags becomes one bit, so count must not exceed bits.length.
     */
    public static void writeBits(boolean[] bits, int count, BitBuffer buffer) {
        for (int i = 0; i < count; i++) {
            if (bits[i]) {
                writeBit((byte) 1, buffer);
            } else {
                writeBit((byte) 0, buffer);
            }
        }
    }

    /**
     * The value must lie strictly between 0 and 1000.
     */
    public static boolean isValid(Target target) {
        int value = target.value;
        if (isVisible((Entity) target.entity) && value > 0 && value < 1000) {
            return true;
        }
        return false;
    }

    public static byte readKind(Frame frame) {
        return frame.type;
    }

    // ---- screen switcher helpers (ActionProcessor) ----

    /** True once the unit's in (0) or out (1) transition, started by activateUnit, has run. */
    public static boolean isNavigable(int direction, Unit unit) {
        return System.currentTimeMillis() - unit.transitionStart >= GameCore.TRANSITION_MS;
    }

    /** Puts the cursor back on its first slot; its flags stay. */
    public static void resetCursor(Cursor cursor) {
        cursor.slot = 0;
    }

    /** Clears the play state of a unit that is torn down. */
    public static void resetFull(Unit unit) {
        unit.buffer = null;
        unit.state = 0;
        unit.step = 0;
        unit.counter = 0;
        unit.idle = true;
        unit.busy = true;
    }

    /** Frees the game's parts and removes it from the screen. */
    public static void closeGame(Game game) {
        disposeGame(game);
        close(game);
    }

    /** The tag of the current language/shape selection; resources tagged otherwise are stale. */
    public static short getTick() {
        return GameCore.app.runtime.state.shapes.width;
    }

    /** The tag a list row value stands for. */
    public static short tickOf(int value) {
        return (short) value;
    }

    /** Fills count layer slots from start with the frame's values from index on. */
    public static void layoutFrame(Frame frame, byte start, int index, int count, ObjectPool layers) {
        for (int i = 0; i < count; i++) {
            layers.items[start + i] = getAt(index + i, frame);
        }
    }

    /**
     * Takes the unit's screen from its frame: value 0 is the screen root (also the caption
     * container), value 4 the option grid when there is one; two softkey buttons are added.
     */
    public static void buildLayout(Unit unit) {
        Frame layout = unit.frameTimer.target;
        unit.layout = layout;
        unit.overlay = getNodeAt(layout, 0);
        unit.caption = unit.overlay;
        Object grid = getAt(4, layout);
        if (grid instanceof Bitmap) {
            unit.grid = (Bitmap) grid;
        }
        if (unit.waypoint == null) {
            unit.waypoint = newSoftkey(unit.overlay);
        }
        if (unit.anchor == null) {
            unit.anchor = newSoftkey(unit.overlay);
        }
    }

    private static Link newSoftkey(Button screen) {
        Link link = new Link();
        link.button = new Button();
        GameCore.bindLayer(screen, link.button);
        return link;
    }

    /** Gives the five game timers their labels, values 8 to 12 of the layout. */
    public static void finalizeLayout(Unit unit) {
        TimerState[] timers = { unit.origin, unit.target, unit.cursor, unit.marker, unit.pointer };
        for (int i = 0; i < timers.length; i++) {
            Object label = getAt(8 + i, unit.layout);
            if (label instanceof SpriteLayer) {
                timers[i].label = (SpriteLayer) label;
                timers[i].widget = timers[i].label;
            }
        }
    }

    /** Binds the five game timers to the unit's data and starts them at 0. */
    public static void initSession(Unit unit) {
        TimerState[] timers = { unit.origin, unit.target, unit.cursor, unit.marker, unit.pointer };
        for (int i = 0; i < timers.length; i++) {
            timers[i].owner = unit.data;
            timers[i].elapsed = 0;
        }
    }

    /** Restarts the step flow of a step-driven screen. */
    public static void syncUnit(Unit unit) {
        unit.step = 0;
        unit.selectedIndex = 0;
    }

    /** Starts the shown unit: its script ticks it from now on, and its screen takes the focus. */
    public static void completeUnit(Unit unit) {
        if (unit.script == null) {
            unit.script = new BufferKit();
        }
        unit.script.owner = unit;
        GameCore.attach(unit.script, GameCore.app.runtime.input);
        GameCore.bindUnit(unit);
    }

    /** True while the processor has no queued event. */
    public static boolean isIdle(ActionProcessor processor) {
        return processor.queue.items.isEmpty();
    }

    /** Hands each queued event (int[2]: code, value) to the root, in order. */
    public static void processQueue(Queue queue, Button root) {
        while (!queue.items.isEmpty()) {
            int[] event = (int[]) queue.items.elementAt(0);
            queue.items.removeElementAt(0);
            dispatchEvent(root, event[0], event[1], root);
        }
    }

    /** Per-row unlock flags of the record list, from the achievement voice. */
    public static Voice loadPresence() {
        Voice voice = GameCore.app.runtime.state.voices[1];
        if (voice.present == null) {
            voice.present = new boolean[voice.fadeIn.length];
        }
        for (int i = 0; i < voice.present.length; i++) {
            voice.present[i] = voice.fadeIn[i];
        }
        return voice;
    }

    /** Copies the per-level bests into the voice's row values. */
    public static void loadScores(Unit unit, Voice voice) {
        voice.values = new int[voice.counters.length];
        for (int i = 0; i < voice.values.length; i++) {
            voice.values[i] = voice.counters[i];
        }
    }

    /** Number of filled entries. */
    public static int lookupCount(Slot[] items) {
        int count = 0;
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i] != null) {
                count++;
            }
        }
        return count;
    }

    /** Marks the data changed so its views are redrawn. */
    public static void refreshData(UnitData data) {
        data.dirty = true;
    }

    /** Sends an event to the unit as if its screen had sent it. */
    public static void notifyUnit(int event, Unit unit) {
        unit.onEvent(unit.overlay, event, 0);
    }

    /**
     * Selects row index (clamped to the list), optionally scrolling it into view and telling
     * the list's handlers (event -125 with the index).
     */
    public static void selectItemWith(int index, boolean scroll, boolean notify, boolean arrows, ListView list) {
        list.selection = showRow(index, list.rows, list.count, scroll, notify, list);
        if (arrows) {
            layoutScrollBars(list);
        }
    }

    /** The same for a paged grid, whose pages are its rows. */
    public static void selectItemWith(int index, boolean scroll, boolean notify, boolean arrows, Bitmap grid) {
        grid.current = showRow(index, grid.items, grid.count, scroll, notify, grid);
    }

    public static void selectItem(int index, boolean flag, Bitmap grid) {
        selectItemWith(index, flag, false, true, grid);
    }

    private static int showRow(int index, Object[] rows, int count, boolean scroll, boolean notify, Button list) {
        if (index >= count) {
            index = count - 1;
        }
        if (index < 0) {
            index = 0;
        }
        if (scroll && count > 0) {
            Widget row = (Widget) rows[index];
            if (row.posY < list.offsetY) {
                GameCore.scrollTo(list, row.posY);
            } else if (row.posY + row.height > list.offsetY + list.height) {
                GameCore.scrollTo(list, row.posY + row.height - list.height);
            }
        }
        if (notify) {
            dispatchEvent(list, -125, index, list);
        }
        invalidate(list);
        return index;
    }

    /** Makes listener the resampler's sink; its changes arrive as onChange(offset, ...). */
    public static void attachListener(Listener listener, int offset, Resampler resampler) {
        resampler.sink = listener;
        resampler.offset = offset;
    }

    /** Shows option mapped of the menu's texture for key. */
    public static void applyKey(byte key, byte mapped, OptionsMenu menu) {
        menu.selection = mapped;
        setTarget(mapped, menu.texture, menu);
    }

    // ---- games, scenes, toggles ----

    /** Hides the game's view and closes the game. */
    public static void closeView(Game game) {
        GameCore.setVisible(false, game.view);
        closeGame(game);
    }

    /** Clears what the panel shows. */
    public static void resetPanel(Panel panel) {
        panel.title = null;
        panel.body = null;
        panel.counter = null;
    }

    /** Puts the game back on its first step. */
    public static void setStep(Game game) {
        game.state = 0;
        game.ticks = 0;
    }

    /** Removes a part widget from its container. */
    public static void dispose(Widget part) {
        GameCore.bindLayer((Button) null, part);
    }

    /** One scene item: a value typed by the stream. */
    public static Object readSceneItem(Frame frame, Scene scene) {
        return readValue((byte) 0, true, false, frame);
    }

    public static void applyChecked(boolean checked, Toggle toggle) {
        toggle.checked = checked;
        invalidate(toggle);
    }

    /** Ticks a group member with the group's limit. */
    public static void updateMember(Entity entity, EntityGroup group) {
        entity.update(entity.index, group.limit);
    }

    // ---- pieces and blocks ----

    /** -2 for a held piece (status 3), else its status. */
    public static int pieceState(Piece piece) {
        if (piece.status == 3) {
            return -2;
        }
        return piece.status;
    }

    /** Appends the piece to the end of the list. */
    public static void linkPiece(Piece piece, PieceList list) {
        if (piece == null) {
            return;
        }
        piece.next = null;
        Piece last = list.head;
        if (last == null) {
            piece.previous = null;
            list.head = piece;
            return;
        }
        while (last.next != null) {
            last = last.next;
        }
        last.next = piece;
        piece.previous = last;
    }

    /** Stores kind and state on the block and redraws its view. */
    public static void updateBlock(int kind, byte state, Block block, UnitData owner) {
        block.kind = kind;
        block.state = state;
        if (block.view != null) {
            invalidate(block.view);
        }
    }

    /** Sets the state of the block and every block after it. */
    public static void setBlockState(byte state, Block first) {
        for (Block block = first; block != null; block = block.next) {
            block.state = state;
        }
    }

    /** Moves the block by whole cells; with flag set its view follows (13-pixel cells). */
    public static void moveBlock(int dx, int dy, boolean flag, Block block) {
        block.x += dx;
        block.y += dy;
        if (flag && block.view != null) {
            setSizeAndRefresh((short) (block.view.posX + dx * 13), (short) (block.view.posY + dy * 13), block.view);
        }
    }

    /** Writes one bit (value != 0) at the buffer's bit position, most significant bit first. */
    public static void writeBit(byte value, BitBuffer buffer) {
        int index = buffer.position >> 3;
        int mask = 0x80 >> (buffer.position & 7);
        if (value != 0) {
            buffer.data[index] |= mask;
        } else {
            buffer.data[index] &= ~mask;
        }
        buffer.position++;
    }

    // ---- unit data ----

    public static void applyEnabled(boolean enabled, UnitData data) {
        data.enabled = enabled;
        data.dirty = true;
    }

    /** A piece is in play that has not been refreshed yet. */
    public static boolean isPending(UnitData data) {
        return data.piece != null && !data.piece.refreshed;
    }

    /** One tick of the data's wait count. */
    public static void step(UnitData data) {
        if (data.waitTicks > 0) {
            data.waitTicks--;
        }
    }

    public static void clearData(UnitData data) {
        data.level = 0;
        data.piece = null;
        data.lockedCount = 0;
    }

    /** Clears column bit col in the first rows rows of the board. */
    public static void resetColumn(int col, int rows, UnitData data) {
        Slot[] slots = data.board.slots;
        for (int r = 0; r < rows && r < slots.length; r++) {
            if (slots[r] != null) {
                slots[r].activeMask &= ~(1 << col);
                slots[r].pendingMask &= ~(1 << col);
            }
        }
    }

    /** Stops the player if there is one; a failing stop leaves it as it is. */
    public static void stopPlayer(Player player) {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (MediaException e) {
        }
    }
}
