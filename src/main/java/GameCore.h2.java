public final class GameCore {
    // Key timing of screen 7 (GameUtil.4 handleInput): a key arriving more than minDelay and less
    // than maxDelay ms after the previous one is dropped.
    public static int now;
    public static int lastTime;
    public static int minDelay = 0;
    public static int maxDelay = 120;

    /** Stores the slot id as variant and the resource id, and resets the flow state. */
    public static void initUnit(int slotId, int id, Unit unit) {
        unit.variant = slotId;
        unit.id = id;
        unit.phase = 0;
        unit.step = 0;
        unit.progress = 0;
    }

    /** Copies the start attributes into fresh data: p[1] team offset, p[2] the chosen value. */
    public static void initData(int[] attributes, UnitData data) {
        data.visibleOnMap = true;
        if (attributes != null && attributes.length >= 3) {
            data.bonus = attributes[1];
            data.score = attributes[2];
        }
    }

    /** Per-tick update of the data: elapsed time adds to its distance. */
    public static void advance(int delta, UnitData data) {
        data.distance += delta;
    }

    /** Places and sizes the game to the short[4] rectangle x, y, w, h. */
    public static void applyBounds(short[] rect, Game game) {
        GameUtil.setSizeAndRefresh(rect[0], rect[1], game);
        GameUtil.setOffsetAndRefresh(rect[2], rect[3], game);
    }

    public static short[] getBounds(Game game) {
        return GameUtil.packShorts(game.posX, game.posY, game.width, game.height);
    }

    public static short[] copyRect(short[] rect) {
        short[] copy = new short[4];
        System.arraycopy(rect, 0, copy, 0, 4);
        return copy;
    }

    /** True when widget is child or the widget itself. */
    public static boolean contains(Widget widget, Widget child) {
        for (Widget w = child; w != null; w = w.image) {
            if (w == widget) {
                return true;
            }
        }
        return false;
    }

    /** A game is loaded once its layout frame timer holds a valid slot. */
    public static boolean isLoaded(Game game) {
        return game != null && game.node != null && GameUtil.isValidSlot(game.node);
    }

    /** Makes the loaded game ready to show: enabled and visible. */
    public static void prepare(Game game) {
        setVisible(true, game);
        setEnabled(true, game);
    }

    /** Shows the game under the runtime root. */
    public static void commit(Game game) {
        bindLayer(app.runtime, game);
        GameUtil.invalidate(game);
    }

    /** Sends the unit to a new flow phase through setKind. */
    public static void enterState(byte phase, Unit unit) {
        GameUtil.setKind(phase, unit);
    }

    /** Closes the unit's open menu game (goal) and clears the selection state. */
    public static void closeMenu(Unit unit) {
        if (unit.goal != null) {
            bindLayer((Button) null, unit.goal);
        }
        unit.state = 0;
        unit.facing = 0;
    }

    /** Ends handling of event 1: the unit may take input again. */
    public static void finishInput(Unit unit) {
        unit.idle = true;
        unit.pendingAction = false;
    }

    /** Default event handling of a unit. */
    public static boolean handleEvent(Widget widget, int event, int value, Unit unit) {
        // Command codes (softkeys) are negative; they go to the unit's key routing.
        if (event < 0 && event != -125) {
            return GameUtil.handleInput(event, unit);
        }
        return false;
    }

    /** Chooses a command: the unit's state takes it and event 1 confirms it. */
    public static void selectCommand(int id, Unit unit) {
        unit.state = (byte) id;
        unit.facing = 0;
    }

    /** Clears the per-run counters of the data. */
    public static void resetData(UnitData data) {
        data.kills = 0;
        data.charge = 0;
        data.distance = 0;
        data.spawnTicks = 0;
    }

    /** Releases the banner slot of the data. */
    public static void releaseBanner(UnitData data) {
        if (data.banner != null) {
            data.banner.active = false;
            data.banner = null;
        }
    }

    /** Redraws a tile's button at its cell (13 px grid). */
    public static void updateTile(Tile tile) {
        if (tile.button != null) {
            GameUtil.setSizeAndRefresh((short) (tile.x * 13), (short) (tile.y * 13), tile.button);
        }
    }

    // Pool slot API: slot id's state is kept in the pool's indices table (-1 = released).
    public static boolean isReady(byte id, ObjectPool pool) {
        return pool != null && pool.indices != null && pool.indices[id] > 0;
    }

    public static void setState(byte id, byte value, ObjectPool pool) {
        if (pool != null && pool.indices != null) {
            pool.indices[id] = value;
        }
    }

    /** Starts the mode timer id (period, step in ms) in the pool: its slot runs period/step ticks. */
    public static void startTimer(byte id, int period, int step, ObjectPool pool) {
        if (pool != null && pool.indices != null) {
            pool.indices[id] = period / step;
        }
    }

    /** Drops pool slot id (cache or flag form). */
    public static void notifyChange(byte id, ObjectPool pool) {
        if (pool.items != null) {
            pool.items[id] = null;
        }
        GameUtil.release(id, pool);
    }

    /** Lays out the unit's screen: the frame buttons become visible once placed. */
    public static void layoutUnit(Unit unit) {
        if (unit.frames != null) {
            GameUtil.setButtons(true, unit.frames);
        }
    }

    public static void refreshPanel(UnitPanel panel) {
        GameUtil.invalidate(panel.view);
    }

    /** Ends the setup of processState: the unit is no longer busy. */
    public static void finishSetup(Unit unit) {
        unit.busy = false;
        unit.idle = true;
    }

    public static void refresh(UnitData data) {
        if (data.portrait != null) {
            GameUtil.invalidate(data.portrait);
        }
    }

    /** Prepares the data for a new run of its mode. */
    public static void prepare(UnitData data) {
        resetData(data);
        data.ready = true;
    }

    /** Mode parameter i of an n-entry group of the data variant, read from the frame slots. */
    public static int readParam(Frame frame, int n, int i, int variant) {
        Object v = GameUtil.getAt(i, frame);
        if (v instanceof Integer) {
            return ((Integer) v).intValue();
        }
        return v instanceof short[] ? ((short[]) v)[0] : 0;
    }

    /** Restarts the progress marker of the trigger. */
    public static void resetHolder(TaskTrigger trigger) {
        trigger.stepCount = 0;
        trigger.armed = false;
        trigger.done = false;
    }

    /** Inclusive random number in lo..hi. */
    public static int random(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + (rng.nextInt() >>> 1) % (hi - lo + 1);
    }

    private static final java.util.Random rng = new java.util.Random();

    /** False swallows keys: the unit takes keys only once shown (phase 6) and not busy. */
    public static boolean isReady(Unit unit) {
        return unit.phase == 6 || !unit.busy;
    }

    /**
     * Global key handler for screens without their own. -2 (a splash ran out or was skipped)
     * moves the start sequence on: splash 2 (-4) → splash 4 (-5) → splash 5 (-9) → menu (-18).
     */
    public static boolean handleKey(int code) {
        ActionProcessor actions = app.runtime.state.actions;
        Unit shown = actions.finished;
        if (code == -2 && shown != null && shown.kind == 9) {
            int next = shown.variant == 2 ? -5 : shown.variant == 4 ? -9 : -18;
            // The shown unit closes first; the next one waits as target.
            actions.current = shown;
            actions.finished = null;
            GameUtil.showUnit(next, actions);
            return true;
        }
        return false;
    }

    /** Opens dialog id: the unit's state takes the id and the menu opens on it. */
    public static void showDialog(byte id, Unit unit) {
        unit.state = id;
        GameUtil.setKind((byte) 8, unit);
    }

    public static void setPaused(boolean paused, Unit unit) {
        app.paused = paused;
        unit.running = !paused;
    }

    /** The list entry at index i. */
    public static Entry entryAt(int i, EntryList list) {
        return (Entry) list.entries.elementAt(i);
    }

    /** Releases the unit's current game. */
    public static void closeGame(Unit unit) {
        if (unit.goal != null) {
            bindLayer((Button) null, unit.goal);
            unit.goal = null;
        }
    }

    /** The choice currently set on the game. */
    public static int choiceOf(Game game) {
        return game.choice;
    }

    /** Step count of a trigger: at least 1 (setupTaskTrigger divides by it). */
    public static int adjust(int value) {
        return value < 1 ? 1 : value;
    }

    /** Marks the tiles of the slot's piece on the frame buttons with the style. */
    public static void fillButtons(Slot slot, byte style, Button[] buttons) {
        int i = 0;
        for (Tile t = slot.tiles; t != null && i < buttons.length; t = t.next, i++) {
            t.type = style;
            if (buttons[i] != null) {
                setVisible(true, buttons[i]);
            }
        }
    }

    /** Places frame button i on tile i of the slot's piece (13 px cells). */
    public static void bindButtons(Slot slot, Button[] buttons) {
        int i = 0;
        for (Tile t = slot.tiles; t != null && i < buttons.length; t = t.next, i++) {
            if (buttons[i] != null) {
                t.button = buttons[i];
                GameUtil.setSizeAndRefresh((short) ((slot.end + t.x) * 13), (short) ((slot.start + t.y - 20) * 13), buttons[i]);
            }
        }
    }

    /** True when every tile of the piece fits the 10 x 40 well after moving by (dx, dy). */
    public static boolean canMove(int dx, int dy, Slot slot) {
        Listener2 path = slot.owner.unit.path;
        for (Tile t = slot.tiles; t != null; t = t.next) {
            int x = slot.end + dx + t.x;
            int y = slot.start + dy + t.y;
            if (x < 0 || x > 9 || y > 39) {
                return false;
            }
            if (y >= 0 && GameUtil.lineHasFlag(x, y, path)) {
                return false;
            }
        }
        return true;
    }

    /** Moves the piece to column x, row y. */
    public static void moveSlot(int x, int y, Slot slot) {
        slot.end = x;
        slot.start = y;
        slot.dirty = true;
    }

    /** Rows the piece can still drop. */
    public static int slotDelta(Slot slot, UnitData data) {
        int dy = 0;
        while (canMove(0, dy + 1, slot)) {
            dy++;
        }
        return dy;
    }

    /** Clears every row mask of the board. */
    public static void clearBoard(Board board) {
        if (board == null || board.slots == null) {
            return;
        }
        for (int i = 0; i < board.slots.length; i++) {
            if (board.slots[i] != null) {
                board.slots[i].activeMask = 0;
                board.slots[i].pendingMask = 0;
            }
        }
    }

    /** A new piece of the kind owned by the data. */
    public static Slot createHandle(byte kind, UnitData data) {
        Slot slot = new Slot(data.path, kind);
        slot.owner = new Head();
        slot.owner.unit = data;
        return slot;
    }

    public static void releaseSlot(Slot slot) {
        if (slot != null) {
            slot.active = false;
            slot.owner = null;
        }
    }

    public static void setActive(boolean active, Slot slot) {
        slot.active = active;
    }

    public static void setActive(boolean active, UnitData data) {
        data.running = active;
    }

    public static void setActive(boolean active, Button button) {
        setVisible(active, button);
    }

    /** Hooks a path end widget to the data's layer. */
    public static void attachTo(Button end, UnitData data) {
        if (data.layers != null) {
            bindLayer(data.layers[7], end);
        }
    }

    // Game events of a piece or data go to the runtime as widget events.
    public static void fireEvent(byte code, AnimationState anim) {
        GameUtil.dispatchEvent(null, code, anim.frame, app.runtime);
    }

    public static void fireEvent(byte code, byte value, AnimationState anim) {
        GameUtil.dispatchEvent(null, code, value, app.runtime);
    }

    public static void fireEvent(byte code, PieceState piece) {
        GameUtil.dispatchEvent(null, code, piece.rotation, app.runtime);
    }

    public static void fireEvent(byte code, boolean flag, UnitData data) {
        GameUtil.dispatchEvent(null, code, flag ? 1 : 0, app.runtime);
    }

    /** A piece has settled: it stops being the active piece. */
    public static void settleUnit(UnitData data) {
        if (data.banner != null) {
            data.banner.active = false;
        }
    }

    public static void refreshUnit(UnitData data) {
        if (data.portrait != null) {
            GameUtil.invalidate(data.portrait);
        }
    }

    /** Restarts the type-6 countdown after a move. */
    public static void resetUnit(UnitData data) {
        data.hunger = data.waitTicks;
    }

    /** Score after a move: a moved piece scores its charge. */
    public static void updateScore(UnitData data) {
        if (data.charge > 0) {
            data.score += 1;
        }
    }

    public static void finishMove(UnitData data) {
        updateScore(data);
        refreshUnit(data);
    }

    /** Stuck once the fatigue reached the cap of 39. */
    public static boolean isStuck(UnitData data) {
        return data.fatigue >= 39;
    }

    public static void disposeWindow(Entry window) {
        if (window.buttons != null) {
            for (int i = 0; i < window.buttons.length; i++) {
                window.buttons[i] = null;
            }
        }
    }

    /** Gives a new piece its four tiles (chained by next) and the layout variant. */
    public static void prepareLayout(Listener2 listener, int variant, Slot slot) {
        slot.source = listener;
        slot.offset = variant;
        if (slot.tiles == null) {
            Tile last = null;
            for (int i = 0; i < 4; i++) {
                Tile t = new Tile(listener, slot);
                if (last == null) {
                    slot.tiles = t;
                } else {
                    last.next = t;
                }
                last = t;
            }
        }
    }

    // The menu opened last (null before any).
    public static Menu menu;

    public static Menu currentMenu() {
        return menu;
    }

    /** Opens the menu in the given mode; it becomes the current menu. */
    public static void openMenu(byte mode, Menu m) {
        m.mode = mode;
        menu = m;
    }

    /** Keys a game mode does not take: the game's own command handling. */
    public static boolean routeAction(int key, Game game) {
        return GameUtil.handleCommand(key, game);
    }

    public static int indexOf(Game game) {
        return game.index;
    }

    /** The game of the shown unit. */
    public static Game currentGame() {
        Unit shown = app.runtime.state.actions.finished;
        return shown == null ? null : shown.goal;
    }

    /** The option settings (shape table) of the runtime. */
    public static ShapeTable settings() {
        return app.runtime.state.shapes;
    }
}
