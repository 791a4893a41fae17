import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Static hub: the MIDlet, the two-thread lock and the helpers that the game's classes share.
 */
public final class GameCore {
    public static tetrisrevolution app;

    // Hold counts of the shared lock: index 1 for the MIDlet's loop thread, 0 for any other thread.
    public static int[] holds = new int[2];

    // Slot whose turn it is while both threads want the lock.
    public static int owner;

    // Low 32 bits of the clock when the phase-1 runtime was built.
    public static int startTime;

    /** String to a new 0-terminated BitString. */
    public static BitString encodeText(String s) {
        BitString b = new BitString();
        int n = s.length();
        b.chars = new short[n + 1];
        for (int i = 0; i < n; i++)
            b.chars[i] = (short) s.charAt(i);
        return b;
    }

    public static String toText(BitString b) {
        return toText(b, 0, -1);
    }

    /** length characters from offset; a negative length runs to the terminator. */
    public static String toText(BitString b, int offset, int length) {
        if (length < 0)
            length = lengthOf(b.chars) - offset;
        StringBuffer sb = new StringBuffer(length);
        for (int i = 0; i < length; i++)
            sb.append((char) b.chars[offset + i]);
        return sb.toString();
    }

    /** Characters before the 0 terminator (or the array length when there is none). */
    public static int lengthOf(short[] chars) {
        int n = 0;
        while (n < chars.length && chars[n] != 0)
            n++;
        return n;
    }

    /** Puts a copy of text (null: empty) into the label, lays it out again and repaints it. */
    public static void setText(BitString text, SpriteLayer layer) {
        layer.text = text == null ? new BitString() : new BitString(text);
        layer.textLength = lengthOf(layer.text.chars);
        GameUtil.layoutText(layer);
        GameUtil.invalidate(layer);
    }

    /** Level id (= its slot in state.levels), its four row values and the extra count. */
    public static void setupLevel(int id, int[] values, int count, int extra, LevelState level) {
        level.id = id;
        level.values = new int[count];
        for (int i = 0; i < count; i++)
            level.values[i] = values[i];
        level.lines = extra;
    }

    /** Binds (or unbinds) the frame the loader's timer has loaded. */
    public static void bindLoader(boolean bind, LoaderState loader) {
        loader.frame = bind ? loader.timer.target : null;
    }

    /** Moves to the next load step and returns its code; the new step starts unstarted. */
    public static int nextStep(LoadSteps steps) {
        steps.index++;
        steps.started = false;
        return steps.codes[steps.index];
    }

    /**
     * Reads the save copy kept in the record store named by frame.storeName through openStore: after
     * the checksum header an int sequence number (sequence), then per block a short length (-1: absent)
     * and its bytes. Blocks from first on are replaced; a missing store or a record its checksum
     * refuses leaves sequence -1 and every block invalid.
     */
    public static void loadFrame(int first, SpriteFrame frame) {
        frame.sequence = -1;
        for (int i = first; i < frame.length; i++)
            frame.blocks[i] = new BlockReader(new byte[0], false);
        RecordBuffer record = new RecordBuffer();
        GameUtil.openStore(frame.storeName, (byte) 0, 0, false, record);
        if (!record.valid)
            return;
        try {
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(
                    record.data, record.position, record.limit - record.position));
            int pos = in.readInt();
            for (int i = 0; i < frame.length; i++) {
                int n = in.readShort();
                byte[] bytes = new byte[n < 0 ? 0 : n];
                in.readFully(bytes);
                if (i >= first)
                    frame.blocks[i] = new BlockReader(bytes, n >= 0);
            }
            frame.sequence = pos;
        } catch (Exception e) {
            // A record shorter than its blocks: nothing usable, the copy counts as oldest.
        }
    }

    /** dst takes a copy of src's characters. */
    public static void copyBits(BitString src, BitString dst) {
        dst.chars = new BitString(src).chars;
    }

    /** Block n of the frame, rewound to its start. */
    public static BlockReader openBlock(int n, SpriteFrame frame) {
        BlockReader b = frame.blocks[n];
        b.position = 0;
        return b;
    }

    /** Big-endian int of four bytes. */
    public static int readInt(BlockReader b) {
        int v = 0;
        for (int i = 0; i < 4; i++)
            v = v << 8 | GameUtil.readByte(b) & 0xFF;
        return v;
    }

    /** n flags, one byte each (1 = true). */
    public static void readFlags(boolean[] flags, int n, BlockReader b) {
        for (int i = 0; i < n; i++)
            flags[i] = GameUtil.readByte(b) == 1;
    }

    /**
     * Language code for the device locale (microedition.locale), 1 when none of the ten codes
     * fits. Latin-American Spanish and Brazilian Portuguese are the 0x1000 variants.
     */
    public static short localeLanguage() {
        String loc = System.getProperty("microedition.locale");
        if (loc == null || loc.length() < 2)
            return 1;
        String lang = loc.substring(0, 2).toLowerCase();
        String region = loc.length() >= 5 ? loc.substring(3, 5).toUpperCase() : "";
        if (lang.equals("de")) return 10;
        if (lang.equals("en")) return 12;
        if (lang.equals("es")) return (short) (region.length() == 0 || region.equals("ES") ? 13 : 4109);
        if (lang.equals("fr")) return 15;
        if (lang.equals("it")) return 20;
        if (lang.equals("pl")) return 29;
        if (lang.equals("pt")) return (short) (region.equals("BR") ? 4126 : 30);
        if (lang.equals("ru")) return 32;
        return 1;
    }

    /** Adds the listener to the tick list once. */
    public static void attach(Listener listener, Anim list) {
        if (list.children.indexOf(listener) < 0)
            list.children.addElement(listener);
    }

    /** Completion percent of the 12 per-level bests (each counts up to 15; unset is -1). */
    public static int completionPercent(Voice voice) {
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            int c = voice.counters[i];
            sum += c < 0 ? 0 : c > 15 ? 15 : c;
        }
        return sum * 100 / (12 * 15);
    }

    /** A save block switched off no longer counts as holding data. */
    public static void setEnabled(boolean enabled, BlockReader block) {
        block.valid = enabled;
    }

    /** Tone voices start with every per-level best unset. */
    public static void initToneVoice(Voice voice) {
        voice.counters = new int[12];
        for (int i = 0; i < 12; i++)
            voice.counters[i] = -1;
    }

    /** Puts child last in the container's child chain (moved out of any earlier one; null is skipped). */
    public static void attach(Button container, Widget child) {
        bindLayer(container, child);
    }

    /** A board row is active when any column bit is set. */
    public static boolean isActive(Line line) {
        return (line.filledColumns | line.extraFlags) != 0;
    }

    // Key timing of screen 7 (handleInput): a key arriving more than minDelay and less
    // than maxDelay ms after the previous one is dropped. A key's own re-dispatch (Fire's -10
    // passing its entry's code) comes well within minDelay; a second press does not.
    public static int now;
    public static int lastTime;
    public static int minDelay = 50;
    public static int maxDelay = 120;

    /** Stores the slot id as variant and the resource id, and resets the flow state. */
    public static void initUnit(int slotId, int id, Unit unit) {
        unit.variant = slotId;
        unit.id = id;
        unit.phase = 0;
        unit.step = 0;
        unit.progress = 0;
        unit.skills = new SkillBuffer();
    }

    /** Copies the start attributes into fresh data: p[1] team offset, p[2] the chosen value. */
    public static void initData(int[] attributes, UnitData data) {
        data.canFall = true;
        if (attributes != null && attributes.length >= 3) {
            data.bonus = attributes[1];
            data.score = attributes[2];
        }
    }

    /**
     * Per-tick update of the data: elapsed time adds to its elapsed field. With no piece in play the
     * bag deals one; each time the fall interval (getFallInterval) passes the piece drops a row
     * through the soft-drop command, and a piece that cannot drop settles.
     */
    public static void advance(int delta, UnitData data) {
        data.elapsed += delta;
        // A scheduled trigger (mode 3's rising rows, mode 7's timed task) steps once an update.
        if (data.trigger != null && data.trigger.armed)
            GameUtil.advanceTaskTrigger(data.trigger);
        if (data.fallingPiece == null) {
            GameUtil.dealNextPiece(data);
            return;
        }
        data.fallTicks += delta;
        // A piece dropped down (command 3 sets hardDropped) lands at once.
        if (data.fallTicks >= GameUtil.getFallInterval(data) || data.hardDropped) {
            data.fallTicks = 0;
            if (canMove(0, 1, data.fallingPiece)) {
                GameUtil.handleCommand((byte) 2, true, data.controller.buffer);
            } else {
                GameUtil.settleSlot(data);
            }
        }
    }

    /** Places and sizes the game to the short[4] rectangle x, y, w, h. */
    public static void applyBounds(short[] rect, Game game) {
        GameUtil.setPositionAndRefresh(rect[0], rect[1], game);
        GameUtil.setSizeAndRefresh(rect[2], rect[3], game);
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

    /** A game is loaded once its layout frame timer holds a valid slot; one with no pack (assignText's 16-18) at once. */
    public static boolean isLoaded(Game game) {
        return game != null && (game.node == null || GameUtil.isValidSlot(game.node));
    }

    /** Makes the loaded game ready to show: its widgets bound from its pack, enabled and visible. */
    public static void prepare(Game game) {
        GameUtil.executeOpcode(game);
        setVisible(true, game);
        setEnabled(true, game);
    }

    /** Shows the game under the runtime root. */
    public static void commit(Game game) {
        bindLayer(app.runtime, game);
        GameUtil.invalidate(game);
    }

    /** Sends the unit to a new flow phase through setPhase. */
    public static void enterState(byte phase, Unit unit) {
        GameUtil.setPhase(phase, unit);
    }

    /** Closes the unit's open menu game (goal) and clears the selection state. */
    public static void closeMenu(Unit unit) {
        closeGame(unit);
        // The unit's screen takes the keys again (phase 8 made the dialog current), and its run
        // shows again (phase 8 took its frame buttons and data off), its paused sounds going on.
        if (unit.overlay != null) {
            unit.overlay.makeCurrent();
        }
        if (unit.kind == 0 && unit.frames != null) {
            layoutUnit(unit);
            GameUtil.setEnabled(true, unit.data);
            pauseSounds(false, app.runtime.state.sounds);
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
        // A key press (-120, value = the key) becomes the unit's command for that key; its
        // release (-121) stops the repeat of a held Left/Right.
        if (event == -120) {
            return GameUtil.pressKey(value, unit);
        }
        if (event == -121 && unit.buffer != null && unit.buffer.key == value) {
            unit.buffer.key = 0;
            return true;
        }
        // Command codes (softkeys) are negative; they go to the unit's key routing. -119 and
        // -121 are the rest of a key press and its release.
        if (event < 0 && event != -125 && event != -119 && event != -121) {
            return GameUtil.handleInput(event, unit);
        }
        // A flick on the game (the claim handler's 88 pause / 89 resume): up acts as the right
        // soft key does (none while it is hidden, as at the end of a run), down resumes the run
        // as the pause dialog's confirmation does.
        if (unit.kind == 0 && event == 88 && unit.state != 3) {
            return unit.rightSoftkey.command != 0 && GameUtil.handleInput(unit.rightSoftkey.command, unit);
        }
        if (unit.kind == 0 && event == 89 && unit.state == 3) {
            return unit.onEvent(widget, 1, value);
        }
        return false;
    }

    /**
     * The game's sounds pause and go on with it (its dialogs, the MIDlet's pause): a sound that
     * plays stops where it is, marked paused; on the resume those marked start again, but not
     * while sound is off.
     */
    public static void pauseSounds(boolean paused, MediaPlayerNode[] sounds) {
        for (int i = 0; sounds != null && i < sounds.length; i++) {
            MediaPlayerNode sound = sounds[i];
            if (paused && GameUtil.isPlaying(sound)) {
                stopNode(sound.parent);
                sound.paused = true;
            } else if (!paused && sound.paused) {
                sound.paused = false;
                if (GameUtil.isSoundEnabled())
                    GameUtil.startPlayer(sound.parent);
            }
        }
    }

    /** The run is left for the menu: its paused sounds are given up, and no resume starts them. */
    public static void dropPausedSounds(MediaPlayerNode[] sounds) {
        for (int i = 0; sounds != null && i < sounds.length; i++)
            sounds[i].paused = false;
    }

    /** Chooses a command: the unit's state takes it and event 1 confirms it. */
    public static void selectCommand(int id, Unit unit) {
        unit.state = (byte) id;
        unit.facing = 0;
    }

    /**
     * Clears the per-run counters of the data and gives back what its mode's setup set and a run
     * changes: no end state (endState), type 4's limit and countdown, and type 11's timed task,
     * which the run schedules anew while its ascending is off.
     */
    public static void resetData(UnitData data) {
        data.score = 0;
        data.timeout = 0;
        data.movesLeft = 0;
        data.elapsed = 0;
        data.endState = 0;
        if (data.type == 11) {
            data.ascending = false;
        }
        if (data.type == 4) {
            data.limit = data.baseValue;
            GameUtil.prepareTurn(data);
        }
    }

    /** Releases the fallingPiece slot of the data. */
    public static void releaseBanner(UnitData data) {
        if (data.fallingPiece != null) {
            data.fallingPiece.active = false;
            data.fallingPiece = null;
        }
    }

    /**
     * Redraws a tile's button at its cell (13 px grid): a tile of a piece lies at the piece's
     * position plus its offset, a settled tile (no piece) at its cell of the well.
     */
    public static void updateTile(Tile tile) {
        if (tile.button != null) {
            Slot piece = tile.slot;
            int x = piece != null ? piece.end + tile.x : tile.x;
            int y = piece != null ? piece.start + tile.y : tile.y;
            GameUtil.setPositionAndRefresh((short) (x * 13), (short) (y * 13), tile.button);
        }
    }

    /** The block art of a tile kind: the game's shared texture, session pool slot 11 (layout value 7). */
    public static TextureRef textureFor(byte type, byte mode) {
        Object art = app.runtime.state.pool.items[11];
        return art instanceof TextureRef ? (TextureRef) art : null;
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
    public static void dropPoolSlot(byte id, ObjectPool pool) {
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

    /** Ends the setup of processState: the unit is no longer busy, and runs (its touches count). */
    public static void finishSetup(Unit unit) {
        unit.busy = false;
        unit.idle = true;
        unit.running = true;
        // The game unit's run takes the touches (a flick pauses and resumes it): the claim handler
        // leaves the screen shown before for a game of this unit over its screen, with the unit's
        // layout as its pack (resetLevelState then sets the flick regions).
        if (unit.kind == 0 && unit.overlay != null) {
            Game run = new Game(unit, unit.leftSoftkey, unit.rightSoftkey, 17);
            run.node = unit.frameTimer;
            run.posLayer = unit.overlay;
            setBounds(unit.overlay.posX, unit.overlay.posY, unit.overlay.width, unit.overlay.height, run);
            bindLayer(unit.overlay, run);
            GameUtil.handleOpcode(run);
        }
    }

    /** Prepares the data for a new run of its mode. */
    public static void prepare(UnitData data) {
        resetData(data);
        // A run started anew first takes the blocks of the one before off the screen.
        if (data.well != null) {
            for (int row = 0; row < 40; row++) {
                for (int i = 0; data.well.lines[row] != null && i < data.well.lines[row].cells.length; i++) {
                    if (data.well.lines[row].cells[i] != null) {
                        detachTile(data.well.lines[row].cells[i]);
                    }
                }
            }
            releaseSlot(data.fallingPiece);
            releaseSlot(data.heldPiece);
            GameUtil.removeSlot(GameUtil.getSlot(data.well.ownSlots), data.well.ownSlots);
        }
        // A run starts on an empty well with its piece lists, no piece in play and none held.
        data.fallingPiece = null;
        data.heldPiece = null;
        data.well = new Well();
        data.well.ownSlots = new ChunkHolder();
        data.well.sharedSlots = new ChunkHolder();
        shuffle(data.pieces);
        // The data's board is the runtime's shared board (releaseResources clears it): one row of
        // column marks a well row.
        Board board = app.runtime.state.board;
        if (board == null) {
            board = app.runtime.state.board = new Board();
            board.slots = new Slot[40];
            for (int i = 0; i < 40; i++) {
                board.slots[i] = new Slot(data.well, -1);
            }
        }
        data.board = board;
        // The run's piece state (pieceState, settled through processCellUpdate), its stat block (stats)
        // and its points, whose block is the same one (updateStats writes stats 20 and 21 through
        // the points and reads them from the stats).
        data.pieceState = new PieceState(data, 0);
        data.stats = new AnimationState(0, 0, 0);
        data.points = new Owner();
        data.points.anim = data.stats;
        // The run's stats: its stat block (model), bank and start stamp; markProgress records
        // them when the run ends, and the result screens show them.
        RunState run = new RunState();
        run.model = data.stats;
        run.bank = data.points;
        run.timerStart = (int) System.currentTimeMillis();
        app.runtime.state.stats = run;
        app.runtime.state.run = run;
        // Fall interval at the start of a run (ms a row).
        data.baseSpeed = 1000;
        data.speed = data.baseSpeed;
        // Fall interval of paused data (getFallInterval): the base one. Nothing resumes data that
        // tickUnit paused after a rise (mode 3), so such a run keeps falling at its pace; the
        // player's pause stops the run by its phase (advance runs only in 3).
        data.slowSpeed = data.baseSpeed;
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

    /**
     * Restarts the progress marker of the trigger, whose widgets are the mode pack's values 20 (the
     * marker it moves) and 21 (the sign hidden until it ends).
     */
    public static void restartTrigger(Frame frame, TaskTrigger trigger) {
        trigger.first = GameUtil.getNodeAt(frame, 20);
        trigger.target = GameUtil.getNodeAt(frame, 21);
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

    /**
     * False swallows keys: the unit takes keys only once shown (phase 6) and not busy; the game
     * unit also in its run (phase 3, where its update sends it -19) and on the screen a dialog or
     * the end of the run shows (phase 5).
     */
    public static boolean isReady(Unit unit) {
        return unit.phase == 6 || !unit.busy || unit.kind == 0 && (unit.phase == 3 || unit.phase == 5);
    }

    /** State of option code 60, 61 or 62 (sound): the saved flags that handleCommand toggles. */
    public static boolean isOptionOn(int code) {
        ButtonState buttons = app.runtime.state.buttonState;
        return code == 60 ? buttons.pressed : code == 61 ? buttons.enabled : GameUtil.isSoundEnabled();
    }

    /** Global key handler for screens without their own: the game-wide command stages. */
    public static boolean handleKey(int code) {
        return GameUtil.handleCommand(code, new Entry());
    }

    /**
     * Opens dialog id of the game unit: the game screen of that opcode (its pack by assignText)
     * takes the place of the screen shown before, and phase 8 shows it once loaded (state 3, the
     * pause, goes on to phase 6, the others to 5); the unit's state is the dialog, and the game's
     * sounds that play pause until closeMenu takes the run up again. A dialog is no
     * end of a run: phase 8 records no stats for it. The pause asked for while it is up (its
     * Back, -19) leaves the game for the menu (-16).
     */
    public static void showDialog(byte id, Unit unit) {
        if (id == 3 && unit.state == 3 && unit.phase == 6) {
            handleKey(-16);
            return;
        }
        pauseSounds(true, app.runtime.state.sounds);
        closeGame(unit);
        unit.state = id;
        unit.engaged = true;
        unit.goal = new Game(unit, unit.leftSoftkey, unit.rightSoftkey, id);
        GameUtil.assignText(unit.goal);
        GameUtil.setPhase((byte) 8, unit);
    }

    /** Pauses or resumes the unit's run (its data's pause); the MIDlet's own pause is pauseApp's. */
    public static void setPaused(boolean paused, Unit unit) {
        GameUtil.setPaused(paused, unit.data);
        unit.running = !paused;
    }

    /** The list entry at index i. */
    public static Entry entryAt(int i, EntryList list) {
        return (Entry) list.entries.elementAt(i);
    }

    /** Releases the unit's current game: its widgets leave the screen and its pack is given back. */
    public static void closeGame(Unit unit) {
        if (unit.goal != null) {
            GameUtil.closeGame(unit.goal);
            unit.goal = null;
        }
    }

    /** Sends the event to the data's unit. */
    public static void notifyUnit(int event, UnitData data) {
        GameUtil.notifyUnit(event, data.controller);
    }

    /** The game's chosen item (the row of its list the keys chose; a sub-screen's title index). */
    public static int choiceOf(Game game) {
        return game.index;
    }

    /** Step count of a trigger: at least 1 (setupTaskTrigger divides by it). */
    public static int atLeastOne(int value) {
        return value < 1 ? 1 : value;
    }

    /**
     * Shows the slot's piece in frame button `frame` of the game's layout (2 the well, 3 the
     * preview, 5 the hold box): its tiles' buttons go into that frame, at their cells.
     */
    public static void showPiece(Slot slot, byte frame, Button[] buttons) {
        if (buttons == null || buttons[frame] == null)
            return;
        setVisible(true, buttons[frame]);
        for (Tile t = slot.tiles; t != null; t = t.next) {
            bindLayer(buttons[frame], t.button);
            updateTile(t);
        }
    }

    /** Scrolls the box that shows the slot's piece so that the piece's position is its cell (1, 1). */
    public static void scrollToPiece(Slot slot, Button[] buttons) {
        Button box = slot.tiles.button.image;
        if (box != null) {
            box.offsetX = (short) ((slot.end - 1) * 13);
            box.offsetY = (short) ((slot.start - 1) * 13);
            GameUtil.invalidate(box);
        }
    }

    /** True when every tile of the piece fits the 10 x 40 well after moving by (dx, dy). */
    public static boolean canMove(int dx, int dy, Slot slot) {
        Well well = slot.owner.unit.well;
        for (Tile t = slot.tiles; t != null; t = t.next) {
            int x = slot.end + dx + t.x;
            int y = slot.start + dy + t.y;
            if (x < 0 || x > 9 || y > 39) {
                return false;
            }
            if (y >= 0 && GameUtil.lineHasFlag(x, y, well)) {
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
        for (Tile t = slot.tiles; t != null; t = t.next) {
            updateTile(t);
        }
    }

    /** Rows the piece can still drop. */
    public static int dropDistance(Slot slot, UnitData data) {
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
    public static Slot createSlot(byte kind, UnitData data) {
        Slot slot = new Slot(data.well, kind);
        slot.owner = new Head();
        slot.owner.unit = data;
        return slot;
    }

    /** Lets the piece go: inactive, no owner, its tiles off the screen. */
    public static void releaseSlot(Slot slot) {
        if (slot != null) {
            slot.active = false;
            slot.owner = null;
            for (Tile t = slot.tiles; t != null; t = t.next) {
                detachTile(t);
            }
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

    /** Hooks a widget of the well (front or back) to the data's layer. */
    public static void attachTo(Button end, UnitData data) {
        if (data.layers != null) {
            bindLayer(data.layers[7], end);
        }
    }

    // Game events count into a run's stat block: stat code goes up by one, or by value.
    public static void fireEvent(byte code, AnimationState anim) {
        anim.table[code]++;
    }

    public static void fireEvent(byte code, byte value, AnimationState anim) {
        anim.table[code] += value;
    }

    // A piece's and a data's events count into the run block of the data.
    public static void fireEvent(byte code, PieceState piece) {
        fireEvent(code, piece.owner.stats);
    }

    public static void fireEvent(byte code, boolean flag, UnitData data) {
        fireEvent(code, (byte) (flag ? 1 : 0), data.stats);
    }

    /** A piece has settled: it stops being the active piece. */
    public static void settleUnit(UnitData data) {
        if (data.fallingPiece != null) {
            data.fallingPiece.active = false;
        }
    }

    /** Restarts the type-6 countdown after a move. */
    public static void resetCountdown(UnitData data) {
        data.hunger = data.waitTicks;
    }

    /** After a move: the data's bar shows its figures again (a move scores nothing). */
    public static void updateScore(UnitData data) {
        GameUtil.updateBar(data);
    }

    public static void finishMove(UnitData data) {
        updateScore(data);
        GameUtil.updateBar(data);
    }

    /** Stuck once the limit reached the cap of 39. */
    public static boolean isStuck(UnitData data) {
        return data.limit >= 39;
    }

    public static void disposeWindow(Entry window) {
        if (window.buttons != null) {
            for (int i = 0; i < window.buttons.length; i++) {
                window.buttons[i] = null;
            }
        }
    }

    /** Gives a new piece its four tiles (chained by next) and the layout variant. */
    public static void prepareLayout(Well well, int variant, Slot slot) {
        slot.well = well;
        slot.offset = variant;
        if (slot.tiles == null) {
            Tile last = null;
            for (int i = 0; i < 4; i++) {
                Tile t = new Tile(well, slot);
                // The tile's block: a 13 x 13 texture part in its button.
                t.object = new OptionsMenu();
                bindLayer(t.button, t.object);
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

    /** Keys a game mode does not take: the game's own command handling, then its unit's default. */
    public static boolean routeAction(int key, Game game) {
        return GameUtil.handleCommand(key, game) || GameUtil.handleDefault(key, game.unit);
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

    /** Loaded packs by slot (id & 0x7FFF); see GameUtil.loadResource(int). */
    public static Hashtable packs = new Hashtable();

    /** Frames created with a name. */
    public static Vector frames = new Vector();

    public static void registerFrame(Frame frame) {
        frames.addElement(frame);
    }

    // ---- reading a pack: big-endian values from the pack's stream (frame.node) ----

    public static short readShort(Frame frame) {
        int hi = GameUtil.readByte(frame.reader) & 0xFF;
        return (short) (hi << 8 | GameUtil.readByte(frame.reader) & 0xFF);
    }

    public static int readInt(Frame frame) {
        return GameUtil.readInt(frame.reader);
    }

    public static boolean readBoolean(Frame frame) {
        return GameUtil.readByte(frame.reader) != 0;
    }

    /** n raw bytes. */
    public static byte[] readArray(int n, Frame frame) {
        byte[] data = new byte[n];
        readFully(data, 0, n, frame.reader);
        return data;
    }

    /** Fills length bytes from off, crossing part boundaries of the resource as needed. */
    public static void readFully(byte[] data, int off, int length, ByteReader reader) {
        // readByte reads through the reader's own buffer, which may be data itself (readInt).
        byte[] read = new byte[length];
        for (int i = 0; i < length; i++) {
            read[i] = GameUtil.readByte(reader);
        }
        System.arraycopy(read, 0, data, off, length);
    }

    /** Kind 0: int length and the PNG bytes. */
    public static void readGlyph(Frame frame, Glyph glyph) {
        byte[] png = readArray(readInt(frame), frame);
        setImage(Image.createImage(png, 0, png.length), glyph);
    }

    /** Kind 1: the image is a PNG file of the jar, named by a type-35 text. */
    public static void readGlyphFile(Frame frame, Glyph glyph) {
        BitString name = (BitString) GameUtil.readValue((byte) 35, false, false, frame);
        Image image = null;
        try {
            image = Image.createImage(toText(name));
        } catch (java.io.IOException e) {
        }
        setImage(image, glyph);
    }

    private static void setImage(Image image, Glyph glyph) {
        glyph.image = image;
        if (image != null) {
            glyph.width = (short) image.getWidth();
            glyph.height = (short) image.getHeight();
        }
    }

    /** int length and that many bytes. */
    public static void readBuffer(Frame frame, DataBuffer buffer) {
        buffer.data = readArray(readInt(frame), frame);
    }

    /** flags byte, short count, then count listeners, each typed by the stream. */
    public static void readAnim(Frame frame, Anim anim) {
        anim.flags = GameUtil.readByte(frame.reader);
        int n = readShort(frame);
        for (int i = 0; i < n; i++) {
            Object child = GameUtil.readValue((byte) 0, true, false, frame);
            if (child != null) {
                anim.children.addElement(child);
            }
        }
    }

    // ---- drawing onto the lcdui Graphics held by a DrawContext ----

    /** params: translateX, translateY, clipX, clipY, clipWidth, clipHeight. */
    public static void initContext(int[] params, DrawContext ctx) {
        ctx.translateX = (short) params[0];
        ctx.translateY = (short) params[1];
        ctx.clipX = (short) params[2];
        ctx.clipY = (short) params[3];
        ctx.clipWidth = (short) params[4];
        ctx.clipHeight = (short) params[5];
        ctx.clipped = false;
        if (ctx.graphics != null) {
            ctx.graphics.setClip(ctx.clipX, ctx.clipY, ctx.clipWidth, ctx.clipHeight);
        }
    }

    /** Sets the Graphics clip (screen coordinates). */
    public static void setClip(int x, int y, int width, int height, DrawContext ctx) {
        ctx.graphics.setClip(x, y, width, height);
    }

    public static void setColor(int rgb, DrawContext ctx) {
        ctx.color = rgb;
        ctx.graphics.setColor(rgb);
    }

    /** Column of a part table: 8 shorts per row (see GameUtil.readValue, type 52). */
    public static short getEdgeSize(int index, int column, short[] table) {
        return table[(index << 3) + column];
    }

    /** Absolute x of a widget: the x twin of GameUtil.computeExtent. */
    public static short computeOrigin(Widget w) {
        Button img = w.image;
        if (img == null)
            return w.posX;
        return (short) (w.posX + computeOrigin(img) - img.offsetX);
    }

    /** Draws the text span with the row's painter and texture. */
    public static void drawSpan(DrawContext ctx, BitString text, short x, short y, int start, int length, Row row) {
        row.painter.paint(row.texture, ctx, text, x, y, start, length);
    }

    /**
     * Draws atlas part `part` of tex at (x, y) (widget coordinates). With repeatX the part is
     * tiled across width, with repeatY down height; otherwise it is drawn once at its own size.
     */
    public static void drawPart(int part, DrawContext ctx, short x, short y, short width, short height,
            boolean repeatX, boolean repeatY, TextureRef tex) {
        short[] t = tex.pixelIndex;
        int row = part << 3;
        int srcX = t[row];
        int srcY = t[row + 1];
        int w = t[row + 6];
        int h = t[row + 7];
        if (w <= 0 || h <= 0 || tex.atlas == null || tex.atlas.image == null)
            return;
        int areaW = repeatX ? width : w;
        int areaH = repeatY ? height : h;
        if (areaW <= 0 || areaH <= 0)
            return;
        blit(tex.atlas.image, srcX, srcY, w, h, x + ctx.translateX, y + ctx.translateY, areaW, areaH, ctx);
    }

    /**
     * Blits the source rectangle of the glyph image, tiled over the destination rectangle
     * (widget coordinates). imgW/imgH and the two zeros describe the image and are not needed.
     */
    public static void drawRegion(Glyph glyph, short imgW, short imgH, short z0, short z1, short srcX, short srcY,
            short srcW, short srcH, short dstX, short dstY, short dstW, short dstH, DrawContext ctx) {
        if (glyph == null || glyph.image == null || srcW <= 0 || srcH <= 0 || dstW <= 0 || dstH <= 0)
            return;
        blit(glyph.image, srcX, srcY, srcW, srcH, dstX + ctx.translateX, dstY + ctx.translateY, dstW, dstH, ctx);
    }

    /** Tiles the w x h source cell over the area at screen (ax, ay), clipped to area and context clip. */
    private static void blit(Image image, int srcX, int srcY, int w, int h, int ax, int ay, int areaW, int areaH,
            DrawContext ctx) {
        Graphics g = ctx.graphics;
        int cx = ax > ctx.clipX ? ax : ctx.clipX;
        int cy = ay > ctx.clipY ? ay : ctx.clipY;
        int cr = ax + areaW < ctx.clipX + ctx.clipWidth ? ax + areaW : ctx.clipX + ctx.clipWidth;
        int cb = ay + areaH < ctx.clipY + ctx.clipHeight ? ay + areaH : ctx.clipY + ctx.clipHeight;
        if (cr <= cx || cb <= cy)
            return;
        g.setClip(cx, cy, cr - cx, cb - cy);
        for (int ty = ay; ty < ay + areaH; ty += h) {
            if (ty + h <= cy || ty >= cb)
                continue;
            for (int tx = ax; tx < ax + areaW; tx += w) {
                if (tx + w <= cx || tx >= cr)
                    continue;
                g.drawRegion(image, srcX, srcY, w, h, 0, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(ctx.clipX, ctx.clipY, ctx.clipWidth, ctx.clipHeight);
    }

    /** (v & mask) >> shift. */
    public static int extractBits(int v, int mask, int shift) {
        return (v & mask) >> shift;
    }

    /** Current frame of an animation. */
    public static int getAnimFrame(AnimationState anim) {
        return anim.frame;
    }

    // ── Sound nodes ──

    // Prefetch slots in the kind-4 node under the root.
    public static int slotCount = 10;

    // The kind-2 root node; built on first use.
    public static MediaPlayerNode soundRoot;

    // Kind-0 nodes registered at construction.
    public static Vector nodes = new Vector();

    public static MediaPlayerNode soundRootNode() {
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
        Row[] rows = soundRootNode().sounds;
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
        GameUtil.removeChild(node, soundRootNode().next);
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
    public static void attachPlayfield(PlayfieldLayer field, Anim list) {
        attach(field, list);
    }

    /** A unit takes pointer input only while it runs. */
    public static boolean isActive(Unit unit) {
        return unit != null && unit.running;
    }

    /** Passes a claim event to the handler when its region 0 accepts that kind (flag bits 2 / 4). */
    public static void dispatchEvent(int event, int value, byte kind, ClaimHandler handler) {
        ItemState[] regions = handler.regions;
        if (regions != null && regions[0] != null && (regions[0].flags & kind) != 0)
            handler.update(event, value);
    }

    /** Sends an input event with the packed point to the target (null: the game itself). */
    public static void handleInput(int event, short[] coords, short[] bounds, Widget target, Game game) {
        GameUtil.dispatchEvent(game, event, makePoint(coords[0], coords[1]), target != null ? target : game);
    }

    // ── Game labels ──

    /** Text id & 0x7FFF of the text pack, as a new BitString (the game's label, GameUtil.assignText). */
    public static BitString text(int id) {
        return new BitString(GameUtil.getPresetAt(GameUtil.getFrameAt(-2145484743), id & 0x7FFF));
    }

    // ── Screens of the toolkit (GameUtil.leaveScreen) ──

    /** The screen that was current before the last show of another one. */
    public static GameScreen previousScreen;

    /** Makes the screen the stage's current one; the one it replaces becomes previousScreen. */
    public static void show(GameScreen screen) {
        if (Engine.stage.screen != screen) {
            previousScreen = Engine.stage.screen;
            Engine.stage.screen = screen;
        }
    }

    public static void resetTitle(Game game) {
        game.label = null;
    }

    /**
     * Appends value with a minus sign when negative and, when grouped, thousands groups; with
     * decimals the last two digits of value are its hundredths (159 prints as 1.59).
     */
    public static void writeNumber(BitString out, int value, boolean grouped, boolean decimals) {
        if (value < 0) {
            GameUtil.appendString(encodeText("-").chars, out);
            value = -value;
        }
        String digits = String.valueOf(decimals ? value / 100 : value);
        StringBuffer sb = new StringBuffer();
        int n = digits.length();
        for (int i = 0; i < n; i++) {
            if (grouped && i > 0 && (n - i) % 3 == 0)
                sb.append(',');
            sb.append(digits.charAt(i));
        }
        if (decimals)
            sb.append('.').append(value % 100 / 10).append(value % 10);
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
    public static void clearLine(UnitData data, byte v, Line line) {
        line.filledColumns = 0;
        line.extraFlags = 0;
        for (int i = 0; i < 10; i++) {
            line.values[i] = v;
            line.cells[i] = null;
        }
    }

    /** Puts the tile in column k of the line and marks the column. */
    public static void putTileAt(int k, Tile tile, Line line) {
        line.cells[k] = tile;
        line.filledColumns |= 1 << k;
        if (tile != null)
            tile.x = k;
    }

    /**
     * Makes the slot's first tile (the one a risen row holds) a settled block of kind mode: it
     * leaves its piece and goes into the well's layer (frame button 2), as a landed piece's tiles.
     */
    public static void settleFirstTile(Slot slot, byte mode, Button[] frameButtons) {
        Tile t = firstTile(slot.tiles);
        GameUtil.setTileType(mode, t);
        t.slot = null;
        bindLayer(frameButtons[2], t.button);
    }

    /** After the rows moved, each tile in rows from..to takes its row as y. */
    public static void shiftRows(int from, int to, Well well) {
        for (int row = from; row <= to; row++) {
            Tile[] cells = well.lines[row].cells;
            for (int k = 0; k < cells.length; k++) {
                if (cells[k] != null) {
                    cells[k].y = row;
                    updateTile(cells[k]);
                }
            }
        }
    }

    // ── Units and voices ──

    /** The progress voice (achievement and grade flags). */
    public static Voice progressTable() {
        return app.runtime.state.progressTables[1];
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
        bindLayer(null, command);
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

    /** Hides the unit's fallingPiece while the cooldown runs. */
    public static void deactivateBanner(UnitData data) {
        if (data.fallingPiece != null)
            data.fallingPiece.active = false;
    }

    /** Sets the slot's status and the level it applies at. */
    public static void setState(int status, int level, Slot slot) {
        slot.kind = (byte) status;
        slot.level = level;
    }

    /** True when (x, y) lies inside the widget's absolute rectangle. */
    public static boolean hitTest(short x, short y, Widget w) {
        int left = computeOrigin(w);
        int top = GameUtil.computeExtent(w);
        return x >= left && y >= top && x < left + w.width && y < top + w.height;
    }

    /** Focus moved from previous to current (depthDelta levels deeper): both are redrawn. */
    public static void switchFocus(Widget previous, Widget current, int depthDelta) {
        if (previous != null && previous != current)
            GameUtil.invalidate(previous);
        if (current != null)
            GameUtil.invalidate(current);
    }

    /** Sets position and size, redrawing the old and the new bounds. */
    public static void setBounds(short x, short y, short width, short height, Widget w) {
        GameUtil.invalidate(w);
        w.posX = x;
        w.posY = y;
        w.width = width;
        w.height = height;
        w.onHide();
        GameUtil.invalidate(w);
    }

    public static void setHoverable(boolean hoverable, Widget w) {
        w.hoverable = hoverable;
        GameUtil.invalidate(w);
    }

    /** history[0], plus the stored offset history[4] when relative is set. */
    public static int readFlags(Resampler sampler) {
        int[] h = sampler.history;
        return sampler.relative != 0 ? h[0] + h[4] : h[0];
    }

    /** The current menu (GameCore.menu, see openMenu), made on first use. */
    public static Menu menu() {
        if (menu == null)
            menu = new Menu();
        return menu;
    }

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
        // Its soft keys were the layout's buttons: a unit that comes back (the menu after the
        // language list's Back) takes those of its layout read anew.
        unit.leftSoftkey = null;
        unit.rightSoftkey = null;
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

    /** Drops a stale timer from the reference table and releases it; its pack is read anew when next asked for. */
    public static void expireTimer(FrameTimer timer) {
        FrameTimer[] timers = app.runtime.state.counter.timers;
        for (int i = 0; i < timers.length; i++) {
            if (timers[i] == timer) {
                timers[i] = null;
            }
        }
        packs.remove(new Integer(timer.target.tag & 0x7FFF));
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

    /** Shows or hides a widget (enabled is its visible flag); a screen without the widget has nothing to show. */
    public static void setVisible(boolean visible, Widget widget) {
        if (widget != null && widget.enabled != visible) {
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
        link.command = command;
        if (link.button != null) {
            setVisible(command != 0, link.button);
            setEnabled(command != 0, link.button);
            // The label of the position shows: child position of the key's button.
            int i = 0;
            for (Widget label = link.button.firstChild; label != null; label = label.parent, i++) {
                setVisible(i == position, label);
            }
        }
    }

    /** Places the widget so that its centre is at (x, y). */
    public static void setCenter(short x, short y, Widget widget) {
        GameUtil.setPositionAndRefresh((short) (x - widget.width / 2), (short) (y - widget.height / 2), widget);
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
    public static Voice scoreTable() {
        return app.runtime.state.progressTables[0];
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
        if (resampler.relative != 0) {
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

    /** Sends event with value to scene item index, when it is a widget. */
    public static void sendSceneEvent(byte index, byte event, boolean flag, int value, Scene scene) {
        Object item = scene.items[index];
        if (item instanceof Widget) {
            Widget w = (Widget) item;
            GameUtil.dispatchEvent(w, event, value, w);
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
        if (pack == null || pack.dependencies == null) {
            return 0;
        }
        int n = 0;
        for (int i = 0; i < pack.dependencies.length && n < out.length; i++) {
            Frame dependency = pack.dependencies[i];
            if (dependency != null && (dependency.tag & 0x7FFF) != slot) {
                out[n++] = dependency.tag & 0x7FFF;
            }
        }
        return n;
    }

    /** A pack is loaded once its values were read (GameUtil.loadResource is synchronous). */
    public static boolean isLoaded(Frame frame) {
        return frame.entries != null;
    }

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

    /**
     * Asks the screen switcher for the unit in place of the one that is up (the switcher runs one
     * at a time): pending at once when nothing is up or coming up, else target.
     */
    public static void processEntry(Unit unit, Entry entry) {
        if (unit == null) {
            return;
        }
        ActionProcessor actions = app.runtime.state.actions;
        Unit up = actions.finished;
        // A screen opened from the menu comes back to it with -2: the menu waits alone on the run.
        if (up != null && up.kind == 4) {
            LinkedRange run = app.runtime.state.range;
            up.nextWaiting = null;
            run.head = up;
            run.tail = up;
            run.size = 1;
        }
        closeShown(actions);
        if (actions.current == null && actions.pending == null) {
            actions.pending = unit;
        } else {
            actions.target = unit;
        }
    }

    /** Puts the unit first on the run of units waiting (state.range); -2 brings up the first. */
    public static void bindUnit(Unit unit, ActionProcessor actions) {
        LinkedRange run = app.runtime.state.range;
        unit.nextWaiting = run.head;
        run.head = unit;
        if (run.tail == null) {
            run.tail = unit;
        }
        run.size++;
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
        Well well = slot.owner.unit.well;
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
            if (y >= 0 && GameUtil.lineHasFlag(x, y, well)) {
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
            bindLayer(null, tile.button);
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

    // Parent and child link of each node index (-1 ends a chain); walked by reachesAncestor/Descendant.
    public static byte[] parentLinks;
    public static byte[] childLinks;

    /** Puts the tile into its column of the board row: value, tile and the column bit. */
    public static void putTile(int value, Tile tile, Line line) {
        line.values[tile.x] = value;
        line.cells[tile.x] = tile;
        line.filledColumns |= 1 << tile.x;
    }

    /** The page the view showed last (the cached effect). */
    public static short lookupEffect(Bitmap view) {
        return (short) view.shown;
    }

    /** Records a status in the bank and hands it to the window as its command code. */
    public static void postStatus(int status, Owner bank, Entry window) {
        bank.status = status;
        if (window != null)
            window.code = status;
    }

    /** Sum of the scores of the pieces (null slots count 0). */
    public static int scoreOf(PieceState[] pieces) {
        int sum = 0;
        if (pieces != null) {
            for (int i = 0; i < pieces.length; i++) {
                if (pieces[i] != null)
                    sum += pieces[i].score;
            }
        }
        return sum;
    }

    /**
     * Empties a container widget: every child is unlinked; notify sends the widget the flag event
     * -128 with value, redraw repaints it.
     */
    public static void clear(Widget w, int value, boolean redraw, boolean notify) {
        if (w instanceof Button) {
            Button b = (Button) w;
            while (b.firstChild != null)
                GameUtil.unlinkNode(b.firstChild, b);
        }
        if (notify)
            GameUtil.dispatchEvent(w, -128, value, w);
        if (redraw)
            GameUtil.invalidate(w);
    }

    /** Adds a to the piece's score. */
    public static void addScore(byte a, PieceState piece) {
        piece.score += a;
    }

    /** Re-applies the menu choice carried in the button state: its item becomes the settings' item. */
    public static void applyConfig(ButtonState config) {
        settings().item = config.value;
    }

    /** Plays sound effect id while sound is on (a missing node plays nothing). */
    public static void playSound(int id, MediaPlayerNode[] sounds) {
        if (GameUtil.isSoundEnabled() && sounds != null && id < sounds.length && sounds[id] != null)
            GameUtil.updatePlayer(sounds[id]);
    }

    /** Folds the run in progress into the statistics (none when no run is recorded). */
    public static void markProgress(RunState run) {
        if (run != null) {
            GameUtil.updateStats(run);
            // A run's stats are recorded once (a run ended again after a resume is not).
            app.runtime.state.stats = null;
            saveProgress(app.runtime.state);
        }
    }

    /** The content widget of the view, measured against the view by computeOffset. */
    public static WidgetGroup rawDelta(Bitmap view) {
        return (WidgetGroup) view.content;
    }

    /** Tick limit of the view's unit (its mode limit). */
    public static short maxTicks(Bitmap view) {
        return (short) view.unit.waitTicks;
    }

    /** 0 below a, 1 from a, 2 from b, 3 from c. */
    public static byte gradeOf(int v, int a, int b, int c) {
        return (byte) (v >= c ? 3 : v >= b ? 2 : v >= a ? 1 : 0);
    }

    /**
     * Folds a 16.16 value into the running mean table[i]: over all runs so far (ticks), or with
     * weight 1/10 once settled (more than 10 runs).
     */
    public static void recordRatio(byte i, int value, boolean settled, AnimationState tally) {
        int n = settled ? 10 : tally.ticks;
        if (n < 1)
            n = 1;
        tally.table[i] = (int) (tally.table[i] + ((long) value - tally.table[i]) / n);
    }

    public static void setLineStart(LineTable lines, int line, int start) {
        lines.data[line * 3] = start;
    }

    public static void setLineEnd(LineTable lines, int line, int end) {
        lines.data[line * 3 + 1] = end;
    }

    public static void writeStat(byte id, int value, AnimationState block) {
        block.table[id] = value;
    }

    public static void applySteps(int steps, AnimationState block) {
        block.frame = steps;
    }

    public static int getOffsetX(int i, int dir, Slot slot) {
        if ((dir & 1) == 0) {
            return 0;
        }
        return dir == 1 ? GameUtil.KICKS[i * 2] : -GameUtil.KICKS[i * 2];
    }

    // One value of a saved table, as the 4 big-endian bytes that readInt(BlockReader) reads.
    public static void writeInt(int value, BlockReader block) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            GameUtil.writeByte((byte) (value >> shift), block);
        }
    }

    /**
     * Stores the kept save copy, in the layout the load steps read, with the next sequence
     * number, through openStore's write mode and Core.writeRecord (checksum header). Loading renamed the kept copy to the older store, so the two stores alternate and a
     * write cut short still leaves the previous save to load.
     */
    public static void saveProgress(GameState state) {
        SpriteFrame frame = state.poolSource.current;
        BlockReader block = frame.blocks[0] = new BlockReader(new byte[9], true);
        GameUtil.writeByte((byte) (state.player.looping ? 1 : 0), block);
        writeInt(state.shapes.width, block);
        writeInt(state.shapes.height, block);
        ButtonState buttons = state.buttonState;
        block = frame.blocks[1] = new BlockReader(new byte[4], true);
        GameUtil.writeByte((byte) (buttons.pressed ? 1 : 0), block);
        GameUtil.writeByte((byte) (buttons.enabled ? 1 : 0), block);
        GameUtil.writeByte((byte) (buttons.dirty ? 1 : 0), block);
        GameUtil.writeByte((byte) buttons.repeat, block);
        GameUtil.writeSequence(frame.blocks[2] = new BlockReader(new byte[37], true), state.tally);
        GameUtil.writeSequence(frame.blocks[3] = new BlockReader(new byte[261], true), state.records);
        block = frame.blocks[4] = new BlockReader(new byte[37], true);
        for (int i = 0; i < 12; i++)
            GameUtil.writeByte((byte) state.progressTables[0].counters[i], block);
        GameUtil.writeByte((byte) state.progressTables[0].waveState, block);
        Voice voice = state.progressTables[1];
        for (int i = 0; i < 6; i++)
            GameUtil.writeByte(voice.sample[i], block);
        GameUtil.writeByte((byte) (voice.looping ? 1 : 0), block);
        for (int i = 0; i < 17; i++)
            GameUtil.writeByte((byte) ((i < 12 ? voice.fadeIn[i] : voice.fadeOut[i - 12]) ? 1 : 0), block);
        frame.sequence++;
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeInt(frame.sequence);
            for (int i = 0; i < frame.length; i++) {
                out.writeShort(frame.blocks[i].valid ? frame.blocks[i].bytes.length : -1);
                out.write(frame.blocks[i].bytes);
            }
            byte[] record = bytes.toByteArray();
            RecordBuffer buffer = new RecordBuffer();
            GameUtil.openStore(frame.storeName, (byte) 1, record.length, false, buffer);
            System.arraycopy(record, 0, buffer.data, buffer.position, record.length);
            buffer.limit = buffer.size = buffer.position += record.length;
            Core.writeRecord(buffer);
        } catch (java.io.IOException e) {
            // Not thrown by a byte array stream.
        }
    }

    /** Sets the widget's style code; it is drawn anew with it. */
    public static void applyStyle(Widget widget, int style) {
        widget.style = style;
        widget.dirty = true;
    }

    /** Event source -> the unit that was up when the source first sent (GameUtil.dispatchEvent(UnitEvent)). */
    public static Hashtable sourceUnits = new Hashtable();

    /** Binds a new event source to the unit that is up now; a known source keeps its unit. */
    public static void register(EventSource source) {
        if (!sourceUnits.containsKey(source)) {
            Unit unit = findUnit(app.runtime.state.actions);
            if (unit != null) {
                sourceUnits.put(source, unit);
            }
        }
    }

    /** The unit registered under source, or null. */
    public static Unit findUnit(EventSource source) {
        return (Unit) sourceUnits.get(source);
    }

    /** Hands an event's payload (an input code) to the unit. */
    public static void deliver(Unit unit, int payload) {
        GameUtil.handleInput(payload, unit);
    }

    /** True while key is the key held down on the current screen. */
    public static boolean isKeyHeld(int key) {
        GameScreen screen = Engine.stage.screen;
        return screen != null && key != 0 && screen.heldKey == key;
    }

    /** Hands the part's queued events (int[2]: code, value) to its owner, in order. */
    public static void tick(Queue part) {
        while (!part.items.isEmpty()) {
            int[] event = (int[]) part.items.elementAt(0);
            part.items.removeElementAt(0);
            if (part.owner != null) {
                part.owner.onEvent(part, event[0], event[1]);
            }
        }
    }

    /** Stores the save block read for the record. */
    public static void fillRecord(BlockReader block, DataRecord record) {
        record.block = block;
    }
}
