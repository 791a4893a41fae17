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
        if (pool.cache != null) {
            pool.cache[id] = null;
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
}
