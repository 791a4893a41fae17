public final class GameUtil {

    // ── MediaPlayerNode prefetch / start ─────────────

    public static void updatePlayer(MediaPlayerNode track) {
        MediaPlayerNode node = track.parent;
        // Slot handling runs only while the state is 200 and the node has a player or still needs
        // loading.
        if (GameCore.getState(node) == 200 && (node.player != null || createPlayer(node))) {
            MediaPlayerNode md = GameCore.current();
            boolean useFreeSlot = true;
            boolean done = false;
            while (!done) {
                enterLock();
                prefetch: {
                    try {
                        if (node.player.getState() != 300) {
                            MediaPlayerNode top = md.next;
                            String type = node.name;
                            boolean allowFree = useFreeSlot;
                            int oldest = Integer.MAX_VALUE;
                            int victim = -1;
                            boolean typeFull = false;
                            MediaPlayerNode[] slots = top.children;
                            int oldestSameType = Integer.MAX_VALUE;
                            int sameTypeVictim = -1;
                            short matches = 0;

                            enterLock();
                            int i = 0;
                            while (true) {
                                int slot;
                                // Pick a free slot, or the least recently used one to evict.
                                pick: {
                                    if (i < GameCore.slotCount) {
                                        if (slots[i] == null) {
                                            // A free slot is taken only while free slots are
                                            // allowed and the type limit is not yet reached.
                                            // typeFull reflects only the matches counted in
                                            // earlier slots.
                                            if (allowFree && !typeFull) {
                                                decrementCounter();
                                                slot = i;
                                                break pick;
                                            }
                                        } else if (slots[i].name == type) {
                                            matches++;
                                        }

                                        // Each content type may only hold a limited number of slots.
                                        if (type.equals("audio/midi")) {
                                            if (matches == 2) {
                                                typeFull = true;
                                            }
                                        } else if (type.equals("audio/x-wav")) {
                                            if (matches == 8) {
                                                typeFull = true;
                                            }
                                        } else if (type.equals("audio/amr") && matches == 0) {
                                            // audio/amr counts as full whenever no earlier slot
                                            // holds that type. Eviction is then restricted to
                                            // same-type slots.
                                            typeFull = true;
                                        }

                                        if (slots[i] != null && slots[i].name == type && top.durations[i] < oldestSameType) {
                                            oldestSameType = top.durations[i];
                                            sameTypeVictim = i;
                                        }
                                        if (top.durations[i] < oldest && !typeFull && slots[i] != null) {
                                            oldest = top.durations[i];
                                            victim = i;
                                        }
                                        i++;
                                        continue;
                                    }
                                    // When the type is full, only a slot of the same type is
                                    // evicted. If none was seen, the victim is -1 and nothing is
                                    // prefetched.
                                    if (typeFull) {
                                        victim = sameTypeVictim;
                                    }

                                    if (victim != -1) {
                                        MediaPlayerNode evicted = slots[victim];
                                        for (int j = 0; j < 1; j++) {
                                            // Only sounds[0] is checked. A victim that is the node
                                            // it resolves to is detached and its slot reused; any
                                            // other victim is released.
                                            if (GameCore.current().sounds[j].parent == evicted) {
                                                GameCore.detach(evicted);
                                                decrementCounter();
                                                slot = victim;
                                                break pick;
                                            }
                                        }
                                        GameCore.releaseNode(evicted);
                                    }
                                    decrementCounter();
                                    slot = victim;
                                }
                                // -1 means no slot was free and none could be evicted. The loop
                                // then ends as if prefetching were done.
                                if (slot == -1) {
                                    break;
                                }
                                node.player.prefetch();
                                MediaPlayerNode owner = md.next;
                                enterLock();
                                owner.children[slot] = node;
                                // durations stores a running placement counter, so the smallest
                                // value marks the slot filled longest ago. With durations 5, 9, 3,
                                // slot 2 is the victim.
                                owner.durations[slot] = owner.count++;
                                decrementCounter();
                                // Leaving by this label skips done = true. The outer loop then
                                // runs again and only stops once the player reports state 300 or
                                // no slot can be found.
                                break prefetch;
                            }
                        }
                        done = true;
                    } catch (Throwable t) {
                        // After a failure the retry never takes a free slot; it can only evict an
                        // occupied one.
                        useFreeSlot = false;
                    }
                }
                decrementCounter();
            }
        }

        // === Start playback once prefetched ===
        enterLock();
        try {
            // Playback starts only when the player has reached state 300, the track is not looping
            // and no link is active.
            if (GameCore.getState(node) == 300 && !track.looping && !hasActiveLink(GameCore.current())) {
                GameCore.attach(track);
                if (track.active) {
                    track.active = false;
                }
                node.player.start();
            }
        } catch (Throwable t) {
            // Each failed start retries recursively. There are at most 20 retries per track in
            // total, because track.count is not reset here.
            if (track.count < 20) {
                track.count++;
                updatePlayer(track);
            }
        }
        decrementCounter();
    }

    // ── Entity move helper ───────────────────────────

    /** Tracks a pointer drag on the entity and classifies it as a horizontal or vertical swipe. */
    private static void moveEntity(short x, short y, byte idx, Entity e) {
        // Moves are ignored while the owner is inactive, and only pointer 0 drives the swipe.
        if (!GameCore.isActive(e.owner)) return;
        if (idx == 0) {
            short cx = GameCore.pointArray(GameCore.makePoint(x,y))[0];
            short cy = GameCore.pointArray(GameCore.makePoint(x,y))[1];
            short dxOld = e.bounds[0];
            short dyOld = e.bounds[1];
            short dx = (short)(cx - dxOld);
            short dy = (short)(cy - dyOld);
            if (dx == 0 && dy == 0) return;

            // width and height accumulate the drag since the last classification. bounds keeps the
            // previous point, so the next move adds only the new delta.
            e.width += dx;
            e.height += dy;
            e.bounds[0] = x;
            e.bounds[1] = y;

            if (idx != 0) return;

            // Switch mode based on dominant axis
            short aw = (short)(e.width < 0 ? -e.width : e.width);
            short ah = (short)(e.height < 0 ? -e.height : e.height);
            // A tie between the axes goes to horizontal.
            if (aw >= ah) {
                if (e.width != 0) {
                    // Horizontal drag → speed
                    short absW = e.width;
                    if (absW < 0) absW = (short)-absW;
                    short s = 0;
                    // Example: an accumulated width of -40 gives speedX -2 and state 4. Below 12
                    // the speed is 0, the state returns to 0 and accumulation continues.
                    if      (absW >= 48) s = 3;
                    else if (absW >= 36) s = 2;
                    else if (absW >= 12) s = 1;
                    if (e.width < 0) s = (short)-s;
                    e.speedX = s;
                    if (e.speedX > 0) { e.group = 2; e.state = 2; e.width = 0; e.height = 0; }
                    else if (e.speedX < 0) { e.group = 2; e.state = 4; e.width = 0; e.height = 0; }
                    else { e.state = 0; }
                }
            } else {
                if (e.height != 0) {
                    // Vertical drag → life
                    short absH = e.height;
                    if (absH < 0) absH = (short)-absH;
                    short s = 0;
                    // Any vertical drag of 10 or more sets life to plus or minus 4; there is no
                    // finer step.
                    if (absH >= 10) s = 4;
                    if (e.height < 0) s = (short)-s;
                    e.life = s;
                    if (e.life > 0) { e.group = 2; e.state = 3; e.width = 0; e.height = 0; }
                    else if (e.life < 0) { e.group = 2; e.state = 1; e.width = 0; e.height = 0; }
                    else { e.state = 0; }
                }
            }
            // The release handler measures its 250 ms window from this timestamp.
            e.index = (int)System.currentTimeMillis();
        }
    }

    // ── Tick unit ────────────────

    public static void tickUnit(UnitData unit) {
        // One-time trigger reset
        if (unit.bag.armed) {
            TaskTrigger d0 = unit.bag;
            d0.stepCount = 0; d0.armed = false; d0.done = false;
            GameCore.setVisible(false, d0.target);
            // stepCount was just set to 0, so this applies the first step.
            setSizeAndRefresh(d0.data[d0.stepCount], (short)3, d0.first);
            // fatigue sets how many gather passes follow.
            unit.gathered = unit.fatigue;
        }

        if (unit.gathered > 0) {
            short dx = (short) unit.waitTicks;
            short dy = (short) unit.hunger;
            Listener2 tr = unit.path;
            boolean blocked = false;
            // A marked first trail entry blocks gathering. The unit then leaves with gathered 0
            // and phase 2.
            if (tr.lines[0].flags != 0) {
                blocked = true;
            } else {
                // Shift the trail entries from count - 1 up to the last slot.
                int i = tr.first - 1;
                // lines must hold at least 40 entries. If count - 1 is already 39 or more, nothing
                // is copied.
                while (i < 39) {
                    copyState(tr.lines[i+1], tr.lines[i]);
                    i++;
                }
            }

            if (!blocked) {
                // Clear a random number of distinct bits from a ten-bit mask.
                int freeMask = 1023;
                // The number of bits cleared comes from randomBetween(waitTicks, hunger) and must
                // not exceed 10.
                int bits = GameCore.random(dx, dy);
                int cycle = 0;
                while (cycle < bits) {
                    int bit;
                    // Probing steps down three bits modulo ten (9, 6, 3, 0, 7, 4, 1, 8, 5, 2),
                    // because a bit below 8 is lifted ten places before the shift. Every bit is
                    // reached, so a set bit is always found while any remain. More than ten draws
                    // would never end.
                    for (bit = 1 << GameCore.random(0, 9); (freeMask & bit) == 0; bit >>= 3) {
                        if (bit < 8) {
                            bit <<= 10;
                        }
                    }
                    freeMask &= ~bit;
                    cycle++;
                }

                // Issue one draw command per set bit.
                Line vb = unit.path.lines[39];
                // Bits 10 and above are never set in freeMask, so the short cast loses nothing.
                short mask = (short) freeMask;
                GameCore.initLink(unit, (byte)0xff, vb);
                int k = 0;
                while (k < 10) {
                    if ((mask & (1 << k)) != 0) {
                        Slot de = GameCore.createHandle((byte)8, unit);
                        GameCore.moveSlot(k, 40, de);
                        GameCore.applyAt(k, GameCore.firstTile(de.tiles), vb);
                        GameCore.applyLayoutThree(de, (byte)3, unit.tiles);
                    }
                    k++;
                }

                // Each pass consumes one gathered unit and one trail entry. Reaching zero pauses
                // the unit.
                unit.gathered--;
                Listener2 tr2 = unit.path;
                tr2.first--;
                GameCore.shiftPath(0, 39, tr2);
            }

            if (blocked) {
                unit.gathered = 0;
                unit.phase = 2;
                return;
            }
            if (unit.gathered == 0) {
                setPaused(true, unit);
            }
        }
    }

    // ── Init unit data ──────────────────────────

    public static void initUnit(Unit unit) {
        if (unit.buffer != null) unit.buffer = null;

        ButtonState btn = GameCore.app.runtime.state.buttonState;
        if (btn.target != null) {
            // The previous target is released before a replacement is built.
            GameCore.releaseUnit(btn.target);
            btn.target = null;
        }

        UnitData ud = null;
        int[] p = new int[3];
        ButtonState st = GameCore.app.runtime.state.buttonState;
        int code = st.code;
        p[2] = st.value;
        byte teamOffset = 0;
        switch (GameCore.app.runtime.state.buttonState.mode) {
            case 0: teamOffset = 0;  break;
            // Only mode 1 shifts the team by 40. p[0] stays 0.
            case 1: teamOffset = 40; break;
            case 2: teamOffset = 0;  break;
        }
        p[1] = teamOffset;

        // A code outside 0 to 11 leaves ud null. btn.target and unit.data then become null, and
        // ActionState is built from null.
        switch (code) {
            case 0:  ud = new UnitData(p, 9);  break;
            case 1:  ud = new UnitData(p, 5);  break;
            case 2:  ud = new UnitData(p, 10); break;
            case 3:  ud = new UnitData(p, 3);  break;
            case 4:  ud = new UnitData(p, 8);  break;
            case 5:  ud = new UnitData(p, 4);  break;
            case 6:  ud = new UnitData(p, 2);  break;
            case 7:  ud = new UnitData(p, 11); break;
            case 8:  ud = new UnitData(p, 0);  break;
            case 9:  ud = new UnitData(p, 1);  break;
            case 10: ud = new UnitData(p, 6);  break;
            case 11: ud = new UnitData(p, 12); break;
        }
        btn.target = ud;
        unit.data = btn.target;
        unit.buffer = new ActionState(unit.data);
    }

    // ── Build action Game ────────

    /** Replaces the unit's pending game with a new one chosen by idx; always returns true. */
    private static boolean startAction(byte idx, Unit target) {
        if (target.kind != 3) {
            Game game = null;
            target.energy = target.skills.kind;
            // A pending game is promoted to goal and closed before the new one takes its place.
            if (target.nextGoal != null) {
                target.goal = target.nextGoal;
                GameCore.closeGame(target);
                target.nextGoal = null;
            }
            Link source = target.waypoint;
            Link destination = target.anchor;
            GameCore.setVisible(true, GameCore.app.runtime.state.buffer);
            // idx must be 0 to 5 here (0 to 6 when kind is 3). Any other value stores a null
            // nextGoal and passes null to assignText.
            switch (idx) {
                case 0: game = new Game(target, source, destination, 2);  break;
                case 1: game = new Game(target, source, destination, 14); break;
                case 2: game = new Game(target, source, destination, 8);  break;
                case 3: game = new Game((byte)1, target, 0, source, destination, 19); break;
                case 4: game = new Game(target, source, destination, 6);  break;
                case 5: game = new Game(target, source, destination, 11); break;
            }
            target.nextGoal = game;
            assignText(target.nextGoal);
        } else {
            target.busy = true;
            if (target.nextGoal != null) {
                target.goal = target.nextGoal;
                GameCore.closeGame(target);
                target.nextGoal = null;
            }
            Link source = target.waypoint;
            Link destination = target.anchor;
            GameCore.setVisible(true, GameCore.app.runtime.state.buffer);
            Game game = null;
            switch (idx) {
                case 0: game = new Game(target, source, destination, 23); break;
                case 1: game = new Game(target, source, destination, 0);  break;
                case 2: game = new Game(target, source, destination, 13); break;
                case 3: game = new Game(target, source, destination, 12); break;
                case 4: game = new Game(target, source, destination, 3);  break;
                case 5: game = new Game(target, source, destination, 5);  break;
                case 6: game = new Game(target, source, destination, 22); break;
            }
            target.nextGoal = game;
            assignText(target.nextGoal);
        }
        GameCore.attach(target.script, GameCore.app.runtime.input);
        return true;
    }

    // ── Transition hint ─────────────

    /** Returns true if <at> state is a valid transition target. */
    private static boolean canTransition(int at, Record st) {
        boolean ok = false;
        switch (at) {
            case 1: ok = true; break;
            case 2: ok = true; break;
            case 3: ok = true; break;
            case 4:
                ok = !hasCooldown(st);
                break;
            case 5: {
                Voice vid = GameCore.currentVoice();
                boolean needsUpdate = false;
                // A new pending kind clears only the first set counter and refuses this call. The
                // next call with the same kind passes.
                if (GameCore.isHeld(vid) && pendingKind(vid) != st.lastKind) {
                    st.lastKind = pendingKind(vid);
                    int k = 0;
                    while (k < 6) {
                        if (vid.gateOn[(byte)k]) {
                            vid.gateOn[k] = false;
                            break;
                        }
                        k++;
                    }
                    needsUpdate = true;
                }
                ok = !needsUpdate;
                break;
            }
            case 6: {
                Voice vid = GameCore.currentVoice();
                boolean needsUpdate = false;
                // Works like case 5, but for groups and the holding flags.
                if (hasPendingGroup(vid) && pendingGroup(vid) != st.lastGroup) {
                    st.lastGroup = pendingGroup(vid);
                    int k = 0;
                    while (k < 6) {
                        if (vid.holding[k]) {
                            vid.holding[k] = false;
                            break;
                        }
                        k++;
                    }
                    needsUpdate = true;
                }
                ok = !needsUpdate;
                break;
            }
            case 7: ok = true; break;
            case 8: ok = !isBlockedBy(st) && !GameCore.isLocked(st) && !hasCooldown(st); break;
            case 9: ok = !GameCore.isLocked(st) && !hasCooldown(st); break;
            case 10:
                ok = !(GameCore.getState(GameCore.current()) == 100 && !GameCore.currentVoice().enabled)
                   && !isBlockedBy(st) && !GameCore.isLocked(st) && !hasCooldown(st);
                break;
        }
        // lastState records only accepted transitions.
        if (ok && st.lastState != at) {
            st.lastState = at;
        }
        return ok;
    }

    // ── Text Renderer: number/duration writer ────────

    public static void writeFormatted(BitString io_buf, int value, byte flags) {
        switch (flags) {
            case 0x01: {
                writeValue(io_buf, value);
                return;
            }
            case 0x02: {
                // value is in milliseconds and fractions of a second are dropped. 3,725,000 gives
                // 3725 s and prints 01:02:05. Hours do not wrap at 24 and print in full past 99.
                int total = value / 1000;
                int hours = total / 3600;
                int remainder = total - hours * 3600;
                int minutes = remainder / 60;
                int seconds = remainder - minutes * 60;

                if (hours < 10) appendString(new BitString(0).chars, io_buf);
                appendString(new BitString(hours).chars, io_buf);
                appendString(GameCore.encodeText(":").chars, io_buf);
                if (minutes < 10) appendString(new BitString(0).chars, io_buf);
                appendString(new BitString(minutes).chars, io_buf);
                appendString(GameCore.encodeText(":").chars, io_buf);
                if (seconds < 10) appendString(new BitString(0).chars, io_buf);
                appendString(new BitString(seconds).chars, io_buf);
                return;
            }
            case 0x03: {
                GameCore.writeNumber(io_buf, value, false, false);
                return;
            }
            case 0x04: {
                GameCore.writeNumber(io_buf, value, false, true);
                // Only locale id 15 puts a space between the number and the preset.
                if (GameCore.app.runtime.state.locale == 15) {
                    appendString(GameCore.encodeText(" ").chars, io_buf);
                }
                appendString(createPreset((byte)1).chars, io_buf);
                return;
            }
            case 0x05: {
                appendString(new BitString(value).chars, io_buf);
                appendString(createPreset((byte)1).chars, io_buf);
                return;
            }
            case 0x06: {
                GameCore.writeNumber(io_buf, value, false, true);
                appendString(createPreset((byte)1).chars, io_buf);
                return;
            }
            case 0x07: {
                GameCore.writeNumber(io_buf, value, true, true);
                return;
            }
            case 0x08: {
                GameCore.writeNumber(io_buf, value, true, true);
                appendString(GameCore.encodeText(" ").chars, io_buf);
                appendString(createPreset((byte)2).chars, io_buf);
                return;
            }
            default: {
                appendString(new BitString(value).chars, io_buf);
                return;
            }
        }
    }

    // ── Entity event dispatcher ────────────────────────────

    public static void dispatchEvent(Cell entity, int evCode, int evData, PlayfieldLayer slot) {
        // evData packs x (14 bits), y (14 bits) and the pointer index (4 bits).
        short ex = (short)((evData >> 18) & 0x3FFF);
        // Example: evData = (100 << 18) | (50 << 4) | 1 gives ex 100, ey 50 and ei 1. ei ranges
        // from 0 to 15.
        short ey = (short)((evData >>  4) & 0x3FFF);
        byte  ei = (byte) ((evData >>  0) & 0xF);
        switch (evCode) {
            case -116:
                if (!GameCore.isActive(((Entity)entity).owner)) return;
                if (ei == 0) {
                    ((Entity)entity).group = 1;
                    ((Entity)entity).index = (int)System.currentTimeMillis();
                    ((Entity)entity).bounds[0] = ex;
                    ((Entity)entity).bounds[1] = ey;
                    ((Entity)entity).coords[0] = ex;
                    ((Entity)entity).coords[1] = ey;
                    ((Entity)entity).width = 0;
                    ((Entity)entity).height = 0;
                    ((Entity)entity).speedX = 0;
                    ((Entity)entity).life = 0;
                }
                break;
            case -115:
                moveEntity(ex, ey, ei, (Entity)entity);
                slot.cellGrid[ei][0] = ex;
                slot.cellGrid[ei][1] = ey;
                slot.rowFlags[ei] = true;
                break;
            case -117:
                if (GameCore.isActive(((Entity)entity).owner) && ei == 0) {
                    if (((Entity)entity).state != 0) {
                        // Subtracting truncated int timestamps stays correct across int
                        // wraparound. A release within 250 ms of the last swipe classification
                        // counts as a flick.
                        if ((int)System.currentTimeMillis() - ((Entity)entity).index < 250) {
                            ((Entity)entity).group = 3;
                            switch (((Entity)entity).state) {
                                // States 2 and 4, the horizontal swipes, take no action on
                                // release.
                                case 1: ((Entity)entity).pause();  break;
                                case 3: ((Entity)entity).resume(); break;
                                default: break;
                            }
                        }
                    } else if (((Entity)entity).group == 1) {
                        ((Entity)entity).moveBy(ex, ey);
                    }
                    ((Entity)entity).state = 0;
                    ((Entity)entity).group = 0;
                }
                // The pointer's cell is cleared even when the entity is inactive or the pointer is
                // not pointer 0.
                slot.cellGrid[ei][0] = 0;
                slot.cellGrid[ei][1] = 0;
                slot.rowFlags[ei] = false;
                break;
        }
    }

    // ── assignText: text builder ────────────────────────

    public static void assignText(Game timer) {
        switch (timer.opcode) {
            case 0:  GameCore.resetTitle(timer); timer.label = GameCore.text(0x0005800B); return;
            case 1:  GameCore.resetTitle(timer); timer.label = GameCore.text(0x00198033); return;
            case 2:  GameCore.resetTitle(timer); timer.label = GameCore.text(0x0015002A); return;
            case 3:  GameCore.resetTitle(timer); timer.label = GameCore.text(0x001B0036); return;
            case 4:  GameCore.resetTitle(timer); timer.label = GameCore.text(0x00038007); return;
            case 5:  GameCore.resetTitle(timer); timer.label = GameCore.text(0x001B8037); return;
            case 6:  GameCore.resetTitle(timer); timer.label = GameCore.text(0x00008001); return;
            case 7:  GameCore.resetTitle(timer); timer.label = GameCore.text(0x0005000A); return;
            case 8:  GameCore.resetTitle(timer); timer.label = GameCore.text(0x00180030); return;
            case 9:  GameCore.resetTitle(timer); timer.label = GameCore.text(0x00020004); return;
            case 10: GameCore.resetTitle(timer); timer.label = GameCore.text(0x0015802B); return;
            case 11: GameCore.resetTitle(timer); timer.label = GameCore.text(0x00010002); return;
            case 12: GameCore.resetTitle(timer); timer.label = GameCore.text(0x001A8035); return;
            case 13: GameCore.resetTitle(timer); timer.label = GameCore.text(0x0006000C); return;
            case 14: GameCore.resetTitle(timer); timer.label = GameCore.text(0x00148029); return;
            case 15: GameCore.resetTitle(timer); timer.label = GameCore.text(0x0007000E); return;
            // Variants 16 to 18 reset the title but keep the previous label.
            case 16: GameCore.resetTitle(timer); return;
            case 17: GameCore.resetTitle(timer); return;
            case 18: GameCore.resetTitle(timer); return;
            case 19: GameCore.resetTitle(timer); timer.label = GameCore.text(0x00190032); return;
            case 20: GameCore.resetTitle(timer); timer.label = GameCore.text(0x00040008); return;
            case 21: GameCore.resetTitle(timer); timer.label = GameCore.text(0x00188031); return;
            case 22: GameCore.resetTitle(timer); timer.label = GameCore.text(0x00048009); return;
            case 23: GameCore.resetTitle(timer); timer.label = GameCore.text(0x001A0034); return;
            case 24: GameCore.resetTitle(timer); timer.label = GameCore.text(0x00028005); return;
            case 25: GameCore.resetTitle(timer); timer.label = GameCore.text(0x0006800D); return;
            case 26: GameCore.resetTitle(timer); timer.label = GameCore.text(0x00030006); return;
            // Any other variant, including negative ones, gets the default label.
            default: GameCore.resetTitle(timer); timer.label = GameCore.text(0x00018003); return;
        }
    }
}
