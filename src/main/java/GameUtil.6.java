public final class GameUtil {

    /**
     * Resolves a key press for the game's current mode and reports whether something consumed it.
     * Key -10 sends the loader's input code to the selected unit, and modes without a case go
     * straight to routeAction.
     */
    private static boolean mapKeyCode(int key, Game game) {
        boolean z = false;
        switch (game.mode) {
            case 2:
                switch (key) {
                    case -10:
                        ImageLoader loader = (ImageLoader) game.entry.item;
                        z = handleInput(loader.inputCode, GameCore.findUnit(((GameRuntime) GameCore.app.runtime).state.actions));
                        break;
                }
                if (!z && key == 61 || key == 62 || key == 60) {
                    // isMenuOpen is read before dispatchKey runs, so a menu opened or closed by
                    // the dispatch does not change whether the slot is released.
                    boolean release = key == 62 && !isMenuOpen();
                    z = dispatchKey(key, ((GameRuntime) GameCore.app.runtime).state.selection);
                    if (release) {
                        GameCore.releaseSlot(game.slot);
                    }
                    layoutNodes(game);
                }
                // Keys the mode did not consume fall back to routeAction. The method returns false
                // only when both paths decline the key.
                if (!z && !GameCore.routeAction(key, game)) {
                    return false;
                }
                return true;
            case 5:
                switch (key) {
                    case -10:
                        ImageLoader controller = (ImageLoader) game.bitmap.items[GameCore.indexOf(game)];
                        // In this mode pending work for the game's index is flushed before the
                        // loader's input code is handled.
                        flushPending(GameCore.indexOf(game), game);
                        z = handleInput(controller.inputCode, GameCore.findUnit(((GameRuntime) GameCore.app.runtime).state.actions));
                        break;
                }
                if (!z && !GameCore.routeAction(key, game)) {
                    return false;
                }
                return true;
            case 6:
                switch (key) {
                    case -11:
                        z = dispatchKey(-11, ((GameRuntime) GameCore.app.runtime).state.selection);
                        break;
                }
                if (!z && !GameCore.routeAction(key, game)) {
                    return false;
                }
                return true;
            case 9:
            case 11:
            case 18:
            case 27:
                switch (key) {
                    case -10:
                        ImageLoader controller2 = (ImageLoader) game.entry.item;
                        z = handleInput(controller2.inputCode, GameCore.findUnit(((GameRuntime) GameCore.app.runtime).state.actions));
                        break;
                }
                if (!z && !GameCore.routeAction(key, game)) {
                    return false;
                }
                return true;
            case 10:
                switch (key) {
                    case -10:
                        ImageLoader controller3 = (ImageLoader) game.entry.item;
                        z = handleInput(controller3.inputCode, GameCore.findUnit(((GameRuntime) GameCore.app.runtime).state.actions));
                        break;
                }
                if (!z && !GameCore.routeAction(key, game)) {
                    return false;
                }
                return true;
            case 19:
                switch (key) {
                    case -10:
                        ImageLoader controller4 = (ImageLoader) game.entry.item;
                        z = handleInput(controller4.inputCode, GameCore.findUnit(((GameRuntime) GameCore.app.runtime).state.actions));
                        break;
                }
                // This mode never falls back to the default action routing
                return z;
            case 23:
                switch (key) {
                    case -10:
                        ImageLoader controller2 = (ImageLoader) game.bitmap.items[GameCore.indexOf(game)];
                        z = handleInput(controller2.inputCode, GameCore.findUnit(((GameRuntime) GameCore.app.runtime).state.actions));
                        break;
                }
                if (!z && !GameCore.routeAction(key, game)) {
                    return false;
                }
                return true;
            default:
                return GameCore.routeAction(key, game);
        }
    }

    /**
     * Applies one command byte to the unit in the action context and reports whether a redraw is
     * needed.
     */
    public static boolean handleCommand(byte command, boolean broadcast, ActionState context) {
        UnitData source = context.owner;
        boolean redraw = true;
        switch (command) {
            case (byte) 0:
                applyMoveStep(0, source);
                break;
            case (byte) 1:
                applyMoveStep(1, source);
                break;
            case (byte) 2:
                if (source.visibleOnMap) {
                    applyFlag(broadcast, source);
                    break;
                }
                break;
            case (byte) 3:
                if (source.silenced) {
                    // Command 3 applies only to a silenced unit whose cape state is 4 or 5.
                    byte capState = mapTypeCode(source.cape);
                    if ((capState == (byte) 4) || (capState == (byte) 5)) {
                        source.invisible = true;
                        AnimationState sprite = source.model;
                        GameCore.fireEvent((byte) 22, sprite);
                        sprite.active = false;
                        if (source.type == (byte) 6) {
                            bindTexture(source.fatigue, source);
                        }
                        Slot panel = source.banner;
                        int scoreGain = 0;
                        if (source.effect != null) {
                            int dropStart = source.effect.end;
                            int dropTo = source.effect.start;
                            // The gain is measured from panel.start before moveSlot runs, so it
                            // must stay ahead of the move. For example, start 5 and dropTo 18 give
                            // a gain of 13, which adds 26 to the balance.
                            scoreGain = dropTo - panel.start;
                            GameCore.moveSlot(dropStart, dropTo, panel);
                        } else {
                            scoreGain = GameCore.slotDelta(panel, source);
                        }
                        // Every type except 8 is awarded; type 8 is awarded only when canSlide
                        // allows it.
                        boolean award = source.type != (byte) 8;
                        if (source.type == (byte) 8) {
                            award = canSlide(source);
                        }
                        if (award) {
                            source.bank.balance += scoreGain * 2;
                        }
                        source.kills = 0;
                        source.charge = 0;
                        GameCore.settleUnit(source);
                        GameCore.refreshUnit(source);
                        break;
                    }
                }
                break;
            case (byte) 4:
                applyMoveStep(2, source);
                break;
            case (byte) 5:
                applyMoveStep(3, source);
                break;
            case (byte) 6:
                // This runs only for a frozen unit whose cape state is 4 or 5.
                if (source.frozen && ((mapTypeCode(source.cape) == (byte) 4) || (mapTypeCode(source.cape) == (byte) 5))) {
                    GameCore.settleUnit(source);
                    if (mapIndexCode(source.banner) == 5) {
                        source.hidden = false;
                        source.hitPoints = -1;
                    }
                    // With no focus yet, the banner becomes the focus and takeSlot is called.
                    // Otherwise focus and banner swap places.
                    if (source.focus == null) {
                        source.focus = source.banner;
                        takeSlot(source);
                        updateBar(source.npc);
                    } else {
                        Slot flip = source.focus;
                        source.focus = source.banner;
                        source.banner = flip;
                    }
                    updateStatus(source.banner);
                    // After the swap the focus always starts at orientation 0 and is set active.
                    source.focus.size = (byte) 0;
                    GameCore.setActive(true, source.focus);
                    source.model.active = false;
                    if (source.type == (byte) 6) {
                        GameCore.resetUnit(source);
                    }
                    Unit buffUnit = source.npc;
                    UnitData panels = buffUnit.data;
                    Slot focus = panels.focus;
                    Button[] frames = buffUnit.frames;
                    GameCore.fillButtons(focus, (byte) 5, frames);
                    GameCore.bindButtons(focus, frames);
                    GameCore.fillButtons(panels.banner, (byte) 2, buffUnit.frames);
                    setSlotOwner((byte) 0, source.banner);
                    setSlotOwner((byte) 1, source.focus);
                    source.frozen = false;
                    clearOwner(source);
                    // The event sent depends on the unit's defence: 4 when it is zero, 10
                    // otherwise.
                    if (source.defence == 0) {
                        clearOwner(source);
                        GameCore.fireEvent((byte) 4, false, source);
                        break;
                    }
                    GameCore.fireEvent((byte) 10, false, source);
                }
                break;
            default:
                // Only unknown commands report false. Every known command asks for a redraw, even
                // when its guard skips all work.
                redraw = false;
                break;
        }
        return redraw;
    }

    /**
     * Directions 0 and 1 slide the banner sideways; directions 2 and 3 turn it.
     */
    private static void applyMoveStep(int direction, UnitData source) {
        boolean interrupt;
        boolean moved = false;
        switch (direction) {
            case 0:
            case 1:
                int slide;
                if (direction == 0) {
                    slide = -1;
                } else {
                    slide = 1;
                }
                // The slide is -1 for direction 0 and +1 for direction 1, and it is applied only
                // when both the slot check and canLeave agree.
                interrupt = GameCore.canMove(slide, 0, source.banner) && canLeave(source);
                if (interrupt) {
                    source.hidden = false;
                    moved = true;
                    adjustCounters(slide, 0, true, source.banner);
                    source.charge -= 1;
                    // The charge is decremented on every move, but the counter advances only while
                    // charge stays above zero.
                    if (source.charge > 0) {
                        advanceCounter(source);
                    }
                    if (source.type == (byte) 6) {
                        GameCore.resetUnit(source);
                    }
                    GameCore.fireEvent((byte) 25, source.model);
                    GameCore.updateScore(source);
                    break;
                }
                break;
            case 2:
            case 3:
                Slot panel = source.banner;
                interrupt = true;
                // Direction 2 normally turns size forward and wraps 3 back to 0. A settled type 8
                // turns backward instead.
                if (direction == 2) {
                    if (source.type != (byte) 8 || !isSettled(source)) {
                        interrupt = true;
                    } else {
                        interrupt = false;
                    }
                    if (interrupt) {
                        int next;
                        if (panel.size >= (byte) 3) {
                            next = 0;
                        } else {
                            next = panel.size + 1;
                        }
                        interrupt = tryPlaceSlot(next, panel);
                    } else {
                        int prev;
                        if (panel.size <= 0) {
                            prev = 3;
                        } else {
                            prev = panel.size - 1;
                        }
                        interrupt = tryPlaceSlot(prev, panel);
                    }
                } else {
                    // Direction 3 always turns backward and wraps 0 to 3. This assumes size stays
                    // within 0..3.
                    int prev2;
                    if (panel.size <= 0) {
                        prev2 = 3;
                    } else {
                        prev2 = panel.size - 1;
                    }
                    interrupt = tryPlaceSlot(prev2, panel);
                }
                // The unit counts as moved only if slideSlot accepted the new orientation. Nothing
                // below runs on a refused turn.
                moved = interrupt;
                if (moved) {
                    if (mapIndexCode(source.banner) == 5) {
                        boolean lane;
                        if (source.type != (byte) 11) {
                            lane = true;
                        } else {
                            lane = false;
                        }
                        if (lane) {
                            // Check the four diagonal cells around the slot
                            int span = panel.end;
                            int line = panel.start;
                            boolean l0 = true;
                            boolean l1 = true;
                            boolean l2 = true;
                            boolean l3 = true;
                            // A neighbour cell is probed only while span stays within 0..9 and
                            // line+1 stays at or below 39. Any cell that is not probed keeps its
                            // default of true.
                            if (span > 0) {
                                l1 = lineHasFlag(span - 1, line - 1, source.path);
                                if (line < 39) {
                                    l3 = lineHasFlag(span - 1, line + 1, source.path);
                                }
                            }
                            if (span < 9) {
                                l0 = lineHasFlag(span + 1, line - 1, source.path);
                                if (line < 39) {
                                    l2 = lineHasFlag(span + 1, line + 1, source.path);
                                }
                            }
                            boolean stoneFront = false;
                            boolean stoneRight = false;
                            boolean stoneBack = false;
                            boolean stoneLeft = false;
                            // The four corner results are rotated by the slot orientation (size
                            // 0..3), so front, right, back and left are relative to the way the
                            // slot faces.
                            switch (panel.size) {
                                case 0:
                                    stoneFront = l1;
                                    stoneRight = l0;
                                    stoneBack = l3;
                                    stoneLeft = l2;
                                    break;
                                case 1:
                                    stoneFront = l0;
                                    stoneRight = l2;
                                    stoneBack = l1;
                                    stoneLeft = l3;
                                    break;
                                case 2:
                                    stoneFront = l2;
                                    stoneRight = l3;
                                    stoneBack = l0;
                                    stoneLeft = l1;
                                    break;
                                case 3:
                                    stoneFront = l3;
                                    stoneRight = l1;
                                    stoneBack = l2;
                                    stoneLeft = l0;
                                    break;
                            }
                            // Two adjacent blocked sides plus one more give hitPoints 1 or 0,
                            // depending on which pair is blocked. Any other pattern gives -1, and
                            // only 1 or 0 hide the unit.
                            if (stoneFront && stoneRight && (stoneBack || stoneLeft)) {
                                source.hitPoints = 1;
                            } else {
                                if (stoneBack && stoneLeft && (stoneFront || stoneRight)) {
                                    source.hitPoints = 0;
                                } else {
                                    source.hitPoints = -1;
                                }
                            }
                            if (source.hitPoints == 1 || source.hitPoints == 0) {
                                lane = true;
                            } else {
                                lane = false;
                            }
                        }
                        if (lane) {
                            source.hidden = true;
                        } else {
                            source.hidden = false;
                        }
                    }
                    source.charge -= 1;
                    if (source.charge > 0) {
                        advanceCounter(source);
                    }
                    if (source.type == (byte) 6) {
                        GameCore.resetUnit(source);
                    }
                    GameCore.fireEvent((byte) 24, source.model);
                    GameCore.finishMove(source);
                    break;
                }
                break;
        }
        // The model is deactivated only after a successful move of either kind.
        if (moved) {
            source.model.active = false;
        }
    }

    public static void releaseResources(Unit unit) {
        // The shared board is cleared first, whatever type the unit is.
        GameCore.clearBoard(((GameRuntime) GameCore.app.runtime).state.board);
        UnitData libData = unit.data;
        switch (libData.type) {
            case (byte) 0:
                if (libData.skills != null) {
                    // Each widget is unlinked and its field nulled, so a second release does not
                    // unlink it again.
                    GameCore.bindLayer((Button) null, (Widget) libData.skills);
                    libData.skills = null;
                }
                clearUnitRefs(libData);
                break;
            case (byte) 1:
                resetTrigger(libData.bag);
                clearUnitRefs(libData);
                break;
            case (byte) 2:
                if (libData.widget != null) {
                    GameCore.bindLayer((Button) null, libData.widget);
                    libData.widget = null;
                }
                if (libData.activeWidget != null) {
                    GameCore.bindLayer((Button) null, libData.activeWidget);
                    libData.activeWidget = null;
                }
                clearUnitRefs(libData);
                break;
            case (byte) 3:
                resetTrigger(libData.bag);
                clearUnitRefs(libData);
                break;
            case (byte) 4:
                if (libData.portrait != null) {
                    GameCore.bindLayer((Button) null, (Widget) libData.portrait);
                    libData.portrait = null;
                }
                if (libData.pack != null) {
                    GameUtil.release((byte) 12, libData.pack);
                }
                clearUnitRefs(libData);
                break;
            case (byte) 5:
                GameCore.bindLayer((Button) null, (Widget) libData.portrait);
                clearUnitRefs(libData);
                break;
            case (byte) 11:
                if (libData.pack != null) {
                    GameUtil.release((byte) 10, libData.pack);
                }
                // Three nodes of this frame, indexes 39 to 41, are unlinked for type 11.
                Frame screenB = getFrameAt(819225);
                for (int i = 0; i < 3; i++) {
                    GameCore.bindLayer((Button) null, (Widget) getNodeAt(screenB, 39 + i));
                }
                if (libData.satchel.items[9] != null) {
                    GameCore.notifyChange((byte) 9, libData.satchel);
                }
                resetTrigger(libData.bag);
                clearUnitRefs(libData);
                break;
            default:
                clearUnitRefs(libData);
                break;
        }
        if (unit.storage != null) {
            ObjectPool pool = unit.storage;
            int i2 = 0;
            // Every slot up to capacity has its resampler released and its echo dropped.
            while (i2 < pool.capacity) {
                Resampler slot = pool.slots[i2];
                releaseResampler(null, 0, slot);
                slot.sink = null;
                i2++;
            }
            for (i2 = 0; i2 < pool.count; i2++) {
                if (pool.queue[i2] != null) {
                    releaseEntry(pool.queue[i2], pool);
                }
            }
            // The count is reset only after the counted queue entries are released. The fixed loop
            // of 10 then releases and clears whatever is still in the first ten entries.
            pool.count = 0;
            i2 = 0;
            while (i2 < 10) {
                if (pool.queue[i2] != null) {
                    releaseEntry(pool.queue[i2], pool);
                    pool.queue[i2] = null;
                }
                i2++;
            }
            // The pool arrays are dropped after the loops above, since those loops still index
            // them.
            pool.slots = null;
            pool.queue = null;
            pool.indices = null;
            GameCore.notifyChange((byte) 11, ((GameRuntime) GameCore.app.runtime).state.pool);
        }
        if (unit.frames != null) {
            Button[] buttons = unit.frames;
            Listener2 view = libData.path;
            // Only view lines 20 to 39 are scanned, and inside them only item slots 0 to 9 whose
            // bit is set.
            for (int group = 0; group < 20; group++) {
                Line cap = view.lines[group + 20];
                if (cap.flags != 0 || cap.extraFlags != 0) {
                    for (int slot2 = 0; slot2 < 10; slot2++) {
                        if (hasFlag(slot2, cap)) {
                            GameCore.bindLayer((Button) null, (Widget) cap.cells[slot2].button);
                        }
                    }
                }
            }
            // Only the first nine buttons are cleared before the frames reference is dropped.
            for (int i5 = 0; i5 < 9; i5++) {
                buttons[i5] = null;
            }
        }
        unit.storage = null;
        unit.frames = null;
        // The window is disposed once and then nulled, so repeated calls skip it.
        if (unit.window != null) {
            GameCore.disposeWindow(unit.window);
            unit.window = null;
        }
    }

    /**
     * Resets the owner's animation, settles the defence state, then runs the per-type refresh.
     */
    public static void processCellUpdate(PieceState piece) {
        UnitData source = piece.owner;
        Owner meta = source.bank;
        AnimationState sprite = meta.anim;
        applyCounter(meta.clock, sprite);
        GameCore.fireEvent((byte) 1, (byte) 0, sprite);
        // The offset and the paused flag are read here before both are reset just below, so this
        // order must stay.
        if (sprite.offsets[0] > 0 && !sprite.paused) {
            sprite.visited[2] = false;
        }
        sprite.paused = false;
        sprite.offsets[0] = 0;
        GameCore.fireEvent((byte) 18, sprite);
        int state = 0;
        // A nonzero defence is always raised to 7. A pinned unit with levels[0] set gets 6 only
        // when defence was 0. Otherwise defence is left unchanged.
        if (source.defence != 0) {
            state = 7;
        }
        if (state == 0 && source.pinned && source.levels[0] != 0) {
            state = 6;
        }
        if (state != 0) {
            source.defence = state;
        }
        switch (source.type) {
            case (byte) 1:
                refreshStatus(source);
                if (source.bag.armed) {
                    if (source.bag.armed) {
                        // Unlike type 11, type 1 also reattaches both path ends and reactivates
                        // the unit before resetting its trigger.
                        GameCore.attachTo(source.path.front, source);
                        GameCore.attachTo(source.path.back, source);
                    }
                    GameCore.setActive(true, source);
                    TaskTrigger bag = source.bag;
                    bag.stepCount = 0;
                    bag.armed = false;
                    bag.done = false;
                    GameCore.setActive(false, bag.target);
                    // stepCount is zeroed before it indexes data, so the track always restarts
                    // from the first entry.
                    setSizeAndRefresh(bag.data[bag.stepCount], (short) 3, bag.first);
                    break;
                }
                break;
            case (byte) 4:
                prepareTurn(source);
                advanceTimers(source);
                // This check runs after the timers advance, so a stuck unit ends with defence 7
                // even if defence was set earlier in this call.
                if (GameCore.isStuck(source)) {
                    source.defence = 7;
                }
                refreshStatus(source);
                break;
            case (byte) 5:
                source.spawnTicks = 0;
                source.hunger = 0;
                refreshStatus(source);
                break;
            case (byte) 11:
                refreshStatus(source);
                if (source.bag.armed) {
                    TaskTrigger bag = source.bag;
                    bag.stepCount = 0;
                    bag.armed = false;
                    bag.done = false;
                    GameCore.setActive(false, bag.target);
                    setSizeAndRefresh(bag.data[bag.stepCount], (short) 3, bag.first);
                    break;
                }
                break;
            default:
                refreshStatus(source);
                break;
        }
        // The closing event depends on the final defence: 3 when it is zero, 10 otherwise.
        if (source.defence == 0) {
            GameCore.fireEvent((byte) 3, piece);
        } else {
            GameCore.fireEvent((byte) 10, piece);
        }
    }

    /**
     * Sizes the menu's left bar from the config's progress toward its limit, where room is the
     * difference between the right and left heights.
     */
    public static void layoutMenu(MenuScreen menu) {
        int room = menu.right.height - menu.left.height;
        short barH = (short) 0;
        if (menu.config != null) {
            Bitmap view = menu.config;
            boolean time = view.horizontal;
            short cur = (short) view.unit.penalty;
            if (!time) {
                cur = (short) view.unit.score;
            }
            // Past the frame limit the bar fills the whole room without computing a ratio.
            if (cur > frameLimit(menu.config) - menu.config.height) {
                barH = (short) room;
            } else {
                Bitmap view2 = menu.config;
                short[] raw = new short[2];
                computeOffset(raw, GameCore.rawDelta(view2), false, view2);
                int ratio;
                if (view2.horizontal) {
                    short limit = GameCore.maxTicks(view2);
                    // Once the tick count reaches the limit the bar is zero, which also keeps the
                    // divisor above zero.
                    if (view2.unit.spawnTicks >= limit) {
                        ratio = 0;
                    } else {
                        // This is a 16.16 fixed-point ratio, and the long cast keeps the shift
                        // from overflowing int. For example, raw[1] = -50 with 200 ticks left
                        // gives (50 << 16) / 200 = 16384, a quarter.
                        ratio = (int) ((((long) (-raw[1])) << 16) / ((long) (limit - view2.unit.spawnTicks)));
                    }
                } else {
                    short limit = maxScore(view2);
                    if (view2.unit.progress >= limit) {
                        ratio = 0;
                    } else {
                        ratio = (int) ((((long) (-raw[0])) << 16) / ((long) (limit - view2.unit.progress)));
                    }
                }
                // This scales the fixed-point ratio back to pixels. For example, ratio 16384 with
                // room 80 gives (16384 * 80) >> 16 = 20.
                barH = (short) ((ratio * room) >> 16);
            }
        }
        setSizeAndRefresh(menu.left.posX, barH, (Widget) menu.left);
    }

    // Maps a UTF-16 code unit to its character class flags
    private static int getCharClass(short ch) {
        // The mask is needed because short is signed. For example, U+FF01 arrives as -255, and
        // without the mask it would fall into the "code <= 47" branch instead of the full-width
        // ranges near the end.
        int code = ch & 0xffff;
        int out = 0;
        if (ch == (short) 0) {
            out = 14;
        } else if ((ch == (short) 32) || (ch == (short) 9)) {
            out = 14;
        } else if ((ch == (short) 13) || (ch == (short) 10) || (ch == (short) 13)) {
            out = 30;
        } else if (ch == (short) 13) {
            out = 30;
        } else if (code <= 47) {
            out = 2180;
        } else if (code <= 57) {
            out = 1156;
        } else if (code <= 64) {
            out = 2180;
        } else if (code <= 90) {
            out = 644;
        } else if (code <= 96) {
            out = 2180;
        } else if (code <= 122) {
            out = 644;
        } else if (code <= 191) {
            out = 2180;
        } else if (code <= 255) {
            out = 644;
        } else if (code <= 974) {
            out = 644;
        } else if (code <= 1273) {
            out = 644;
        } else if (code <= 3630) {
            out = 6;
        } else if (code <= 3652) {
            out = 6;
        } else if (code <= 3632) {
            out = 6;
        } else if (code <= 3635) {
            out = 6;
        } else if (code <= 3653) {
            out = 6;
        } else if (code <= 3641) {
            out = 4;
        } else if (code <= 3633) {
            out = 4;
        } else if (code <= 3639) {
            out = 4;
        } else if (code <= 3659) {
            out = 4;
        } else if (code <= 3655) {
            out = 4;
        } else if (code <= 3662) {
            out = 4;
        } else if (code <= 3642) {
            out = 4;
        } else if (code <= 3673) {
            out = 1030;
        } else if (code <= 3631) {
            out = 6;
        } else if (code <= 3647) {
            out = 6;
        } else if (code <= 3654) {
            out = 6;
        } else if (code <= 3663) {
            out = 6;
        } else if (code <= 3675) {
            out = 6;
        } else if (code <= 3644) {
            out = 14;
        } else if (code <= 7923) {
            out = 644;
        } else if (code <= 8191) {
            out = 644;
        } else if (code <= 8213) {
            out = 2180;
        } else if (code <= 10174) {
            out = 2180;
        } else if (code <= 12288) {
            out = 260;
        } else if (code <= 12290) {
            out = 324;
        } else if (code <= 12352) {
            out = 260;
        } else if (code <= 12436) {
            out = 326;
        } else if (code <= 12444) {
            out = 324;
        } else if (code <= 12540) {
            out = 326;
        } else if (code <= 64045) {
            out = 326;
        } else if (code <= 65281) {
            out = 2182;
        } else if (code <= 65282) {
            out = 2180;
        } else if (code <= 65286) {
            out = 2182;
        } else if (code <= 65287) {
            out = 2180;
        } else if (code <= 65288) {
            out = 2182;
        } else if (code <= 65289) {
            out = 2180;
        } else if (code <= 65291) {
            out = 2182;
        } else if (code <= 65292) {
            out = 2180;
        } else if (code <= 65293) {
            out = 2182;
        } else if (code <= 65294) {
            out = 2180;
        } else if (code <= 65295) {
            out = 2182;
        } else if (code <= 65305) {
            out = 1158;
        } else if (code <= 65312) {
            out = 2180;
        } else if (code <= 65338) {
            out = 646;
        } else if (code <= 65340) {
            out = 2182;
        } else if (code <= 65341) {
            out = 2180;
        } else if (code <= 65344) {
            out = 2182;
        } else if (code <= 65370) {
            out = 646;
        } else if (code <= 65374) {
            out = 2182;
        } else if (code <= 65386) {
            out = 324;
        } else if (code <= 65437) {
            out = 260;
        } else if (code <= 65439) {
            out = 324;
        } else if (code <= 65509) {
            out = 2182;
        } else if (code <= 65518) {
            out = 2180;
        } else {
            out = 2180;
        }
        return out;
    }


    // I: four in a column.
    public static void applyLayoutSix(Listener2 listener, int variant, Slot slot) {
        GameCore.prepareLayout(listener, variant, slot);
        Tile tile = slot.tiles;
        setChannelMode((byte) 1, tile);
        tile = tile.next;
        setChannelMode((byte) 1, tile);
        tile.y = -1;
        tile.x = 0;
        tile = tile.next;
        setChannelMode((byte) 1, tile);
        tile.y = 1;
        tile.x = 0;
        tile = tile.next;
        setChannelMode((byte) 1, tile);
        tile.y = 2;
        tile.x = 0;
    }

    // J: the mirror of applyLayoutThree.
    public static void applyLayoutSeven(Listener2 listener, int variant, Slot slot) {
        GameCore.prepareLayout(listener, variant, slot);
        Tile tile = slot.tiles;
        setChannelMode((byte) 4, tile);
        tile = tile.next;
        setChannelMode((byte) 4, tile);
        tile.y = 1;
        tile.x = 0;
        tile = tile.next;
        setChannelMode((byte) 4, tile);
        tile.y = -1;
        tile.x = 0;
        tile = tile.next;
        setChannelMode((byte) 4, tile);
        tile.y = 1;
        tile.x = 1;
    }

    // S.
    public static void applyLayoutEight(Listener2 listener, int variant, Slot slot) {
        GameCore.prepareLayout(listener, variant, slot);
        Tile tile = slot.tiles;
        setChannelMode((byte) 6, tile);
        tile = tile.next;
        setChannelMode((byte) 6, tile);
        tile.y = 0;
        tile.x = -1;
        tile = tile.next;
        setChannelMode((byte) 6, tile);
        tile.y = -1;
        tile.x = 0;
        tile = tile.next;
        setChannelMode((byte) 6, tile);
        tile.y = -1;
        tile.x = 1;
    }

    // Z (type 7).
    public static void applyLayoutNine(Listener2 listener, int variant, Slot slot) {
        GameCore.prepareLayout(listener, variant, slot);
        Tile tile = slot.tiles;
        setChannelMode((byte) 7, tile);
        tile = tile.next;
        setChannelMode((byte) 7, tile);
        tile.y = 0;
        tile.x = 1;
        tile = tile.next;
        setChannelMode((byte) 7, tile);
        tile.y = -1;
        tile.x = 0;
        tile = tile.next;
        setChannelMode((byte) 7, tile);
        tile.y = -1;
        tile.x = -1;
    }

    // Z (types 6 and unlisted).
    public static void applyLayoutDefault(Listener2 listener, int variant, Slot slot) {
        GameCore.prepareLayout(listener, variant, slot);
        Tile tile = slot.tiles;
        setChannelMode((byte) 6, tile);
        tile = tile.next;
        setChannelMode((byte) 6, tile);
        tile.y = 0;
        tile.x = 1;
        tile = tile.next;
        setChannelMode((byte) 6, tile);
        tile.y = -1;
        tile.x = 0;
        tile = tile.next;
        setChannelMode((byte) 6, tile);
        tile.y = -1;
        tile.x = -1;
    }

    /** Releases pool slot id (its state becomes -1). */
    public static void release(byte id, ObjectPool pool) {
        GameCore.setState(id, (byte) -1, pool);
    }

    /** Stops the data's progress trigger and unhooks it from the runtime ticks. */
    public static void resetTrigger(TaskTrigger trigger) {
        trigger.armed = false;
        trigger.done = false;
        trigger.stepCount = 0;
        GameUtil.detach(trigger, GameCore.app.runtime.input);
    }

    /** Clears the data's per-piece counters once a piece is swapped in. */
    public static void clearOwner(UnitData data) {
        data.kills = 0;
        data.charge = 0;
    }

    /** Tags the slot with its role (0 banner = falling piece, 1 focus = held piece). */
    public static void setSlotOwner(byte role, Slot slot) {
        slot.mode = role;
    }

    /** Brings the next piece into the banner at the top centre of the well. */
    public static void takeSlot(UnitData data) {
        Slot next = GameCore.createHandle((byte) GameCore.random(0, 6), data);
        GameCore.moveSlot(4, 19, next);
        next.active = true;
        data.banner = next;
    }

    /** A piece may move sideways unless the data is frozen in place. */
    public static boolean canLeave(UnitData data) {
        return !data.pinned;
    }

    /** Type 8: the piece may still slide while it can drop. */
    public static boolean canSlide(UnitData data) {
        return data.banner != null && GameCore.canMove(0, 1, data.banner);
    }

    /** Type 8: settled once the piece rests on the stack. */
    public static boolean isSettled(UnitData data) {
        return !canSlide(data);
    }

    /** One counted move: the move counter goes up. */
    public static void advanceCounter(UnitData data) {
        data.gathered++;
    }

    /** Picks texture index for the data's portrait. */
    public static void bindTexture(int index, UnitData data) {
        data.tier = (byte) index;
    }

    public static void refreshStatus(UnitData data) {
        if (data.portrait != null) {
            invalidate(data.portrait);
        }
    }

    /** Type 4: a new turn reloads the countdown. */
    public static void prepareTurn(UnitData data) {
        data.hunger = data.waitTicks;
    }

    /** Type 4: one turn of the timers raises fatigue toward the cap of 39. */
    public static void advanceTimers(UnitData data) {
        if (data.fatigue < 39) {
            data.fatigue++;
        }
    }

    /** Resets the animation to the clock value. */
    public static void applyCounter(int clock, AnimationState anim) {
        anim.ticks = clock;
        anim.frame = 0;
    }

    /** Soft drop: the banner falls one row when it can. */
    public static void applyFlag(boolean broadcast, UnitData data) {
        Slot slot = data.banner;
        if (slot != null && GameCore.canMove(0, 1, slot)) {
            adjustCounters(0, 1, broadcast, slot);
        }
    }

    /** Shifts the piece by (dx, dy); redraw repaints it. */
    public static void adjustCounters(int dx, int dy, boolean redraw, Slot slot) {
        GameCore.moveSlot(slot.end + dx, slot.start + dy, slot);
        if (redraw) {
            for (Tile t = slot.tiles; t != null; t = t.next) {
                GameCore.updateTile(t);
            }
        }
    }

    /** Stops a pool resampler. */
    public static void releaseResampler(Widget owner, int value, Resampler resampler) {
        resampler.sink = null;
    }

    /** Drops a queued entry of the pool; repeated calls find nothing more to drop. */
    public static void releaseEntry(Anim entry, ObjectPool pool) {
        for (int i = 0; pool.queue != null && i < pool.queue.length; i++) {
            if (pool.queue[i] == entry) {
                pool.queue[i] = null;
            }
        }
    }

    /** Unhooks a listener from a tick group. */
    public static void detach(Listener listener, Anim group) {
        group.children.removeElement(listener);
    }

    /** Sets the block type a tile draws with. */
    public static void setChannelMode(byte mode, Tile tile) {
        tile.type = mode;
    }

    /** Picks start choice `choice` in the given state for the data. */
    public static void applySlot(int choice, byte state, UnitData data) {
        data.step = choice;
        data.phase = state;
    }

    /** True while a menu is open. */
    public static boolean isMenuOpen() {
        return GameCore.currentMenu() != null && GameCore.currentMenu().visible;
    }

    /** Option keys (60-62) of a selection go to the global key handling. */
    public static boolean dispatchKey(int key, Selection selection) {
        return GameCore.handleKey(key);
    }

    /** Lays the game's nodes out again after a change. */
    public static void layoutNodes(Game game) {
        invalidate(game);
    }

    /** Shows page index of the game's view before its item is handled. */
    public static void flushPending(int index, Game game) {
        setBitmapState(index, false, game.bitmap);
    }

    /** Extent of the view's content (its content widget's height, else its own). */
    public static short frameLimit(Bitmap view) {
        return view.widget != null ? view.widget.height : view.height;
    }

    /** Score limit of the view's unit (its mode maximum). */
    public static short maxScore(Bitmap view) {
        return (short) view.unit.maxValue;
    }
}
