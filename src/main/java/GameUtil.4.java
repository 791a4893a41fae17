/**
 * Static helpers that set up a unit for its data mode and route key codes according to the unit's
 * current screen.
 */
public final class GameUtil {

    /**
     * Runs in three passes keyed on ud.type. The first loads the mode's parameters from the source
     * frame. The second, which runs only while needsInit is set, seeds the mode's state. The third
     * attaches the mode's widgets to ud.layers. Between passes, panels, buttons and the selector
     * are rebuilt on every call.
     */
    public static void processState(Unit unit) {
        UnitData ud = unit.data;
        switch (ud.type) {
            case 0:
            case 9:
            case 10:
                // Modes 0, 9, 10 and any unlisted mode all use state 1 and read no parameters.
                updateUnitState(1, ud);
                break;
            case 1:
                {
                    Frame wf = ud.guide.target;
                    updateUnitState(2, ud);
                    // The second argument to readParam matches the value just passed to
                    // updateUnitState, and the third picks the parameter within that group. Both
                    // must change together.
                    ud.maxValue = GameCore.readParam(wf, 2, 1, ud.variant);
                    GameCore.resetHolder(ud.bag);
                    break;
                }
            case 2:
                ud.maxValue = GameCore.readParam(ud.guide.target, 2, 1, ud.variant);
                updateUnitState(2, ud);
                break;
            case 3:
                {
                    Frame wf2 = ud.guide.target;
                    updateUnitState(5, ud);
                    ud.limit = GameCore.readParam(wf2, 5, 1, ud.variant);
                    ud.count = GameCore.readParam(wf2, 5, 2, ud.variant);
                    ud.maxValue = GameCore.readParam(wf2, 5, 3, ud.variant);
                    ud.minValue = GameCore.readParam(wf2, 5, 4, ud.variant);
                    GameCore.resetHolder(ud.bag);
                    break;
                }
            case 4:
                {
                    Frame wf3 = ud.guide.target;
                    updateUnitState(6, ud);
                    ud.baseValue = GameCore.readParam(wf3, 6, 1, ud.variant);
                    ud.stepValue = GameCore.readParam(wf3, 6, 2, ud.variant);
                    ud.minValue = GameCore.readParam(wf3, 6, 3, ud.variant);
                    ud.bonusValue = GameCore.readParam(wf3, 6, 4, ud.variant);
                    // Only limit goes through adjust. count starts equal to the adjusted limit.
                    ud.limit = GameCore.adjust(GameCore.readParam(wf3, 6, 5, ud.variant));
                    ud.count = ud.limit;
                    ud.portrait = (Button) getAt(90, wf3);
                    break;
                }
            case 5:
                {
                    Frame wf4 = ud.guide.target;
                    updateUnitState(2, ud);
                    ud.maxValue = GameCore.readParam(wf4, 2, 1, ud.variant);
                    ud.portrait = getNodeAt(wf4, 30);
                    break;
                }
            case 6:
                {
                    Frame wf5 = ud.guide.target;
                    updateUnitState(3, ud);
                    ud.minValue = GameCore.readParam(wf5, 3, 1, ud.variant);
                    ud.maxValue = GameCore.readParam(wf5, 3, 2, ud.variant);
                    break;
                }
            case 7:
                break;
            case 8:
                {
                    Frame wf6 = ud.guide.target;
                    updateUnitState(4, ud);
                    ud.maxValue = GameCore.readParam(wf6, 4, 1, ud.variant);
                    ud.minValue = GameCore.readParam(wf6, 4, 2, ud.variant);
                    ud.count = GameCore.readParam(wf6, 4, 3, ud.variant);
                    break;
                }
            case 11:
                {
                    Frame wf7 = ud.guide.target;
                    updateUnitState(2, ud);
                    ud.count = GameCore.readParam(wf7, 2, 1, ud.variant);
                    fillSlot(wf7, (byte) 9, 30, ud.satchel);
                    GameCore.resetHolder(ud.bag);
                    break;
                }
            default:
                updateUnitState(1, ud);
                break;
        }
        // All five panels share ud as owner before visibility, refresh and layout run, which read
        // from it.
        unit.topPanel.owner = ud;
        unit.sidePanel.owner = ud;
        unit.bottomPanel.owner = ud;
        unit.infoPanel.owner = ud;
        unit.helpPanel.owner = ud;
        // Exactly one of the top and bottom panels is shown. A nonzero slot selects the top one,
        // and the same slot test picks the kind below.
        if (((GameRuntime) GameCore.app.runtime).state.buttonState.slot != 0) {
            GameCore.setVisible(false, unit.bottomPanel.view);
            GameCore.setVisible(true, unit.topPanel.view);
        } else {
            GameCore.setVisible(true, unit.bottomPanel.view);
            GameCore.setVisible(false, unit.topPanel.view);
        }
        GameCore.refreshPanel(unit.topPanel);
        GameCore.layoutUnit(unit);
        setShort(16, 0, GameCore.app.runtime);
        setShort(15, 0, GameCore.app.runtime);
        // A fresh array of nine buttons replaces any earlier one on each call. The frame mode is
        // set to 13 before the buttons are fetched from it.
        unit.frames = new Button[9];
        Button[] buttons = unit.frames;
        Frame wf8 = unit.frame;
        wf8.position = 13;
        for (int i = 0; i < 9; i++) {
            buttons[i] = getNodeAt(wf8, -1);
        }
        setButtons(false, unit.frames);
        unit.window = new Entry(unit.frames);
        unit.storage = new ObjectPool(1);
        Frame wf9 = unit.frame;
        ObjectPool slots = ((GameRuntime) GameCore.app.runtime).state.pool;
        // Slot 11 of the shared session pool is filled only while empty, so later units reuse the
        // same content.
        if (slots.items[11] == null) {
            fillSlot(wf9, (byte) 11, 7, slots);
        }
        unit.selector = getNodeAt(unit.frame, 18);
        Slot activeCell = unit.data.focus;
        // Without an active cell, the buttons stay hidden and unbound.
        if (activeCell != null) {
            Button[] cellButtons = unit.frames;
            GameCore.fillButtons(activeCell, (byte) 5, cellButtons);
            GameCore.bindButtons(activeCell, cellButtons);
        }
        bindItem(unit, unit.sidePanel);
        bindItem(unit, unit.topPanel);
        bindItem(unit, unit.bottomPanel);
        bindItem(unit, unit.infoPanel);
        bindItem(unit, unit.helpPanel);
        // The flag is cleared before the per-mode work, so this one-time init runs once per unit
        // even when processState is called again.
        if (unit.needsInit) {
            unit.needsInit = false;
            switch (ud.type) {
                case 1:
                    GameCore.prepare(ud);
                    setupTaskTrigger(ud.maxValue, ud.bag);
                    break;
                case 2:
                    GameCore.prepare(ud);
                    ud.phase = 6;
                    ud.step = 1;
                    break;
                case 3:
                    GameCore.prepare(ud);
                    setupTaskTrigger(ud.minValue, ud.bag);
                    break;
                case 4:
                    GameCore.prepare(ud);
                    ud.maxValue = ud.baseValue;
                    break;
                case 8:
                    {
                        GameCore.prepare(ud);
                        int low = ud.minValue;
                        int high = ud.maxValue;
                        int total = ud.count;
                        // Rows span minValue..maxValue inclusive, and rowOffset maps a row to its
                        // array index. For example, minValue 3 and maxValue 7 give 5 rows, and row
                        // 5 lands at index 2. maxValue must be at least minValue, because a
                        // negative rowCount makes the array allocation throw.
                        int rowCount = high - low + 1;
                        ud.rows = rowCount;
                        ud.penalty = low;
                        ud.blocked = new boolean[rowCount][10];
                        for (int r = 0; r < rowCount; r++) {
                            for (int c = 0; c < 10; c++) {
                                ud.blocked[r][c] = false;
                            }
                        }
                        int placed = 0;
                        // Each column holds at most one cell and there are 10 columns, so count
                        // must not exceed 10 and must not exceed the open cells available. The
                        // loop only ends once count cells are placed, and each try draws a fresh
                        // random column and row.
                        while (placed < total) {
                            int column = GameCore.random(0, 9);
                            int row = GameCore.random(low, high);
                            boolean open;
                            if (ud.type != 8) {
                                open = isOpenCell(column, row, ud);
                            } else {
                                // each column takes at most one cell
                                boolean free = true;
                                int used = 0;
                                for (int r = 0; r < ud.rows; r++) {
                                    if (ud.blocked[r][column]) {
                                        used++;
                                    }
                                }
                                if (used >= 1 || !isOpenCell(column, row, ud)) {
                                    free = false;
                                }
                                open = free;
                            }
                            if (open) {
                                // Subtracting rowOffset turns the drawn row into an index into
                                // occupied. This marks the column as used, so later draws in the
                                // same column are rejected.
                                ud.blocked[row - ud.penalty][column] = true;
                                Slot grid = GameCore.createHandle((byte) 10, ud);
                                GameCore.moveSlot(column, row, grid);
                                Board board = ud.board;
                                addToBoard(row, column, grid.kind, board);
                                placed++;
                            }
                        }
                        // The occupancy grid is only needed while placing cells. It is null after
                        // init, so nothing later may read it.
                        for (int r = 0; r < ud.rows; r++) {
                            ud.blocked[r] = null;
                        }
                        ud.blocked = (boolean[][]) null;
                        // limit is maxValue + 3, capped at 38. For example, maxValue 30 gives 33,
                        // and maxValue 36 gives 38 instead of 39.
                        int raised = ud.maxValue + 3;
                        int newLimit = 38;
                        if (raised < 38) {
                            newLimit = raised;
                        }
                        ud.limit = newLimit;
                        ud.flags[3] = true;
                        break;
                    }
                case 11:
                    GameCore.prepare(ud);
                    setupTaskTrigger(ud.count, ud.bag);
                    ud.active = false;
                    break;
                default:
                    GameCore.prepare(ud);
                    break;
            }
        }
        // Units in mode 6, or whose task status is nonzero, keep their current kind.
        if (unit.mode != 6 && checkStatus(unit.data.bag) == 0) {
            if (((GameRuntime) GameCore.app.runtime).state.buttonState.slot == 0) {
                setKind((byte) 3, unit);
            } else {
                setKind((byte) 7, unit);
            }
        }
        GameCore.finishSetup(unit);
        refreshGroup(unit);
        switch (ud.type) {
            case 0:
                attachUnit(unit, ud);
                ud.skills = (SkillBuffer) getAt(15, ud.guide.target);
                GameCore.bindLayer(ud.layers[7], (Widget) ud.skills);
                break;
            case 1:
                attachUnit(unit, ud);
                // The starting slot is picked at random from choiceCount choices.
                applySlot(GameCore.random(0, ud.choiceCount), (byte) 0, ud);
                GameCore.bindLayer(ud.layers[7], (Widget) ud.bag.first);
                break;
            case 2:
                {
                    attachUnit(unit, ud);
                    Frame wf10 = ud.guide.target;
                    Widget wfa = (Widget) getAt(30, wf10);
                    ud.widget = (Widget) getAt(31, wf10);
                    ud.activeWidget = wfa;
                    // y is read before either move, so both widgets end up on the left widget's
                    // original row, at 56 and 180.
                    short y = ud.widget.posY;
                    setSizeAndRefresh((short) 56, y, ud.widget);
                    setSizeAndRefresh((short) 180, y, ud.activeWidget);
                    GameCore.bindLayer(ud.layers[7], ud.widget);
                    GameCore.bindLayer(ud.layers[7], ud.activeWidget);
                    break;
                }
            case 3:
                attachUnit(unit, ud);
                GameCore.bindLayer(ud.layers[7], (Widget) ud.bag.first);
                break;
            case 4:
                attachUnit(unit, ud);
                GameCore.bindLayer(ud.layers[7], (Widget) ud.portrait);
                updateBar(ud);
                GameCore.startTimer((byte) 12, 1950, 200, ud.pack);
                break;
            case 5:
                attachUnit(unit, ud);
                GameCore.bindLayer(ud.layers[7], (Widget) ud.portrait);
                break;
            case 11:
                {
                    attachUnit(unit, ud);
                    GameCore.bindLayer(ud.layers[7], (Widget) ud.bag.first);
                    GameCore.startTimer((byte) 10, 1173, 200, ud.pack);
                    Frame wf11 = getFrameAt(819225);
                    Button wad = getNodeAt(wf11, 39);
                    GameCore.bindLayer(ud.layers[6], (Widget) wad);
                    Button wad2 = getNodeAt(wf11, 40);
                    GameCore.bindLayer(ud.layers[1], (Widget) wad2);
                    Button wad3 = getNodeAt(wf11, 41);
                    GameCore.bindLayer(ud.layers[1], (Widget) wad3);
                    // maxValue is cleared only after the widgets are attached, and the refresh
                    // that follows sees 0.
                    ud.maxValue = 0;
                    GameCore.refresh(ud);
                    break;
                }
            default:
                attachUnit(unit, ud);
                break;
        }
    }

    /**
     * Returns true when the key was consumed and false to let it fall through. While the unit is
     * not ready, keys are swallowed by returning true. Several cases re-enter this method with a
     * derived code to chain steps.
     */
    public static boolean handleInput(int i, Unit unit) {
        switch (unit.kind) {
            case 0:
                {
                    if (!GameCore.isReady(unit)) {
                        return true;
                    }
                    // Every code listed below counts as consumed, and only the default clears it.
                    // Unlisted codes go first to the running game, then to GameCore.handleKey.
                    boolean consumed = true;
                    switch (i) {
                        case -26:
                            GameCore.showDialog((byte) 6, unit);
                            break;
                        case -25:
                            GameCore.showDialog((byte) 8, unit);
                            break;
                        case -21:
                            GameCore.showDialog((byte) 5, unit);
                            break;
                        case -20:
                            GameCore.showDialog((byte) 4, unit);
                            break;
                        case -19:
                            GameCore.showDialog((byte) 3, unit);
                            break;
                        case -10:
                            checkAction(i, unit.goal);
                            break;
                        case 1:
                            {
                                clearPending(unit);
                                GameCore.setPaused(false, unit);
                                Record record = unit.timer;
                                record.state = 3;
                                record.index = -1;
                                setKind((byte) 1, unit);
                                unit.running = false;
                                GameCore.applyConfig(((GameRuntime) GameCore.app.runtime).state.buttonState);
                                break;
                            }
                        case 2:
                        case 3:
                            clearPending(unit);
                            break;
                        case 4:
                        case 31:
                            clearPending(unit);
                            break;
                        case 5:
                            {
                                Menu wb = GameCore.currentMenu();
                                wb.visible = false;
                                GameCore.openMenu((byte) 0, wb);
                                if (unit.goal != null) {
                                    GameCore.closeGame(unit);
                                }
                                GameCore.setPaused(false, unit);
                                setKind((byte) 1, unit);
                                unit.running = false;
                                GameCore.applyConfig(((GameRuntime) GameCore.app.runtime).state.buttonState);
                                break;
                            }
                        case 6:
                            GameCore.showDialog((byte) 2, unit);
                            break;
                        case 7:
                            clearPending(unit);
                            GameCore.setPaused(true, unit);
                            break;
                        case 18:
                            GameCore.showDialog((byte) 16, unit);
                            break;
                        case 19:
                            GameCore.showDialog((byte) 9, unit);
                            break;
                        case 20:
                            GameCore.showDialog((byte) 10, unit);
                            break;
                        case 21:
                            GameCore.showDialog((byte) 18, unit);
                            break;
                        case 23:
                            GameCore.showDialog((byte) 11, unit);
                            break;
                        case 24:
                            GameCore.showDialog((byte) 12, unit);
                            break;
                        case 25:
                            GameCore.showDialog((byte) 13, unit);
                            break;
                        case 26:
                            GameCore.showDialog((byte) 14, unit);
                            break;
                        case 27:
                            GameCore.showDialog((byte) 15, unit);
                            break;
                        case 28:
                            GameCore.showDialog((byte) 17, unit);
                            break;
                        case 36:
                            GameCore.showDialog((byte) 7, unit);
                            break;
                        default:
                            consumed = false;
                            break;
                    }
                    if (!consumed && unit.goal != null) {
                        consumed = checkAction(i, unit.goal);
                    }
                    if (!consumed && !GameCore.handleKey(i)) {
                        return false;
                    }
                    return true;
                }
            case 1:
                {
                    boolean handled = handleDefault(i, unit);
                    // For -65 and -66 the -2 handling also runs, and its result replaces the first
                    // one.
                    if (i == -65 || i == -66) {
                        handled = handleDefault(-2, unit);
                    }
                    return handled;
                }
            case 2:
                {
                    boolean handled = handleDefault(i, unit);
                    // Codes -106 through -84 that the default handler ignores are turned into a
                    // value, applied to the session state holder, then reset. A -2 follows.
                    if (!handled && i <= -84 && i >= -106) {
                        StateHolder stateHolder = ((GameRuntime) GameCore.app.runtime).state.stateHolder;
                        short code = (short) codeToValue(i);
                        applyCode(code, stateHolder);
                        resetCode(code);
                        handled = handleDefault(-2, unit);
                    }
                    return handled;
                }
            case 3:
                {
                    if (!GameCore.isReady(unit)) {
                        return true;
                    }
                    boolean consumed = false;
                    // step is a small state machine. Step 0 accepts 65, 68, 69 and 70. Step 1
                    // accepts 66 and 67. Step 6 accepts 28. Steps 2, 3 and 7 go back on key 4.
                    // Each accepted key both runs a command and moves to the next step.
                    if (unit.step == 0) {
                        switch (i) {
                            case 65:
                                consumed = startAction((byte) 0, unit);
                                unit.step = 1;
                                break;
                            case 68:
                                consumed = startAction((byte) 3, unit);
                                unit.step = 4;
                                break;
                            case 69:
                                consumed = startAction((byte) 4, unit);
                                unit.step = 5;
                                break;
                            case 70:
                                consumed = startAction((byte) 5, unit);
                                unit.step = 6;
                                break;
                            default:
                                break;
                        }
                    } else if (unit.step == 1) {
                        switch (i) {
                            case 66:
                                {
                                    unit.choice = GameCore.choiceOf((Game) unit.nextGoal);
                                    unit.selectedId = ((Game) unit.nextGoal).info.id;
                                    // The choice is read before runCommand and written back after
                                    // it. The selected game keeps the choice it had when the key
                                    // arrived, whatever the command does to it.
                                    byte choice = (byte) unit.choice;
                                    consumed = startAction((byte) 1, unit);
                                    ((Game) unit.nextGoal).choice = choice;
                                    unit.step = 2;
                                    break;
                                }
                            case 67:
                                {
                                    unit.choice = GameCore.choiceOf((Game) unit.nextGoal);
                                    unit.selectedId = ((Game) unit.nextGoal).info.id;
                                    byte choice = (byte) unit.choice;
                                    consumed = startAction((byte) 2, unit);
                                    ((Game) unit.nextGoal).choice = choice;
                                    unit.step = 3;
                                    break;
                                }
                            default:
                                break;
                        }
                    } else if (unit.step == 6) {
                        if (i == 28) {
                            unit.choice = GameCore.choiceOf((Game) unit.nextGoal);
                            int choice = unit.choice;
                            consumed = startAction((byte) 6, unit);
                            ((Game) unit.nextGoal).value = choice;
                            unit.step = 7;
                        }
                    } else if (unit.step == 2 || unit.step == 3) {
                        if (i == 4) {
                            consumed = startAction((byte) 0, unit);
                            unit.step = 1;
                        }
                    } else if (unit.step == 7 && i == 4) {
                        consumed = startAction((byte) 5, unit);
                        unit.step = 6;
                    }
                    // When the step logic did not consume the key, 4 acts as back through
                    // resetCurrent. A -10 with nothing selected is re-dispatched as the code of
                    // the highlighted list entry.
                    if (!consumed) {
                        if (i == 4) {
                            resetCurrent(unit);
                            consumed = true;
                        } else if (i == -10) {
                            if (unit.nextGoal == null) {
                                consumed = handleInput(GameCore.entryAt(unit.list.selection, unit.list).code, unit);
                            } else {
                                consumed = checkAction(i, unit.nextGoal);
                            }
                        }
                    }
                    if (!consumed && !handleDefault(i, unit)) {
                        return false;
                    }
                    return true;
                }
            case 4:
                {
                    if (!GameCore.isReady(unit)) {
                        return true;
                    }
                    boolean consumed = false;
                    switch (i) {
                        case -28:
                            consumed = startAction((byte) 5, unit);
                            unit.step = 5;
                            break;
                        case -25:
                            consumed = startAction((byte) 4, unit);
                            unit.step = 7;
                            break;
                        case -21:
                            consumed = startAction((byte) 1, unit);
                            unit.step = 6;
                            break;
                        case -20:
                            consumed = startAction((byte) 0, unit);
                            unit.step = 4;
                            break;
                        case -15:
                            restartLevel(unit.nextGoal);
                            break;
                        case 4:
                            // At step 5, key 4 returns only to step 4. From any other step, it
                            // restarts the level, resets to step 0 and rebinds the left and right
                            // keys.
                            if (unit.step == 5) {
                                unit.step = 4;
                                consumed = startAction((byte) 0, unit);
                                break;
                            }
                            unit.step = 0;
                            restartLevel(unit.nextGoal);
                            GameCore.setSoftkey(0, -10, unit.waypoint);
                            GameCore.setSoftkey(2, -25, unit.anchor);
                            consumed = true;
                            break;
                        case 12:
                            unit.step = 3;
                            if (unit.kind != 7) {
                                consumed = checkOrQueue(unit);
                                break;
                            }
                            consumed = queueOrRun(unit);
                            break;
                        case 31:
                        case 37:
                            {
                                unit.step = 8;
                                GameRuntime gameRuntime = (GameRuntime) GameCore.app.runtime;
                                ButtonState buttonState = gameRuntime.state.buttonState;
                                // pending is raised only when the button state is enabled. The
                                // restart and key mapping happen either way.
                                if (buttonState.enabled) {
                                    buttonState.pending = true;
                                }
                                restartLevel(unit.nextGoal);
                                mapKeyCode(-31, gameRuntime.state.claimHandler.game);
                                consumed = true;
                                break;
                            }
                        case 34:
                            GameCore.setSoftkey(0, -10, unit.waypoint);
                            GameCore.setSoftkey(2, -25, unit.anchor);
                            consumed = startAction((byte) 3, unit);
                            unit.step = 1;
                            break;
                        case 35:
                            {
                                unit.step = 2;
                                ButtonState buttonState = ((GameRuntime) GameCore.app.runtime).state.buttonState;
                                // unit.nextGoal must be a Game here. Its id becomes the chosen
                                // item in both the button state and the settings before the key is
                                // replayed as 12.
                                int value = ((Game) unit.nextGoal).info.id;
                                buttonState.slot = 0;
                                buttonState.category = 0;
                                buttonState.item = value;
                                GameCore.settings().item = value;
                                consumed = handleInput(12, unit);
                                break;
                            }
                        default:
                            break;
                    }
                    if (!consumed && unit.nextGoal != null) {
                        consumed = checkAction(i, unit.nextGoal);
                    }
                    if (!consumed && !handleDefault(i, unit)) {
                        return false;
                    }
                    return true;
                }
            case 6:
            case 8:
                return handleDefault(i, unit);
            case 7:
                {
                    // Truncating to int is fine here because only differences are used. int
                    // subtraction still gives the right gap across wraparound, as long as the real
                    // gap fits in an int.
                    GameCore.now = (int) System.currentTimeMillis();
                    // a key arriving between minDelay and maxDelay after the previous one is dropped
                    if (GameCore.now - GameCore.lastTime > GameCore.minDelay && GameCore.now - GameCore.lastTime < GameCore.maxDelay) {
                        // lastTime is updated on dropped keys too. Each key is therefore measured
                        // against the one just before it, not against the last accepted one.
                        GameCore.lastTime = GameCore.now;
                        return false;
                    }
                    GameCore.lastTime = GameCore.now;
                    if (!GameCore.isReady(unit)) {
                        return true;
                    }
                    boolean consumed = false;
                    // At step 7 none of these keys are handled here, and everything goes to the
                    // default handler.
                    if (unit.step != 7) {
                        switch (i) {
                            case -10:
                                consumed = handleInput(GameCore.entryAt(unit.list.selection, unit.list).code, unit);
                                break;
                            case 4:
                                // step is 6 while the level restarts and the keys are rebound, and
                                // ends at 0.
                                unit.step = 6;
                                restartLevel(unit.nextGoal);
                                GameCore.setSoftkey(1, -12, unit.anchor);
                                GameCore.setSoftkey(0, -10, unit.waypoint);
                                consumed = true;
                                unit.step = 0;
                                break;
                            case 31:
                            case 37:
                                {
                                    int selection = unit.list.selection;
                                    ButtonState buttonState = ((GameRuntime) GameCore.app.runtime).state.buttonState;
                                    restartLevel(unit.nextGoal);
                                    if (buttonState.enabled) {
                                        buttonState.pending = true;
                                    }
                                    // The list selection is read before the restart and stored, so
                                    // it survives into the -31 handling.
                                    buttonState.lastSelection = selection;
                                    consumed = handleDefault(-31, unit);
                                    unit.step = 7;
                                    break;
                                }
                            case 32:
                                unit.step = 1;
                                consumed = createHandle((byte) 0, (byte) 0, unit);
                                break;
                            case 33:
                                consumed = createHandle((byte) 1, (byte) 0, unit);
                                unit.step = 2;
                                break;
                            case 34:
                                unit.step = 3;
                                // Selection 11 skips the handle step and goes straight to 35,
                                // which then jumps to 37.
                                if (unit.list.selection == 11) {
                                    consumed = handleInput(35, unit);
                                    break;
                                }
                                consumed = createHandle((byte) 3, (byte) 0, unit);
                                break;
                            case 35:
                                {
                                    unit.step = 4;
                                    int selection = unit.list.selection;
                                    ButtonState buttonState = ((GameRuntime) GameCore.app.runtime).state.buttonState;
                                    buttonState.category = selection;
                                    // Selection 11 always uses item 14. Any other selection takes
                                    // the selected game's id, so a Game must be selected.
                                    if (selection == 11) {
                                        buttonState.item = 14;
                                    } else {
                                        buttonState.item = ((Game) unit.nextGoal).info.id;
                                    }
                                    if (selection == 11) {
                                        consumed = handleInput(37, unit);
                                        break;
                                    }
                                    consumed = handleInput(36, unit);
                                    break;
                                }
                            case 36:
                                unit.step = 5;
                                if (unit.kind != 7) {
                                    consumed = checkOrQueue(unit);
                                    break;
                                }
                                consumed = queueOrRun(unit);
                                break;
                            default:
                                break;
                        }
                    }
                    if (!consumed && !handleDefault(i, unit)) {
                        return false;
                    }
                    return true;
                }
            // Screens 5 and above 8 bypass the unit and go straight to GameCore.handleKey.
            default:
                return GameCore.handleKey(i);
        }
    }

    /** Sets the unit's flow phase (the switch(phase) cases of Unit.update). */
    public static void setKind(byte phase, Unit unit) {
        unit.phase = phase;
    }

    /** Removes the unit's script from the runtime's tick group (nothing when there is none). */
    public static void removeScript(BufferKit script, Anim input) {
        if (script != null) {
            input.children.removeElement(script);
        }
    }

    /** Prepares the n-entry parameter group of the data's mode and its eight layers. */
    public static void updateUnitState(int n, UnitData ud) {
        ud.maxValue = 0;
        ud.minValue = 0;
        ud.limit = 0;
        ud.count = 0;
        if (ud.layers == null) {
            ud.layers = new Button[8];
            for (int i = 0; i < 8; i++) {
                ud.layers[i] = new Button();
                GameCore.bindLayer(GameCore.app.runtime, ud.layers[i]);
            }
        }
    }

    /** Fills pool slot id from frame entry position, once. */
    public static void fillSlot(Frame frame, byte id, int position, ObjectPool pool) {
        if (pool.items != null) {
            pool.items[id] = getAt(position, frame);
        }
    }

    /** Binds a panel of the unit to its screen: the view goes into the unit's frame layer. */
    public static void bindItem(Unit unit, UnitPanel panel) {
        panel.owner = unit.data;
        if (unit.data.layers != null) {
            GameCore.bindLayer(unit.data.layers[7], panel.view);
        }
    }

    /** Repaints the unit's panels. */
    public static void refreshGroup(Unit unit) {
        invalidate(unit.topPanel.view);
        invalidate(unit.sidePanel.view);
        invalidate(unit.bottomPanel.view);
        invalidate(unit.infoPanel.view);
        invalidate(unit.helpPanel.view);
    }

    /** 0 when the unit may change kind: no trigger, or a trigger that is not running. */
    public static int checkStatus(TaskTrigger trigger) {
        return trigger != null && trigger.armed && !trigger.done ? 1 : 0;
    }

    /** Marks the cell (row, column) of the board as taken by a piece of the kind. */
    public static void addToBoard(int row, int column, int kind, Board board) {
        Slot line = board.slots[row];
        line.activeMask |= 1 << column;
        line.kind = (byte) kind;
    }

    /** Passes a code to the game's own command handling; true when it took it. */
    public static boolean checkAction(int code, Game game) {
        return game != null && handleCommand(code, game);
    }

    /** Drops a pending action of the unit. */
    public static void clearPending(Unit unit) {
        unit.pendingAction = false;
        if (unit.buffer != null) {
            unit.buffer.pending = 0;
        }
    }

    /** Default handling of a code: the command stages of the unit's entry. */
    public static boolean handleDefault(int code, Unit unit) {
        if (unit.window == null) {
            return GameCore.handleKey(code);
        }
        return handleCommand(code, unit.window);
    }

    /** Applies a chosen language code as the primary code of the settings (selectPrimary). */
    public static void applyCode(short code, StateHolder holder) {
        selectPrimary(code, (Link) null);
    }

    /** Stores the code as the secondary code of the settings, as save block 0 does. */
    public static void resetCode(short code) {
        setSecondary(code);
    }

    /** Back: drops the shown game and returns to step 0. */
    public static void resetCurrent(Unit unit) {
        if (unit.nextGoal != null) {
            unit.goal = unit.nextGoal;
            GameCore.closeGame(unit);
            unit.nextGoal = null;
        }
        unit.step = 0;
    }

    /** Starts step idx of a step-driven screen (the game it shows), as startAction does. */
    private static boolean createHandle(byte idx, byte unused, Unit unit) {
        return startAction(idx, unit);
    }

    /** Makes the loaded game start its step: it becomes the current game of the unit. */
    public static void applyStep(Unit unit) {
        Game game = unit.nextGoal;
        detachGame(game);
        GameCore.prepare(game);
        syncLayout(unit.sprite, game);
        GameCore.commit(game);
    }

    /** Resumes a step: the loaded game is shown again as the unit's current game. */
    public static void resumeStep(Unit unit) {
        applyStep(unit);
        unit.nextGoal.makeCurrent();
    }

    /** Takes the game out of whatever container holds it. */
    public static void detachGame(Game game) {
        GameCore.bindLayer((Button) null, game);
    }

    public static void clearSelection(Unit unit) {
        unit.state = 0;
        unit.facing = 0;
    }

    /** Clears the attack state of the unit (its key repeat). */
    public static void refreshAttack(Unit unit) {
        if (unit.buffer != null) {
            unit.buffer.key = 0;
            unit.buffer.countdown = 0;
        }
    }

    /** The context child at index. */
    public static Object getChild(int index, UnitContext context) {
        return context.children[index];
    }

    /** The input code a record carries. */
    public static int inputCode(Record record) {
        return record.target;
    }

    /** True while the data takes part in play (shown and not hidden from the map). */
    public static boolean isActive(UnitData data) {
        return data != null && data.ready && !data.frozen;
    }

    /** The frame with the given id. */
    public static Frame lookup(int id) {
        return getFrameAt(id);
    }

    /** Highlights command id without choosing it. */
    public static void previewCommand(int id, Unit unit) {
        unit.facing = (byte) id;
    }

    /** Redraws the data's bar (its portrait). */
    public static void updateBar(UnitData data) {
        if (data.portrait != null) {
            invalidate(data.portrait);
        }
    }

    public static void updateBar(Unit unit) {
        updateBar(unit.data);
    }
}
