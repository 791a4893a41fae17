import java.io.InputStream;
import java.util.Vector;

public final class GameUtil
{
    // Entry layout: low 16 bits hold a reference count, bits 16-23 the channel.
    public static void updateCounter(int id, Counter counter) {
        int slot = GameCore.extractBits(id, 32767, 0);
        int flags = counter.entries[slot];
        short mediaChannel = getTick();
        boolean channelChanged = false;
        if (readPacked(id, counter) > 0) {
            int expected = replaceBits(replaceBits(0, mediaChannel, 0xFF0000, 16), 0, -16777216, 24);
            // Compares the whole upper half, so a nonzero top byte also counts as a change.
            // Skipped when getLinkCount is 0, in which case children are never released.
            channelChanged = expected != (flags & 0xFFFF0000);
        }
        final int[] indexBuf = new int[12];
        int numEntries = GameCore.getChildren(id, indexBuf, counter);
        for (int i = 0; i < numEntries; ++i) {
            updateCounter(indexBuf[i], counter);
        }
        // Each child was counted up by the loop above, so releasing it here leaves every
        // descendant's count as it was while its channel bits now hold the current channel. A
        // descendant whose count was 0 goes to 1 and back to 0, which can free its timer in
        // releaseCounter.
        if (channelChanged) {
            int n2 = GameCore.getChildren(id, indexBuf, counter);
            for (int i = 0; i < n2; ++i) {
                releaseCounter(indexBuf[i], counter);
            }
        }
        // Built from flags as read before the recursion, so a change to this same slot made by a
        // descendant call is overwritten. The count rises by one in the low 16 bits, the channel
        // is written to bits 16-23 and bits 24-31 are cleared.
        int val2 = replaceBits(replaceBits(adjustBits(flags, 1, 65535, 0), mediaChannel, 0xFF0000, 16), 0, -16777216, 24);
        counter.entries[slot] = val2;
    }
    
    private static void applyStateToSlots(final byte state, Slot slot) {
        Tile currentTile = GameCore.firstTile(slot.tiles);
        while (currentTile != null) {
            final Tile tile = currentTile;
            final EntryList list = tile.entries;
            // The state value is looked up and applied only when the state actually changes.
            if (list.state != state) {
                list.state = state;
                applyEntryState(list.id, GameCore.lookupStateValue(list.id, state), list);
            }
            GameCore.detachTile(tile);
            final Slot owner = tile.slot;
            if (owner.mode == 2 || owner.mode == 3) {
                GameCore.releaseTile(tile);
            }
            currentTile = tile.next;
        }
    }
    
    // Draws the border parts around the command's working area, then shrinks it to the inner part.
    public static void layoutDrawCommand(final DrawContext drawContext, final DrawCommand lat) {
        final short cmdH = lat.startX;
        final short cmdG = lat.startY;
        final short cmdI = lat.endX;
        final short cmdF = lat.originY;
        final TextureRef l = lat.atlasRef;
        final short edgeSize = GameCore.getEdgeSize(0, 7, l.pixelIndex);
        final short edgeSize2 = GameCore.getEdgeSize(3, 6, l.pixelIndex);
        final short edgeSize3 = GameCore.getEdgeSize(4, 6, l.pixelIndex);
        final short edgeSize4 = GameCore.getEdgeSize(5, 7, l.pixelIndex);
        // Worked example: x 10, y 20, width 100, height 60, top 8, bottom 6, left 4, right 5 gives
        // a middle band at y 28 of height 46, a right column at x 105, a bottom row at y 74 and an
        // inner area of (14, 28, 91, 46).
        final short mST = (short)(cmdG + edgeSize);
        // lat serves as the rectangle for the top row, then the bottom row, and finally holds the
        // inner area for the caller.
        lat.startX = cmdH;
        lat.startY = cmdG;
        lat.endX = cmdI;
        lat.originY = edgeSize;
        layoutThreeWay(drawContext, 0, 1, 2, lat);
        // layoutThreeWay leaves lat unchanged, so this equals cmdH.
        final short mSL = lat.startX;
        final short n4 = (short)(cmdF - edgeSize - edgeSize4);
        GameCore.drawPart(3, drawContext, mSL, mST, edgeSize2, n4, false, true, l);
        GameCore.drawPart(4, drawContext, (short)(cmdH + cmdI - edgeSize3), mST, edgeSize3, n4, false, true, l);
        lat.startX = cmdH;
        lat.startY = (short)(cmdG + cmdF - edgeSize4);
        lat.endX = cmdI;
        lat.originY = edgeSize4;
        layoutThreeWay(drawContext, 5, 6, 7, lat);
        lat.startX = (short)(cmdH + edgeSize2);
        lat.startY = mST;
        lat.endX = (short)(cmdI - edgeSize2 - edgeSize3);
        lat.originY = (short)(cmdF - edgeSize - edgeSize4);
    }
    
    private static void resetLevelState(final Game game) {
        GameCore.setVisible(true, game.hud);
        refreshGroup(game.unit);
        final ClaimHandler claimHandler = GameCore.app.runtime.state.claimHandler;
        initClaimHandler(game, claimHandler);
        if (game.label != null) {
            setItemType(0, (byte)2, claimHandler);
            setItemType(0, (byte)4, claimHandler);
        }
        (claimHandler.children[0]).flags &= ~1;
        GameCore.setVisible(false, GameCore.app.runtime.state.buffer);
        game.state = 3;
    }
    
    public static void setUnitActive(final boolean active, final Unit unit) {
        for (int id = 0; id < unit.grid.count; id++) {
            setPlaying(active, GameCore.getPlayer(id, unit.grid));
        }
        if (active) {
            final int slot = unit.grid.current;
            final ImageLoader player = GameCore.getPlayer(slot, unit.grid);
            final Bitmap k = unit.grid;
            k.items[slot] = player;
            if (k.current == slot) {
                GameCore.showFrame(true, false, true, (ImageLoader)k.items[k.current]);
            }
        }
    }
    
    private static void clearUnitRefs(final UnitData unitData) {
        if (unitData.effects != null) {
            for (int n2 = 0; n2 < 7; ++n2) {
                if (unitData.effects[n2] != null) {
                    GameCore.releaseTimer(unitData.effects[n2]);
                    unitData.effects[n2] = null;
                }
            }
        }
        unitData.effects = null;
        unitData.bank = null;
        // The data only shares the unit's resource timer (attachUnit); the unit releases it.
        unitData.guide = null;
        // The lists are emptied but kept, because attachUnit reads path.ownSlots without a
        // null check.
        if (unitData.path != null) {
            final Listener2 u = unitData.path;
            clearSlotList(u.ownSlots);
            clearSlotList(u.sharedSlots);
        }
        if (unitData.sound != null) {
            GameCore.releaseNode(unitData.sound);
            unitData.sound = null;
        }
        unitData.controller = null;
        unitData.tiles = null;
    }
    
    // Tries each of the 5 anchors until the slot can turn to the new direction in place.
    private static boolean tryPlaceSlot(final int direction, final Slot slot) {
        if (slot.kind == 8) {
            return true;
        }
        boolean success = false;
        int i = 0;
        while (i < 5) {
            final int currentX = getOffsetX(i, slot.size, slot);
            final int currentY = getOffsetY(i, slot.size, slot);
            // The offset between this anchor's old and new positions. With old (4, 2) and new (1,
            // 5) the slot moves by (3, -3), so that anchor stays on the same spot.
            final int dx = currentX - getOffsetX(i, direction, slot);
            final int dy = currentY - getOffsetY(i, direction, slot);
            if (GameCore.canMoveTo(dx, dy, direction, slot)) {
                turnTiles(direction - slot.size, slot);
                slot.size = direction;
                GameCore.moveSlot(slot.end + dx, slot.start + dy, slot);
                slot.anchor = i;
                success = true;
                break;
            }
            ++i;
        }
        // When none of the 5 anchors fits, direction, position and anchor are left unchanged.
        return success;
    }
    
    private static void ensureCapacity(final LineTable canvas2D, final int n) {
        int length = (canvas2D.data == null) ? 0 : canvas2D.data.length;
        int newLen = n * 3;
        if (length > newLen) {
            newLen = length;
        }
        final int newSize = newLen;
        final int capacity = (canvas2D.data == null) ? 0 : canvas2D.data.length;
        // The array never shrinks, and a grow adds at least growth elements. With length 10, n 5
        // and growth 8, 15 is needed, 18 is allocated, and size becomes 15.
        if (capacity < newLen) {
            if (newLen - capacity < canvas2D.growth) {
                newLen = capacity + canvas2D.growth;
            }
            final int[] dst = new int[newLen];
            // Copies only the old size elements, so size must not exceed the old array length.
            for (int k = 0; k < canvas2D.size; ++k) {
                dst[k] = canvas2D.data[k];
            }
            canvas2D.data = dst;
        }
        // size is set even when no copy happens, and never ends below the previous array length.
        canvas2D.size = newSize;
    }
    
    public static boolean handleUnitAction(final int actionId, final Unit unit) {
        final byte d = unit.state;
        if (d != 0) {
            if (d != 9) {
                return false;
            }
            return false;
        }
        boolean handled = false;
        if (unit.mode == 3) {
            final ActionState s = unit.buffer;
            // The pending action is cleared on a match even when it is not handled. Only action 2
            // can succeed.
            if (actionId == s.pending) {
                s.pending = 0;
            }
            boolean result;
            switch (actionId) {
                case 2: {
                    result = handleCommand((byte)2, false, s);
                    break;
                }
                default: {
                    result = false;
                    break;
                }
            }
            if (result) {
                handled = true;
            }
        }
        return handled;
    }
    
    private static void initClaimHandler(final Game game, final ClaimHandler claimHandler) {
        resetClaimHandler(game.index, claimHandler);
        claimHandler.game = game;
        claimHandler.children = new ItemState[1];
        final short[] state2 = GameCore.getBounds(game);
        setItemBounds(0, state2[0], state2[1], state2[2], state2[3], (byte)1, claimHandler);
        claimHandler.register();
    }
    
    public static void layoutTwoSided(final DrawContext drawContext, final int n, final int n2, final int n3, final DrawCommand lat) {
        final TextureRef l = lat.atlasRef;
        final short edgeSize = GameCore.getEdgeSize(n, 7, l.pixelIndex);
        final short edgeSize2 = GameCore.getEdgeSize(n3, 7, l.pixelIndex);
        // Middle height is what remains after both ends; the bottom part is drawn at y + height -
        // bottom.
        final short n4 = (short)(lat.originY - (edgeSize + edgeSize2));
        final short n5 = (short)(lat.startY + edgeSize);
        GameCore.drawPart(n3, drawContext, lat.startX, (short)(n5 + n4), (short)0, (short)0, false, false, l);
        // The top part only gets a size when the two ends leave room between them; otherwise it is
        // drawn with zero size.
        if (edgeSize + edgeSize2 < lat.originY) {
            GameCore.drawPart(n, drawContext, lat.startX, lat.startY, lat.endX, (short)(lat.originY / 2), false, false, l);
        }
        else {
            GameCore.drawPart(n, drawContext, lat.startX, lat.startY, (short)0, (short)0, false, false, l);
        }
        if (n4 > 0) {
            GameCore.drawPart(n2, drawContext, lat.startX, n5, lat.endX, n4, false, true, l);
        }
    }
    
    public static void applyOpcodeEffects(final Game game) {
        switch (game.opcode) {
            case 13: {
                if (game.mode == 1) {
                    GameCore.setSoftkey(7, 0, game.primarySprite);
                    GameCore.setSoftkey(1, 4, game.secondarySprite);
                    return;
                }
                if (game.mode == 0) {
                    GameCore.setSoftkey(0, 4, game.primarySprite);
                }
                return;
            }
            case 27: {
                GameCore.setSoftkey(0, -10, game.primarySprite);
                return;
            }
            case 7:
            case 4:
            case 24:
            case 25:
            case 20: {
                GameCore.setSoftkey(0, 4, game.primarySprite);
                return;
            }
            case 0: {
                if (game.mode == 0) {
                    GameCore.setSoftkey(0, 4, game.primarySprite);
                    return;
                }
                if (game.mode == 1) {
                    GameCore.setSoftkey(7, 0, game.primarySprite);
                    GameCore.setSoftkey(1, 4, game.secondarySprite);
                }
                return;
            }
            default: {
                return;
            }
        }
    }
    
    private static boolean updateRecord(final Record record) {
        final AnimationState anim = GameCore.app.runtime.state.altAnimation;
        boolean update = false;
        if (isAnimReady(anim) && GameCore.getAnimFrame(anim) != record.lastFrame) {
            record.lastFrame = GameCore.getAnimFrame(anim);
            // Clears only the first set trigger per frame change.
            for (int i = 0; i < 3; i++) {
                if (anim.visited[i]) {
                    anim.visited[i] = false;
                    break;
                }
            }
            return true;
        }
        return update;
    }
    
    public static boolean isTargetable(final UnitData unitData) {
        boolean b2 = false;
        final byte b = getTargetMode(unitData.targetInfo);
        // Short-circuit order means tickUnit runs only when a target exists and is not linked.
        if (unitData.target != null && !unitData.target.linked && isActive(unitData) && !unitData.paused) {
            // Mode 5 also needs ammo above zero. Type 11 units are refused when checkSlot(0, 1,
            // target) holds.
            if (b == 5) {
                if (unitData.ammo <= 0) {
                    return b2;
                }
            }
            if (b == 4 || b == 5) {
                if (unitData.type != 11 || GameCore.canMove(0, 1, unitData.target)) {
                    b2 = true;
                }
            }
        }
        return b2;
    }
    
    // Splits 119 units over count steps; the first steps take one unit of the remainder each.
    private static void setupTaskTrigger(final int count, final TaskTrigger taskTrigger) {
        taskTrigger.steps = count;
        // count must be nonzero or this divides by zero. The offsets array has count + 1 entries
        // so that advanceTaskTrigger can index step up to steps.
        final int count2 = 119 / count;
        final int n3 = 119 - count2 * count;
        final int count3 = count + 1;
        taskTrigger.data = new short[count3];
        taskTrigger.data[0] = 0;
        for (int i = 1; i < count3; ++i) {
            short offset;
            if (i > 0) {
                offset = taskTrigger.data[i - 1];
            }
            else {
                offset = 0;
            }
            taskTrigger.data[i] = offset;
            taskTrigger.data[i] = (short)(taskTrigger.data[i] + count2);
            short n13 = taskTrigger.data[i];
            if (i < n3) {
                n13 = (short)(n13 + 1);
            }
            taskTrigger.data[i] = n13;
        }
        taskTrigger.stepCount = 0;
        taskTrigger.done = false;
        taskTrigger.armed = false;
        GameCore.setVisible(false, taskTrigger.second);
        setSizeAndRefresh(taskTrigger.data[taskTrigger.stepCount], (short)3, taskTrigger.target);
    }
    
    public static void handleOpcode(final Game game) {
        switch (game.opcode) {
            case 7:
            case 26:
            case 24:
            case 15:
            case 25:
            case 20: {
                GameCore.copyBits(new BitString(), game.label);
                resetLevelState(game);
                return;
            }
            case 0: {
                game.input.enabled = false;
                resetLevelState(game);
                return;
            }
            case 8: {
                resetLevelState(game);
                if (game.unit.variant == 39) {
                    GameCore.setSoftkey(0, 4, game.primarySprite);
                    GameCore.setSoftkey(7, 0, game.secondarySprite);
                    return;
                }
                GameCore.setSoftkey(3, 31, game.primarySprite);
                GameCore.setSoftkey(1, 34, game.secondarySprite);
                return;
            }
            case 22: {
                resetLevelState(game);
                return;
            }
            default: {
                resetLevelState(game);
                return;
            }
        }
    }
    
    public static void readWidget(final Frame frame, final Widget widget) {
        widget.posX = GameCore.readShort(frame);
        widget.posY = GameCore.readShort(frame);
        widget.width = GameCore.readShort(frame);
        widget.height = GameCore.readShort(frame);
        final byte b = readByte(frame);
        // Bit 0 of the flag byte sets visible and bit 1 sets selectable; the other bits are
        // ignored.
        widget.enabled = (b & 0x1) != 0x0;
        widget.hoverable = (b & 0x2) != 0x0;
    }
    
    public static void initTrack(final Unit unit, final TrackState trackState) {
        initEntity(unit, (Entity)trackState);
        trackState.items = new ItemState[6];
        if (unit.state == 7) {
            setItemBounds(0, unit.grid.posX, unit.grid.posY, unit.grid.width, unit.grid.height, (byte)7, GameCore.app.runtime.state.trackState);
        }
        trackState.layout();
    }
    
    public static int readInt(final ByteReader aByteReader) {
        if (aByteReader.buffered != 0) {
            final byte[] array = aByteReader.buffer;
            final int pos = aByteReader.position;
            // Big-endian: bytes 00 01 02 03 give 66051. This path advances position by 4.
            final int n = ((array[pos] & 0xFF) << 24) | ((array[pos + 1] & 0xFF) << 16) | ((array[pos + 2] & 0xFF) << 8) | (array[pos + 3] & 0xFF);
            aByteReader.position += 4;
            return n;
        }
        // This path reads into the start of buffer, overwriting its first 4 bytes, and leaves
        // position unchanged.
        final byte[] array = aByteReader.buffer;
        GameCore.readFully(array, 0, 4, aByteReader);
        return ((array[0] & 0xFF) << 24) | ((array[1] & 0xFF) << 16) | ((array[2] & 0xFF) << 8) | (array[3] & 0xFF);
    }
    
    private static void attachUnit(final Unit unit, final UnitData unitData) {
        unitData.controller = unit;
        unitData.guide = unitData.controller.resource;
        unitData.tiles = unitData.controller.frames;
        final Button[] h = unitData.tiles;
        Slot slot = getSlot(unitData.path.ownSlots);
        while (slot != null) {
            if (slot.mode == -1) {
                GameCore.fillButtons(slot, (byte)3, h);
            }
            slot = slot.next;
        }
    }
    
    public static void advanceTaskTrigger(final TaskTrigger taskTrigger) {
        if (taskTrigger.done) {
            return;
        }
        ++taskTrigger.stepCount;
        // The bounds check keeps step from indexing past offsets once it exceeds steps.
        if (taskTrigger.stepCount <= taskTrigger.steps) {
            setSizeAndRefresh(taskTrigger.data[taskTrigger.stepCount], (short)3, taskTrigger.target);
        }
        // Runs once; the finished flag stops later calls at the top.
        if (taskTrigger.stepCount >= taskTrigger.steps) {
            if (!GameCore.isReady((byte)7, taskTrigger.pool)) {
                GameCore.setState((byte)7, (byte)1, taskTrigger.pool);
            }
            removeListener(taskTrigger, GameCore.app.runtime.input);
            taskTrigger.done = true;
        }
    }
    
    public static void setTimerDuration(int n, final TimerState timerState) {
        // With a deadline set, n is taken as the current time and the remaining time is shown,
        // clamped to zero once it passes.
        if (timerState.owner.deadlines[0] != 0) {
            n = timerState.owner.deadlines[0] - n;
        }
        if (n < 0) {
            n = 0;
        }
        // Capped at 99:59
        if (n > 5999000) {
            n = 5999000;
        }
        final SpriteLayer g = timerState.label;
        final BitString bitString = new BitString();
        writeTime(bitString, n);
        GameCore.setText(bitString, g);
        // Rounded down to whole seconds, so 61500 is stored as 61000.
        timerState.displayedTime = n / 1000 * 1000;
    }
    
    public static void refreshUnitView(final Unit unit) {
        GameCore.attach(unit.renderer, GameCore.app.runtime.input);
        GameCore.prepare(unit.goal);
        GameCore.commit(unit.goal);
        applyLayout(unit.layout, unit.goal);
        // View mode 1 requires the view to be a Game because of the cast.
        if (unit.mode == 1) {
            syncSelection(unit.goal.mode, false, ((Game)unit.goal).modeSelector);
        }
        invalidate(unit.goal);
    }
    
    public static void removeListener(final Listener listener, final Anim group) {
        // Entries are nulled rather than removed, so the Vector's size and the indices of other
        // listeners stay the same. This branch clears every occurrence by identity.
        if (group.mode != 1) {
            final Vector list = group.children;
            for (int i = 0; i < list.size(); ++i) {
                if ((Listener)list.elementAt(i) == listener) {
                    list.setElementAt(null, i);
                }
            }
            return;
        }
        // indexOf uses equals and clears only the first match; dirty is set only when something
        // was cleared.
        final int n4 = group.children.indexOf(listener);
        if (n4 >= 0) {
            group.children.setElementAt(null, n4);
            group.dirty = true;
        }
    }
    
    public static void clearUnitLinks(final UnitData unitData) {
        Slot slot = getSlot(unitData.path.sharedSlots);
        while (slot != null) {
            if (GameCore.firstTile(slot.tiles) != null && slot != unitData.target && GameCore.firstTile(slot.tiles).type != 7 && slot.linked) {
                GameCore.setActive(false, slot);
            }
            slot = slot.next;
        }
    }
    
    private static void readSpriteLayer(final Frame frame, final SpriteLayer spriteLayer) {
        readWidget(frame, (Widget)spriteLayer);
        spriteLayer.frameState = null;
        // The read order must match the stream: widget bounds and flag byte, text, row, style
        // byte, one unused short, options.
        spriteLayer.frameState = (BitString)readValue((byte)35, false, false, frame);
        spriteLayer.frameDelay = GameCore.lengthOf(spriteLayer.frameState.chars);
        spriteLayer.image2 = (Row)readValue((byte)36, false, false, frame);
        spriteLayer.spriteFlags = readByte(frame);
        // This short is read and discarded to keep the following fields aligned with the stream.
        GameCore.readShort(frame);
        // Options byte: bit 0 wraps the text into lines of the widget's width, bit 1 keeps trailing spaces.
        final byte options = readByte(frame);
        spriteLayer.animated = (options & 1) != 0;
        spriteLayer.flipped = (options & 2) != 0;
        layoutText(spriteLayer);
    }
    
    /**
     * Indices 0 and 7 are left alone, so the array needs at least 9 elements.
     */
    public static void setButtons(final boolean active, final Button[] array) {
        GameCore.setActive(active, array[3]);
        GameCore.setActive(active, array[2]);
        GameCore.setActive(active, array[5]);
        GameCore.setActive(active, array[4]);
        GameCore.setActive(active, array[6]);
        GameCore.setActive(active, array[1]);
        GameCore.setActive(active, array[8]);
    }
    
    public static void updateMode(final Game game) {
        final int d = game.modeSelector.flags;
        if (d != game.mode) {
            game.mode = d;
            final Item item = game.item;
            item.skin = game.skins[d].button;
            // skins[d] may be null; the label still shows the new mode's name.
            if (item.skin != null && !item.locked && !item.hidden) {
                setSizeAndRefresh(item.skin.offsetX, item.skin.offsetY, item);
            }
            GameCore.setText(new BitString(game.modeNames[d]), game.sprite);
        }
    }
    
    public static void resetScore(final ScoreState scoreState) {
        if (scoreState.pending) {
            final ActionState w = GameCore.app.runtime.state.actionState;
            if (w.mode == 1) {
                scoreState.values = GameCore.applyAction(scoreState.values, w);
            }
            // Cleared even when the action mode is not 1, so the values are then never updated.
            scoreState.pending = false;
        }
        scoreState.count = 0;
        GameCore.attach(scoreState.display, GameCore.app.runtime.input);
    }
    
    public static void loadResource(int i, final ByteReader aByteReader) {
        final int chunk = aByteReader.partSize;
        if (chunk > 0) {
            // With totalSize 100 and chunk 30, n is 3: indices 0 to 2 get 30 and every later index
            // gets the remaining 10.
            final int n = aByteReader.totalSize / chunk;
            int size;
            if (i < n) {
                size = chunk;
            }
            else {
                size = aByteReader.totalSize - n * chunk;
            }
            aByteReader.chunkSize = size;
        }
        aByteReader.readCount = 0;
        final BitString a = aByteReader.basePath;
        final BitString a2 = copyPreset(new BitString(i).chars, a);
        final String name = GameCore.toText(a2, 0, GameCore.lengthOf(a2.chars));
        final InputStream obj = System.out.getClass().getResourceAsStream(name);
        // A missing resource leaves stream null, which callers must check.
        if (obj == null) {
            aByteReader.stream = null;
        }
        else {
            aByteReader.stream = obj;
        }
    }
    
    public static void readAnimation(final BlockReader blockReader, final AnimationState anim) {
        if (anim.kind != 1) {
            if (blockReader.valid) {
                anim.total = GameCore.readInt(blockReader);
                final int[] array = anim.table;
                for (int i = 0; i < 8; ++i) {
                    array[i] = GameCore.readInt(blockReader);
                }
            }
        }
        else if (blockReader.valid) {
            // Type 1 reads 65 values, so values must hold at least 65 entries. Without data,
            // nothing is read and the fields keep their old contents.
            for (int i = 0; i < 65; ++i) {
                anim.table[i] = GameCore.readInt(blockReader);
            }
        }
    }
    
    public static void releaseGroupFrames(final int index, int n, final UnitData unitData) {
        Slot slot = getSlot(unitData.path.sharedSlots);
        // The age threshold never goes below 20.
        if (n < 20) {
            n = 20;
        }
        while (slot != null) {
            Tile tile = GameCore.firstTile(slot.tiles);
            while (tile != null) {
                if (tile.index == index && tile.age >= n) {
                    GameCore.setVisible(true, tile.sprite);
                }
                tile = tile.next;
            }
            slot = slot.next;
        }
    }
    
    private static void updateAlarm(final UnitData unitData) {
        // deadlines[1] takes precedence. With neither deadline set, alarm keeps its value.
        if (unitData.deadlines[1] != 0) {
            unitData.alarm = (unitData.hitPoints <= 0);
        }
        else if (unitData.deadlines[0] != 0) {
            unitData.alarm = unitData.defaultAlarm;
        }
    }
    
    public static void releaseCounter(final int id, final Counter counter) {
        final int slot = GameCore.extractBits(id, 32767, 0);
        int flags = counter.entries[slot];
        flags = adjustBits(flags, -1, 65535, 0);
        // Tested after the decrement. The timer is freed only when this entry's count reaches zero
        // and the timer's flags masked with 16383 are also zero.
        if (GameCore.extractBits(flags, 65535, 0) == 0) {
            final int timerSlot = GameCore.extractBits(id, 32767, 0);
            final FrameTimer timer = counter.timers[timerSlot];
            if (timer != null && timer.target != null && GameCore.extractBits(timer.flags, 16383, 0) == 0) {
                GameCore.expireTimer(timer);
                counter.timers[timerSlot] = null;
            }
        }
        final int[] indices = new int[12];
        int total = GameCore.getChildren(id, indices, counter);
        for (int i = 0; i < total; i++) {
            releaseCounter(indices[i], counter);
        }
        // Like updateCounter, this stores the value computed before the recursion, replacing
        // anything the child calls wrote to this slot.
        counter.entries[slot] = flags;
    }
    
    public static void layoutThreeWay(final DrawContext drawContext, final int n, final int n2, final int n3, final DrawCommand lat) {
        final TextureRef l = lat.atlasRef;
        final short edgeSize = GameCore.getEdgeSize(n, 6, l.pixelIndex);
        final int n4 = edgeSize + GameCore.getEdgeSize(n3, 6, l.pixelIndex);
        // Middle part starts after the left cap and spans width minus both caps; with x 10, width
        // 100 and caps 8 and 6 it covers 18 to 104, where the right cap starts.
        final short n5 = (short)(edgeSize + lat.startX);
        final short n6 = (short)(lat.endX - n4);
        final short n7 = (short)(n5 + n6);
        GameCore.drawPart(n, drawContext, lat.startX, lat.startY, (short)0, (short)0, false, false, l);
        GameCore.drawPart(n2, drawContext, n5, lat.startY, n6, lat.originY, true, false, l);
        GameCore.drawPart(n3, drawContext, n7, lat.startY, (short)0, (short)0, false, false, l);
    }

    // Row format 0: painter (typed by the stream: 51 TextRenderer, 113 TextRenderer2), then texture (37).
    private static void readRowA(final Frame frame, final Row row) {
        row.painter = (Painter) readValue((byte) 51, true, false, frame);
        row.fontIndex = (TextureRef) readValue((byte) 37, true, false, frame);
    }

    // Other formats: a system-font painter only, no texture.
    private static void readRowB(final Frame frame, final Row row) {
        row.painter = (Painter) readValue((byte) 113, true, false, frame);
    }

    // Looping groups carry their tick scale after the children.
    private static void readAnimLoop(final Frame frame, final Anim anim) {
        GameCore.readAnim(frame, anim);
        anim.scale = GameCore.readInt(frame);
    }

    // Output offset, pitch, then the sink listener (typed by the stream); type 88 adds params.
    private static void readResampler(final Frame frame, final Resampler resampler) {
        resampler.offset = GameCore.readShort(frame);
        resampler.pitch = readByte(frame);
        resampler.sink = (Listener) readValue((byte) 0, true, false, frame);
    }

    // Fills the working rectangle in the command's colour (pixels r, g, b), within the clip.
    public static void drawFill(final DrawContext drawContext, final DrawCommand cmd) {
        if (cmd.pixels == null) {
            return;
        }
        setColor(cmd.pixels[0], cmd.pixels[1], cmd.pixels[2], drawContext);
        int x = cmd.startX + drawContext.translateX;
        int y = cmd.startY + drawContext.translateY;
        int r = x + cmd.endX;
        int b = y + cmd.originY;
        if (x < drawContext.clipX) x = drawContext.clipX;
        if (y < drawContext.clipY) y = drawContext.clipY;
        if (r > drawContext.clipX + drawContext.clipWidth) r = drawContext.clipX + drawContext.clipWidth;
        if (b > drawContext.clipY + drawContext.clipHeight) b = drawContext.clipY + drawContext.clipHeight;
        if (r > x && b > y) {
            drawContext.graphics.fillRect(x, y, r - x, b - y);
        }
    }

    /**
     * THE pack loader: the pack of slot id & 0x7FFF, read once from the jar files "/p<slot>_0"
     * (further parts "_1", ... are read on when a part ends) and kept in GameCore.packs. Layout in
     * RESOURCES.md: int dependency count, the dependency ids (loaded first; their values are the
     * first back-reference indices), int value count, int inline-object count, the values.
     */
    public static Frame loadResource(final int id) {
        final Integer key = new Integer(id & 0x7FFF);
        Frame pack = (Frame) GameCore.packs.get(key);
        if (pack != null) {
            return pack;
        }
        pack = new Frame();
        pack.tag = (short) (id & 0x7FFF);
        GameCore.packs.put(key, pack);
        final BitString base = copyPreset(GameCore.encodeText("_").chars, copyPreset(new BitString(id & 0x7FFF).chars, GameCore.encodeText("/p")));
        final ByteReader reader = new ByteReader(base, Integer.MAX_VALUE, Integer.MAX_VALUE);
        pack.node = reader;
        final int deps = readInt(reader);
        if (reader.stream == null) {
            // Missing file: an empty pack (the message came from fillBuffer).
            pack.frame = new Frame[0];
            pack.extra = new Object[0];
            pack.node = null;
            return pack;
        }
        pack.frame = new Frame[deps];
        for (int i = 0; i < deps; i++) {
            pack.frame[i] = loadResource(readInt(reader));
        }
        pack.node = reader;
        pack.count = readInt(reader);
        pack.extra = new Object[pack.count];
        pack.values = new Object[readInt(reader)];
        pack.flags = 0;
        for (pack.index = 0; pack.index < pack.count; pack.index++) {
            pack.extra[pack.index] = readValue((byte) 0, true, true, pack);
        }
        // The inline-object table serves back-references only while the pack is read.
        pack.values = null;
        closeReader(reader);
        pack.node = null;
        return pack;
    }

    private static void closeReader(final ByteReader reader) {
        if (reader.stream != null) {
            try {
                reader.stream.close();
            } catch (Exception e) {
            }
            reader.stream = null;
        }
    }

    // Opens the next part of the resource: block + 1 (the caller then advances block).
    private static void fillBuffer(final ByteReader reader) {
        closeReader(reader);
        loadResource(reader.block + 1, reader);
        reader.limit = reader.chunkSize;
        reader.position = 0;
        if (reader.stream == null) {
            System.out.println("missing resource part " + GameCore.toText(reader.basePath) + (reader.block + 1));
        }
    }

    // readCount: bytes of the resource before the current part.
    private static void logRead(final int block, final ByteReader reader) {
        reader.readCount = block * reader.partSize;
    }

    // The alternate animation counts as ready while it runs.
    private static boolean isAnimReady(final AnimationState anim) {
        return anim.active && !anim.paused;
    }

    /** Sets type bits in the flags of item index of the entity (2 and 4 for a labelled level). */
    public static void setItemType(int index, byte type, Entity entity) {
        entity.children[index].flags |= type;
    }

    /** Starts the entity afresh for the given index: state 0, group 0, no items. */
    private static void resetClaimHandler(int index, Entity entity) {
        entity.index = index;
        entity.state = 0;
        entity.group = 0;
        entity.children = null;
    }

    /** Places item index of the entity (TrackState keeps its own items) at x, y with size w x h and flags. */
    private static void setItemBounds(int index, short x, short y, short w, short h, byte flags, Entity entity) {
        final ItemState item = new ItemState();
        ((Widget)item).posX = x;
        ((Widget)item).posY = y;
        ((Widget)item).width = w;
        ((Widget)item).height = h;
        item.width = w;
        item.height = h;
        item.xPos = x;
        item.flags = flags;
        if (entity instanceof TrackState) {
            ((TrackState)entity).items[index] = item;
        } else {
            entity.children[index] = item;
        }
    }

    /** Releases every slot of the list and empties it; the holder itself is kept. */
    private static void clearSlotList(ChunkHolder holder) {
        if (holder == null) {
            return;
        }
        Slot slot = holder.item;
        while (slot != null) {
            final Slot next = slot.next;
            GameCore.releaseSlot(slot);
            slot = next;
        }
        holder.item = null;
    }

    // Wall-kick offsets (x, y; y down) of anchor 0-4 per direction 0-3: directions 0 and 2 have none.
    private static final int[] KICKS = { 0, 0, 1, 0, 1, 1, 0, -2, 1, -2 };

    /** Y offset of kick anchor i for a piece turned to direction dir (x: getOffsetX). */
    public static int getOffsetY(int i, int dir, Slot slot) {
        if ((dir & 1) == 0) {
            return 0;
        }
        return KICKS[i * 2 + 1];
    }

    public static int getOffsetX(int i, int dir, Slot slot) {
        if ((dir & 1) == 0) {
            return 0;
        }
        return dir == 1 ? KICKS[i * 2] : -KICKS[i * 2];
    }

    /** Turns the piece's tile offsets by the given number of clockwise quarter turns (may be negative). */
    private static void turnTiles(int turns, Slot slot) {
        turns &= 3;
        for (Tile t = GameCore.firstTile(slot.tiles); t != null; t = t.next) {
            for (int k = 0; k < turns; k++) {
                final int x = t.x;
                t.x = -t.y;
                t.y = x;
            }
        }
    }

    /** Target mode in the low three bits of the target info (4 and 5 can be targeted). */
    private static byte getTargetMode(byte info) {
        return (byte)(info & 7);
    }

    /** Gives the entity to the unit: owner set, state and group cleared. */
    private static void initEntity(Unit unit, Entity entity) {
        entity.owner = unit;
        entity.state = 0;
        entity.group = 0;
    }

    /** Puts the top-level widgets of the layout pack into the game. */
    private static void applyLayout(Frame layout, Game game) {
        for (int i = 0; i < layout.count; i++) {
            if (layout.extra[i] instanceof Widget) {
                GameCore.bindLayer(game, (Widget)layout.extra[i]);
            }
        }
    }

    /** Stores the selected index in the selection (notify is not read). */
    private static void syncSelection(int selected, boolean notify, Selection selection) {
        selection.flags = selected;
    }

    /** Switches the list to the resource id of its new state; the selection starts again at the top. */
    private static void applyEntryState(int id, int stateId, EntryList list) {
        if (stateId != id) {
            list.id = stateId;
            list.selection = 0;
        }
    }
}
