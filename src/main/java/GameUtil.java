import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import java.util.Vector;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.media.Manager;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameUtil {

	public static void moveBy(short x, short y, DrawContext view) {
		view.translateX += x;
		view.translateY += y;
	}

	public static int stanceCode(UnitData u) {
		// Only type 0 units that are not ascending yield 4; everything else is -1.
		return u.type == 0 ? u.ascending ? -1 : 4 : -1;
	}

	private static void stepUnit(int value, UnitData u) {
		if (u.type != 12) {
			GameCore.advance(value, u);
			return;
		}
		GameCore.advance(value, u);
		GameCore.notifyUnit(30, u);
	}

	public static boolean hasActiveLink(MediaPlayerNode player) {
		// Follows next until a node of kind 4; a chain without one ends on a null next and throws
		// NullPointerException.
		return player.kind != 4 ? hasActiveLink(player.next) : GameCore.app.runtime.state.playback.active;
	}

	public static void removeChild(MediaPlayerNode node, MediaPlayerNode parent) {
		enterLock();
		for (int i = 0; i < GameCore.slotCount; i++) {
			if (parent.children[i] == node) {
				parent.children[i] = null;
				// Only the first matching slot is cleared; break leaves the loop, so
				// decrementCounter still runs.
				break;
			}
		}
		decrementCounter();
	}

	public static short computeExtent(Widget w) {
		Button img = w.image;
		if (img == null)
			return w.posY;
		// Sums down the image chain; e.g. posY 10 with an image at posY 5, offsetY 2 and no
		// further image gives 13. The sum wraps past 32767.
		return (short) (w.posY + computeExtent(img) - img.offsetY);
	}

	public static short[] packShorts(short s0, short s1, short s2, short s3) {
		short values[] = new short[4];
		values[0] = s0;
		values[1] = s1;
		values[2] = s2;
		values[3] = s3;
		return values;
	}

	public static int withFlags(int f, boolean b0, boolean b1) {
		// Clears both bits of 0x180000, then sets 0x80000 for b0 and 0x100000 for b1, e.g. f
		// 0x180001, b0 true, b1 false gives 0x80001.
		return f & ~0x180000 | ((b0 ? 524288 : 0) | (b1 ? 0x100000 : 0));
	}

	public static int countFilled(Entry e) {
		int count = 0;
		// Counts only the leading run of valid slots, at most 5; a null or invalid slot ends the
		// count even if later ones are filled.
		for (int i = 0; i < 5 && e.slots[i] != null && isValidSlot(e.slots[i]); i++)
			count++;
		return count;
	}

	public static int buildMask(Well well) {
		int m = 0;
		for (int i = well.first; i < 40; i++) {
			// Lines below 16 are skipped; lines 16 to 39 map to bits 0 to 23, e.g. line 18 sets
			// bit 2.
			int pos = i - 16;
			if (GameCore.isActive(well.lines[i]) && pos >= 0)
				m |= 1 << pos;
		}
		return m;
	}

	public static void copyState(Line src, Line dst) {
		dst.filledColumns = src.filledColumns;
		dst.extraFlags = src.extraFlags;
		for (int i = 0; i < 10; i++) {
			dst.values[i] = src.values[i];
			dst.cells[i] = src.cells[i];
		}
	}

	public static void applyEffect(int value, Bitmap view) {
		if (view.mode == 1)
			setBitmapState(value, true, view);
		else
			setBitmapState(value, true, view);
	}

	public static boolean isNotSpecialMode(UnitData u) {
		return u.type != 9 && u.type != 12
				&& u.type != 5
				&& u.type != 7;
	}

	private static void applyGameEffect(int value, Game game) {
		setBitmapState(value, true, (Bitmap) game.effect);
		if (game.listener != null)
			game.listener.handleEvent(game.effect, -104, 0);
	}

	public static void applyShortsTo(short[] sz, Widget w) {
		setSizeAndRefresh(sz[0], sz[1], w);
	}

	public static void decrementCounter() {
		// Index 1 counts on the looper thread, index 0 on every other thread.
		GameCore.holds[Thread.currentThread() == GameCore.app.thread ? 1 : 0]--;
	}

	private static void dispatchEvent(UnitEvent event) {
		EventSource source = event.source;
		GameCore.register(source);
		Unit unit = GameCore.findUnit(source);
		if (unit != null)
			GameCore.deliver(unit, event.payload);
	}

	private static void markLine(int index, int value, Tile tile, Well well) {
		GameCore.putTile(value, tile, well.lines[index]);
		// Keeps first at the lowest marked index, where buildMask starts its scan.
		if (index < well.first)
			well.first = index;
	}

	public static BitString createPreset(byte mode) {
		BitString a = new BitString();
		switch (mode) {
			case 0 :
				appendString(getPresetAt(getFrameAt(-2145484743), 27).chars, a);
				break;
			case 1 :
				appendString(GameCore.encodeText("%").chars, a);
				break;
			case 2 :
				appendString(getPresetAt(getFrameAt(-2145484743), 26).chars, a);
				break;
		}
		return a;
	}

	private static void refreshUnit(Unit unit) {
		GameCore.prepareUnit(unit);
		GameCore.getPlayer(unit.layer, unit.image).update();
		setBitmapState(unit.layer, true, unit.image);
	}

	public static int codeToValue(int code) {
		switch (code) {
			case -89 :
				return 15;
			case -87 :
				return 4109;
			case -86 :
				return 13;
			case -84 :
				return 10;
			case -90 :
				return 20;
			case -88 :
				return 12;
			// Any code not listed maps to 1.
			default :
				return 1;
			case -105 :
				return 32;
			case -103 :
				return 30;
			case -102 :
				return 29;
			case -104 :
				return 4126;
		}
	}

	public static void setEnabled(boolean looping, MediaPlayerNode node) {
		node.looping = looping;
		if (!looping)
			getFrameAt(node.sound.packId);
	}

	public static void shiftPosition(short dx, short dy, Button button) {
		button.offsetX += dx;
		button.offsetY += dy;
		invalidate(button);
	}

	public static void unlinkNode(Widget w, Button f) {
		// The field parent holds the next sibling in f's child chain, so prev is w's predecessor.
		// w must be in f's chain; otherwise prev is the chain's last node and the relinking
		// corrupts the list.
		Widget p = w.parent, prev = findPrevious(w, f);
		if (p == null)
			f.lastChild = prev;
		if (prev != null)
			prev.parent = p;
		else
			f.firstChild = p;
		w.parent = null;
		invalidate(w);
	}

	private static void disposeHolder(Holder holder) {
		holder.release();
		holder.data = null;
		if (holder.parts != null) {
			for (int i = 0; i < 1; i++)
				holder.parts[i] = null;
			holder.parts = null;
		}
	}

	public static BitString getPresetAt(Frame f, int position) {
		// The entry must be a BitString or the cast throws ClassCastException; position -1
		// advances the cursor as in getAt.
		return (BitString) getAt(position, f);
	}

	public static TextureRef getSlotAt(Frame f, int position) {
		return (TextureRef) getAt(position, f);
	}

	public static Bitmap getEffectAt(Frame f, int position) {
		return (Bitmap) getAt(position, f);
	}

	private static Anim getLinkAt(Frame f, int position) {
		return (Anim) getAt(position, f);
	}

	public static Button getNodeAt(Frame f, int position) {
		return (Button) getAt(position, f);
	}

	private static void orFlags(int index, byte bits, Squad squad) {
		squad.members[index].flags |= bits;
	}

	public static void adjustCounters(int dx, int dy, boolean update, Tile tile) {
		tile.x += dx;
		tile.y += dy;
		if (update)
			GameCore.updateTile(tile);
	}

	public static short evaluateEffect(Bitmap view) {
		return view.cached ? GameCore.lookupEffect(view) : computeEffect(view);
	}

	public static void allocateSlots(int count, BlockReader block) {
		block.slotCount = count;
		block.slots = new Slot[count];
		for (int i = 0; i < block.slotCount; i++)
			block.slots[i] = null;
	}

	public static boolean hasReachedCap(UnitData u) {
		return u.fallingPiece.level >= u.limit;
	}

	public static void clampState(UnitData u) {
		Slot s = u.fallingPiece;
		if (s != null && !GameCore.canMove(0, 0, s))
			u.endState = 3;
	}

	public static void pushStatus(int status, Unit unit) {
		GameCore.postStatus(status, unit.data.points, unit.window);
	}

	public static void showCurrentPage(int page) {
		if (GameCore.currentGame().currentBitmap.state != page)
			setBitmapState(page, false, GameCore.currentGame().currentBitmap);
	}

	public static short readLevel(LevelInfo info) {
		return info.stats.level;
	}

	// Writes the byte at the current position, flagging the block as modified when it changes.
	public static void writeByte(byte value, BlockReader block) {
		int pos = block.position;
		if (block.bytes[pos] != value) {
			block.bytes[pos] = value;
			block.modified = true;
		}
		block.position = pos + 1;
	}

	public static void setShort(int index, int value, GameRuntime runtime) {
		runtime.counter = 0;
		runtime.buffer[index] = (short) value;
	}

	public static boolean containsItem(Listener item, Anim group) {
		return group.children.indexOf(item) < 0 ? false : true;
	}

	public static int getDuration(UnitData u) {
		return u.type != 8 ? 40 : 45;
	}

	public static void setTimeout(UnitData u) {
		u.timeout = u.type != 12 ? 500 : 400;
	}

	private static boolean anyChecked(Options o) {
		boolean found = false;
		for (int i = 0; i < 3; i++) {
			if (o.checked[i]) {
				found = true;
				break;
			}
		}
		return found;
	}

	public static void syncLayout(Button container, Game game) {
		GameCore.attach(container, game.button);
		bindWidget(game, game.button);
		game.status = computeStatus(game.button);
		GameCore.attach(container, game.posLayer);
	}

	// The active flag is cleared while redrawing so the redraw does not re-enter.
	public static void redrawPanel(UnitPanel panel) {
		if (panel.active) {
			panel.active = false;
			GameCore.refreshPanel(panel);
			panel.active = true;
		}
	}

	public static void appendNode(Widget w, Button f) {
		Widget p = f.lastChild;
		// The appended node is the new tail, so its next link is cleared.
		w.parent = null;
		if (p != null)
			p.parent = w;
		else
			f.firstChild = w;
		f.lastChild = w;
		invalidate(w);
	}

	public static int indexOfMember(Member member, Roster roster) {
		for (int i = 0; i < 10; i++) {
			if (roster.members[i] == member)
				return i;
		}
		return -1;
	}

	public static int indexOfCode(short code, ShapeTable table) {
		for (int i = 0; i < 10; i++) {
			if (code == table.cells[i])
				return i;
		}
		return -1;
	}

	public static boolean isValidSlot(FrameTimer timer) {
		return timer.target != null && GameCore.isLoaded(timer.target);
	}

	public static void setTarget(short s0, short s1, short s2, short s3, Tween tween) {
		int[] params = tween.params;
		params[4] = s0;
		params[5] = s1;
		params[6] = s2;
		params[7] = s3;
	}

	public static int defaultCount() {
		return 4;
	}

	public static short lerpDelta(byte type, short lbound, short rbound) {
		short delta = 0;
		if (type != 0) {
			// Example: lbound 10, rbound 3 gives 7, or 3 for type 1. The shift rounds down, so -5
			// halves to -3.
			delta = (short) (lbound - rbound);
			if (type == 1)
				delta >>= 1;
		}
		return delta;
	}

	private static byte firstEffect(Status s) {
		int i;
		// Returns 6 when no effect is set.
		for (i = 0; i < 6 && !s.effects[i]; i++)
			;
		return (byte) i;
	}

	/**
	 * Counts the false flags before the first true one, at most six. F, F, T gives 2.
	 */
	private static byte leadingFalseCount(Voice voice) {
		int count;
		for (count = 0; count < 6 && !voice.flags[count]; count++) {}
		return (byte) count;
	}

	public static byte firstKey(Status s) {
		int i;
		// Returns 5 when no key is set.
		for (i = 0; i < 5 && !s.keys[i]; i++)
			;
		return (byte) i;
	}

	// Count per minute, scaled by 100 and capped at 9900; -1 when less than a second has passed.
	public static int computeRate(int count, int millis) {
		int rate = -1;
		int seconds = millis / 1000;
		if (seconds != 0)
			rate = 100 * count * 60 / seconds;
		if (rate > 9900)
			rate = 9900;
		return rate;
	}

	// Whole pieces per minute of the pair (count, millis): computeRate without its x100; 0 under a second.
	public static int piecesPerMinute(int count, int millis) {
		return computeRate(count, millis) / 100;
	}

	public static void initGame(Unit unit, Link start, Link end, Game game) {
		game.unit = unit;
		game.start = start;
		game.end = end;
		game.running = true;
		game.ticks = 0;
		game.turn = 0;
	}

	public static Widget findPrevious(Widget w, Button f) {
		Widget prev = null;
		for (Widget node = f.firstChild; node != null && w != node; node = node.parent)
			prev = node;
		return prev;
	}

	public static int readPacked(int index, Counter counter) {
		return GameCore.extractBits(counter.entries[GameCore.extractBits(index, 0x7fff, 0)], 0xffff, 0);
	}

	public static void disableAll(SpriteFrame s) {
		for (int i = 0; i < s.length; i++)
			GameCore.setEnabled(false, s.blocks[i]);
	}

	public static boolean hasFlag(int bit, Line line) {
		// The bit may be set in either word; Java uses only the low five bits of the shift, so bit
		// 32 tests bit 0.
		return ((line.filledColumns | line.extraFlags) & 1 << bit) != 0;
	}

	public static void attachAll(Button b, Part[] parts) {
		for (int i = 0; i < 4; i++)
			GameCore.attach(b, parts[i].widget);
	}

	public static boolean reachesAncestor(byte a, byte b) {
		byte p[] = GameCore.parentLinks;
		// Walks parent links from a until it meets b; a equal to b is true at once and reaching -1
		// is false. Every chain must end in -1 or reach b, or the loop never ends.
		for (byte tmp; (tmp = a) != b; a = p[tmp]) {
			if (tmp == -1)
				return false;
		}
		return true;
	}

	// Index -1 reads the next entry and advances the frame's cursor.
	public static Object getAt(int position, Frame frame) {
		if (position == -1)
			position = frame.cursor++;
		return frame.entries[position];
	}

	public static boolean reachesDescendant(byte a, byte b) {
		byte p[] = GameCore.childLinks;
		// Same walk as reachesAncestor, over the child links.
		for (byte tmp; (tmp = a) != b; a = p[tmp]) {
			if (tmp == -1)
				return false;
		}
		return true;
	}

	private static int cellValue(int col, int row, Slot s) {
		// Each cell takes two entries, five cells per row, and the second is read: col 2, row 1
		// reads index 15.
		return s.cells[(row * 5 + col) * 2 + 1];
	}

	public static void placeLabel(UnitData u) {
		// Rank 20 puts the label at y 81, each further rank 12 lower.
		setPositionAndRefresh((short) 53, (short) (69 + (u.rank - 20 + 1) * 12), u.widget);
	}

	private static int firstMark(Status s) {
		int i;
		// Returns 12 when no mark is set.
		for (i = 0; i < 12 && !s.marks[i]; i++)
			;
		return i;
	}

	private static void clearMarks(Status s) {
		for (int i = 0; i < s.marks.length; i++)
			s.marks[i] = false;
	}

	private static boolean hasEffect(Status s) {
		boolean found = false;
		for (int i = 0; i < 6 && !found; i++)
			found = s.effects[i];
		return found;
	}

	public static void updateGearScore(Unit unit) {
		UnitData data = unit.data;
		data.gearScore = GameCore.scoreOf(data.gear);
	}

	public static void resetInput(ButtonState state) {
		state.mode = -1;
		state.code = -1;
		state.value = -1;
		state.pressed = false;
		state.enabled = false;
		state.tracking = false;
		state.dirty = true;
		state.repeat = 0;
	}

	public static void setPositionAndRefresh(short x, short y, Widget w) {
		// Invalidated before and after, covering both the old bounds and the new.
		invalidate(w);
		w.posX = x;
		w.posY = y;
		w.onHide();
		invalidate(w);
	}

	public static void setFlagged(boolean flagged, Widget w) {
		dispatchEvent(w, -128, flagged ? 1 : 0, w);
	}

	public static void setSizeAndRefresh(short width, short height, Widget w) {
		// Same as setPositionAndRefresh, but sets width and height.
		invalidate(w);
		w.width = width;
		w.height = height;
		w.onHide();
		invalidate(w);
	}

	public static short countChildren(Button f) {
		short count = 0;
		for (Widget w = f.firstChild; w != null; count++, w = w.parent)
			;
		return count;
	}

	public static FrameTimer readTicker(int index, Counter counter) {
		return counter.timers[GameCore.extractBits(index, 0x7fff, 0)];
	}

	public static int replaceBits(int value, int field, int mask, int shift) {
		// mask is already shifted into place while field is unshifted; field is not masked, so
		// bits of field << shift outside mask are set too.
		return value & ~mask | (field << shift);
	}

	public static void closeStream(ByteReader reader) {
		try {
			reader.stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The stream is dropped even when close throws.
		reader.stream = null;
	}

	public static byte extractNibble(int index, int shift, Slot slot) {
		return (byte) (slot.data[index] >> shift & 0xf);
	}

	private static boolean inGrid(int x, int y) {
		return x >= 0 && x < 4 && y >= 0 && y < 4;
	}

	public static void resetDisplay(Game game) {
		GameCore.clear(game.display, 0, true, true);
	}

	public static void setUnitMode(byte mode, Unit unit) {
		unit.mode = mode;
		unit.movable = mode != 3;
	}

	public static BitString copyPreset(short[] suffix, BitString prefix) {
		BitString res = new BitString(prefix.chars);
		appendString(suffix, res);
		return res;
	}

	public static Frame getFrameAt(int id) {
		FrameTimer timer = GameCore.obtainTimer(id);
		Frame frame = timer.target;
		GameCore.recycle(timer);
		return frame;
	}

	public static int adjustBits(int value, int delta, int mask, int shift) {
		// The sum is not masked, so a result wider than the field spills beyond mask into
		// neighbouring bits.
		return replaceBits(value, delta + GameCore.extractBits(value, mask, shift), mask, shift);
	}

	public static void startTween(Listener listener, int duration, Tween tween) {
		tween.listener = listener;
		tween.duration = duration;
		tween.elapsed = 0;
		tween.step = 0;
	}

	public static void addTo(byte a, UnitData u) {
		GameCore.addScore(a, u.pieceState);
	}

	public static boolean isValidLink(Cursor cursor) {
		return cursor.timer != null && isValidSlot(cursor.timer);
	}

	public static byte readByte(BlockReader block) {
		return block.bytes[block.position++];
	}

	public static boolean lineHasFlag(int bit, int index, Well well) {
		return hasFlag(bit, well.lines[index]);
	}

	public static Slot getSlot(ChunkHolder holder) {
		return holder.item;
	}

	private static void setLeader(Unit unit, Squad squad) {
		squad.leader = unit;
	}

	/**
	 * Shows a screen widget as the last child of the current runtime (the runtime itself and any
	 * widget opened before the runtime exists stay unparented: they are the root).
	 */
	public static void open(Button screen) {
		GameRuntime root = GameCore.app.runtime;
		if (root == null || root == screen || screen.image == root)
			return;
		appendNode(screen, root);
		screen.image = root;
		screen.onShow();
	}

	/** Removes a screen widget from its container; a closed widget is left as it is. */
	public static void close(Button screen) {
		Button container = screen.image;
		if (container == null)
			return;
		unlinkNode(screen, container);
		screen.image = null;
		screen.onHide();
	}

	/** Asks the canvas to repaint the widget's screen rectangle. */
	public static void invalidate(Widget w) {
		if (Core.canvas != null)
			Core.canvas.repaint(GameCore.computeOrigin(w), computeExtent(w), w.width, w.height);
	}

	/** Empties the link's unit range, runs the command that fills it, and brings up its first unit. */
	public static void resetLink(int code, SaveData link) {
		LinkedRange range = link.options;
		range.head = null;
		range.tail = null;
		range.size = 0;
		Entry entry = new Entry();
		handleCommand(code, entry);
		resetInput(entry);
	}

	/** -2 and -12: the unit up is done; the first unit waiting on the run (state.range) comes up. */
	public static void resetInput(Entry entry) {
		LinkedRange run = GameCore.app.runtime.state.range;
		Unit next = run.head;
		if (next == null)
			return;
		run.head = next.nextWaiting;
		next.nextWaiting = null;
		if (run.head == null)
			run.tail = null;
		run.size--;
		GameCore.processEntry(next, entry);
	}

	/** Makes the widget the game's listener: it receives the game's events (-104 and the like). */
	public static void bindWidget(Game game, Widget w) {
		game.listener = w;
	}

	/** 1 while the widget takes input, else 0. */
	public static int computeStatus(Widget w) {
		return w != null && w.enabled ? 1 : 0;
	}

	/** The view's current page. */
	public static short computeEffect(Bitmap view) {
		return (short) view.current;
	}
    /**
    * Stat bookkeeping for a finished run.
    */


    /**
     * Records the stats of the given state into the running tallies
     * and updates both voices.
     */
    public static void updateStats(RunState state) {

        stopRunTimer(state);
        GameCore.app.runtime.state.run = state;

        // The order matters: a triggered state is marked detected first, so that detected can then
        // set visited[0] on the model.
        if (state.triggered)
            state.detected = true;
        if (state.detected)
            state.model.visited[0] = true;

        GameCore.writeStat((byte) 19, state.timerStart, state.model);
        Owner bank = state.bank;
        AnimationState bankAnim = bank.anim;
        int rawStep = bank.status;
        int totalSteps = bank.rate;

        GameCore.writeStat((byte) 20, rawStep, bankAnim);
        GameCore.writeStat((byte) 21, bankAnim.ticks, bankAnim);
        applyFlag(false, bankAnim);
        GameCore.applySteps(totalSteps, bankAnim);

        GameRuntime model = GameCore.app.runtime;
        boolean isLive = model.state.phase == 0;

        // --- Global aggregate stats ---
        if (isLive) {
            AnimationState global = model.state.tally;
            AnimationState anim = state.model;
            global.ticks++;
            // This is true once the tally has counted more than 10 runs, and it is passed to every
            // recordRatio call below.
            boolean settled = global.ticks > 10;

            // Stat 28 is shifted into 16.16 here, so each ratio comes out in 16.16. For example,
            // stat 22 = 1 and stat 28 = 4 give (1 << 32) / (4 << 16) = 16384, which is 0.25.
            int totalD = getValue((byte) 28, anim) << 16;

            for (int dir = 0; dir < 4; dir++) {
                int ratio = totalD == 0 ? 0 : (int) (((long)
                        (getValue((byte) (dir + 22), anim) << 16) << 16) / totalD);
                GameCore.recordRatio((byte) dir, ratio, settled, global);
            }

            int distVal = getValue((byte) 0, anim);
            int weightedRatio = 0;
            // The ratio stays 0 when the distance is zero, so that case never divides. The weights
            // are 4, 1, 1, 2 and 3. For example, a weighted sum of 10 over a distance of 5 gives
            // 131072, which is 2.0 in 16.16.
            if (distVal > 0)
                weightedRatio = (int) (((long)
                        (((getValue((byte) 2, anim) * 4)
                          + (getValue((byte) 15, anim))
                          + (getValue((byte) 9, anim))
                          + (getValue((byte) 10, anim) * 2)
                          + (getValue((byte) 11, anim) * 3)) << 16) << 16)
                        / (distVal << 16));

            GameCore.recordRatio((byte) 4, weightedRatio, settled, global);

            int stat0 = getValue((byte) 0, anim);
            int stat5Ratio = 0;
            if (stat0 > 0)
                stat5Ratio = (int) (((long)
                        (getValue((byte) 5, anim) << 16) << 16) / (stat0 << 16));

            GameCore.recordRatio((byte) 5, stat5Ratio, settled, global);

            int stat28Fixed = getValue((byte) 28, anim) << 16;
            int stat26 = getValue((byte) 26, anim);
            int stat26Fixed;
            // From 32768 up, stat26 << 16 no longer fits in an int, so the value is divided by 1000
            // first and the fraction is dropped. Below that, 65536000 is 1000 << 16, so 500 gives
            // 32768, which is 0.5.
            if (stat26 >= 32768)
                stat26Fixed = (stat26 / 1000) << 16;
            else
                stat26Fixed = (int) (((long)(stat26 << 16) << 16) / 65536000);

            // Because stat28Fixed is already shifted, stat26Fixed / stat28Fixed stays in 16.16.
            GameCore.recordRatio((byte) 6, stat28Fixed == 0 ? 0 : (int) (((long)
                    stat26Fixed << 16) / stat28Fixed), settled, global);

            int stat28 = getValue((byte) 28, anim);
            int stat27 = getValue((byte) 27, anim);
            int scale = 1;

            // Halve the magnitude until the value fits in 16.16 fixed point
            while ((stat27 / scale) >= 32768)
                scale *= 2;

            // This is stat27 / stat28 in 16.16, split into a scaled quotient part plus a
            // remainder part. For example, stat27 = 100000 gives scale 4, and with stat28 10
            // the result is (25000 << 16) / 10 * 4 + 0 = 655360000, which is 10000.0.
            int avgVal = stat28 == 0 ? 0 : (stat27 / scale << 16)
                    / stat28 * scale
                    + (stat27 % scale << 16) / stat28;

            // 13107200 is 200 << 16, so this records avgVal / 200 in 16.16.
            GameCore.recordRatio((byte) 7, (int) (((long)
                    avgVal << 16) / 13107200), settled, global);
        }

        // --- Per-unit aggregates ---
        AnimationState agg = model.state.records;
        AnimationState anim = state.model;
        int id = anim.speed;
        int stepValue = getValue((byte) 20, anim);
        int pieceRate = computeRate(anim.table[18], anim.table[19]);
        int elapsedMillis = getValue((byte) 19, anim);

        if (isLive) {
            // In the live phase, table[21] keeps the highest step value and table[22] the longest
            // session, where visited[0] counts as 15.
            if (agg.table[21] < stepValue)
                agg.table[21] = stepValue;
            if (anim.visited[1] || anim.visited[0]) {
                int sessionDuration = anim.ticks - 1;
                if (anim.visited[0])
                    sessionDuration = 15;
                if (agg.table[22] < sessionDuration)
                    agg.table[22] = sessionDuration;
            }
            // table[19] counts every live run and table[20] only the runs with visited[0].
            agg.table[19]++;
            if (anim.visited[0]) {
                agg.table[20]++;
                if (agg.table[18] < pieceRate)
                    agg.table[18] = pieceRate;
            }
            // Zero means no minimum has been set yet, so the first time is always taken.
            if (agg.table[23] == 0 || agg.table[23] > elapsedMillis)
                agg.table[23] = elapsedMillis;
        } else {
            // Each id owns three slots from 29 + id * 3: best step value, shortest time and best rate.
            // The record flags are checked against the old values before those slots are updated
            // below, so moving these checks after the updates would stop them from ever firing.
            if (agg.table[29 + id * 3] < stepValue)
                agg.visited[0] = true;
            if (anim.visited[0]) {
                // As with table[23], a zero slot counts as unset.
                if (agg.table[29 + id * 3 + 1] == 0
                        || agg.table[29 + id * 3 + 1] > elapsedMillis)
                    agg.visited[1] = true;
                if (agg.table[29 + id * 3 + 2] < pieceRate)
                    agg.visited[2] = true;
            }
            agg.table[26]++;
            agg.table[24] += (getValue((byte) 15, anim));
            int peakVal = getValue((byte) 16, anim);
            agg.table[25] = agg.table[25] > peakVal
                    ? agg.table[25] : peakVal;
            int bestIndex = 29 + id * 3 + 0;
            agg.table[bestIndex] = agg.table[bestIndex] > stepValue
                    ? agg.table[bestIndex] : stepValue;
            if (anim.visited[0]) {
                agg.table[27]++;
                agg.table[18] = agg.table[18] > pieceRate
                        ? agg.table[18] : pieceRate;
                int timeIndex = 29 + id * 3 + 1;
                if (agg.table[timeIndex] == 0)
                    agg.table[timeIndex] = elapsedMillis;
                else
                    agg.table[timeIndex] = agg.table[timeIndex] < elapsedMillis
                            ? agg.table[timeIndex] : elapsedMillis;
                int rateIndex = 29 + id * 3 + 2;
                agg.table[rateIndex] = agg.table[rateIndex] > pieceRate
                        ? agg.table[rateIndex] : pieceRate;
            }
            // table[28] keeps the highest value of 100 * table[20] / table[0]. A zero table[0]
            // counts as -1, so that run never divides and never raises the maximum.
            agg.table[28] = agg.table[28] > (anim.table[0] != 0
                    ? 100 * anim.table[20] / anim.table[0] : -1)
                    ? agg.table[28] : (anim.table[0] != 0
                    ? 100 * anim.table[20] / anim.table[0] : -1);
        }

        // These run in both phases. table[0] takes stat 0, while table[1] to table[12] take stats
        // 2 to 13, one index ahead. table[13] and table[14] keep maxima and the rest are sums.
        agg.table[0] += (getValue((byte) 0, anim));
        agg.table[1] += (getValue((byte) 2, anim));
        agg.table[2] += (getValue((byte) 3, anim));
        agg.table[3] += (getValue((byte) 4, anim));
        agg.table[4] += (getValue((byte) 5, anim));
        agg.table[5] += (getValue((byte) 6, anim));
        agg.table[6] += (getValue((byte) 7, anim));
        agg.table[7] += (getValue((byte) 8, anim));
        agg.table[8] += (getValue((byte) 9, anim));
        agg.table[9] += (getValue((byte) 10, anim));
        agg.table[10] += (getValue((byte) 11, anim));
        agg.table[11] += (getValue((byte) 12, anim));
        agg.table[12] += (getValue((byte) 13, anim));
        int stat14 = getValue((byte) 14, anim);
        agg.table[13] = agg.table[13] > stat14
                ? agg.table[13] : stat14;
        int stat17 = getValue((byte) 17, anim);
        agg.table[14] = agg.table[14] > stat17 ?
                agg.table[14] : stat17;
        agg.table[15] += (getValue((byte) 18, anim));
        agg.table[16] += (getValue((byte) 19, anim));
        agg.table[17] += (getValue((byte) 20, anim));

        Voice[] voices = model.state.progressTables;
        AnimationState anim2 = state.model;
        AnimationState totals = model.state.records;

        // Exactly two voices are processed, so the voices array needs at least two entries.
        for (int v = 0; v < 2; v++) {
            Voice voice = voices[v];

            // In phase 0 the wave phase is always recomputed. Otherwise it is recomputed only when
            // visited[0] is set and the ticks reach or beat the voice's count for this speed, which
            // is stored first.
            if (voice.kind != 1) {
                int live = 0;
                if (GameCore.app.runtime.state.phase == 0)
                    live = 1;

                if (live == 0) {
                    int speed = anim2.speed;
                    int ticks = anim2.ticks;
                    if (anim2.visited[0] && voice.counters[speed] <= ticks) {
                        voice.counters[speed] = ticks;
                        voice.wavePhase = GameCore.completionPercent(voice);
                    }
                } else {
                    voice.wavePhase = GameCore.completionPercent(voice);
                }
            } else {
                GameCore.resetGate(voice);
                GameCore.resetKeys(voice);
                clearKeyed(voice);
                clearMuted(voice);

                // A sample only ever rises, because a lower grade is ignored. Grade 3 sets holding
                // and lower grades set gateOn.
                for (int l = 0; l < 6; l++) {

                    byte threshold = voice.sample[l];
                    byte strength = 0;

                    switch (l) {
                        case 0:
                            strength = GameCore.gradeOf(
                                    getValue((byte) 1, totals),
                                    20, 40, 80);
                            break;
                        case 1:
                            strength = GameCore.gradeOf(
                                    getValue((byte) 0, totals),
                                    80, 400, 800);
                            break;
                        case 2:
                            strength = GameCore.gradeOf(
                                    getValue((byte) 24, totals),
                                    8, 20, 40);
                            break;
                        case 3:
                            strength = GameCore.gradeOf(
                                    getValue((byte) 6, totals),
                                    4, 8, 20);
                            break;
                        case 4:
                            strength = GameCore.gradeOf(
                                    getValue((byte) 16, totals),
                                    1800000, 3600000, 5400000);
                            break;
                        case 5:
                            strength = GameCore.gradeOf(
                                    GameCore.scoreTable().wavePhase * 100,
                                    2500, 5000, 10000);
                            break;
                    }

                    if (strength > threshold) {
                        voice.sample[l] = strength;
                        if (strength == 3)
                            voice.holding[l] = true;
                        else
                            voice.gateOn[l] = true;
                    }
                }

                // In phase 0 only w = 0, 1, 2, 4 and 9 are checked. w = 0 has no case, so it is
                // never set here.
                for (int w = 0; w < 12; w++) {

                    if (GameCore.app.runtime.state.phase == 0 &&
                            (w == 10 || w == 3 || w == 8 ||
                                    w == 5 || w == 6 || w == 11 || w == 7))
                        continue;

                    // Once set, fadeIn stays set and is never checked again.
                    if (voice.fadeIn[w])
                        continue;

                    boolean met = false;

                    switch (w) {
                        case 1:
                        case 2:
                            met = true;
                            break;
                        case 3:
                            if (anim2.visited[0] &&
                                    getValue((byte) 19, anim2) < 300000)
                                met = true;
                            break;
                        case 4:
                            if (getValue((byte) 0, totals) >= 320)
                                met = true;
                            break;
                        case 5:
                            if (anim2.speed == 0 && anim2.visited[0])
                                met = true;
                            break;
                        case 6:
                            if (anim2.speed == 2 && anim2.visited[0] &&
                                    getValue((byte) 1, anim2) >= 5)
                                met = true;
                            break;
                        case 7:
                            Voice scoreTable = GameCore.scoreTable();
                            int count = 0;
                            if (anim2.visited[0]) {
                                // The count stops at 3, which is all that case 7 needs.
                                for (int c = 0; c < 12 && count < 3; c++) {
                                    if (scoreTable.counters[c] > 0)
                                        count++;
                                }
                            }
                            if (count == 3)
                                met = true;
                            break;
                        case 8:
                            if (getValue((byte) 2, anim2) >= 4)
                                met = true;
                            break;
                        case 9:
                            if (anim2.visited[0] &&
                                    getValue((byte) 1, anim2) >= 6 &&
                                    7 == anim2.speed)
                                met = true;
                            break;
                        case 10:
                            if (anim2.visited[0] &&
                                    anim2.ticks >= 5)
                                met = true;
                            break;
                        case 11:
                            Voice scores = GameCore.scoreTable();
                            met = true;
                            // This needs counters 0 to 10 all positive. Counter 11 is not checked.
                            for (int r = 0; r < 11; r++) {
                                if (scores.counters[r] <= 0) {
                                    met = false;
                                    break;
                                }
                            }
                            break;
                    }

                    if (met) {
                        voice.fadeIn[w] = true;
                        voice.keyed[w] = true;
                    }
                }

                for (int z = 0; z < 5; z++) {

                    // In phase 0 only z = 4 is checked.
                    if (GameCore.app.runtime.state.phase == 0 && z != 4)
                        continue;

                    if (voice.fadeOut[z])
                        continue;

                    boolean met = false;

                    switch (z) {
                        case 0:
                            if (getValue((byte) 0, anim2) >= 42)
                                met = true;
                            break;
                        case 1:
                            if (anim2.speed == 11 && anim2.visited[0])
                                met = true;
                            break;
                        case 2:
                            if (getValue((byte) 1, anim2) >= 12)
                                met = true;
                            break;
                        case 3:
                            if (anim2.visited[0] &&
                                    anim2.visited[2])
                                met = true;
                            break;
                        case 4:
                            if (anim2.visited[0] && getValue((byte) 18, totals) >= 2500)
                                met = true;
                            break;
                    }

                    // When enabled is set, every z that is reached gets marked, whatever its
                    // condition.
                    if (met || voice.enabled) {
                        voice.fadeOut[z] = true;
                        voice.muted[z] = true;
                    }
                }
            }
        }

    }

    /** Turns the run's start stamp into its elapsed milliseconds. */
    public static void stopRunTimer(RunState run) {
        run.timerStart = (int) System.currentTimeMillis() - run.timerStart;
    }

    public static void applyFlag(boolean flag, AnimationState block) {
        block.active = flag;
    }

    public static void clearKeyed(Voice v) {
        for (int i = 0; i < v.keyed.length; i++)
            v.keyed[i] = false;
    }

    public static void clearMuted(Voice v) {
        for (int i = 0; i < v.muted.length; i++)
            v.muted[i] = false;
    }

    /** Initial unlocks: the first level row. */
    public static void initSampledVoice(Voice v) {
        v.fadeIn[0] = true;
    }

    public static void initAnimation(AnimationState a) {
        a.ticks = 0;
        a.frame = 0;
    }

    public static void resetAnimation(AnimationState a) {
        for (int i = 0; i < a.table.length; i++)
            a.table[i] = 0;
        a.ticks = 0;
    }


    /**
     * Fills the fields of g from the slots of g.node.target according to g.opcode. The slot numbers
     * below are fixed per opcode, so the frame must hold the expected kind of object at each index
     * used. The casts on getAt throw ClassCastException otherwise. Opcodes 17 and 18 change
     * nothing. Any opcode without its own case, 9 for one, takes the default layout of slots 1 to
     * 4.
     */
    public static void executeOpcode(Game g) {
        switch(g.opcode) {
            case 0: {
                Frame frame = g.node.target;

                g.button = getNodeAt(frame, 1);
                g.secondaryButton = getNodeAt(frame, 5);
                g.okButton = getNodeAt(frame, 6);
                g.anim = getLinkAt(frame, 9);
                g.resampler = (Resampler)getAt(10, frame);

                g.sprite = Ui.getSpriteAt(frame, 3);

                SpriteLayer secondary = Ui.getSpriteAt(frame, 4);

                // The title text comes from slot 11 + g.index, so g.index picks one of several
                // title slots and must stay within the slots the frame holds.
                GameCore.setText(getPresetAt(frame, 11 + g.index), Ui.getSpriteAt(frame, 2));

                Voice state = getSecondVoice();
                GameCore.setText(Core.formatNumber(Ui.slotValue(g.index, state), (byte)5), secondary);

                TextureRef ref1 = getSlotAt(frame, 7);
                TextureRef ref2 = getSlotAt(frame, 8);
                g.drawCmd = new DrawCommand(5, ref1);
                g.drawCmd2 = new DrawCommand(5, ref2);
                // The boxes fill the layout's box areas 5 and 6.
                fillArea(g.secondaryButton, g.drawCmd);
                fillArea(g.okButton, g.drawCmd2);
                break;
            }

            case 1: {
                Frame frame = g.node.target;

                g.button = getNodeAt(frame, 1);
                g.sprite = Ui.getSpriteAt(frame, 3);
                Ui.getImageAt(frame, 4);
                g.currentBitmap = getEffectAt(frame, 2);
                g.posLayer = getNodeAt(frame, 5);
                break;
            }

            case 2: {
                Frame frame = g.node.target;

                g.button = getNodeAt(frame, 1);
                g.bitmap = getEffectAt(frame, 2);
                g.currentBitmap = g.bitmap;
                g.posLayer = getNodeAt(frame, 3);
                break;
            }

            case 3: {
                Frame frame = g.node.target;

                g.button = getNodeAt(frame, 1);
                g.bitmap = getEffectAt(frame, 2);
                g.currentBitmap = getEffectAt(frame, 4);
                g.posLayer = getNodeAt(frame, 3);
                g.sprite = Ui.getSpriteAt(frame, 5);
                g.flag = Ui.getSpriteAt(frame, 6);
                g.count = Ui.getSpriteAt(frame, 7);
                break;
            }

            case 4: {
                Frame frame = g.node.target;

                g.button = getNodeAt(frame, 1);
                Ui.getSpriteAt(frame, 0);
                g.currentBitmap = getEffectAt(frame, 3);
                g.posLayer = getNodeAt(frame, 4);
                Ui.getSpriteAt(frame, 2);

                break;
            }

            case 5: {
                Frame frame = g.node.target;

                Voice state = getSecondVoice();
                Voice scoreTable = GameCore.scoreTable();
                g.button = getNodeAt(frame, 1);

                Bitmap bitmap = getEffectAt(frame, 2);
                g.posLayer = getNodeAt(frame, 3);
                // Slot layout for the 12 rows: labels at 5..16, numbers at 17..28 and numerals at
                // 29..40.
                BitString labelBsTemplate = new BitString(getPresetAt(frame, 4));  // label template
                Ui.setSelection(bitmap, 0);
                setBitmapState(0, false, bitmap);

                for (int i = 0; i < 12; i++) {
                    // Rows whose fadeIn flag is set get no label here and keep whatever text their
                    // slot already holds.
                    if (!state.fadeIn[i]) {
                        SpriteLayer labelSlot = Ui.getSpriteAt(frame, 5 + i);
                        BitString labelBs = new BitString(labelBsTemplate);
                        GameCore.setText(labelBs, labelSlot);
                    }

                    // counter value, shown as 0 when not positive
                    int counter = scoreTable.counters[i];
                    SpriteLayer numSlot = Ui.getSpriteAt(frame, 17 + i);
                    int shown = 0;
                    if (counter > 0) {
                        shown = counter;
                    }

                    BitString numBs = new BitString(shown);
                    GameCore.setText(numBs, numSlot);

                    BitString letters = new BitString();
                    SpriteLayer letterSlot = Ui.getSpriteAt(frame, 29 + i);

                    // write i + 1 as a Roman numeral followed by a dot
                    int num = i + 1;
                    while (num > 0) {
                        if (num >= 10) {
                            // tens
                            int tens = num / 10;
                            for (int k = 0; k < tens; k++) {
                                appendString(GameCore.encodeText("X").chars, letters);
                            }
                            num = num % 10;
                        } else if (num >= 5) {
                            if (num == 9) {
                                appendString(GameCore.encodeText("IX").chars, letters);
                                num -= 9;
                                continue;
                            }
                            appendString(GameCore.encodeText("V").chars, letters);
                            num -= 5;
                        } else {
                            if (num == 4) {
                                appendString(GameCore.encodeText("IV").chars, letters);
                                num -= 4;
                                continue;
                            }
                            appendString(GameCore.encodeText("I").chars, letters);
                            num -= 1;
                        }
                    }

                    appendString(GameCore.encodeText(".").chars, letters);

                    GameCore.setText(letters, letterSlot);
                }

                g.currentBitmap = bitmap;
                // The list whose chosen row mapKeyCode sends (28).
                g.bitmap = bitmap;
                break;
            }

            case 6: {
                Frame frame = g.node.target;

                g.button = getNodeAt(frame, 1);
                g.bitmap = getEffectAt(frame, 2);
                g.currentBitmap = g.bitmap;
                g.posLayer = getNodeAt(frame, 5);
                break;
            }

            case 8: {
                Frame frame = g.node.target;

                // Slots 5..7 hold the three texts and slots 9..11 the three glyphs. The buffer
                // sits between them at slot 8.
                g.texts = new BitString[3];
                g.glyphs = new Glyph[3];
                g.button = getNodeAt(frame, 1);
                g.bitmap = getEffectAt(frame, 4);
                g.currentBitmap = getEffectAt(frame, 2);
                g.posLayer = getNodeAt(frame, 3);
                int i;
                i = 0;
                while (i < 3) {
                    g.texts[i] = getPresetAt(frame, 5 + i);
                    g.glyphs[i] = (Glyph)getAt(9 + i, frame);
                    i++;
                }
                g.imageBuffer = (ImageBuffer)getAt(8, frame);
                break;
            }

            case 10: {
                Frame frame = g.node.target;

                g.button = getNodeAt(frame, 1);
                g.bitmap = getEffectAt(frame, 2);
                g.currentBitmap = g.bitmap;
                g.posLayer = getNodeAt(frame, 3);
                break;
            }

            case 11: {
                Frame frame = g.node.target;

                g.button = getNodeAt(frame, 1);
                g.bitmap = getEffectAt(frame, 2);
                g.currentBitmap = getEffectAt(frame, 3);
                g.posLayer = getNodeAt(frame, 4);

                Widget scrollAnchor = Ui.getSpriteAt(frame, 5);

                Bitmap bg = g.bitmap;

                // place the widget right below the anchor, keeping its x
                Widget widget = bg.content;
                short topY = scrollAnchor.posY;
                // The sum is narrowed to short, so a very tall anchor near the top of the short
                // range wraps to a negative y.
                short bottomY = (short)(scrollAnchor.height + topY);
                setPositionAndRefresh(bg.posX, bottomY, widget);

                // if the widget straddles the bottom edge, move it onto that edge
                short bottomEdge = g.currentBitmap.viewport.height;
                // The last pixel row is posY + height - 1. For example, posY 100, height 30 and
                // edge 120 give 129 > 120, so the widget is moved to y 120. A widget lying wholly
                // above or wholly below the edge is left alone.
                if (widget.posY < bottomEdge && (short)(widget.posY + widget.height - 1) > bottomEdge) {
                    setPositionAndRefresh(widget.posX, g.currentBitmap.viewport.height, widget);
                }
                break;
            }

            case 23: {
                Ui.prepareScreen(g);

                Frame frame = g.node.target;

                // Sprites come from slots 6..11 and images from slots 12..16. prepareScreen runs
                // before any slot is read.
                g.imageBuffers = new ImageBuffer[5];
                g.sprites = new SpriteLayer[6];
                int i;
                i = 0;
                while (i < 6) {
                    g.sprites[i] = Ui.getSpriteAt(frame, 6 + i);
                    i++;
                }

                i = 0;
                while (i < 5) {
                    g.imageBuffers[i] = Ui.getImageAt(frame, 12 + i);
                    i++;
                }
                break;
            }

            case 25: {
                Frame frame = g.node.target;

                g.button = getNodeAt(frame, 1);
                g.currentBitmap = getEffectAt(frame, 2);
                g.posLayer = getNodeAt(frame, 3);
                Ui.setSelection(g.currentBitmap, 0);
                AnimationState state = Ui.currentRun().model;

                Ui.showStatValue(state, (byte)0, 5, g);
                Ui.showStatValue(state, (byte)19, 6, g);
                Ui.showStatValue(state, (byte)2, 7, g);

                // Slot 8 shows stat 15 only when resetState returns true. Otherwise the button in
                // slot 4 is taken out of the list instead.
                if (!resetState(Ui.currentRun())) {
                    Button target = getNodeAt(frame, 4);

                    // remove the target from the list and move the following widgets up
                    int index = 0;
                    // Only the first entry equal to target is removed. If target is absent, the
                    // list stays as it is.
                    while (index < g.currentBitmap.count) {
                        if (g.currentBitmap.widgets[index] == target) {
                            Bitmap bitmap = g.currentBitmap;
                            Widget widget = bitmap.widgets[index];
                            Ui.setVisible(false, widget);
                            int totalWidgets = bitmap.count;
                            short spacing = widget.height;
                            int k;
                            k = index;
                            // Each later widget shifts down one index and is placed at k *
                            // spacing. This assumes every row has the height of the removed one.
                            // For example, removing index 1 of 4 rows of height 20 puts the old
                            // rows 2 and 3 at y 20 and 40. The last array cell keeps its old
                            // reference and falls outside the shortened count.
                            while (k < totalWidgets - 1) {
                                bitmap.widgets[k] = bitmap.widgets[k + 1];
                                int delta = k * spacing;
                                short posY = (short)delta;
                                setPositionAndRefresh((short)0, posY, bitmap.widgets[k]);
                                k++;
                            }
                            bitmap.count = totalWidgets - 1;
                            Ui.relayout(bitmap);

                            refreshBitmap(bitmap);
                            break;
                        }
                        index++;
                    }
                } else {
                    Ui.showStatValue(state, (byte)15, 8, g);
                }

                SpriteLayer rateSlot = Ui.getSpriteAt(frame, 9);
                GameCore.setText(Core.formatNumber(piecesPerMinute(state.table[18], state.table[19]), (byte)3), rateSlot);
                break;
            }

            case 12: {
                Ui.prepareScreen(g);

                AnimationState anim = GameCore.app.runtime.state.records;
                AnimationState velocity = GameCore.app.runtime.state.tally;

                Frame frame = g.node.target;

                // Fourteen values (indices 0..13) go to slots 8..21, each with the number format
                // for its own index.
                for (int j = 0; j <= 13; j++) {
                    SpriteLayer widget = Ui.getSpriteAt(frame, 8 + j);
                    GameCore.setText(Core.formatNumber(getValue((byte)j, anim), Ui.numberFormat((byte)j)), widget);
                }

                for (int j = 0; j < 8; j++) {
                    SpriteLayer ratioSlot = Ui.getSpriteAt(frame, 22 + j);
                    int raw = getValue((byte)j, velocity);
                    int value = raw;

                    switch ((byte)j) {
                        // Indices 0, 1, 4, 5 and 7 are scaled by 100 before conversion, so 0x10000
                        // displays as 10000. Indices 2, 3 and 6 are capped at 648806, which
                        // converts to 989.
                        case 0: case 1: case 4: case 5: case 7: value = raw * 100; break;
                        case 2: case 3: case 6: if (raw > 648806) value = 648806; break;
                        default: break;
                    }

                    // value is 16.16 fixed point: keep the integer part and two decimal digits
                    int hi = value >> 16;
                    long mask = 0L;
                    // The loop builds the low 16-bit mask 0xFFFF.
                    for (int k = 0; k < 16; k++) mask = (mask << 1) | 1L;
                    int lo = value & (int)mask;
                    // This runs twice, once for p = 1 and once for p = 10, giving two decimal
                    // digits, truncated and not rounded. For example, 0x18000 gives hi 1 and lo
                    // 0x8000. The first pass gives carry 5, so hi is 15 and lo is 0. The second
                    // pass gives hi 150. The lo * 10 product cannot overflow because lo is below
                    // 65536.
                    for (int p = 1; p < 100; p *= 10) {
                        int product = lo * 10;
                        int carry = product >> 16;
                        lo = product & (int)mask;
                        hi = hi * 10 + carry;
                    }

                    // The digit argument depends on the same index groups as the scaling above.
                    // Index 6 and the unlisted index 2 or 3 cases differ only here.
                    int digits = 9;
                    switch ((byte)j) {
                        case 0: case 1: case 4: case 5: case 7: digits = 6; break;
                        case 2: case 3: digits = 7; break;
                        case 6: digits = 8; break;
                        default: break;
                    }

                    GameCore.setText(Core.formatNumber(hi, (byte)digits), ratioSlot);
                }

                // Slots 30..37 each show one stat index.
                Ui.showStat(30, (byte)18, g);
                Ui.showStat(31, (byte)14, g);
                Ui.showStat(32, (byte)17, g);
                Ui.showStat(33, (byte)16, g);
                Ui.showStat(34, (byte)21, g);
                Ui.showStat(35, (byte)22, g);
                Ui.showStat(36, (byte)24, g);
                Ui.showStat(37, (byte)25, g);

                SpriteLayer sumSlot = Ui.getSpriteAt(frame, 38);
                // rate indices 26 + 19
                int totalPoints = getValue((byte)26, anim)
                                + getValue((byte)19, anim);

                GameCore.setText(Core.formatNumber(totalPoints, (byte)0), sumSlot);
                break;
            }

            case 7: {
                Frame frame = g.node.target;

                g.button = getNodeAt(frame, 1);
                g.currentBitmap = getEffectAt(frame, 3);
                g.posLayer = getNodeAt(frame, 4);
                BitString bs = getPresetAt(frame, 2);
                Ui.setContent(g.currentBitmap, bs);
                break;
            }

            case 13: {
                Frame frame = g.node.target;

                g.button = getNodeAt(frame, 1);
                g.sprite = Ui.getSpriteAt(frame, 4);
                g.count = Ui.getSpriteAt(frame, 5);
                g.anim = (Anim)getAt(6, frame);
                g.flag = Ui.getSpriteAt(frame, 3);
                // As in opcode 0, g.index selects the title slot, here starting at 7.
                GameCore.setText(getPresetAt(frame, 7 + g.index), Ui.getSpriteAt(frame, 2));
                break;
            }

            case 21: {
                Frame frame = g.node.target;

                g.button = getNodeAt(frame, 1);
                g.offset = Ui.getSpriteAt(frame, 0);
                g.currentBitmap = getEffectAt(frame, 3);
                g.posLayer = getNodeAt(frame, 4);
                g.count = Ui.getSpriteAt(frame, 5);
                g.sprite = Ui.getSpriteAt(frame, 6);
                g.okButton = getNodeAt(frame, 7);
                g.flag = Ui.getSpriteAt(frame, 2);
                break;
            }

            case 14: {
                Frame frame = g.node.target;

                // Seven entries: indices 0..5 come from slots 6..11, and index 6 gets the
                // assembled version text below.
                g.texts = new BitString[7];
                int i;
                i = 0;
                while (i < 6) {
                    g.texts[i] = getPresetAt(frame, 6 + i);
                    i++;
                }

                BitString[] bs = g.texts;

                // The final text is slot 12, then slot 13, then the version (with "-Error" when it
                // does not match), then slot 14, then slot 15.
                BitString versionString = new BitString();
                Frame frameRef;
                frameRef = g.node.target;
                appendString(getPresetAt(frameRef, 12).chars, versionString);
                appendString(getPresetAt(frameRef, 13).chars, versionString);

                // build the version "1.30.99" and mark it when it differs from the app property
                BitString prebuilt = new BitString(GameCore.encodeText("."));
                BitString versionStr = new BitString((byte)1);

                appendString(prebuilt.chars, versionStr);
                appendString(new BitString((byte)30).chars, versionStr);
                appendString(prebuilt.chars, versionStr);
                appendString(new BitString((short)99).chars, versionStr);

                BitString front = new BitString(versionStr);
                BitString prop = new BitString(readAppProperty(GameCore.encodeText("MIDlet-Version")));

                // The built version is compared against the MIDlet-Version application property.
                // Only on a mismatch is "-Error" appended to the displayed copy.
                boolean match = textEquals(front, prop);
                if (!match) {
                    appendString(GameCore.encodeText("-Error").chars, front);
                }

                appendString(new BitString(front).chars, versionString);

                appendString(getPresetAt(frameRef, 14).chars, versionString);

                appendString(getPresetAt(frameRef, 15).chars, versionString);

                bs[6] = versionString;

                g.button = getNodeAt(frame, 1);
                g.bitmap = getEffectAt(frame, 2);
                g.currentBitmap = getEffectAt(frame, 3);
                g.posLayer = getNodeAt(frame, 5);
                break;
            }

            case 15: {
                Frame frame = g.node.target;

                g.button = getNodeAt(frame, 1);
                g.sprite = Ui.getSpriteAt(frame, 0);
                Ui.getSpriteAt(frame, 2);
                g.currentBitmap = getEffectAt(frame, 3);
                g.posLayer = getNodeAt(frame, 4);
                break;
            }

            case 20: {
                Frame frame = g.node.target;

                g.button = getNodeAt(frame, 1);
                g.sprite = Ui.getSpriteAt(frame, 0);
                Ui.getSpriteAt(frame, 2);
                g.currentBitmap = getEffectAt(frame, 3);
                g.posLayer = getNodeAt(frame, 4);
                break;
            }

            case 19: {
                Frame frame = g.node.target;

                g.button = getNodeAt(frame, 1);

                g.count = Ui.getSpriteAt(frame, 0);
                g.bitmap = getEffectAt(frame, 3);
                g.sprite = Ui.getSpriteAt(frame, 2);
                g.currentBitmap = getEffectAt(frame, 4);
                g.posLayer = getNodeAt(frame, 5);
                break;
            }

            case 22: {
                // state 0 -> caption from slot 6, state 1 -> caption from slot 5
                Frame frame = g.node.target;

                // Any g.state other than 0 or 1 leaves caption null, and that null is what setText
                // receives.
                g.button = getNodeAt(frame, 1);
                g.count = Ui.getSpriteAt(frame, 2);
                g.flag = Ui.getSpriteAt(frame, 3);
                g.sprite = Ui.getSpriteAt(frame, 4);

                SpriteLayer viewSlot = Ui.getSpriteAt(frame, 0);
                BitString caption = null;
                if (g.state == 0) {
                    caption = getPresetAt(frame, 6);
                } else if (g.state == 1) {
                    caption = getPresetAt(frame, 5);
                }

                GameCore.setText(caption, viewSlot);
                break;
            }

            case 24: {
                Frame frame = g.node.target;

                g.button = getNodeAt(frame, 1);

                Ui.getSpriteAt(frame, 0);
                g.currentBitmap = getEffectAt(frame, 4);
                g.posLayer = getNodeAt(frame, 5);
                break;
            }

            case 26: {
                Frame frame = g.node.target;

                g.button = getNodeAt(frame, 1);
                g.sprite = Ui.getSpriteAt(frame, 0);
                Ui.getSpriteAt(frame, 2);
                g.currentBitmap = getEffectAt(frame, 3);
                g.posLayer = getNodeAt(frame, 4);
                break;
            }

            case 16:
                Ui.prepareScreen(g);
                break;

            case 17:
            case 18:
                break;

            default: {
                Frame frame = g.node.target;

                g.button = getNodeAt(frame, 1);
                g.bitmap = getEffectAt(frame, 2);
                g.currentBitmap = getEffectAt(frame, 3);
                g.posLayer = getNodeAt(frame, 4);
                break;
            }
        }
    }

    /** True when the run was played in a mode other than the live one (stat 15 applies). */
    public static boolean resetState(RunState run) {
        return run.model.phase != 0;
    }

    /** Shows page value of the view; flag restarts the page. */
    public static void setBitmapState(int value, boolean flag, Bitmap view) {
        setCurrentIndex(value, flag, false, false, view);
    }

    /** Repaints the view after its pages or current page changed. */
    public static void refreshBitmap(Bitmap view) {
        invalidate(view);
    }
    /**
    * Static helpers that set up a unit for its data mode and route key codes according to the unit's
    * current screen.
    */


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
                    Frame frame = ud.guide.target;
                    updateUnitState(2, ud);
                    // The second argument to readParam matches the value just passed to
                    // updateUnitState, and the third picks the parameter within that group. Both
                    // must change together.
                    ud.limit = GameCore.readParam(frame, 2, 1, ud.variant);
                    GameCore.restartTrigger(frame, ud.trigger);
                    break;
                }
            case 2:
                ud.limit = GameCore.readParam(ud.guide.target, 2, 1, ud.variant);
                updateUnitState(2, ud);
                break;
            case 3:
                {
                    Frame frame = ud.guide.target;
                    updateUnitState(5, ud);
                    ud.waitTicks = GameCore.readParam(frame, 5, 1, ud.variant);
                    ud.hunger = GameCore.readParam(frame, 5, 2, ud.variant);
                    ud.limit = GameCore.readParam(frame, 5, 3, ud.variant);
                    ud.spawnTicks = GameCore.readParam(frame, 5, 4, ud.variant);
                    GameCore.restartTrigger(frame, ud.trigger);
                    break;
                }
            case 4:
                {
                    Frame frame = ud.guide.target;
                    updateUnitState(6, ud);
                    ud.baseValue = GameCore.readParam(frame, 6, 1, ud.variant);
                    ud.stepValue = GameCore.readParam(frame, 6, 2, ud.variant);
                    ud.spawnTicks = GameCore.readParam(frame, 6, 3, ud.variant);
                    ud.bonusValue = GameCore.readParam(frame, 6, 4, ud.variant);
                    // Only waitTicks goes through atLeastOne. hunger starts equal to the adjusted waitTicks.
                    ud.waitTicks = GameCore.atLeastOne(GameCore.readParam(frame, 6, 5, ud.variant));
                    ud.hunger = ud.waitTicks;
                    ud.portrait = (Button) getAt(90, frame);
                    break;
                }
            case 5:
                {
                    Frame frame = ud.guide.target;
                    updateUnitState(2, ud);
                    ud.limit = GameCore.readParam(frame, 2, 1, ud.variant);
                    ud.portrait = getNodeAt(frame, 30);
                    break;
                }
            case 6:
                {
                    Frame frame = ud.guide.target;
                    updateUnitState(3, ud);
                    ud.spawnTicks = GameCore.readParam(frame, 3, 1, ud.variant);
                    ud.limit = GameCore.readParam(frame, 3, 2, ud.variant);
                    break;
                }
            case 7:
                break;
            case 8:
                {
                    Frame frame = ud.guide.target;
                    updateUnitState(4, ud);
                    ud.limit = GameCore.readParam(frame, 4, 1, ud.variant);
                    ud.spawnTicks = GameCore.readParam(frame, 4, 2, ud.variant);
                    ud.hunger = GameCore.readParam(frame, 4, 3, ud.variant);
                    break;
                }
            case 11:
                {
                    Frame frame = ud.guide.target;
                    updateUnitState(2, ud);
                    ud.hunger = GameCore.readParam(frame, 2, 1, ud.variant);
                    fillSlot(frame, (byte) 9, 30, ud.sessionPool);
                    GameCore.restartTrigger(frame, ud.trigger);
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
        if (GameCore.app.runtime.state.buttonState.mode != 0) {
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
        // A fresh array of nine buttons replaces any earlier one on each call. The layout's read
        // cursor is set to 13, so the buttons are its entries 13 to 21.
        unit.frames = new Button[9];
        Button[] buttons = unit.frames;
        Frame layout = unit.layout;
        layout.cursor = 13;
        for (int i = 0; i < 9; i++) {
            buttons[i] = getNodeAt(layout, -1);
        }
        setButtons(false, unit.frames);
        unit.window = new Entry(unit.frames);
        unit.storage = new ObjectPool(1);
        Frame layoutFrame = unit.layout;
        ObjectPool slots = GameCore.app.runtime.state.pool;
        // Slot 11 of the shared session pool is filled only while empty, so later units reuse the
        // same content.
        if (slots.items[11] == null) {
            fillSlot(layoutFrame, (byte) 11, 7, slots);
        }
        unit.selector = getNodeAt(unit.layout, 18);
        Slot activeCell = unit.data.heldPiece;
        // Without an active cell, the buttons stay hidden and unbound.
        if (activeCell != null) {
            Button[] cellButtons = unit.frames;
            GameCore.showPiece(activeCell, (byte) 5, cellButtons);
            GameCore.scrollToPiece(activeCell, cellButtons);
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
                    setupTaskTrigger(ud.limit, ud.trigger);
                    break;
                case 2:
                    GameCore.prepare(ud);
                    ud.phase = 6;
                    ud.step = 1;
                    break;
                case 3:
                    GameCore.prepare(ud);
                    setupTaskTrigger(ud.spawnTicks, ud.trigger);
                    break;
                case 4:
                    GameCore.prepare(ud);
                    ud.limit = ud.baseValue;
                    break;
                case 8:
                    {
                        GameCore.prepare(ud);
                        int low = ud.spawnTicks;
                        int high = ud.limit;
                        int total = ud.hunger;
                        // Rows span spawnTicks..limit inclusive, and rowOffset maps a row to its
                        // array index. For example, spawnTicks 3 and limit 7 give 5 rows, and row
                        // 5 lands at index 2. limit must be at least spawnTicks, because a
                        // negative rowCount makes the array allocation throw.
                        int rowCount = high - low + 1;
                        ud.rows = rowCount;
                        ud.rowOffset = low;
                        ud.blocked = new boolean[rowCount][10];
                        for (int r = 0; r < rowCount; r++) {
                            for (int c = 0; c < 10; c++) {
                                ud.blocked[r][c] = false;
                            }
                        }
                        int placed = 0;
                        // Each column holds at most one cell and there are 10 columns, so hunger
                        // must not exceed 10 and must not exceed the open cells available. The
                        // loop only ends once hunger cells are placed, and each try draws a fresh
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
                                // blocked. This marks the column as used, so later draws in the
                                // same column are rejected.
                                ud.blocked[row - ud.rowOffset][column] = true;
                                Slot grid = GameCore.createSlot((byte) 10, ud);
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
                        ud.blocked = null;
                        // waitTicks is limit + 3, capped at 38. For example, limit 30 gives 33,
                        // and limit 36 gives 38 instead of 39.
                        int raised = ud.limit + 3;
                        int newLimit = 38;
                        if (raised < 38) {
                            newLimit = raised;
                        }
                        ud.waitTicks = newLimit;
                        ud.flags[3] = true;
                        break;
                    }
                case 11:
                    GameCore.prepare(ud);
                    setupTaskTrigger(ud.hunger, ud.trigger);
                    ud.active = false;
                    break;
                default:
                    GameCore.prepare(ud);
                    break;
            }
        }
        // Units in mode 6, or whose task status is nonzero, keep their current kind.
        if (unit.mode != 6 && checkStatus(unit.data.trigger) == 0) {
            if (GameCore.app.runtime.state.buttonState.mode == 0) {
                setPhase((byte) 3, unit);
            } else {
                setPhase((byte) 7, unit);
            }
        }
        GameCore.finishSetup(unit);
        refreshGroup(unit);
        switch (ud.type) {
            case 0:
                attachUnit(unit, ud);
                ud.skills = (SkillBuffer) getAt(15, ud.guide.target);
                GameCore.bindLayer(ud.layers[7], ud.skills);
                break;
            case 1:
                attachUnit(unit, ud);
                // The starting slot is picked at random from choiceCount choices.
                applySlot(GameCore.random(0, ud.choiceCount), (byte) 0, ud);
                GameCore.bindLayer(ud.layers[7], ud.trigger.first);
                break;
            case 2:
                {
                    attachUnit(unit, ud);
                    Frame frame = ud.guide.target;
                    Widget activeWidget = (Widget) getAt(30, frame);
                    ud.widget = (Widget) getAt(31, frame);
                    ud.activeWidget = activeWidget;
                    // y is read before either move, so both widgets end up on the left widget's
                    // original row, at 56 and 180.
                    short y = ud.widget.posY;
                    setPositionAndRefresh((short) 56, y, ud.widget);
                    setPositionAndRefresh((short) 180, y, ud.activeWidget);
                    GameCore.bindLayer(ud.layers[7], ud.widget);
                    GameCore.bindLayer(ud.layers[7], ud.activeWidget);
                    break;
                }
            case 3:
                attachUnit(unit, ud);
                GameCore.bindLayer(ud.layers[7], ud.trigger.first);
                break;
            case 4:
                attachUnit(unit, ud);
                GameCore.bindLayer(ud.layers[7], ud.portrait);
                updateBar(ud);
                GameCore.startTimer((byte) 12, 1950, 200, ud.pack);
                break;
            case 5:
                attachUnit(unit, ud);
                GameCore.bindLayer(ud.layers[7], ud.portrait);
                break;
            case 11:
                {
                    attachUnit(unit, ud);
                    GameCore.bindLayer(ud.layers[7], ud.trigger.first);
                    GameCore.startTimer((byte) 10, 1173, 200, ud.pack);
                    Frame frame = getFrameAt(819225);
                    GameCore.bindLayer(ud.layers[6], getNodeAt(frame, 39));
                    GameCore.bindLayer(ud.layers[1], getNodeAt(frame, 40));
                    GameCore.bindLayer(ud.layers[1], getNodeAt(frame, 41));
                    // limit is cleared only after the widgets are attached, and the refresh
                    // that follows sees 0.
                    ud.limit = 0;
                    updateBar(ud);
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
    public static boolean handleInput(int code, Unit unit) {
        switch (unit.kind) {
            case 0:
                {
                    if (!GameCore.isReady(unit)) {
                        return true;
                    }
                    // Every code listed below counts as consumed, and only the default clears it.
                    // Unlisted codes go first to the running game, then to GameCore.handleKey.
                    boolean consumed = true;
                    switch (code) {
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
                            checkAction(code, unit.goal);
                            break;
                        case 1:
                            {
                                clearPending(unit);
                                GameCore.setPaused(false, unit);
                                Record record = unit.timer;
                                record.state = 3;
                                record.index = -1;
                                setPhase((byte) 1, unit);
                                unit.running = false;
                                GameCore.applyConfig(GameCore.app.runtime.state.buttonState);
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
                                Menu menu = GameCore.currentMenu();
                                menu.visible = false;
                                GameCore.openMenu((byte) 0, menu);
                                if (unit.goal != null) {
                                    GameCore.closeGame(unit);
                                }
                                GameCore.setPaused(false, unit);
                                setPhase((byte) 1, unit);
                                unit.running = false;
                                GameCore.applyConfig(GameCore.app.runtime.state.buttonState);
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
                        consumed = checkAction(code, unit.goal);
                    }
                    if (!consumed && !GameCore.handleKey(code)) {
                        return false;
                    }
                    return true;
                }
            case 1:
                {
                    boolean handled = handleDefault(code, unit);
                    // For -65 and -66 the -2 handling also runs, and its result replaces the first
                    // one; the changed sound setting is then saved.
                    if (code == -65 || code == -66) {
                        handled = handleDefault(-2, unit);
                        GameCore.saveProgress(GameCore.app.runtime.state);
                    }
                    return handled;
                }
            case 2:
                {
                    boolean handled = handleDefault(code, unit);
                    // Codes -106 through -84 that the default handler ignores are turned into a
                    // value, applied to the session state holder, then reset. A -2 follows, then
                    // the changed language is saved.
                    if (!handled && code <= -84 && code >= -106) {
                        StateHolder stateHolder = GameCore.app.runtime.state.stateHolder;
                        short language = (short) codeToValue(code);
                        applyCode(language, stateHolder);
                        resetCode(language);
                        handled = handleDefault(-2, unit);
                        GameCore.saveProgress(GameCore.app.runtime.state);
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
                        switch (code) {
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
                        switch (code) {
                            case 66:
                                {
                                    unit.choice = GameCore.choiceOf(unit.nextGoal);
                                    unit.selectedId = unit.nextGoal.info.id;
                                    // The choice is read before runCommand and written back after
                                    // it: the new game takes the item chosen on the list when the
                                    // key arrived (its index: the medal it shows).
                                    byte choice = (byte) unit.choice;
                                    consumed = startAction((byte) 1, unit);
                                    unit.nextGoal.index = choice;
                                    unit.step = 2;
                                    break;
                                }
                            case 67:
                                {
                                    unit.choice = GameCore.choiceOf(unit.nextGoal);
                                    unit.selectedId = unit.nextGoal.info.id;
                                    byte choice = (byte) unit.choice;
                                    consumed = startAction((byte) 2, unit);
                                    unit.nextGoal.index = choice;
                                    unit.step = 3;
                                    break;
                                }
                            default:
                                break;
                        }
                    } else if (unit.step == 6) {
                        if (code == 28) {
                            unit.choice = GameCore.choiceOf(unit.nextGoal);
                            int choice = unit.choice;
                            consumed = startAction((byte) 6, unit);
                            unit.nextGoal.value = choice;
                            // The page's state: 1 for a level reached (its row shows its label), else 0.
                            unit.nextGoal.state = (byte) (getSecondVoice().fadeIn[choice] ? 1 : 0);
                            unit.step = 7;
                        }
                    } else if (unit.step == 2 || unit.step == 3) {
                        if (code == 4) {
                            consumed = startAction((byte) 0, unit);
                            unit.step = 1;
                        }
                    } else if (unit.step == 7 && code == 4) {
                        consumed = startAction((byte) 5, unit);
                        unit.step = 6;
                    }
                    // When the step logic did not consume the key, 4 acts as back through
                    // resetCurrent. A -10 with nothing selected is re-dispatched as the code of
                    // the highlighted list entry.
                    if (!consumed) {
                        if (code == 4) {
                            resetCurrent(unit);
                            consumed = true;
                        } else if (code == -10) {
                            if (unit.nextGoal == null) {
                                consumed = handleInput(GameCore.entryAt(unit.list.selection, unit.list).code, unit);
                            } else {
                                consumed = checkAction(code, unit.nextGoal);
                            }
                        }
                    }
                    if (!consumed && !handleDefault(code, unit)) {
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
                    switch (code) {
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
                            GameCore.setSoftkey(0, -10, unit.leftSoftkey);
                            GameCore.setSoftkey(2, -25, unit.rightSoftkey);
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
                                GameRuntime gameRuntime = GameCore.app.runtime;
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
                            GameCore.setSoftkey(0, -10, unit.leftSoftkey);
                            GameCore.setSoftkey(2, -25, unit.rightSoftkey);
                            consumed = startAction((byte) 3, unit);
                            unit.step = 1;
                            break;
                        case 35:
                            {
                                unit.step = 2;
                                ButtonState buttonState = GameCore.app.runtime.state.buttonState;
                                // unit.nextGoal must be a Game here. Its id becomes the chosen
                                // item in both the button state and the settings before the key is
                                // replayed as 12.
                                int value = unit.nextGoal.info.id;
                                buttonState.mode = 0;
                                buttonState.code = 0;
                                buttonState.value = value;
                                GameCore.settings().item = value;
                                consumed = handleInput(12, unit);
                                break;
                            }
                        default:
                            break;
                    }
                    if (!consumed && unit.nextGoal != null) {
                        consumed = checkAction(code, unit.nextGoal);
                    } else if (!consumed && code == -10 && unit.list != null) {
                        // With nothing shown, -10 runs the code of the highlighted entry.
                        consumed = handleInput(GameCore.entryAt(unit.list.selection, unit.list).code, unit);
                    }
                    if (!consumed && !handleDefault(code, unit)) {
                        return false;
                    }
                    return true;
                }
            case 6:
            case 8:
                return handleDefault(code, unit);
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
                        switch (code) {
                            case -10:
                                consumed = handleInput(GameCore.entryAt(unit.list.selection, unit.list).code, unit);
                                break;
                            case 4:
                                // step is 6 while the level restarts and the keys are rebound, and
                                // ends at 0.
                                unit.step = 6;
                                restartLevel(unit.nextGoal);
                                GameCore.setSoftkey(1, -12, unit.rightSoftkey);
                                GameCore.setSoftkey(0, -10, unit.leftSoftkey);
                                consumed = true;
                                unit.step = 0;
                                break;
                            case 31:
                            case 37:
                                {
                                    int selection = unit.list.selection;
                                    ButtonState buttonState = GameCore.app.runtime.state.buttonState;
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
                                    ButtonState buttonState = GameCore.app.runtime.state.buttonState;
                                    buttonState.code = selection;
                                    // Selection 11 always uses item 14. Any other selection takes
                                    // the selected game's id, so a Game must be selected.
                                    if (selection == 11) {
                                        buttonState.value = 14;
                                    } else {
                                        buttonState.value = unit.nextGoal.info.id;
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
                    if (!consumed && !handleDefault(code, unit)) {
                        return false;
                    }
                    return true;
                }
            // Screens 5 and above 8 bypass the unit and go straight to GameCore.handleKey.
            default:
                return GameCore.handleKey(code);
        }
    }

    /** Sets the unit's flow phase (the switch(phase) cases of Unit.update). */
    public static void setPhase(byte phase, Unit unit) {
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
        ud.limit = 0;
        ud.spawnTicks = 0;
        ud.waitTicks = 0;
        ud.hunger = 0;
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
        return game != null && mapKeyCode(code, game);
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
        return handleCommand(code, unit.window == null ? new Entry() : unit.window);
    }

    /** Applies a chosen language code as the primary code of the settings (selectLanguage). */
    public static void applyCode(short code, StateHolder holder) {
        selectLanguage(code, (Link) null);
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

    /** Lays the widget over the whole area, as its child. */
    public static void fillArea(Button area, Widget w) {
        GameCore.setBounds((short) 0, (short) 0, area.width, area.height, w);
        GameCore.bindLayer(area, w);
    }

    /** Makes the loaded game start its step: it becomes the current game of the unit. */
    public static void applyStep(Unit unit) {
        Game game = unit.nextGoal;
        dispose(game);
        GameCore.prepare(game);
        syncLayout(unit.sprite, game);
        GameCore.commit(game);
        // A sub-screen of the menu: the right soft key goes back (4) until 4 closes it; its
        // list rows start on the first.
        if (unit.kind == 4) {
            GameCore.setSoftkey(1, 4, unit.rightSoftkey);
        }
        if (hasCodeRows(game.bitmap)) {
            selectItem(0, true, game.bitmap);
            layoutNodes(game);
        }
        handleOpcode(game);
        applyOpcodeEffects(game);
    }

    /** Resumes a step: the loaded game is shown again as the unit's current game. */
    public static void resumeStep(Unit unit) {
        applyStep(unit);
        unit.nextGoal.makeCurrent();
    }

    public static void clearSelection(Unit unit) {
        unit.state = 0;
        unit.facing = 0;
    }

    /** Clears the unit's key repeat. */
    public static void clearKeyRepeat(Unit unit) {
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
        return data != null && data.ready;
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
        // The data's score is its points' balance.
        if (data.points != null) {
            data.score = data.points.balance;
        }
        if (data.portrait != null) {
            invalidate(data.portrait);
        }
    }

    public static void updateBar(Unit unit) {
        updateBar(unit.data);
    }
    /**
    * Static helpers for reading stored values, dispatching commands and laying out text.
    */

    // Reads one value: 0 = new inline object (type-prefixed when identityCheck is set),
    // 1 = null, anything else = reference to an earlier value.
    public static Object readValue(byte type, boolean identityCheck, boolean flag2, Frame frame) {
        short structIndex = GameCore.readShort(frame);
        Object value;

        if (structIndex == 0) {
            byte resolvedType = type;
            if (identityCheck) {
                // With identityCheck set, the stream carries its own type byte, which replaces the
                // type argument.
                resolvedType = readByte(frame);
            }
            // The slot is reserved before any payload is read. Values nested inside this one
            // (types 37, 51 and 88) therefore take later slots, and back-references follow the
            // order in which objects were opened, not finished.
            int idx = frame.nextInline;
            frame.nextInline = idx + 1;
            Object[] slot = frame.inlineValues;
            Object created;

            switch (resolvedType) {
                case 1: // Boolean
                    created = new Boolean(GameCore.readBoolean(frame));
                    break;

                case 2: // Byte
                    created = new Byte(readByte(frame));
                    break;

                case 3: // Short
                    created = new Short(GameCore.readShort(frame));
                    break;

                case 5: // Integer
                    created = new Integer(GameCore.readInt(frame));
                    break;

                case 20: // short[] of length 3
                {
                    short[] arr3 = new short[3];
                    created = arr3;
                    System.arraycopy(readShorts(3, frame), 0, arr3, 0, 3);
                    break;
                }

                case 33: // ArrayHolder {count * 3 + 4 entries}
                {
                    ArrayHolder arrayHolder = new ArrayHolder();
                    created = arrayHolder;
                    // The entry count is 3 per counted item plus 4, so a count of 2 reads 10
                    // entries.
                    arrayHolder.data = GameCore.readArray(GameCore.readShort(frame) * 3 + 4, frame);
                    break;
                }

                case 35: // inline BitString
                {
                    BitString bitString = new BitString();
                    created = bitString;
                    short len = GameCore.readShort(frame);
                    bitString.chars = null;
                    bitString.chars = readShorts(len, frame);
                    break;
                }

                case 36: // inline Row
                {
                    Row row = new Row(0);
                    created = row;
                    // The reader is chosen by the format the constructor set, not by anything in
                    // the stream.
                    if (row.format != 0) {
                        readRowB(frame, row);
                        break;
                    }
                    readRowA(frame, row);
                    break;
                }

                case 37: // inline TextureRef {indices (type 52), glyph (type 21)}
                {
                    TextureRef tex = new TextureRef();
                    created = tex;
                    tex.pixelIndex = (short[]) readValue((byte) 52, false, false, frame);
                    tex.atlas = (Glyph) readValue((byte) 21, true, false, frame);
                    break;
                }

                case 43: // inline Glyph
                {
                    Glyph glyph = new Glyph(1);
                    created = glyph;
                    if (glyph.kind != 0) {
                        GameCore.readGlyphFile(frame, glyph);
                        break;
                    }
                    GameCore.readGlyph(frame, glyph);
                    break;
                }

                case 51: // inline TextRenderer {data (type 52), header [, tables (type 111)]}
                {
                    TextRenderer textRenderer = new TextRenderer();
                    created = textRenderer;
                    textRenderer.glyphCodes = (short[]) readValue((byte) 52, false, false, frame);
                    // This int is read and dropped, but it must still be consumed to keep later
                    // fields aligned.
                    GameCore.readInt(frame);
                    textRenderer.fontData = GameCore.readArray(17, frame);
                    // The table count and the tables are in the stream only when the first header
                    // entry exceeds 3; otherwise both keep their defaults.
                    if (textRenderer.fontData[0] > 3) {
                        textRenderer.kerningCount = GameCore.readShort(frame);
                        // A count of zero or less leaves tables unallocated, and the loop below
                        // does not run.
                        if (textRenderer.kerningCount > 0) {
                            textRenderer.kerning = new int[textRenderer.kerningCount][];
                        }
                        for (int j = 0; j < textRenderer.kerningCount; j++) {
                            textRenderer.kerning[j] = (int[]) readValue((byte) 111, false, false, frame);
                        }
                    }
                    break;
                }

                case 52: // array with (count << 3) entries
                    // The count is multiplied by 8, so a count of 5 reads 40 entries.
                    created = readShorts(GameCore.readShort(frame) << 3, frame);
                    break;

                case 53: // DataBuffer variant 1
                {
                    DataBuffer buffer = new DataBuffer(1);
                    created = buffer;
                    GameCore.readBuffer(frame, buffer);
                    break;
                }

                case 68:
                {
                    Button button = new Button();
                    created = button;
                    button.read(frame);
                    break;
                }

                case 69: // list row {container, int value: the code the row stands for}
                {
                    AnimationFrame row = new AnimationFrame();
                    created = row;
                    row.read(frame);
                    row.value = GameCore.readInt(frame);
                    break;
                }

                case 70: // text list {container: text, box; then its background widget}
                {
                    ListView list = new ListView();
                    created = list;
                    list.read(frame);
                    list.background = (Widget) readValue((byte) 0, true, false, frame);
                    break;
                }

                case 71: // inline SpriteLayer
                {
                    SpriteLayer spriteLayer = new SpriteLayer();
                    created = spriteLayer;
                    readSpriteLayer(frame, spriteLayer);
                    break;
                }

                case 76: // DataBuffer variant 2
                {
                    DataBuffer buffer = new DataBuffer(2);
                    created = buffer;
                    GameCore.readBuffer(frame, buffer);
                    break;
                }

                case 83: // inline Row (variant)
                {
                    Row row = new Row(2);
                    created = row;
                    if (row.format != 0) {
                        readRowB(frame, row);
                        break;
                    }
                    readRowA(frame, row);
                    break;
                }

                case 85: // inline Anim
                {
                    Anim anim = new Anim(1);
                    created = anim;
                    if (anim.mode != 1) {
                        GameCore.readAnim(frame, anim);
                        break;
                    }
                    readAnimLoop(frame, anim);
                    break;
                }

                case 86: // inline Anim (variant)
                {
                    Anim anim = new Anim(0);
                    created = anim;
                    if (anim.mode != 1) {
                        GameCore.readAnim(frame, anim);
                        break;
                    }
                    readAnimLoop(frame, anim);
                    break;
                }

                case 88: // inline Resampler [, short[] tail]
                {
                    Resampler resampler = new Resampler(0);
                    created = resampler;
                    // Only kinds other than 1 carry a trailing type-89 array.
                    if (resampler.kind != 1) {
                        readResampler(frame, resampler);
                        resampler.params = (short[]) readValue((byte) 89, false, false, frame);
                        break;
                    }
                    readResampler(frame, resampler);
                    break;
                }

                case 89: // array with count entries
                    created = readShorts(GameCore.readShort(frame), frame);
                    break;

                case 90: // DataBuffer variant 0
                {
                    DataBuffer buffer = new DataBuffer(0);
                    created = buffer;
                    GameCore.readBuffer(frame, buffer);
                    break;
                }

                case 91: // inline Glyph (variant)
                {
                    Glyph glyph = new Glyph(0);
                    created = glyph;
                    if (glyph.kind != 0) {
                        GameCore.readGlyphFile(frame, glyph);
                        break;
                    }
                    GameCore.readGlyph(frame, glyph);
                    break;
                }

                case 96: // Bitmap
                {
                    Bitmap bitmap = new Bitmap(1);
                    created = bitmap;
                    bitmap.read(frame);
                    break;
                }

                case 97: // ImageLoader
                {
                    ImageLoader imgLoader = new ImageLoader();
                    created = imgLoader;
                    imgLoader.read(frame);
                    break;
                }

                case 98: // Bitmap (variant)
                {
                    Bitmap bitmap = new Bitmap(0);
                    created = bitmap;
                    bitmap.read(frame);
                    break;
                }

                case 99: // sound clip (Source): format code, byte length, bytes (loadSound)
                {
                    Source source = new Source();
                    created = source;
                    loadSound(frame, source);
                    break;
                }

                case 100: // SkillBuffer (mode 8's widget, its guide's value 15): a container
                {
                    SkillBuffer skills = new SkillBuffer();
                    created = skills;
                    skills.read(frame);
                    break;
                }

                case 111: // kerning row {left << 16 | right, x adjustment}
                    created = new int[] { GameCore.readInt(frame), GameCore.readInt(frame) };
                    break;

                case 113: // inline SystemTextRenderer
                {
                    SystemTextRenderer systemTextRenderer = new SystemTextRenderer();
                    created = systemTextRenderer;
                    systemTextRenderer.fontSpec = readByte(frame);
                    systemTextRenderer.styleBits = readByte(frame);
                    systemTextRenderer.paletteIndex = readByte(frame);
                    systemTextRenderer.spacing = readByte(frame);
                    System.arraycopy(readShorts(3, frame), 0, systemTextRenderer.colors, 0, 3);
                    // The low nibble maps 1, 2 and 3 to FACE_MONOSPACE (32), FACE_PROPORTIONAL
                    // (64) and FACE_SYSTEM (0). Any other nibble is passed unchanged, so 0 also
                    // gives FACE_SYSTEM.
                    int faceBits = systemTextRenderer.fontSpec & 0xF;
                    int face;
                    switch(faceBits)
                    {
                        case 1: // '\001'
                            face = 32;
                            break;

                        case 2: // '\002'
                            face = 64;
                            break;

                        case 3: // '\003'
                            face = 0;
                            break;

                        default:
                            face = faceBits;
                            break;
                    }
                    int style = 0;
                    if(systemTextRenderer.styleBits == 0)
                    {
                        style = 0;
                    } else
                    {
                        // Bits 1, 2 and 4 equal Font.STYLE_BOLD, STYLE_ITALIC and
                        // STYLE_UNDERLINED, so they are copied one to one. Higher bits are
                        // ignored.
                        if((systemTextRenderer.styleBits & 1) != 0)
                            style = 1;
                        if((systemTextRenderer.styleBits & 2) != 0)
                            style |= 2;
                        if((systemTextRenderer.styleBits & 4) != 0)
                            style |= 4;
                    }
                    // Bits 4 and 5 select the size: 16 gives SIZE_SMALL (8), 32 SIZE_MEDIUM (0)
                    // and 48 SIZE_LARGE (16). A value of 0 stays 0 and so also means medium.
                    int size = systemTextRenderer.fontSpec & 0x30;
                    switch(size)
                    {
                        case 16: // '\020'
                            size = 8;
                            break;
                        case 32: // ' '
                            size = 0;
                            break;
                        case 48: // '0'
                            size = 16;
                            break;
                        default:
                            break;
                    }
                    systemTextRenderer.font = Font.getFont(face, style, size);
                    break;
                }

                default:
                    created = null;
                    break;
            }

            // The slot is filled only after the payload has been read. Unknown types still use up
            // their reserved index and store null.
            slot[idx] = created;
            value = created;
        } else if (structIndex == 1) {
            value = null;
        } else {
            // Reference to an earlier value: children's values first, then this frame's own
            short adjustedIndex = (short) (structIndex - 2);
            int childCount = frame.dependencies == null ? 0 : frame.dependencies.length;
            for (int i = 0; i < childCount; i++) {
                Frame child = frame.dependencies[i];
                // Null children are skipped without using up any indices.
                if (child != null) {
                    if (adjustedIndex < child.entryCount) {
                        return child.entries[adjustedIndex];
                    }
                    adjustedIndex -= child.entryCount;
                }
            }
            // An index past all children and past this frame's own count yields null, the same as
            // code 1.
            if (adjustedIndex < frame.inlineCount) {
                value = frame.inlineValues[adjustedIndex];
            } else {
                value = null;
            }
        }
        return value;
    }

    /**
     * Handles a command in three stages: -13 and -14 first, then entry-based commands, then
     * game-wide settings. It returns false only when no stage recognises cmd. -13 and -14 count as
     * handled even when no unit is found.
     */
    public static boolean handleCommand(int cmd, Entry entry) {
        boolean result = true;
        ActionProcessor actions = GameCore.app.runtime.state.actions;

        if (cmd == -13) {
            Unit unit = GameCore.findUnit(actions);
            if (unit != null) {
                switch (unit.kind) {
                    case 0:
                        if (unit.primaryNode != null) {
                            // Each node is updated with the current runtime time before it is
                            // released and cleared.
                            updateBlock(unit.primaryNode, GameCore.now);
                            GameCore.releaseNode(unit.primaryNode);
                            unit.primaryNode = null;
                        }
                        if (unit.secondaryNode != null) {
                            updateBlock(unit.secondaryNode, GameCore.now);
                            GameCore.releaseNode(unit.secondaryNode);
                            unit.secondaryNode = null;
                        }
                        setPhase((byte) 9, unit);
                        break;
                    default:
                        break;
                }
            }
        } else if (cmd == -14) {
            Unit unit = GameCore.findUnit(actions);
            if (unit != null) {
                switch (unit.kind) {
                    case 0:
                    {
                        if (unit.sequencer == null) {
                            break;
                        }
                        // Channel 0 ends the action outright. Any other channel marks the unit
                        // interrupted and forwards the link's command, or -19 when the link id is
                        // -1.
                        if (getChannel(unit.sequencer.track) == 0) {
                            unit.finished = true;
                            // A playing action is stopped through setPlaying instead of switching
                            // the unit to kind 2.
                            if (unit.playing) {
                                GameCore.setPlaying((byte) 1, false, unit.sequencer);
                                break;
                            }
                            setPhase((byte) 2, unit);
                            break;
                        }
                        unit.interrupted = true;
                        boolean hasLink = (unit.link.id != -1);
                        if (!hasLink) {
                            handleInput(-19, unit);
                            break;
                        }
                        handleInput(unit.link.command, unit);
                        break;
                    }
                    default:
                        break;
                }
            }
        } else {
            result = false;
        }

        if (!result) {
            boolean handled = true;

            switch (cmd) {
                case -59:
                {
                    // open the "more games" link via the platform
                    String uriLink = ((MIDlet) GameCore.app).getAppProperty("more_games_url");
                    if (uriLink != null) {
                        System.out.println("URILink.: " + uriLink);
                        // Failures of platformRequest are swallowed, and the command still counts
                        // as handled.
                        try {
                            ((MIDlet) GameCore.app).platformRequest(uriLink);
                        } catch (Exception e) {
                        }
                    }
                    break;
                }

                case -31:
                    GameCore.closeShown(actions);
                    GameCore.processEntry(unitForCode(-29, entry), entry);
                    break;

                case -24:
                {
                    Unit unit = GameCore.findUnit(actions);
                    if (unit != null) {
                        GameCore.applyEntry(unit, entry.code);
                    }
                    break;
                }

                case -23:
                    GameCore.closeShown(actions);
                    break;

                case -17:
                {
                    // The unit for these actions is dereferenced without a null check, so it must
                    // exist.
                    if (GameCore.findUnit(actions).state != 9) {
                        GameCore.processEntry(unitForCode(-18, entry), entry);
                    }
                    break;
                }

                case -16:
                {
                    // A game unit that is up stops first: its blocks leave the shared well and -13
                    // ends its run, else its update keeps the menu from coming back. Its paused
                    // sounds do not go on in the menu.
                    Unit up = GameCore.findUnit(actions);
                    if (up != null && up.kind == 0 && up.phase != 9) {
                        GameCore.dropPausedSounds(GameCore.app.runtime.state.sounds);
                        GameCore.closeMenu(up);
                        releaseResources(up);
                        handleCommand(-13, entry);
                    }
                    GameCore.closeShown(actions);
                    GameCore.processEntry(unitForCode(-18, entry), entry);
                    break;
                }

                case -12:
                    resetInput(entry);
                    break;

                case -2:
                    resetInput(entry);
                    break;

                case -1:
                {
                    // entries to rebind, terminated by 0
                    int[] codes = new int[7];
                    // The 0 at the end stops the loop, so new codes must go before it.
                    codes[0] = -18;
                    codes[1] = -9;
                    codes[2] = -4;
                    codes[3] = -5;
                    codes[4] = -8;
                    codes[5] = -36;
                    codes[6] = 0;
                    for (int i = 0; codes[i] != 0; i++) {
                        Unit unit = unitForCode(codes[i], entry);
                        if (unit != null) {
                            ShapeTable shapes = GameCore.app.runtime.state.shapes;
                            // The lock is entered only for a unit in state 8 while the shape table
                            // is in mode 2, and before that unit is bound.
                            if (unit.state == 8 && shapes.height == 2) {
                                enterLock();
                            }
                            GameCore.bindUnit(unit, actions);
                        }
                    }
                    GameCore.applyEntry(GameCore.findUnit(actions), entry.code);
                    break;
                }

                case 30:
                {
                    // Entry 11 is looked up before the view matrix is rebuilt, and it is processed
                    // only after the -18 unit is rebound. The -18 entry is used without a null
                    // check, so it must exist.
                    Unit unit = unitForCode(11, entry);
                    GameCore.closeShown(actions);
                    Unit next = unitForCode(-18, entry);
                    next.phase = 0;
                    GameCore.bindUnit(next, actions);
                    GameCore.processEntry(unit, entry);
                    break;
                }

                default:
                {
                    // A command with no matching entry unit falls through to the game-wide stage.
                    Unit unit = unitForCode(cmd, entry);
                    if (unit != null) {
                        GameCore.processEntry(unit, entry);
                        break;
                    }
                    handled = false;
                    break;
                }
            }
            result = handled;
        }

        if (!result) {
            GameRuntime game = GameCore.app.runtime;
            ButtonState buttons = game.state.buttonState;
            boolean handled = true;
            switch (cmd) {
                case -66:
                    setEnabled(false, game.state.player);
                    break;
                case -65:
                    setEnabled(true, game.state.player);
                    break;
                case -60:
                case -11:
                    exitApp(game);
                    break;
                case -32:
                    // -32 runs the -31 path recursively. The result of that call is ignored, and
                    // -32 counts as handled.
                    handleCommand(-31, entry);
                    break;
                case -15: // restart: release scene resources, reset the unit, then continue as -16
                {
                    GameState state = game.state;
                    clearAllNodes(state.scene.nodes);
                    clearAllNodes(state.slots);
                    MediaPlayerNode player = GameCore.app.runtime.state.player;
                    player.active = false;
                    GameCore.releaseNode(player);
                    AnimationState animation = state.tally;
                    if (animation.kind != 1) {
                        clearTracks(animation);
                    } else {
                        clearAnimation(animation);
                    }
                    AnimationState altAnimation = state.records;
                    if (altAnimation.kind != 1) {
                        clearTracks(altAnimation);
                    } else {
                        clearAnimation(altAnimation);
                    }
                    Voice[] voices = state.progressTables;
                    // Exactly two voices are released, so the array must hold at least two.
                    for (int i = 0; i < 2; i++) {
                        Voice voice = voices[i];
                        if (voice.kind != 1) {
                            GameCore.stopVoice(voice);
                        } else {
                            resetSampledVoice(voice);
                        }
                    }
                    // The unit is reset only after all resources are released, and then -16 runs
                    // as for a fresh start.
                    resetUnit(GameCore.findUnit(actions));
                    handleCommand(-16, entry);
                    break;
                }
                case 17:
                    handleCommand(-16, entry);
                    break;
                case 60:
                    buttons.pressed = !buttons.pressed;
                    break;
                case 61:
                    buttons.enabled = !buttons.enabled;
                    break;
                case 62:
                    setEnabled(!isSoundEnabled(), game.state.player);
                    if (!isSoundEnabled()) {}
                    break;
                default:
                    handled = false;
                    break;
            }
            result = handled;
        }

        return result;
    }

    // Computes line widths; in wrapped mode also breaks the text into lines fitting maxWidth.
    public static void layoutText(SpriteLayer layer) {
        // Unwrapped text is a single line. Only its width is computed, and lineRanges is left as
        // is.
        if (!layer.wrapped) {
            layer.lineCount = 1;
            BitString text = layer.text;
            int length = layer.textLength;
            if (text != null && layer.font != null) {
                // layer.textLength is shortened in place, so the trimmed spaces stay dropped on later
                // layouts.
                if (!layer.keepSpaces) {
                    // drop trailing spaces
                    for (; length > 0 && text.chars[length - 1] == 32; length--) {}
                    layer.textLength = length;
                }
                short[] widths = new short[1];
                Row row = layer.font;
                int width;
                if (length == 0) {
                    width = 0;
                } else {
                    width = row.painter.measure(row.texture, text, 0, length, true, true);
                }
                widths[0] = (short) width;
                layer.lineWidths = widths;
            } else if (text == null) {
                layer.textLength = 0;
                return;
            }
            return;
        }
        short maxWidth = layer.width;
        Row row = layer.font;
        // Wrapping needs a non-zero maxWidth and a row; otherwise the layer is left unchanged.
        if (maxWidth != 0 && row != null) {
            LineTable lines = new LineTable(192, 192);
            BitString text = layer.text;
            short lineIndex = 1;
            // breakMode 4 means no break point yet, 2 a break between a class-4 and a class-2
            // character, 1 a break after class-8 characters, and 0 a forced break at a class-0x10
            // character. A mode can only be lowered, never raised, until the line closes.
            // breakSkip counts the characters dropped at the break.
            int breakMode = 4;
            short breakPos = -1;
            int lineWidth = 0;
            int breakWidth = 0;
            int afterCr = 0;
            short breakSkip = 0;
            ensureCapacity(lines, 2);
            GameCore.setLineStart(lines, 0, 0);
            short pos = 0;
            // Text must be 0-terminated. The loop reads one character ahead, so chars must hold a
            // 0 after the last character.
            short first = text.chars[0];
            short next = first;
            int nextClass = getCharClass(first);
            // Empty text still produces one empty line spanning 0..0, and lineCount becomes 1.
            if (first == 0) {
                GameCore.setLineEnd(lines, 0, 0);
                GameCore.setLineStart(lines, 1, 1);
                lineIndex = 2;
            }
            while (next != 0) {
                short ch = next;
                int chClass = nextClass;
                short following = text.chars[pos + 1];
                next = following;
                nextClass = getCharClass(following);
                int fits = 1;
                // The extent (third flag true) decides whether the character fits, but the advance
                // (false) is what accumulates. A character ending exactly at maxWidth fits only if
                // the next one has class bit 8.
                int extent = lineWidth + measureChar(ch, lineWidth == 0, true, row);
                if (extent > maxWidth) {
                    fits = 0;
                } else if (extent == maxWidth) {
                    fits = ((nextClass & 8) != 0) ? 1 : 0;
                }
                lineWidth += measureChar(ch, lineWidth == 0, false, row);
                int canBreak = 0;
                // A CR followed by LF does not break by itself. The LF then breaks and skips both,
                // so the pair counts 2.
                if (ch == 13 && following == 10) {
                    afterCr = 1;
                } else {
                    if ((chClass & 0x10) != 0) {
                        short skip = (short) (1 + (afterCr != 0 ? 1 : 0));
                        if (breakMode == 1 && breakPos == pos - skip) {
                            breakSkip += skip;
                        } else {
                            breakSkip = skip;
                        }
                        breakMode = 0;
                        canBreak = 1;
                    } else if (breakMode >= 1 && (chClass & 8) != 0) {
                        // Consecutive break characters extend the same skip, so two class-8
                        // characters in a row give breakSkip 2.
                        if (breakMode == 1 && breakPos == pos - 1) {
                            breakSkip++;
                        } else {
                            breakSkip = 1;
                        }
                        breakMode = 1;
                        canBreak = 1;
                    }
                    if (fits != 0) {
                        if (breakMode >= 2 && (chClass & 4) != 0 && (nextClass & 2) != 0) {
                            breakMode = 2;
                            breakSkip = 0;
                            canBreak = 1;
                        }
                        // At the last character the line closes at the end of the text. breakSkip
                        // is kept only if that character was itself a break point.
                        if (breakMode != 0 && following == 0) {
                            breakMode = 0;
                            if (canBreak == 0) {
                                breakSkip = 0;
                            }
                            canBreak = 1;
                        }
                    } else if (breakMode == 4) {
                        breakPos = (short) (pos - 1);
                        breakWidth = lineWidth - measureChar(ch, lineWidth == 0, false, row);
                    }
                    if (canBreak != 0) {
                        breakPos = pos;
                        breakWidth = lineWidth;
                    }
                    if (breakMode == 0 || fits == 0) {
                        // close the current line at breakPos and start a new one
                        pos = breakPos;
                        short c = text.chars[breakPos];
                        while (pos - breakSkip < breakPos) {
                            breakWidth = breakWidth - measureChar(c, breakWidth == 0, false, row);
                            breakPos--;
                            if (breakPos >= 0) {
                                c = text.chars[breakPos];
                            }
                        }
                        // On a non-empty line the last character's advance is swapped for its
                        // extent, so the stored width matches the fit test.
                        if (breakPos > lineStart(lines, lineIndex - 1)) {
                            int trimmed = breakWidth - measureChar(c, breakWidth == 0, false, row);
                            breakWidth = trimmed + measureChar(c, trimmed == 0, true, row);
                        }
                        ensureCapacity(lines, lineIndex + 1);
                        // Each line holds three ints. Slot 1 is read back as the line end and slot
                        // 2 as its width.
                        lines.data[(lineIndex - 1) * 3 + 2] = breakWidth;
                        GameCore.setLineEnd(lines, lineIndex - 1, breakPos);
                        GameCore.setLineStart(lines, lineIndex, pos + 1);
                        lineIndex++;
                        nextClass = getCharClass(next = text.chars[pos + 1]);
                        breakPos = -1;
                        lineWidth = 0;
                        afterCr = 0;
                        breakMode = 4;
                        breakSkip = 0;
                    }
                }
                pos++;
            }
            // A closing entry is appended that starts at pos and has end -1. It appears in
            // lineRanges but not in widths or lineCount.
            ensureCapacity(lines, lineIndex + 1);
            GameCore.setLineStart(lines, lineIndex, pos);
            GameCore.setLineEnd(lines, lineIndex, -1);
            int last = lineIndex - 1;
            // low 16 bits: line start, high 16 bits: line end
            int[] ranges = new int[last + 1];
            for (int i = 0; i <= last; i++) {
                // Start 12 and end 30 pack to (30 << 16) | 12 = 0x1E000C.
                ranges[i] = (short) lineStart(lines, i) | ranges[i] & ~0xffff;
                ranges[i] = lines.data[i * 3 + 1] << 16 | ranges[i] & 0xffff;
            }
            short[] widths = new short[last];
            for (int i = 0; i < last; i++) {
                widths[i] = (short) lines.data[i * 3 + 2];
            }
            layer.lineRanges = ranges;
            layer.lineWidths = widths;
            layer.layoutWidth = maxWidth;
            layer.lineCount = (short) last;
            // The height is the line count times the line height, minus one gap. For example, 3
            // lines of 14 with a gap of 2 give 40.
            setSizeAndRefresh(maxWidth, (short) (last * layer.font.painter.lineHeight() - layer.font.painter.lineGap()), layer);
        }
    }

    // Line table rows are 3 ints: start, end, width.
    private static int lineStart(LineTable lines, int line) {
        return lines.data[line * 3];
    }

    // Alignment in the low 2 bits of the style byte: 0 left, 1 centre, 2 right.
    public static int alignOffset(byte flags, short width, short lineWidth) {
        switch (flags & 3) {
            case 1:
                return (width - lineWidth) / 2;
            case 2:
                return width - lineWidth;
            default:
                return 0;
        }
    }

    public static byte readByte(Frame frame) {
        return readByte(frame.reader);
    }

    /** The unit a command code opens (see byCode); null for a code without one. */
    public static Unit unitForCode(int code, Entry entry) {
        return byCode(code, null);
    }

    /** Records the time a sound node was stopped at (its play position) before it is released. */
    public static void updateBlock(MediaPlayerNode node, int time) {
        node.playing = false;
        node.position = time;
    }

    /** Channel of a sequencer track: 0 when no track is playing (-1), else track + 1. */
    public static int getChannel(int track) {
        return track < 0 ? 0 : track + 1;
    }

    /**
     * Ends the game: the runtime stops, the loop ends and the MIDlet is destroyed. notifyDestroyed
     * does not call destroyApp, so it is called first and saves as on the platform's exit.
     */
    public static void exitApp(GameRuntime runtime) {
        runtime.running = false;
        GameCore.app.destroyApp(true);
        GameCore.app.notifyDestroyed();
    }

    /** Resets a sampled voice (kind 1): every flag cleared, then the initial unlocks again. */
    public static void resetSampledVoice(Voice voice) {
        for (int i = 0; i < voice.sample.length; i++) {
            voice.sample[i] = 0;
        }
        GameCore.resetGate(voice);
        GameCore.resetKeys(voice);
        clearKeyed(voice);
        clearMuted(voice);
        clearAllVoices(voice);
        initSampledVoice(voice);
    }


    /**
     * Resolves a key press for the game's current mode and reports whether something consumed it.
     * Key -10 sends the loader's input code to the selected unit, and modes without a case go
     * straight to routeAction.
     */
    private static boolean mapKeyCode(int key, Game game) {
        boolean handled = false;
        // The game's mode here is its opcode (the screen it shows).
        switch (game.opcode) {
            case 2:
                switch (key) {
                    case -10:
                        ImageLoader loader = (ImageLoader) game.entry.item;
                        handled = handleInput(loader.inputCode, GameCore.findUnit(GameCore.app.runtime.state.actions));
                        break;
                }
                if (!handled && key == 61 || key == 62 || key == 60) {
                    // isMenuOpen is read before dispatchKey runs, so a menu opened or closed by
                    // the dispatch does not change whether the slot is released.
                    boolean release = key == 62 && !isMenuOpen();
                    handled = dispatchKey(key, GameCore.app.runtime.state.selection);
                    if (release) {
                        GameCore.releaseSlot(game.slot);
                    }
                    layoutNodes(game);
                }
                // Keys the mode did not consume fall back to routeAction. The method returns false
                // only when both paths decline the key.
                if (!handled && !GameCore.routeAction(key, game)) {
                    return false;
                }
                return true;
            case 5:
                switch (key) {
                    case -10:
                        ImageLoader loader = (ImageLoader) game.bitmap.items[GameCore.indexOf(game)];
                        // In this mode pending work for the game's index is flushed before the
                        // loader's input code is handled.
                        flushPending(GameCore.indexOf(game), game);
                        handled = handleInput(loader.inputCode, GameCore.findUnit(GameCore.app.runtime.state.actions));
                        break;
                }
                if (!handled && !GameCore.routeAction(key, game)) {
                    return false;
                }
                return true;
            case 6:
                switch (key) {
                    case -11:
                        handled = dispatchKey(-11, GameCore.app.runtime.state.selection);
                        break;
                }
                if (!handled && !GameCore.routeAction(key, game)) {
                    return false;
                }
                return true;
            case 9:
            case 11:
            case 18:
            case 27:
                switch (key) {
                    case -10:
                        // No entry chosen (Help's list has no loader rows): no input code, the key falls back.
                        if (game.entry == null)
                            break;
                        ImageLoader loader = (ImageLoader) game.entry.item;
                        handled = handleInput(loader.inputCode, GameCore.findUnit(GameCore.app.runtime.state.actions));
                        break;
                }
                if (!handled && !GameCore.routeAction(key, game)) {
                    return false;
                }
                return true;
            case 10:
                switch (key) {
                    case -10:
                        ImageLoader loader = (ImageLoader) game.entry.item;
                        handled = handleInput(loader.inputCode, GameCore.findUnit(GameCore.app.runtime.state.actions));
                        break;
                }
                if (!handled && !GameCore.routeAction(key, game)) {
                    return false;
                }
                return true;
            case 19:
                switch (key) {
                    case -10:
                        ImageLoader loader = (ImageLoader) game.entry.item;
                        handled = handleInput(loader.inputCode, GameCore.findUnit(GameCore.app.runtime.state.actions));
                        break;
                }
                // This mode never falls back to the default action routing
                return handled;
            case 23:
                switch (key) {
                    case -10:
                        ImageLoader loader = (ImageLoader) game.bitmap.items[GameCore.indexOf(game)];
                        handled = handleInput(loader.inputCode, GameCore.findUnit(GameCore.app.runtime.state.actions));
                        break;
                }
                if (!handled && !GameCore.routeAction(key, game)) {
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
                if (source.canFall) {
                    applyFlag(broadcast, source);
                    break;
                }
                break;
            case (byte) 3:
                if (source.canHardDrop) {
                    // Command 3 (hard drop) applies only while the piece may still be dropped (canHardDrop)
                    // and the pieceState is 4 or 5.
                    byte capState = mapTypeCode(source.pieceState);
                    if ((capState == (byte) 4) || (capState == (byte) 5)) {
                        source.hardDropped = true;
                        AnimationState sprite = source.stats;
                        GameCore.fireEvent((byte) 22, sprite);
                        sprite.active = false;
                        if (source.type == (byte) 6) {
                            bindTexture(source.limit, source);
                        }
                        Slot piece = source.fallingPiece;
                        int rowsDropped = 0;
                        if (source.dropTarget != null) {
                            int dropColumn = source.dropTarget.end;
                            int dropRow = source.dropTarget.start;
                            // The rows are counted from piece.start before moveSlot runs, so it
                            // must stay ahead of the move. For example, start 5 and dropRow 18 give
                            // 13 rows, which add 26 to the balance.
                            rowsDropped = dropRow - piece.start;
                            GameCore.moveSlot(dropColumn, dropRow, piece);
                        } else {
                            rowsDropped = GameCore.dropDistance(piece, source);
                        }
                        // Every type except 8 is awarded; type 8 is awarded only when canSlide
                        // allows it.
                        boolean award = source.type != (byte) 8;
                        if (source.type == (byte) 8) {
                            award = canSlide(source);
                        }
                        if (award) {
                            source.points.balance += rowsDropped * 2;
                        }
                        source.timeout = 0;
                        source.movesLeft = 0;
                        GameCore.settleUnit(source);
                        updateBar(source);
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
                // Command 6 (hold) runs only while the piece may still be held (canHold) and the pieceState
                // state is 4 or 5.
                if (source.canHold && ((mapTypeCode(source.pieceState) == (byte) 4) || (mapTypeCode(source.pieceState) == (byte) 5))) {
                    GameCore.settleUnit(source);
                    if (mapIndexCode(source.fallingPiece) == 5) {
                        source.spun = false;
                        source.spinKind = -1;
                    }
                    // With no heldPiece yet, the fallingPiece becomes the heldPiece and dealNextPiece
                    // is called. Otherwise heldPiece and fallingPiece swap places.
                    if (source.heldPiece == null) {
                        source.heldPiece = source.fallingPiece;
                        dealNextPiece(source);
                        updateBar(source.controller);
                    } else {
                        Slot held = source.heldPiece;
                        source.heldPiece = source.fallingPiece;
                        source.fallingPiece = held;
                    }
                    updateStatus(source.fallingPiece);
                    // After the swap the heldPiece always starts at orientation 0 and is set active.
                    source.heldPiece.size = (byte) 0;
                    GameCore.setActive(true, source.heldPiece);
                    source.stats.active = false;
                    if (source.type == (byte) 6) {
                        GameCore.resetCountdown(source);
                    }
                    Unit unit = source.controller;
                    UnitData data = unit.data;
                    Slot focus = data.heldPiece;
                    Button[] frames = unit.frames;
                    GameCore.showPiece(focus, (byte) 5, frames);
                    GameCore.scrollToPiece(focus, frames);
                    GameCore.showPiece(data.fallingPiece, (byte) 2, unit.frames);
                    setSlotRole((byte) 0, source.fallingPiece);
                    setSlotRole((byte) 1, source.heldPiece);
                    source.canHold = false;
                    resetPieceCounters(source);
                    // The event sent depends on the unit's endState: 4 when it is zero, 10
                    // otherwise.
                    if (source.endState == 0) {
                        resetPieceCounters(source);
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
     * Directions 0 and 1 slide the fallingPiece sideways; directions 2 and 3 turn it.
     */
    private static void applyMoveStep(int direction, UnitData source) {
        boolean ok;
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
                // when both the slot check and canShiftSideways agree.
                ok = GameCore.canMove(slide, 0, source.fallingPiece) && canShiftSideways(source);
                if (ok) {
                    source.spun = false;
                    moved = true;
                    adjustCounters(slide, 0, true, source.fallingPiece);
                    source.movesLeft -= 1;
                    // movesLeft is decremented on every move, but rowsToRaise goes up only while
                    // movesLeft stays above zero.
                    if (source.movesLeft > 0) {
                        advanceCounter(source);
                    }
                    if (source.type == (byte) 6) {
                        GameCore.resetCountdown(source);
                    }
                    GameCore.fireEvent((byte) 25, source.stats);
                    GameCore.updateScore(source);
                    break;
                }
                break;
            case 2:
            case 3:
                Slot piece = source.fallingPiece;
                ok = true;
                // Direction 2 normally turns size forward and wraps 3 back to 0. A settled type 8
                // turns backward instead.
                if (direction == 2) {
                    if (source.type != (byte) 8 || !isSettled(source)) {
                        ok = true;
                    } else {
                        ok = false;
                    }
                    if (ok) {
                        int next;
                        if (piece.size >= (byte) 3) {
                            next = 0;
                        } else {
                            next = piece.size + 1;
                        }
                        ok = tryPlaceSlot(next, piece);
                    } else {
                        int prev;
                        if (piece.size <= 0) {
                            prev = 3;
                        } else {
                            prev = piece.size - 1;
                        }
                        ok = tryPlaceSlot(prev, piece);
                    }
                } else {
                    // Direction 3 always turns backward and wraps 0 to 3. This assumes size stays
                    // within 0..3.
                    int prev;
                    if (piece.size <= 0) {
                        prev = 3;
                    } else {
                        prev = piece.size - 1;
                    }
                    ok = tryPlaceSlot(prev, piece);
                }
                // The unit counts as moved only if tryPlaceSlot accepted the new orientation. Nothing
                // below runs on a refused turn.
                moved = ok;
                if (moved) {
                    if (mapIndexCode(source.fallingPiece) == 5) {
                        boolean hide;
                        if (source.type != (byte) 11) {
                            hide = true;
                        } else {
                            hide = false;
                        }
                        if (hide) {
                            // Check the four diagonal cells around the slot
                            int column = piece.end;
                            int row = piece.start;
                            boolean upperRight = true;
                            boolean upperLeft = true;
                            boolean lowerRight = true;
                            boolean lowerLeft = true;
                            // A neighbour cell is probed only while column stays within 0..9 and
                            // row+1 stays at or below 39. Any cell that is not probed keeps its
                            // default of true.
                            if (column > 0) {
                                upperLeft = lineHasFlag(column - 1, row - 1, source.well);
                                if (row < 39) {
                                    lowerLeft = lineHasFlag(column - 1, row + 1, source.well);
                                }
                            }
                            if (column < 9) {
                                upperRight = lineHasFlag(column + 1, row - 1, source.well);
                                if (row < 39) {
                                    lowerRight = lineHasFlag(column + 1, row + 1, source.well);
                                }
                            }
                            boolean stoneFront = false;
                            boolean stoneRight = false;
                            boolean stoneBack = false;
                            boolean stoneLeft = false;
                            // The four corner results are rotated by the slot orientation (size
                            // 0..3), so front, right, back and left are relative to the way the
                            // slot faces.
                            switch (piece.size) {
                                case 0:
                                    stoneFront = upperLeft;
                                    stoneRight = upperRight;
                                    stoneBack = lowerLeft;
                                    stoneLeft = lowerRight;
                                    break;
                                case 1:
                                    stoneFront = upperRight;
                                    stoneRight = lowerRight;
                                    stoneBack = upperLeft;
                                    stoneLeft = lowerLeft;
                                    break;
                                case 2:
                                    stoneFront = lowerRight;
                                    stoneRight = lowerLeft;
                                    stoneBack = upperRight;
                                    stoneLeft = upperLeft;
                                    break;
                                case 3:
                                    stoneFront = lowerLeft;
                                    stoneRight = upperLeft;
                                    stoneBack = lowerRight;
                                    stoneLeft = upperRight;
                                    break;
                            }
                            // Two adjacent blocked sides plus one more give spinKind 1 or 0,
                            // depending on which pair is blocked. Any other pattern gives -1, and
                            // only 1 or 0 hide the unit.
                            if (stoneFront && stoneRight && (stoneBack || stoneLeft)) {
                                source.spinKind = 1;
                            } else {
                                if (stoneBack && stoneLeft && (stoneFront || stoneRight)) {
                                    source.spinKind = 0;
                                } else {
                                    source.spinKind = -1;
                                }
                            }
                            if (source.spinKind == 1 || source.spinKind == 0) {
                                hide = true;
                            } else {
                                hide = false;
                            }
                        }
                        if (hide) {
                            source.spun = true;
                        } else {
                            source.spun = false;
                        }
                    }
                    source.movesLeft -= 1;
                    if (source.movesLeft > 0) {
                        advanceCounter(source);
                    }
                    if (source.type == (byte) 6) {
                        GameCore.resetCountdown(source);
                    }
                    GameCore.fireEvent((byte) 24, source.stats);
                    GameCore.finishMove(source);
                    break;
                }
                break;
        }
        // The stat block is deactivated only after a successful move of either kind.
        if (moved) {
            source.stats.active = false;
        }
    }

    public static void releaseResources(Unit unit) {
        // The shared board is cleared first, whatever type the unit is.
        GameCore.clearBoard(GameCore.app.runtime.state.board);
        UnitData data = unit.data;
        switch (data.type) {
            case (byte) 0:
                if (data.skills != null) {
                    // Each widget is unlinked and its field nulled, so a second release does not
                    // unlink it again.
                    GameCore.bindLayer((Button) null, data.skills);
                    data.skills = null;
                }
                clearUnitRefs(data);
                break;
            case (byte) 1:
                resetTrigger(data.trigger);
                clearUnitRefs(data);
                break;
            case (byte) 2:
                if (data.widget != null) {
                    GameCore.bindLayer((Button) null, data.widget);
                    data.widget = null;
                }
                if (data.activeWidget != null) {
                    GameCore.bindLayer((Button) null, data.activeWidget);
                    data.activeWidget = null;
                }
                clearUnitRefs(data);
                break;
            case (byte) 3:
                resetTrigger(data.trigger);
                clearUnitRefs(data);
                break;
            case (byte) 4:
                if (data.portrait != null) {
                    GameCore.bindLayer((Button) null, data.portrait);
                    data.portrait = null;
                }
                if (data.pack != null) {
                    GameUtil.release((byte) 12, data.pack);
                }
                clearUnitRefs(data);
                break;
            case (byte) 5:
                GameCore.bindLayer((Button) null, data.portrait);
                clearUnitRefs(data);
                break;
            case (byte) 11:
                if (data.pack != null) {
                    GameUtil.release((byte) 10, data.pack);
                }
                // Three nodes of this frame, indexes 39 to 41, are unlinked for type 11.
                Frame frame = getFrameAt(819225);
                for (int i = 0; i < 3; i++) {
                    GameCore.bindLayer((Button) null, getNodeAt(frame, 39 + i));
                }
                if (data.sessionPool.items[9] != null) {
                    GameCore.dropPoolSlot((byte) 9, data.sessionPool);
                }
                resetTrigger(data.trigger);
                clearUnitRefs(data);
                break;
            default:
                clearUnitRefs(data);
                break;
        }
        if (unit.storage != null) {
            ObjectPool pool = unit.storage;
            int i = 0;
            // Every slot up to capacity has its resampler released and its echo dropped.
            while (i < pool.capacity) {
                Resampler slot = pool.slots[i];
                releaseResampler(null, 0, slot);
                slot.sink = null;
                i++;
            }
            for (i = 0; i < pool.count; i++) {
                if (pool.queue[i] != null) {
                    releaseEntry(pool.queue[i], pool);
                }
            }
            // The count is reset only after the counted queue entries are released. The fixed loop
            // of 10 then releases and clears whatever is still in the first ten entries.
            pool.count = 0;
            i = 0;
            while (i < 10) {
                if (pool.queue[i] != null) {
                    releaseEntry(pool.queue[i], pool);
                    pool.queue[i] = null;
                }
                i++;
            }
            // The pool arrays are dropped after the loops above, since those loops still index
            // them.
            pool.slots = null;
            pool.queue = null;
            pool.indices = null;
            GameCore.dropPoolSlot((byte) 11, GameCore.app.runtime.state.pool);
        }
        if (unit.frames != null) {
            Button[] buttons = unit.frames;
            Well well = data.well;
            // Only well lines 20 to 39 are scanned, and inside them only columns 0 to 9 whose
            // bit is set.
            for (int i = 0; i < 20; i++) {
                Line line = well.lines[i + 20];
                if (line.filledColumns != 0 || line.extraFlags != 0) {
                    for (int col = 0; col < 10; col++) {
                        if (hasFlag(col, line)) {
                            GameCore.bindLayer((Button) null, line.cells[col].button);
                        }
                    }
                }
            }
            // The blocks above the well (rows 0 to 19, a run that topped out), the falling and the
            // held piece leave the screen with the well's blocks.
            for (int row = 0; row < 20; row++)
                for (int k = 0; k < 10; k++)
                    if (well.lines[row].cells[k] != null)
                        GameCore.detachTile(well.lines[row].cells[k]);
            GameCore.releaseSlot(data.fallingPiece);
            GameCore.releaseSlot(data.heldPiece);
            // Only the first nine buttons are cleared before the frames reference is dropped.
            for (int i = 0; i < 9; i++) {
                buttons[i] = null;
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
     * Resets the owner's animation, settles the end state, then runs the per-type refresh.
     */
    public static void processCellUpdate(PieceState piece) {
        UnitData source = piece.owner;
        Owner owner = source.points;
        AnimationState sprite = owner.anim;
        applyCounter(owner.clock, sprite);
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
        // A nonzero endState is always raised to 7. A pinned unit with deadlines[0] set gets 6 only
        // when endState was 0. Otherwise endState is left unchanged.
        if (source.endState != 0) {
            state = 7;
        }
        if (state == 0 && source.pinned && source.deadlines[0] != 0) {
            state = 6;
        }
        if (state != 0) {
            source.endState = state;
        }
        switch (source.type) {
            case (byte) 1:
                updateBar(source);
                if (source.trigger.armed) {
                    if (source.trigger.armed) {
                        // Unlike type 11, type 1 also reattaches the well's front and back
                        // widgets and reactivates the unit before resetting its trigger.
                        GameCore.attachTo(source.well.front, source);
                        GameCore.attachTo(source.well.back, source);
                    }
                    GameCore.setActive(true, source);
                    TaskTrigger bag = source.trigger;
                    bag.stepCount = 0;
                    bag.armed = false;
                    bag.done = false;
                    GameCore.setActive(false, bag.target);
                    // stepCount is zeroed before it indexes data, so the track always restarts
                    // from the first entry.
                    setPositionAndRefresh(bag.data[bag.stepCount], (short) 3, bag.first);
                    break;
                }
                break;
            case (byte) 4:
                prepareTurn(source);
                advanceTimers(source);
                // This check runs after the timers advance, so a stuck unit ends with endState 7
                // even if endState was set earlier in this call.
                if (GameCore.isStuck(source)) {
                    source.endState = 7;
                }
                updateBar(source);
                break;
            case (byte) 5:
                source.spawnTicks = 0;
                source.hunger = 0;
                updateBar(source);
                break;
            case (byte) 11:
                updateBar(source);
                if (source.trigger.armed) {
                    TaskTrigger bag = source.trigger;
                    bag.stepCount = 0;
                    bag.armed = false;
                    bag.done = false;
                    GameCore.setActive(false, bag.target);
                    setPositionAndRefresh(bag.data[bag.stepCount], (short) 3, bag.first);
                    break;
                }
                break;
            default:
                updateBar(source);
                break;
        }
        // The closing event depends on the final endState: 3 when it is zero, 10 otherwise.
        if (source.endState == 0) {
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
        short barH = 0;
        if (menu.config != null) {
            Bitmap view = menu.config;
            boolean horizontal = view.horizontal;
            short cur = (short) view.unit.rowOffset;
            if (!horizontal) {
                cur = (short) view.unit.score;
            }
            // Past the frame limit the bar fills the whole room without computing a ratio.
            if (cur > frameLimit(menu.config) - menu.config.height) {
                barH = (short) room;
            } else {
                short[] raw = new short[2];
                computeOffset(raw, GameCore.rawDelta(view), false, view);
                int ratio;
                if (view.horizontal) {
                    short limit = GameCore.maxTicks(view);
                    // Once the tick count reaches the limit the bar is zero, which also keeps the
                    // divisor above zero.
                    if (view.unit.spawnTicks >= limit) {
                        ratio = 0;
                    } else {
                        // This is a 16.16 fixed-point ratio, and the long cast keeps the shift
                        // from overflowing int. For example, raw[1] = -50 with 200 ticks left
                        // gives (50 << 16) / 200 = 16384, a quarter.
                        ratio = (int) ((((long) (-raw[1])) << 16) / ((long) (limit - view.unit.spawnTicks)));
                    }
                } else {
                    short limit = maxScore(view);
                    if (view.unit.progress >= limit) {
                        ratio = 0;
                    } else {
                        ratio = (int) ((((long) (-raw[0])) << 16) / ((long) (limit - view.unit.progress)));
                    }
                }
                // This scales the fixed-point ratio back to pixels. For example, ratio 16384 with
                // room 80 gives (16384 * 80) >> 16 = 20.
                barH = (short) ((ratio * room) >> 16);
            }
        }
        setPositionAndRefresh(menu.left.posX, barH, menu.left);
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
        } else if (code <= 3631) {
            out = 6;
        } else if (code <= 3632) {
            out = 6;
        } else if (code <= 3633) {
            out = 4;
        } else if (code <= 3635) {
            out = 6;
        } else if (code <= 3639) {
            out = 4;
        } else if (code <= 3641) {
            out = 4;
        } else if (code <= 3642) {
            out = 4;
        } else if (code <= 3644) {
            out = 14;
        } else if (code <= 3647) {
            out = 6;
        } else if (code <= 3652) {
            out = 6;
        } else if (code <= 3653) {
            out = 6;
        } else if (code <= 3654) {
            out = 6;
        } else if (code <= 3655) {
            out = 4;
        } else if (code <= 3659) {
            out = 4;
        } else if (code <= 3662) {
            out = 4;
        } else if (code <= 3663) {
            out = 6;
        } else if (code <= 3673) {
            out = 1030;
        } else if (code <= 3675) {
            out = 6;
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
    public static void applyLayoutSix(Well well, int variant, Slot slot) {
        GameCore.prepareLayout(well, variant, slot);
        Tile tile = slot.tiles;
        setTileType((byte) 1, tile);
        tile = tile.next;
        setTileType((byte) 1, tile);
        tile.y = -1;
        tile.x = 0;
        tile = tile.next;
        setTileType((byte) 1, tile);
        tile.y = 1;
        tile.x = 0;
        tile = tile.next;
        setTileType((byte) 1, tile);
        tile.y = 2;
        tile.x = 0;
    }

    // J: the mirror of applyLayoutThree.
    public static void applyLayoutSeven(Well well, int variant, Slot slot) {
        GameCore.prepareLayout(well, variant, slot);
        Tile tile = slot.tiles;
        setTileType((byte) 4, tile);
        tile = tile.next;
        setTileType((byte) 4, tile);
        tile.y = 1;
        tile.x = 0;
        tile = tile.next;
        setTileType((byte) 4, tile);
        tile.y = -1;
        tile.x = 0;
        tile = tile.next;
        setTileType((byte) 4, tile);
        tile.y = 1;
        tile.x = 1;
    }

    // S.
    public static void applyLayoutEight(Well well, int variant, Slot slot) {
        GameCore.prepareLayout(well, variant, slot);
        Tile tile = slot.tiles;
        setTileType((byte) 6, tile);
        tile = tile.next;
        setTileType((byte) 6, tile);
        tile.y = 0;
        tile.x = -1;
        tile = tile.next;
        setTileType((byte) 6, tile);
        tile.y = -1;
        tile.x = 0;
        tile = tile.next;
        setTileType((byte) 6, tile);
        tile.y = -1;
        tile.x = 1;
    }

    // Z (type 7).
    public static void applyLayoutNine(Well well, int variant, Slot slot) {
        GameCore.prepareLayout(well, variant, slot);
        Tile tile = slot.tiles;
        setTileType((byte) 7, tile);
        tile = tile.next;
        setTileType((byte) 7, tile);
        tile.y = 0;
        tile.x = 1;
        tile = tile.next;
        setTileType((byte) 7, tile);
        tile.y = -1;
        tile.x = 0;
        tile = tile.next;
        setTileType((byte) 7, tile);
        tile.y = -1;
        tile.x = -1;
    }

    // Z (types 6 and unlisted).
    public static void applyLayoutDefault(Well well, int variant, Slot slot) {
        GameCore.prepareLayout(well, variant, slot);
        Tile tile = slot.tiles;
        setTileType((byte) 6, tile);
        tile = tile.next;
        setTileType((byte) 6, tile);
        tile.y = 0;
        tile.x = 1;
        tile = tile.next;
        setTileType((byte) 6, tile);
        tile.y = -1;
        tile.x = 0;
        tile = tile.next;
        setTileType((byte) 6, tile);
        tile.y = -1;
        tile.x = -1;
    }

    /** Releases pool slot id (its state becomes -1). */
    public static void release(byte id, ObjectPool pool) {
        GameCore.setState(id, (byte) -1, pool);
    }

    /** Stops the data's progress trigger, unhooks it from the runtime ticks and takes its marker off the screen. */
    public static void resetTrigger(TaskTrigger trigger) {
        GameCore.bindLayer((Button) null, trigger.first);
        trigger.armed = false;
        trigger.done = false;
        trigger.stepCount = 0;
        GameUtil.detach(trigger, GameCore.app.runtime.input);
    }

    /** Clears the data's per-piece counters once a piece is swapped in. */
    public static void resetPieceCounters(UnitData data) {
        data.timeout = 0;
        data.movesLeft = 0;
    }

    /** Tags the slot with its role (0 fallingPiece = falling piece, 1 heldPiece = held piece). */
    public static void setSlotRole(byte role, Slot slot) {
        slot.mode = role;
    }

    /**
     * Brings the bag's next piece into the fallingPiece at the top centre of the well; the bag's
     * following kind (pieces.kinds[pieces.index]) is the preview.
     */
    public static void dealNextPiece(UnitData data) {
        Slot next = GameCore.createSlot((byte) nextPiece(data.pieces).blocks.head.kind, data);
        GameCore.moveSlot(4, 19, next);
        next.active = true;
        data.fallingPiece = next;
        GameCore.showPiece(next, (byte) 2, data.tiles);
        // The preview: the bag's next kind, an own slot of the well with no role (mode -1), in frame 3.
        removeSlot(getSlot(data.well.ownSlots), data.well.ownSlots);
        Slot shown = GameCore.createSlot(data.pieces.kinds[data.pieces.index], data);
        setSlotRole((byte) -1, shown);
        data.well.ownSlots.item = shown;
        GameCore.showPiece(shown, (byte) 3, data.tiles);
        GameCore.scrollToPiece(shown, data.tiles);
        // A new piece may be dropped down (canHardDrop) and held once (canHold); it is not yet dropped.
        data.canHardDrop = true;
        data.canHold = true;
        data.hardDropped = false;
    }

    /**
     * The piece in play has landed: its tiles go into their rows of the well (markLine), full
     * rows clear and the rows above move down (copyState, shiftRows), each counted as stat 2 of the
     * run's block; the next piece is dealt, and a run whose data's endState is then set ends (phase 8).
     */
    public static void settleSlot(UnitData data) {
        Slot slot = data.fallingPiece;
        Well well = data.well;
        GameCore.settleUnit(data);
        for (Tile t = slot.tiles; t != null; t = t.next) {
            int row = slot.start + t.y;
            t.x = slot.end + t.x;
            t.y = row;
            // The tile leaves its piece: it stays drawn at its cell of the well.
            t.slot = null;
            if (row >= 0) {
                markLine(row, slot.kind, t, well);
            }
        }
        for (int row = 39; row >= well.first; row--) {
            if (well.lines[row].filledColumns == 1023) {
                for (int k = 0; k < 10; k++)
                    if (well.lines[row].cells[k] != null)
                        GameCore.detachTile(well.lines[row].cells[k]);
                for (int i = row; i > well.first; i--) {
                    copyState(well.lines[i - 1], well.lines[i]);
                }
                GameCore.clearLine(data, (byte) 0, well.lines[well.first]);
                well.first++;
                GameCore.shiftRows(well.first, 39, well);
                GameCore.fireEvent((byte) 2, data.stats);
                row++;
            }
        }
        processCellUpdate(data.pieceState);
        data.fallingPiece = null;
        dealNextPiece(data);
        clampState(data);
        if (data.endState != 0) {
            // The run ends once its data's endState is set: 3 when the new piece has no room
            // (clampState), 6 or 7 from processCellUpdate (a stuck data). Its points go into its
            // block as stat 0 and its stats are recorded (stat 19 its time), so that its result
            // screen (opcode 25), which phase 8 shows once it has loaded, reads them.
            Unit unit = data.controller;
            GameCore.closeGame(unit);
            GameCore.writeStat((byte) 0, data.score, data.stats);
            GameCore.markProgress(GameCore.app.runtime.state.stats);
            unit.goal = new Game(unit, unit.leftSoftkey, unit.rightSoftkey, 25);
            assignText(unit.goal);
            setPhase((byte) 8, unit);
        }
    }

    /** A piece may move sideways unless the data is frozen in place. */
    public static boolean canShiftSideways(UnitData data) {
        return !data.pinned;
    }

    /** Type 8: the piece may still slide while it can drop. */
    public static boolean canSlide(UnitData data) {
        return data.fallingPiece != null && GameCore.canMove(0, 1, data.fallingPiece);
    }

    /** Type 8: settled once the piece rests on the stack. */
    public static boolean isSettled(UnitData data) {
        return !canSlide(data);
    }

    /** One counted move: one more row to raise. */
    public static void advanceCounter(UnitData data) {
        data.rowsToRaise++;
    }

    /** Picks texture index for the data's portrait. */
    public static void bindTexture(int index, UnitData data) {
        data.textureIndex = (byte) index;
    }

    /** Type 4: a new turn reloads the countdown. */
    public static void prepareTurn(UnitData data) {
        data.hunger = data.waitTicks;
    }

    /** Type 4: one turn of the timers raises limit toward the cap of 39. */
    public static void advanceTimers(UnitData data) {
        if (data.limit < 39) {
            data.limit++;
        }
    }

    /** Resets the animation to the clock value. */
    public static void applyCounter(int clock, AnimationState anim) {
        anim.ticks = clock;
        anim.frame = 0;
    }

    /** Soft drop: the fallingPiece falls one row when it can. */
    public static void applyFlag(boolean broadcast, UnitData data) {
        Slot slot = data.fallingPiece;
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

    /** Sets the block type a tile draws with: its block shows that kind's texture. */
    public static void setTileType(byte type, Tile tile) {
        tile.type = type;
        TextureRef art = GameCore.textureFor(type, tile.object.mode);
        if (art != null)
            setTarget(type, art, tile.object);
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

    /** Lays the game's nodes out again after a change: option rows (codes 60-62) mark their state (child 1). */
    public static void layoutNodes(Game game) {
        Bitmap rows = game.bitmap;
        for (int i = 0; rows != null && i < rows.count; i++) {
            if (rows.items[i] instanceof AnimationFrame) {
                AnimationFrame row = (AnimationFrame) rows.items[i];
                Widget mark = GameCore.childOf(1, row);
                if (mark != null && row.value >= 60 && row.value <= 62) {
                    GameCore.setVisible(GameCore.isOptionOn(row.value), mark);
                }
            }
        }
        invalidate(game);
    }

    /** Shows page index of the game's view before its item is handled. */
    public static void flushPending(int index, Game game) {
        setBitmapState(index, false, game.bitmap);
    }

    /** Extent of the view's content (its content widget's height, else its own). */
    public static short frameLimit(Bitmap view) {
        return view.content != null ? view.content.height : view.height;
    }

    /** Score limit of the view's unit (its mode maximum). */
    public static short maxScore(Bitmap view) {
        return (short) view.unit.limit;
    }


    // ── MediaPlayerNode prefetch / start ─────────────

    public static void updatePlayer(MediaPlayerNode track) {
        MediaPlayerNode node = track.parent;
        // Slot handling runs only while the state is 200 and the node has a player or still needs
        // loading.
        if (GameCore.getState(node) == 200 && (node.player != null || createPlayer(node))) {
            MediaPlayerNode current = GameCore.soundRootNode();
            boolean useFreeSlot = true;
            boolean done = false;
            while (!done) {
                enterLock();
                prefetch: {
                    try {
                        if (node.player.getState() != 300) {
                            MediaPlayerNode top = current.next;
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
                                        } else if (type.equals("audio/amr") && matches == 1) {
                                            // audio/amr holds one slot. Eviction is then
                                            // restricted to same-type slots.
                                            typeFull = true;
                                        }

                                        if (slots[i] != null && slots[i].name == type && top.placedAt[i] < oldestSameType) {
                                            oldestSameType = top.placedAt[i];
                                            sameTypeVictim = i;
                                        }
                                        if (top.placedAt[i] < oldest && !typeFull && slots[i] != null) {
                                            oldest = top.placedAt[i];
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
                                            if (GameCore.soundRootNode().sounds[j].parent == evicted) {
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
                                MediaPlayerNode owner = current.next;
                                enterLock();
                                owner.children[slot] = node;
                                // placedAt stores a running placement counter, so the smallest
                                // value marks the slot filled longest ago. With placedAt 5, 9, 3,
                                // slot 2 is the victim.
                                owner.placedAt[slot] = owner.count++;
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
            if (GameCore.getState(node) == 300 && !track.looping && !hasActiveLink(GameCore.soundRootNode())) {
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
    private static void moveEntity(short x, short y, byte pointer, Entity e) {
        // Moves are ignored while the owner is inactive, and only pointer 0 drives the swipe.
        if (!GameCore.isActive(e.owner)) return;
        if (pointer == 0) {
            short cx = GameCore.pointArray(GameCore.makePoint(x,y))[0];
            short cy = GameCore.pointArray(GameCore.makePoint(x,y))[1];
            short prevX = e.lastPoint[0];
            short prevY = e.lastPoint[1];
            short dx = (short)(cx - prevX);
            short dy = (short)(cy - prevY);
            if (dx == 0 && dy == 0) return;

            // width and height accumulate the drag since the last classification. bounds keeps the
            // previous point, so the next move adds only the new delta.
            e.dragX += dx;
            e.dragY += dy;
            e.lastPoint[0] = x;
            e.lastPoint[1] = y;

            if (pointer != 0) return;

            // Switch mode based on dominant axis
            short aw = (short)(e.dragX < 0 ? -e.dragX : e.dragX);
            short ah = (short)(e.dragY < 0 ? -e.dragY : e.dragY);
            // A tie between the axes goes to horizontal.
            if (aw >= ah) {
                if (e.dragX != 0) {
                    // Horizontal drag → swipeX
                    short absW = e.dragX;
                    if (absW < 0) absW = (short)-absW;
                    short s = 0;
                    // Example: an accumulated width of -40 gives swipeX -2 and state 4. Below 12
                    // the speed is 0, the state returns to 0 and accumulation continues.
                    if      (absW >= 48) s = 3;
                    else if (absW >= 36) s = 2;
                    else if (absW >= 12) s = 1;
                    if (e.dragX < 0) s = (short)-s;
                    e.swipeX = s;
                    if (e.swipeX > 0) { e.gesture = 2; e.state = 2; e.dragX = 0; e.dragY = 0; }
                    else if (e.swipeX < 0) { e.gesture = 2; e.state = 4; e.dragX = 0; e.dragY = 0; }
                    else { e.state = 0; }
                }
            } else {
                if (e.dragY != 0) {
                    // Vertical drag → swipeY
                    short absH = e.dragY;
                    if (absH < 0) absH = (short)-absH;
                    short s = 0;
                    // Any vertical drag of 10 or more sets swipeY to plus or minus 4; there is no
                    // finer step.
                    if (absH >= 10) s = 4;
                    if (e.dragY < 0) s = (short)-s;
                    e.swipeY = s;
                    if (e.swipeY > 0) { e.gesture = 2; e.state = 3; e.dragX = 0; e.dragY = 0; }
                    else if (e.swipeY < 0) { e.gesture = 2; e.state = 1; e.dragX = 0; e.dragY = 0; }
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
        if (unit.trigger.armed) {
            TaskTrigger trigger = unit.trigger;
            trigger.stepCount = 0; trigger.armed = false; trigger.done = false;
            GameCore.setVisible(false, trigger.target);
            // stepCount was just set to 0, so this applies the first step.
            setPositionAndRefresh(trigger.data[trigger.stepCount], (short)3, trigger.first);
            // limit sets how many lines rise from the bottom, one per call.
            unit.rowsToRaise = unit.limit;
        }

        if (unit.rowsToRaise > 0) {
            short minHoles = (short) unit.waitTicks;
            short maxHoles = (short) unit.hunger;
            Well well = unit.well;
            boolean blocked = false;
            // A filled top line (line 0) blocks the rise. The unit then leaves with rowsToRaise 0
            // and phase 2.
            if (well.lines[0].filledColumns != 0) {
                blocked = true;
            } else {
                // Move lines first - 1 to 38 up one line: each takes a copy of the line below it.
                int i = well.first - 1;
                // lines must hold at least 40 entries. If first - 1 is already 39 or more, nothing
                // is copied.
                while (i < 39) {
                    copyState(well.lines[i+1], well.lines[i]);
                    i++;
                }
            }

            if (!blocked) {
                // The new bottom line: one bit per column, a set bit is a block.
                int blockMask = 1023;
                // The holes: GameCore.random(waitTicks, hunger) distinct bits are cleared, which
                // must not exceed 10.
                int holes = GameCore.random(minHoles, maxHoles);
                int cycle = 0;
                while (cycle < holes) {
                    int bit;
                    // Probing steps down three bits modulo ten (9, 6, 3, 0, 7, 4, 1, 8, 5, 2),
                    // because a bit below 8 is lifted ten places before the shift. Every bit is
                    // reached, so a set bit is always found while any remain. More than ten draws
                    // would never end.
                    for (bit = 1 << GameCore.random(0, 9); (blockMask & bit) == 0; bit >>= 3) {
                        if (bit < 8) {
                            bit <<= 10;
                        }
                    }
                    blockMask &= ~bit;
                    cycle++;
                }

                // Put a block (kind 8) into line 39 at each column whose bit is set.
                Line bottom = unit.well.lines[39];
                // Bits 10 and above are never set in blockMask, so the short cast loses nothing.
                short mask = (short) blockMask;
                GameCore.clearLine(unit, (byte)0xff, bottom);
                int k = 0;
                while (k < 10) {
                    if ((mask & (1 << k)) != 0) {
                        Slot block = GameCore.createSlot((byte)8, unit);
                        GameCore.moveSlot(k, 40, block);
                        GameCore.putTileAt(k, GameCore.firstTile(block.tiles), bottom);
                        GameCore.settleFirstTile(block, (byte)3, unit.tiles);
                    }
                    k++;
                }

                // Each pass raises one line: rowsToRaise drops by one and the stack's top (first)
                // moves up a line. Reaching zero pauses the unit.
                unit.rowsToRaise--;
                well.first--;
                GameCore.shiftRows(0, 39, well);
            }

            if (blocked) {
                unit.rowsToRaise = 0;
                unit.phase = 2;
                return;
            }
            if (unit.rowsToRaise == 0) {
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

        UnitData data = null;
        int[] attributes = new int[3];
        ButtonState st = GameCore.app.runtime.state.buttonState;
        int code = st.code;
        attributes[2] = st.value;
        byte teamOffset = 0;
        switch (GameCore.app.runtime.state.buttonState.mode) {
            case 0: teamOffset = 0;  break;
            // Only mode 1 shifts the team by 40. attributes[0] stays 0.
            case 1: teamOffset = 40; break;
            case 2: teamOffset = 0;  break;
        }
        attributes[1] = teamOffset;

        // A code outside 0 to 11 leaves data null. btn.target and unit.data then become null, and
        // ActionState is built from null.
        switch (code) {
            case 0:  data = new UnitData(attributes, 9);  break;
            case 1:  data = new UnitData(attributes, 5);  break;
            case 2:  data = new UnitData(attributes, 10); break;
            case 3:  data = new UnitData(attributes, 3);  break;
            case 4:  data = new UnitData(attributes, 8);  break;
            case 5:  data = new UnitData(attributes, 4);  break;
            case 6:  data = new UnitData(attributes, 2);  break;
            case 7:  data = new UnitData(attributes, 11); break;
            case 8:  data = new UnitData(attributes, 0);  break;
            case 9:  data = new UnitData(attributes, 1);  break;
            case 10: data = new UnitData(attributes, 6);  break;
            case 11: data = new UnitData(attributes, 12); break;
        }
        btn.target = data;
        unit.data = btn.target;
        // The data's guide is its unit's resource: the pack of the data's variant (its mode's values).
        unit.resource = GameCore.obtainTimer(data.variant);
        data.guide = unit.resource;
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
                closeGame(target.goal);
                target.nextGoal = null;
            }
            Link source = target.leftSoftkey;
            Link destination = target.rightSoftkey;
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
                closeGame(target.goal);
                target.nextGoal = null;
            }
            Link source = target.leftSoftkey;
            Link destination = target.rightSoftkey;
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
    private static boolean canTransition(int target, Record record) {
        boolean ok = false;
        switch (target) {
            case 1: ok = true; break;
            case 2: ok = true; break;
            case 3: ok = true; break;
            case 4:
                ok = !hasCooldown(record);
                break;
            case 5: {
                Voice voice = GameCore.progressTable();
                boolean needsUpdate = false;
                // A new pending kind clears only the first set counter and refuses this call. The
                // next call with the same kind passes.
                if (GameCore.isHeld(voice) && pendingKind(voice) != record.lastKind) {
                    record.lastKind = pendingKind(voice);
                    int k = 0;
                    while (k < 6) {
                        if (voice.gateOn[k]) {
                            voice.gateOn[k] = false;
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
                Voice voice = GameCore.progressTable();
                boolean needsUpdate = false;
                // Works like case 5, but for groups and the holding flags.
                if (hasPendingGroup(voice) && pendingGroup(voice) != record.lastGroup) {
                    record.lastGroup = pendingGroup(voice);
                    int k = 0;
                    while (k < 6) {
                        if (voice.holding[k]) {
                            voice.holding[k] = false;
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
            case 8: ok = !isBlockedBy(record) && !GameCore.isLocked(record) && !hasCooldown(record); break;
            case 9: ok = !GameCore.isLocked(record) && !hasCooldown(record); break;
            case 10:
                ok = !(GameCore.getState(GameCore.soundRootNode()) == 100 && !GameCore.progressTable().enabled)
                   && !isBlockedBy(record) && !GameCore.isLocked(record) && !hasCooldown(record);
                break;
        }
        // lastState records only accepted transitions.
        if (ok && record.lastState != target) {
            record.lastState = target;
        }
        return ok;
    }

    // ── Text Renderer: number/duration writer ────────

    public static void writeFormatted(BitString out, int value, byte flags) {
        switch (flags) {
            case 0x01: {
                writeValue(out, value);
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

                if (hours < 10) appendString(new BitString(0).chars, out);
                appendString(new BitString(hours).chars, out);
                appendString(GameCore.encodeText(":").chars, out);
                if (minutes < 10) appendString(new BitString(0).chars, out);
                appendString(new BitString(minutes).chars, out);
                appendString(GameCore.encodeText(":").chars, out);
                if (seconds < 10) appendString(new BitString(0).chars, out);
                appendString(new BitString(seconds).chars, out);
                return;
            }
            case 0x03: {
                GameCore.writeNumber(out, value, false, false);
                return;
            }
            case 0x04: {
                GameCore.writeNumber(out, value, false, true);
                // Only locale id 15 puts a space between the number and the preset.
                if (getLanguage() == 15) {
                    appendString(GameCore.encodeText(" ").chars, out);
                }
                appendString(createPreset((byte)1).chars, out);
                return;
            }
            case 0x05: {
                appendString(new BitString(value).chars, out);
                appendString(createPreset((byte)1).chars, out);
                return;
            }
            case 0x06: {
                GameCore.writeNumber(out, value, false, true);
                appendString(createPreset((byte)1).chars, out);
                return;
            }
            case 0x07: {
                GameCore.writeNumber(out, value, true, true);
                return;
            }
            case 0x08: {
                GameCore.writeNumber(out, value, true, true);
                appendString(GameCore.encodeText(" ").chars, out);
                appendString(createPreset((byte)2).chars, out);
                return;
            }
            default: {
                appendString(new BitString(value).chars, out);
                return;
            }
        }
    }

    // ── Entity event dispatcher ────────────────────────────

    public static void dispatchEvent(Cell entity, int evCode, int evData, PlayfieldLayer layer) {
        // evData packs x (14 bits), y (14 bits) and the pointer index (4 bits).
        short x = (short)((evData >> 18) & 0x3FFF);
        // Example: evData = (100 << 18) | (50 << 4) | 1 gives x 100, y 50 and pointer 1. pointer ranges
        // from 0 to 15.
        short y = (short)((evData >>  4) & 0x3FFF);
        byte  pointer = (byte) ((evData >>  0) & 0xF);
        switch (evCode) {
            case -116:
                if (!GameCore.isActive(((Entity)entity).owner)) return;
                if (pointer == 0) {
                    ((Entity)entity).gesture = 1;
                    ((Entity)entity).index = (int)System.currentTimeMillis();
                    ((Entity)entity).lastPoint[0] = x;
                    ((Entity)entity).lastPoint[1] = y;
                    ((Entity)entity).coords[0] = x;
                    ((Entity)entity).coords[1] = y;
                    ((Entity)entity).dragX = 0;
                    ((Entity)entity).dragY = 0;
                    ((Entity)entity).swipeX = 0;
                    ((Entity)entity).swipeY = 0;
                }
                break;
            case -115:
                moveEntity(x, y, pointer, (Entity)entity);
                layer.cellGrid[pointer][0] = x;
                layer.cellGrid[pointer][1] = y;
                layer.rowFlags[pointer] = true;
                break;
            case -117:
                if (GameCore.isActive(((Entity)entity).owner) && pointer == 0) {
                    if (((Entity)entity).state != 0) {
                        // Subtracting truncated int timestamps stays correct across int
                        // wraparound. A release within 250 ms of the last swipe classification
                        // counts as a flick.
                        if ((int)System.currentTimeMillis() - ((Entity)entity).index < 250) {
                            ((Entity)entity).gesture = 3;
                            switch (((Entity)entity).state) {
                                // States 2 and 4, the horizontal swipes, take no action on
                                // release.
                                case 1: ((Entity)entity).pause();  break;
                                case 3: ((Entity)entity).resume(); break;
                                default: break;
                            }
                        }
                    } else if (((Entity)entity).gesture == 1) {
                        ((Entity)entity).moveBy(x, y);
                    }
                    ((Entity)entity).state = 0;
                    ((Entity)entity).gesture = 0;
                }
                // The pointer's cell is cleared even when the entity is inactive or the pointer is
                // not pointer 0.
                layer.cellGrid[pointer][0] = 0;
                layer.cellGrid[pointer][1] = 0;
                layer.rowFlags[pointer] = false;
                break;
        }
    }

    // ── assignText: text builder (and the game's layout pack) ────────────────────────

    public static void assignText(Game game) {
        switch (game.opcode) {
            case 0:  GameCore.resetTitle(game); game.label = GameCore.text(0x0005800B); game.node = GameCore.obtainTimer(0x0005800B); return;
            case 1:  GameCore.resetTitle(game); game.label = GameCore.text(0x00198033); game.node = GameCore.obtainTimer(0x00198033); return;
            case 2:  GameCore.resetTitle(game); game.label = GameCore.text(0x0015002A); game.node = GameCore.obtainTimer(0x0015002A); return;
            case 3:  GameCore.resetTitle(game); game.label = GameCore.text(0x001B0036); game.node = GameCore.obtainTimer(0x001B0036); return;
            case 4:  GameCore.resetTitle(game); game.label = GameCore.text(0x00038007); game.node = GameCore.obtainTimer(0x00038007); return;
            case 5:  GameCore.resetTitle(game); game.label = GameCore.text(0x001B8037); game.node = GameCore.obtainTimer(0x001B8037); return;
            case 6:  GameCore.resetTitle(game); game.label = GameCore.text(0x00008001); game.node = GameCore.obtainTimer(0x00008001); return;
            case 7:  GameCore.resetTitle(game); game.label = GameCore.text(0x0005000A); game.node = GameCore.obtainTimer(0x0005000A); return;
            case 8:  GameCore.resetTitle(game); game.label = GameCore.text(0x00180030); game.node = GameCore.obtainTimer(0x00180030); return;
            case 9:  GameCore.resetTitle(game); game.label = GameCore.text(0x00020004); game.node = GameCore.obtainTimer(0x00020004); return;
            case 10: GameCore.resetTitle(game); game.label = GameCore.text(0x0015802B); game.node = GameCore.obtainTimer(0x0015802B); return;
            case 11: GameCore.resetTitle(game); game.label = GameCore.text(0x00010002); game.node = GameCore.obtainTimer(0x00010002); return;
            case 12: GameCore.resetTitle(game); game.label = GameCore.text(0x001A8035); game.node = GameCore.obtainTimer(0x001A8035); return;
            case 13: GameCore.resetTitle(game); game.label = GameCore.text(0x0006000C); game.node = GameCore.obtainTimer(0x0006000C); return;
            case 14: GameCore.resetTitle(game); game.label = GameCore.text(0x00148029); game.node = GameCore.obtainTimer(0x00148029); return;
            case 15: GameCore.resetTitle(game); game.label = GameCore.text(0x0007000E); game.node = GameCore.obtainTimer(0x0007000E); return;
            // Variants 16 to 18 reset the title and load no pack.
            case 16: GameCore.resetTitle(game); return;
            case 17: GameCore.resetTitle(game); return;
            case 18: GameCore.resetTitle(game); return;
            case 19: GameCore.resetTitle(game); game.label = GameCore.text(0x00190032); game.node = GameCore.obtainTimer(0x00190032); return;
            case 20: GameCore.resetTitle(game); game.label = GameCore.text(0x00040008); game.node = GameCore.obtainTimer(0x00040008); return;
            case 21: GameCore.resetTitle(game); game.label = GameCore.text(0x00188031); game.node = GameCore.obtainTimer(0x00188031); return;
            case 22: GameCore.resetTitle(game); game.label = GameCore.text(0x00048009); game.node = GameCore.obtainTimer(0x00048009); return;
            case 23: GameCore.resetTitle(game); game.label = GameCore.text(0x001A0034); game.node = GameCore.obtainTimer(0x001A0034); return;
            case 24: GameCore.resetTitle(game); game.label = GameCore.text(0x00028005); game.node = GameCore.obtainTimer(0x00028005); return;
            case 25: GameCore.resetTitle(game); game.label = GameCore.text(0x0006800D); game.node = GameCore.obtainTimer(0x0006800D); return;
            case 26: GameCore.resetTitle(game); game.label = GameCore.text(0x00030006); game.node = GameCore.obtainTimer(0x00030006); return;
            // Any other variant, including negative ones, gets the default label.
            default: GameCore.resetTitle(game); game.label = GameCore.text(0x00018003); game.node = GameCore.obtainTimer(0x00018003); return;
        }
    }


    public static void deserialize(Frame frame)
    {
        Frame pack = frame.parent;
        Core.openPack(pack);
        ByteReader reader = pack.reader;

        // State 1 means not yet started. The pack's source is attached, and the object moves to 2
        // when already cached or to 3 when it must be read.
        if(frame.state==1) {
            Core.attachSource(pack.dependencies[frame.sourceIndex], reader);
        }
        frame.reader = reader;
        if(frame.state==1) {
            frame.state = (byte)(Core.isCached(frame)?2:3);
        }

        int numProps = 0;
        if(frame.state==3) {
            // This leading count gives the number of entries to skip before the property count.
            int skipCount = GameCore.readInt(frame);
            for(int i=0; i<(skipCount); i++) {
                Core.readDependency(frame);
            }

            // read serialized property count
            numProps = frame.entryCount = GameCore.readInt(frame);
            frame.entries = new Object[numProps];

            // read serialized extra count
            frame.inlineCount = GameCore.readInt(frame);
            frame.inlineValues = new Object[frame.inlineCount];


            // switch to phase 2
            frame.index = frame.nextInline = 0;
            frame.state = 4;
        }

        if(frame.state==4) {
            while(frame.index < numProps) {
                // read property value
                frame.entries[frame.index] = readValue((byte)0, true, true, frame);
                ++frame.index;
            }

            // switch to phase 3
            frame.position = 0;
            // The extras are only needed while properties are read, so they are dropped once phase
            // 2 completes.
            frame.inlineValues = null;
            frame.state = 6;
        }
        // The reader belongs to the parent pack and is only borrowed for this call.
        frame.reader = null;
        if(Core.lowMemory) {
            Runtime.getRuntime().gc();
        }
    }

    public static Frame nextFrame(Level level)
    {
        FrameQueue queue = level.frames;
        Frame lastFrame = null;
        if(queue.state!=1) {
            // no frame available: the level holds none
            return level.frame = null;
        } else {
            switch(queue.kind) {
            case 2:
                lastFrame = queue.buffer[queue.head % queue.capacity];
                Frame next = generateFrame(queue);
                // For a non-negative head this is the same slot just read. The consumed frame is
                // replaced by a freshly generated one before head advances. With capacity 4 and
                // head 5, slot 1 is read and refilled, and head becomes 6.
                queue.buffer[(queue.head + queue.capacity) % queue.capacity] = next;
                ++queue.head;
                break;

            case 0:
                lastFrame = Core.buildFrame((byte)0, queue);
                break;

            default:
                lastFrame = Core.buildFrame((byte)3, queue);
                break;
            }
        }
        level.frame = lastFrame;
        prepareFrame((byte)0, level.frame);
        Core.configureFrame(level.frame, (byte)2, level.theme.colors);
        applyFrame(level.frame);
        switch(level.mode) {
        case 0:
            break;

        case 1:
            placeStart(Core.frameAt(0, level.frames), (byte)0, level);
            break;
        case 2:
            byte direction = Core.cellKind(Core.firstCell(level.frame.cells));
            // A first cell of kind 3 leaves the current direction unchanged.
            if(direction!=3) {
                level.direction = direction;
            }
            level.savedDirection = level.direction;
            level.needsLayout = true;
            level.needsRedraw = true;
            break;

        case 6:
            Core.resetLevel(level);
            break;
        }
        return level.frame;
    }

    public static void setupWidget(GameScreen screen)
    {
        // create the screen's panel on first use
        if(screen.panel==null) {
            WidgetGroup current = Engine.stage.screen;
            screen.panel = new Panel();
            screen.panel.owner = screen;

            GameCore.setBounds(current.posX, current.posY, current.width, current.height, screen.panel);

            switch(screen.type) {
            case 0:
                // add base widgetry (commands)
                addCommands(screen);
                buildLayout(screen.pack, (byte)4, 3, 2, screen.layoutFlags);
                updateScrollArrows(screen.titleList);
                updateScrollArrows(screen.optionList);
                updateScrollArrows(screen.bodyList);
                updateScrollArrows(screen.footerList);
                updateScrollArrows(screen.hintList);
                int i;

                findChild(2, screen.pack);

                screen.items = new Element[7];

                for(i=0; i<7; i++) {
                    // Items 0 to 6 are the pack children with IDs 22 to 28.
                    screen.items[i] = (Element)findChild(22+i, screen.pack);
                }
                break;

            case 1:
                initScreen(screen);
                break;

            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
                initScreen(screen);
                break;

            case 9:
                addCommands(screen);
                break;

            case 5:
            default:
                // add base widgetry (commands)
                addCommands(screen);
                break;
            }
        }

        if(screen.overlay != null) {
            Overlay overlay = screen.overlay;
            Core.attach(null, overlay);
            Style style;
            style = new Style(2);

            applyStyle(Core.rgb(12, 98, 195), style);
            Core.setStyle(overlay, style);
        }

        if(screen.content != null) {
            Widget buttonBar;
            buttonBar = getComponent(screen.pack, 1);
            // The screen's button icons are the third and fourth children of pack component 1.
            screen.leftButton.icon = (Element) Core.childAt(2, buttonBar);
            screen.rightButton.icon = (Element) Core.childAt(3, buttonBar);
            Core.attach(screen.panel, screen.content);
        }
    }

    public static void releaseResources(Page page)
    {
        // Music is stopped before the shared cache is disposed.
        if(Core.isActive((Engine.stage.screen).game.music)) {
            Core.setActive(false, (Engine.stage.screen).game.music);
        }
        dispose((Engine.stage.screen).game.cache);

        // Every released field is set to null, so a repeated call skips what is already gone.
        page.editor = null;
        page.savedState = null;

        // release menu data model
        if(page.menu != null) {
            MenuModel menu = page.menu;
            if(menu.itemList != null) {
                Core.attach(menu.body, menu.itemList);
                Core.free(menu.itemList);
                dispose(menu.itemList);
                menu.itemList = null;
            }

            if(menu.commandList != null) {
                Core.attach(menu.body, menu.commandList);
                Core.free(menu.commandList);
                dispose(menu.commandList);
                menu.commandList = null;
            }
            Core.attach(null, menu);

            if(menu.body != null) {
                menu.selected = null;
                Core.attach(null, menu.body);
                menu.body = null;
            }

            if(menu.cache != null) {
                Core.free(menu.cache);
                menu.cache = null;
            }
            page.menu = null;
        }

        if(page.header!=null) {
            Core.attach(null, page.header);
            page.header = null;
        }

        if(page.assets!=null) {
            dispose(page.assets);
            page.assets = null;
        }

        if(page.data!=null) {
            dispose(page.data);
            page.data = null;
        }

        Core.free(page);


        if(page.footer!=null) {
            Core.attach(null, page.footer);
            page.footer = null;
        }

        dispose(Core.getSettings());

        if(page.help!=null) {
            Core.free(page.help);
            page.help = null;
        }
        detach(page, Engine.stage.screen.focus);
    }

    public static void computeNeighborMask(Frame frame)
    {
        boolean occupied[][] = new boolean[4][4];
        int index, mask;
        for(int m=0; m<4; m++) {
            for(int u=0; u<4; u++) {
                occupied[m][u] = false;
            }
        }

        // mark the occupied cells
        Cell cell = Core.firstCell(frame.cells);
        while(cell != null) {
            // Rows and columns are shifted by one into the 4x4 grid, so they must lie in -1..2.
            // This marking pass has no bounds check, and an out-of-range cell throws
            // ArrayIndexOutOfBoundsException.
            int yloc = cell.row+1;
            int xloc = cell.column+1;
            // Type -1 and type 9 cells count as empty. They are never marked and get a zero mask
            // below.
            boolean solid = cell.type != -1 && cell.type !=9;
            if(solid) {
                occupied[yloc][xloc] = true;
            }
            cell = cell.next;
        }

        // compute neighbour bits for occupied cells
        cell  = Core.firstCell(frame.cells);
        while(cell != null) {
            index = cell.index;
            boolean solid = cell.type != -1 && cell.type !=9;
            if(!solid) {
                frame.masks[index] = 0;
                cell = cell.next;
                continue;
            }

            // check occupancy of neighbours
            int yloc = cell.row+1;
            int xloc = cell.column+1;
            mask = 0;
            if(inGrid(yloc, xloc-1) && occupied[yloc][xloc-1]) {
                // Each direction sets two bits, one in each nibble, and the int is cut to a byte
                // on store: left is 0x88, down 0x44, right 0x22, up 0x11. A cell with left and up
                // neighbours gets 0x99, which as a byte is -103.
                mask |= -120;
            }
            if(inGrid(yloc+1, xloc) && occupied[yloc+1][xloc]) {
                mask |= 68;
            }
            if(inGrid(yloc, xloc+1) && occupied[yloc][xloc+1]) {
                mask |= 34;
            }
            if(inGrid(yloc-1, xloc) && occupied[yloc-1][xloc]) {
                mask |= 17;
            }
            frame.masks[index] = (byte)mask;
            cell = cell.next;
        }
    }


    public static void openStore(BitString source, byte mode, int capacity, boolean flag, RecordBuffer buffer)
    {
        buffer.header = new byte[4];

        buffer.mode = mode;
        // Size starts at -1, so mode 0 always probes the store for the newest record's size.
        buffer.size = -1;

        buffer.key = new BitString(source);
        int headerLen;
        switch(buffer.mode) {
        case 1:
        case 2:
            int sz;
            sz = headerSize();
            // Writable modes reserve header space at the front. Position, limit and size all start
            // just past it.
            buffer.length = sz+capacity;
            buffer.data = new byte[buffer.length];
            buffer.limit = buffer.size = buffer.position = sz;
            buffer.valid = true;
            break;
        case 0:
            if(buffer.size < 0) {

                // take the size of the newest record in the store
                BitString key;
                key = buffer.key;
                int size;
                size = 0;
                RecordStore store;
                store = null;
                try {
                    int offset;
                    offset = 0;
                    String name;
                    name = Core.recordName(key, offset, GameCore.lengthOf(key.chars));
                    store = RecordStore.openRecordStore(name, true);
                    // Record IDs are handed out in increasing order, so the newest record is the
                    // one just below the next ID. Any failure here leaves the size at 0.
                    int lastId = store.getNextRecordID()-1;
                    size = store.getRecordSize(lastId);
                }
                catch (Exception e) { }
                try {
                    if(store != null) {
                        store.closeRecordStore();
                    }
                }
                catch (Exception e) { }

                if(size > 0) {
                    buffer.length = buffer.size = size;
                }
            }
            // When the probe found nothing, the length becomes -1 and no data array is allocated.
            buffer.length = buffer.size;
            if(buffer.length > 0) {
                buffer.data = new byte[buffer.length];
            }
            if(buffer.data==null) {
                buffer.valid = false;
                break;
            }

            // read the whole record
            buffer.data = Core.readRecord(buffer.key, null, 0, false);
            int len;
            if(buffer.data==null) {
                len = -1;
            }
            else {
                buffer.length = buffer.data.length;
                buffer.size = buffer.length;
                len = buffer.length;
                buffer.limit = len;
                buffer.position = headerSize();
            }
            if(len!=-1) {
                headerLen = headerSize();
                // A record no longer than the header has no body to check and is treated as
                // invalid.
                if(buffer.size > headerLen) {

                    // verify data integrity
                    int checksum = (int) Core.checksum(buffer.data, headerLen, buffer.limit-headerLen);
                    buffer.position = 0;
                    sz = readStoredChecksum(buffer);
                    buffer.position = headerSize();
                    buffer.valid = checksum == sz;
                }
                else {
                    buffer.valid = false;
                }
            }
            else {
                buffer.valid = false;
            }
            break;
        default:
            break;
        }
    }

    public static void computeOffset(short offset[], WidgetGroup widget, boolean atEnd, Button container)
    {
        int xcursor, ycursor, yoff, xoff;
        yoff = xoff = 0;

        // sum the offsets of the ancestors below the given one
        xcursor = ycursor = 0;
        Button parent = widget.image;
        while((parent != null) && (parent != container)) {
            xcursor += parent.posX - parent.offsetX;
            ycursor += parent.posY - parent.offsetY;
            parent = parent.image;
        }
        // The loop ran out of parents without meeting the container, so no offset is reported.
        if(parent==null) {

            // not an ancestor
            offset[0] = offset[1] = 0;
            return;
        }

        // compute relative offsets to window
        xcursor += widget.posX - container.offsetX;
        ycursor += widget.posY - container.offsetY;
        // The end values measure how far the widget's trailing edge overshoots the container.
        // Width 50 at x 80 inside a width-100 container gives 80 + (50 - 100) = 30.
        int xend = xcursor + (widget.width - container.width);
        int yend = ycursor + (widget.height - container.height);
        boolean wider = widget.width > container.width;
        boolean taller = widget.height > container.height;

        // select offset
        if(wider) {
            xoff = xcursor;
            if(atEnd) {
                xoff = xend;
            }
        }
        else {
            if(xcursor <  0) {
                xoff = xcursor;
            }
            if(xend > 0) {
                xoff = xend;
            }
        }
        if(taller) {
            yoff = ycursor;
            if(atEnd) {
                yoff = yend;
            }
        }
        else {
            if(ycursor <  0) {
                yoff = ycursor;
            }
            if(yend > 0) {
                yoff = yend;
            }
        }


        // update offset payload
        offset[0] = (short)xoff;
        offset[1] = (short)yoff;
    }

    public static void updateCounter(HudCounter counter)
    {
        switch(counter.kind) {
        case 0:
            int score = counter.source.score;
            if(score != counter.shown) {
                SpriteLayer field = counter.valueField;
                GameCore.setText(new BitString(score), field);
                counter.shown = score;
            }
            break;


        case 2:
            SpriteLayer field = counter.valueField;
            // Time is rewritten on every call, without any change check.
            GameCore.setText(new BitString(counter.source.time), field);
            break;

        case 3:
            int remaining;
            remaining = counter.source.remaining;
            if(remaining != counter.lastRemaining) {

                counter.lastRemaining = remaining;
                GameCore.setText(new BitString(remaining), counter.valueField);


                field = counter.warningField;
                // In this kind the shown field holds the warning threshold. The warning lights
                // while the remaining count is below it.
                Core.setHighlighted(remaining<counter.shown, field);
            }
            break;

        case 4:
            int displayed, hundreds, value;
            value = lookupValue(counter.source.counts[18], counter.source.profile);
            hundreds = value;
            hundreds /= 100;
            // In this kind the shown value is kept in hundreds, so the text is refreshed only when
            // the value crosses a multiple of 100. Going from 1250 to 1299 changes nothing. A
            // value of -1 is displayed as 0.
            if(hundreds != counter.shown) {
                displayed = value;
                if(displayed==-1) {
                    displayed = 0;
                }

                field = counter.valueField;
                GameCore.setText(Core.formatNumber(displayed, (byte)3), field);
                counter.shown = hundreds;
            }

            break;
        }
    }

    public static int mapKeyCode(int code, InputPanel panel)
    {
        int mapped;

        if(code == -9996) {
            return 1;
        }
        if(code == -9997) {
            return 2;
        }
        if(code == -9998) {
            return 3;
        }
        if(code == -9999) {
            return 4;
        }
        if(code == 99999) {
            return 9;
        }
        if(code == 99999) {
            return 10;
        }
        // 42 and 35 are the key codes for '*' and '#'.
        if(code == 42) {
            return 16;
        }
        if(code == 35) {
            return 15;
        }
        if(code == 9999) {
            return 7;
        }
        if(code == -6) {
            return 13;
        }
        if(code == -7) {
            return 14;
        }
        if(code == -10) {
            return 0;
        }
        if(code == 99999) {
            return 0;
        }
        if(code == 99999) {
            return 0;
        }
        if(code == 99999) {
            return 0;
        }
        if(code == 99999) {
            return 0;
        }
        if(code == 99999) {
            return 0;
        }

        // digit keys
        if(code >= 48 && code <= 57) {
            // Digit keys '0' to '9' (48 to 57) map to 17 to 26, so '5' gives 22.
            return code - 48 + 17;
        }

        mapped = 0;
        switch(code) {
        default: break;
        case 0:
            return 0;

        case 8:
            mapped = 10;
            break;

        case 42:
            mapped = 16;
            break;

        case 35:
            mapped = 15;
            break;
        }
        if(mapped == 0) {
            try {
                    // This is the fallback to Canvas game actions: UP gives 1, DOWN 2, LEFT 3,
                    // RIGHT 4 and FIRE 7. getGameAction throws for codes it does not know, and
                    // those keys map to 0.
                    switch(Core.canvas.getGameAction(code)) {
                    case 1:
                        mapped = 1;
                        break;
                    case 6:
                        mapped = 2;
                        break;
                    case 2:
                        mapped = 3;
                        break;
                    case 5:
                        mapped = 4;
                        break;
                    case 8:
                        mapped = 7;
                        break;
                    }
                }
                catch(Exception e) {
                    // key has no game action
                }

        }
        return mapped;
    }

    public static void updateScrollArrows(ListView table)
    {
        // update scroll arrows from the visible area
        if(table.mode != 1) {
            if(table.downArrow == null) {
                return;
            }

            if((table.count > 0)) {

                short coord[];
                coord = new short[2];
                Button viewport = (Button) table.viewport;
                computeOffset(coord, Core.firstItem(table), false, viewport);
                Element arrow = table.upArrow;
                GameCore.setVisible(coord[1]<0, arrow);

                viewport = (Button) table.viewport;
                computeOffset(coord, Core.lastItem(table), true, viewport);
                arrow = table.downArrow;
                GameCore.setVisible(coord[1]>0, arrow);
            }
            return;
        }
        if(table.downArrow == null) {
            return;
        }

        // update scroll arrows from the enabled rows
        if(!((table.flags & 2) != 0)) {
            int firstEnabled, lastEnabled;
            int selection = table.selection;

            firstEnabled	= lastEnabled	= -1;
            int last = table.count-1;
            int nrows = table.count;
            for(int i=0; i<nrows; i++) {
                // scan for first enabled row
                if((firstEnabled	==-1)
                        && ((Element) table.rows[i]).enabled) {
                    firstEnabled = i;
                }

                // scan for last enabled row
                if((lastEnabled==-1)
                        && ((Element) table.rows[last-i]).enabled) {
                    lastEnabled = last-i;
                }
                // -1 has every bit set, so the OR stays -1 until both ends are found. The scan
                // works from both ends at once and stops once both enabled rows are known.
                if((firstEnabled |lastEnabled)!=-1) {
                    break;
                }
            }
            Element arrow = table.downArrow;
            // With no enabled rows both indices stay -1, so the down arrow hides and the up arrow
            // shows for any selection of 0 or more.
            GameCore.setVisible(selection<lastEnabled, arrow);

            arrow = table.upArrow;
            GameCore.setVisible(selection>firstEnabled, arrow);
        }
        else {

            GameCore.setVisible(true, table.downArrow);
            GameCore.setVisible(true, table.upArrow);
        }
    }

    public static void togglePlayback(MediaPlayerNode node)
    {
        // ignore toggle if media is unavailable
        MediaPlayerNode owner = node.parent;
        // Without a channel or player, the toggle does nothing.
        if((owner==null)
                || (owner.player ==null)) {
            return;
        }

        enterLock();
        if(Core.checkPlayer((byte)0, owner)) {
            // A player that is neither playing nor paused has nothing to resume.
            if(!isPlaying(node)) {
                enterLock();
                boolean paused = node.paused;
                decrementCounter();
                if(!paused) {
                    decrementCounter();
                    return;
                }
            }
            if(Core.checkPlayer((byte)1, owner)) {
                enterLock();
                node.paused = false;
                MediaPlayerNode bgm;

                bgm = node.parent;
                enterLock();
                Core.resetPlayer(bgm);
                startPlayer(bgm);
                decrementCounter();

                Core.restorePlayer(node);
                applyVolume(node.volume, node);
                decrementCounter();
            }
            else {
                // release player resources
                Core.releasePlayer(owner);
                node.paused = false;
            }

        }
        else {
            enterLock();
            stopPlayer:
            {
                // stop playing
                try {
                    if(!isPlaying(node)) {
                        decrementCounter();
                        break stopPlayer;
                    }
                    node.parent.player.stop();
                    node.paused = true;
                }
                catch (Throwable e) { }
                decrementCounter();
            }

            // rewind player clock
            try {
                node.paused = false;
                owner.player.setMediaTime(0L);
            }
            catch (Throwable e) { }
        }
        decrementCounter();
    }

    public static void dispatchAction(GameScreen screen)
    {
        switch(screen.type) {

        default:
            defaultAction(screen);
            break;

        case 0:
            // The popup is closed only when one is open, it is not in phase 4 and the state is
            // neither 8 nor 9. Otherwise the default action runs.
            if((screen.state != 8)
                    && (screen.popup != null)
                    && (screen.popup.phase != 4)
                    && (screen.state != 9)) {
                screen.popup.close();
            }
            else {
                defaultAction(screen);
            }
            break;
        case 7:
            screen.errorCode = screen.request.code;
            if(screen.popup != null) {
                (Engine.stage.screen).dismissPopup();
            }
            else {
                // These results keep the screen open and report failure. Any other result closes
                // it and reports success.
                if((screen.result==1)
                        || (screen.result==2)
                        || (screen.result==5)
                        || (screen.result==3)) {
                    screen.notice.hide();
                    Core.setStatus(false, screen);
                }
                else {
                    closeScreen(screen);
                    Core.setStatus(true, screen);
                }
            }
            break;


        // Case 8 falls through and closes the screen like cases 1, 2 and 6.
        case 8:


        case 1:
        case 2:
        case 6:

            closeScreen(screen);
            break;

        case 3:
            if(screen.popup != null) {
                (Engine.stage.screen).dismissPopup();
            }
            else {
                if(screen.result != 0) {
                    screen.notice.hide();
                    Core.setStatus(false, screen);
                }
                else {
                    closeScreen(screen);
                    Core.setStatus(true, screen);
                }
            }
            break;


        case 4:
            if(screen.popup != null) {
                (Engine.stage.screen).dismissPopup();
            }
            else {
                if(screen.result != 0) {
                    screen.notice.hide();
                    Core.setStatus(false, screen);
                }
                else {
                    closeScreen(screen);
                    Core.setStatus(true, screen);
                }
            }
            break;
        }
    }

    public static int selectMessage(Hint hint)
    {
        Level level = Core.currentLevel();
        int message = 0;
        switch(hint.step) {
        case 0:
            checkCompletion(level);
            // Once finished, the level is latched as completed. Nothing here clears it.
            if(level.finished) {
                level.completed = true;
            }
            if(level.completed) {
                checkStep(1, hint);
                message = 19;
            }
            else {
                checkStep(2, hint);
                message = 20;
            }
            break;

        case 1:
        case 2:
        case 3:
            if(!checkStep(4, hint)) {
                message = 18;
                hint.step = 3;
            }
            else {
                message = 23;
            }
            break;

        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            if(!checkStep(5, hint)) {
                message = 25;
                hint.step = 7;
            }
            else if(!checkStep(6, hint)) {
                message = 26;
                hint.step = 5;
            }
            else if(!checkStep(9, hint)) {
                message = 27;
                hint.step = 9;
            }
            else if(!checkStep(8, hint)) {
                message = 28;
                hint.step = 9;
            }
            else if(!checkStep(10, hint)) {
                message = 24;
                hint.step = 8;
            }
            // When every step check passes, no message is set and the completion fallback below
            // decides.
            break;
        }

        // no step message chosen
        if(message==0) {
            checkCompletion(level);
            if(level.finished) {
                level.completed = true;
            }
            if(level.completed) {
                hint.mode = 3;
                hint.step = -1;
                // A completed level ends the hint sequence with step -1. The closing message
                // depends on whether anything is unlocked.
                if((Engine.stage.screen).game.profile.unlocked) {
                    message  = 30;

                } else {
                    message  = 17;
                }
            }
            else {
                hint.step = 10;
                message  = 21;

            }
        }
        if(hint.message != message) {
            hint.message = message;
        }
        return message;
    }


    public static void handleKey(int key, boolean released, GameScreen screen) {
        switch (key) {
            case 0:
                return;
            case 11:
                if (!released) {
                    Button focus = Engine.stage.focus;
                    if (focus != null) {
                        // Pressing only; the release of 11 or 12 does nothing. The short cast
                        // wraps rather than clamps.
                        setOffset((short) (focus.offsetY + 51), focus);
                    }
                }
                return;
            case 12:
                if (!released) {
                    Button focus = Engine.stage.focus;
                    if (focus != null) {
                        setOffset((short) (focus.offsetY - 51), focus);
                    }
                }
                return;
            default:
                {
                    int mappedKey = key;
                    // keyMap has 33 entries, so keys reaching here must be 1..32. A zero entry
                    // means the key is passed through unchanged.
                    if (screen.keyMap[key] != 0) {
                        mappedKey = screen.keyMap[key];
                    }
                    int heldKey = screen.heldKey;
                    Element target = screen.target;
                    if (released) {
                        if (heldKey == key) {
                            screen.heldKey = 0;
                            dispatchEvent(screen.target, -121, mappedKey, screen.target);
                            return;
                        }
                        // A release of some other key while in single-key mode releases the held
                        // key instead. With nothing held, heldKey is 0 and the call returns at
                        // case 0.
                        if (screen.singleKey) {
                            handleKey(heldKey, true, screen);
                            return;
                        }
                    } else if (heldKey != 0) {
                        // a new key releases the one still held
                        handleKey(heldKey, true, screen);
                        // In single-key mode the new press is dropped. Otherwise it is replayed,
                        // now with nothing held, and takes the fresh-press branch.
                        if (!screen.singleKey) {
                            handleKey(key, false, screen);
                            return;
                        }
                    } else {
                        screen.heldKey = key;
                        screen.repeatTime = Integer.MAX_VALUE;
                        dispatchEvent(screen.target, -120, mappedKey, screen.target);
                        // Compared with the target captured before the first event, so the second
                        // event fires only if handling the first did not retarget the screen.
                        if (screen.target == target) {
                            dispatchEvent(screen.target, -119, mappedKey, screen.target);
                        }
                    }
                    return;
                }
        }
    }

    public static boolean isCommandEnabled(int index, Dialog dialog) {
        byte kind = dialog.kind;
        // Kind 4 gates commands 0 and 1 on settings flag 1. Kind 7 gates only command 0. Every
        // other kind enables every command.
        if (kind != 7) {
            if (kind != 4) {
                return true;
            }
            boolean enabled;
            if (index == 0) {
                enabled = Engine.testFlag(1, Engine.stage.screen.game.settings.flags);
            } else if (index == 1) {
                enabled = Engine.testFlag(1, Engine.stage.screen.game.settings.flags);
            } else {
                enabled = true;
            }
            return enabled;
        }
        boolean enabled;
        if (index == 0) {
            enabled = Engine.testFlag(1, Engine.stage.screen.game.settings.flags);
        } else {
            enabled = true;
        }
        return enabled;
    }

    public static void selectSource(int index, boolean play, MediaPlayerNode node) {
        // Disabled nodes ignore the selection completely.
        if (node.enabled) {
            Source source = node.source;
            Selection selection = node.selection;
            Frame resource = null;
            int entry;
            switch (index) {
                case 0:
                    entry = 0;
                    break;
                case 1:
                    entry = 1;
                    break;
                default:
                    entry = -1;
                    break;
            }
            if (index >= 0 && index < 2) {
                resource = selection.handle.resource;
            }
            // Only indexes 0 and 1 read the selection's resource. Any other index passes entry -1
            // with a null resource. The source is set on the owner of the node's source, not on
            // the node itself.
            setSource((Source) loadEntry(entry, resource), source.owner);
            updateNode(play, node.source.owner);
            refreshNode(node.source.owner);
        }
    }

    public static void updateScrollBar(ScrollBar bar) {
        short thumbSize = 0;
        short trackSize = bar.track.height;
        if (bar.content != null) {
            short contentSize = contentHeight(bar.content);
            short viewSize = bar.content.height;
            if (viewSize >= contentSize) {
                GameCore.setVisible(false, bar.track);
                GameCore.setVisible(false, bar.thumb);
            } else {
                // thumb length in 16.16 fixed point
                thumbSize = (short) ((viewSize << 16) / contentSize * trackSize >> 16);
                GameCore.setVisible(true, bar.track);
                GameCore.setVisible(true, bar.thumb);
            }
        }
        Element thumb = bar.thumb;
        short thumbWidth = bar.thumb.width;
        // A null content leaves the size at 0 and the visibility untouched, so the thumb falls
        // back to this 8 minimum.
        if (thumbSize < 8) {
            thumbSize = 8;
        }
        setSizeAndRefresh(thumbWidth, thumbSize, thumb);
        Element child = Engine.getChild(0, bar.thumb);
        Element thumbElement = bar.thumb;
        // The thumb's first child is resized to match the thumb after the resize above.
        applySize(Engine.packSize(thumbElement.width, thumbElement.height), child);
    }

    public static DrawCommand createFrame(Component component) {
        DrawCommand frame = null;
        switch (component.type) {
            case -14:
            case -13:
                {
                    TextureRef skin;
                    if (component.type == -13) {
                        skin = getSkin(loadResource(491535), 1);
                    } else {
                        skin = getSkin(loadResource(491535), 2);
                    }
                    frame = new DrawCommand(0, skin, 0, 1, 2);
                    break;
                }
            case -12:
                frame = new DrawCommand(5, getSkin(loadResource(1114146), 121));
                break;
            case -11:
                frame = new DrawCommand(2, getSkin(loadResource(1114146), 122), 0, 1);
                break;
            case -10:
                {
                    // The handle is closed only after the skin and both sprites have been read
                    // from it.
                    ResourceHandle handle = Engine.openResource(1114146);
                    Frame resource = handle.resource;
                    TextureRef skin = getSkin(resource, 117);
                    Glyph firstSprite = (Glyph) loadEntry(118, resource);
                    Glyph secondSprite = (Glyph) loadEntry(119, resource);
                    Engine.closeResource(handle);
                    frame = new DrawCommand(7, skin, firstSprite, secondSprite);
                    break;
                }
            default:
                break;
        }
        // Unlisted component types reach decorate with a null frame.
        decorate(frame, component);
        return frame;
    }

    public static void setEntryStyle(byte style, Entry entry) {
        // Style 9 only records the style and leaves border and icon as they are.
        if (style != 9) {
            if (style == 7) {
                // four one-pixel lines forming a 13x13 border
                if (entry.border == null) {
                    // Built once and reused on later switches to style 7. Top at y 0, bottom at y
                    // 12, right at x 12, left at x 0.
                    Shape[] lines = new Shape[4];
                    for (int i = 0; i < 4; i++) {
                        lines[i] = new Shape(null, 2);
                    }
                    setSizeAndRefresh((short) 13, (short) 1, lines[0]);
                    setPositionAndRefresh((short) 0, (short) 0, lines[0]);
                    setSizeAndRefresh((short) 13, (short) 1, lines[1]);
                    setPositionAndRefresh((short) 0, (short) 12, lines[1]);
                    setSizeAndRefresh((short) 1, (short) 13, lines[2]);
                    setPositionAndRefresh((short) 12, (short) 0, lines[2]);
                    setSizeAndRefresh((short) 1, (short) 13, lines[3]);
                    setPositionAndRefresh((short) 0, (short) 0, lines[3]);
                    entry.border = lines;
                }
                // Style 7 shows no icon, so an existing one is detached and dropped.
                if (entry.icon != null) {
                    Shape icon = entry.icon;
                    Engine.attach(null, icon);
                    icon.owner = null;
                    entry.icon = null;
                }
            }
            if (style != 7) {
                if (entry.border != null) {
                    attachShapes(null, entry.border);
                    attachShapes(null, entry.border);
                    entry.border = null;
                }
                if (entry.icon == null) {
                    entry.icon = new IconShape();
                }
                // Any style without a case here, such as negative ones or those above 12, keeps
                // icon id -1.
                byte iconId = -1;
                switch (style) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        iconId = style;
                        break;
                    case 8:
                        iconId = 17;
                        break;
                    case 10:
                        iconId = 17;
                        break;
                    case 11:
                        iconId = 1;
                        break;
                    case 12:
                        iconId = 16;
                        break;
                    default:
                        break;
                }
                setShapeIcon(iconId, Engine.getIcon(iconId, (byte) 0), entry.icon);
                Engine.refreshEntry(entry);
            }
        }
        entry.style = style;
    }

    private static void initPanel(Panel panel) {
        switch (panel.kind) {
            case 0:
                panel.resource = loadResource(1507374);
                panel.title = Engine.findElement(panel.resource, 36);
                panel.body = Engine.findElement(panel.resource, 35);
                return;
            case 1:
                panel.resource = loadResource(1507374);
                return;
            case 2:
                panel.resource = loadResource(1507374);
                panel.list = loadComponent(panel.resource, 33);
                panel.title = Engine.findElement(panel.resource, 34);
                return;
            case 3:
                {
                    panel.resource = loadResource(1507374);
                    panel.title = Engine.findElement(panel.resource, 31);
                    panel.counter = Engine.findElement(panel.resource, 32);
                    GameCore.setVisible(true, panel.counter);
                    int digits = (121 - panel.counter.bounds[0]) / 7;
                    // ten to the number of digits that fit, capped
                    int limit = 1;
                    int count = 0;
                    // The loop stops once limit reaches 9999999 or more, so the largest value is
                    // 10000000. With no room (digits <= 0) the limit stays 1. Example: bounds[0]
                    // 93 gives digits 4, limit 10000.
                    for (; count < digits && limit < 9999999; limit *= 10, count++) {}
                    panel.maxValue = limit;
                    return;
                }
            case 4:
                panel.resource = loadResource(1507374);
                panel.title = Engine.findElement(panel.resource, 39);
                return;
            default:
                panel.resource = loadResource(1507374);
                panel.list = loadComponent(panel.resource, 37);
                panel.title = Engine.findElement(panel.resource, 38);
                return;
        }
    }

    public static void setSource(Source source, MediaPlayerNode node) {
        enterLock();
        // enterLock and decrementCounter must pair on every exit, including the early return below.
        if (node.parent != null) {
            if (!isFinished(node)) {
                enterLock();
                boolean wasPlaying = node.playing;
                decrementCounter();
                // A finished node is always stopped. An unfinished one is stopped only if it was
                // playing and the screen is not modal.
                if (wasPlaying && !Engine.stage.screen.modal) {
                    stopPlayback(node);
                }
            } else {
                stopPlayback(node);
            }
            // Reselecting the current source while its player exists keeps the playback position.
            if (node.source == source && node.parent.player != null) {
                decrementCounter();
                return;
            }
            if (GameCore.getState(node.parent) != 300 && node.parent.player != null) {
                Engine.closeNode(node.parent);
            }
        }
        node.source = source;
        node.position = 0;
        // A null source clears the active node. Otherwise the source's player becomes active and
        // is prepared on first use.
        if (node.source != null) {
            MediaPlayerNode player = source.player;
            node.parent = player;
            if (player.player == null) {
                createPlayer(player);
            }
            applyMode(node.mode, node);
        } else {
            node.parent = null;
        }
        decrementCounter();
    }

    public static void handleListAction(ItemList list, byte action, Level level) {
        switch (action) {
            case 0:
                Engine.setListState((byte) 1, list);
                return;
            case 1:
                Engine.setListState((byte) 0, list);
                return;
            case 2:
                {
                    Entry next;
                    for (Entry entry = Engine.firstEntry(list.entries); entry != null; entry = next) {
                        // The next link is read before the entry is moved into list 12.
                        next = entry.next;
                        Engine.attach((Component) null, entry.element);
                        assignSlot(entry.item, (byte) -1, level.store.slots[entry.slot]);
                        ItemList target = Engine.listOf((byte) 12, level);
                        Engine.addItem(entry.item, entry.slot, target);
                        refreshList(target);
                        Engine.layoutList(target, (byte) 3, level.components);
                    }
                    // The source list is cleared only after every entry has been moved.
                    clearList(list, level);
                    break;
                }
            default:
                break;
        }
    }

    private static void setCell(int index, short x, short y, short width, short height, byte kind, Container grid) {
        grid.cells[index] = new Cell();
        grid.cells[index].kind = kind;
        Cell xCell = grid.cells[index];
        xCell.x = x;
        if (xCell.shape != null) {
            if (xCell.shape != null) {
                Engine.attach(null, xCell.shape);
                xCell.shape = null;
            }
            Engine.refreshCell(xCell);
        }
        Cell yCell = grid.cells[index];
        yCell.y = y;
        if (yCell.shape != null) {
            if (yCell.shape != null) {
                Engine.attach(null, yCell.shape);
                yCell.shape = null;
            }
            Engine.refreshCell(yCell);
        }
        Cell widthCell = grid.cells[index];
        widthCell.width = width;
        if (widthCell.shape != null) {
            if (widthCell.shape != null) {
                Engine.attach(null, widthCell.shape);
                widthCell.shape = null;
            }
            Engine.refreshCell(widthCell);
        }
        Cell heightCell = grid.cells[index];
        heightCell.height = height;
        if (heightCell.shape != null) {
            if (heightCell.shape != null) {
                Engine.attach(null, heightCell.shape);
                heightCell.shape = null;
            }
            Engine.refreshCell(heightCell);
        }
    }

    public static void updateOptionToggles(Popup popup) {
        Profile profile = Engine.stage.screen.game.profile;
        Engine.setToggle(Engine.resolveOption(findOption(popup.content, 62), popup.content), isSoundEnabled(), popup);
        Engine.setToggle(Engine.resolveOption(findOption(popup.content, 60), popup.content), profile.unlocked, popup);
        Engine.setToggle(Engine.resolveOption(findOption(popup.content, 61), popup.content), profile.hintsOn, popup);
    }

    private static boolean openPopup(byte kind, byte variant, Dialog dialog) {
        // The replaced popup is dismissed but kept as previousPopup.
        if (dialog.popup != null) {
            dismissPopup(dialog.popup);
            dialog.previousPopup = dialog.popup;
        }
        int value = dialog.model.value;
        Style style = dialog.style;
        Style altStyle = dialog.altStyle;
        GameCore.setVisible(true, Engine.stage.screen.game.overlay);
        Popup popup = null;
        switch (kind) {
            case 0:
                popup = new Popup(dialog, value, style, altStyle, 1);
                break;
            case 1:
                popup = new Popup(dialog, value, style, altStyle, 21);
                break;
            case 2:
                popup = new Popup(dialog, style, altStyle, 8);
                break;
            case 3:
                popup = new Popup((byte) 0, dialog, value, style, altStyle, 19);
                break;
            default:
                break;
        }
        // An unknown kind stores and shows a null popup. The method still returns true.
        dialog.popup = popup;
        showPopup(dialog.popup);
        Engine.playAnimation(dialog.animation, Engine.stage.screen.animations);
        return true;
    }

    public static void selectTab(byte index, TabBar bar) {
        // The tab index goes through order before picking the page.
        showPage(bar.pages[bar.order[index]], bar);
    }

    public static void clearPendingLoad(Selection selection) {
        // Bit 2 marks a pending load. It is cleared last, so the teardown runs once per pending
        // load.
        if ((selection.flags & 2) != 0) {
            GameScreen screen = Engine.stage.screen;
            Counter counter = screen.game.counter;
            Engine.postEvent((byte) 3, 1, screen.game.events);
            updateCounter(-2145157062, counter);
            MediaPlayerNode player = screen.game.player;
            GameCore.stopNode(player);
            Selection playerSelection = player.selection;
            if (playerSelection.handle != null) {
                Engine.closeResource(playerSelection.handle);
                playerSelection.handle = null;
            }
            selection.flags &= ~2;
        }
    }

    private static void loadSound(Frame resource, Source source) {
        // stored format code to MIME type
        String contentType;
        // Read order is format code, byte length, then the bytes themselves.
        switch (GameCore.readInt(resource)) {
            case 0:
                contentType = "audio/x-wav";
                break;
            case 1:
                contentType = "audio/midi";
                break;
            case 2:
                contentType = "Undefined";
                break;
            case 3:
                contentType = "audio/vnd.qcelp";
                break;
            case 4:
                contentType = "audio/aac";
                break;
            case 5:
                contentType = "audio/x-tone-seq";
                break;
            case 6:
                contentType = "application/x-smaf";
                break;
            case 7:
                contentType = "text/x-imelody";
                break;
            case 8:
                contentType = "audio/mpeg";
                break;
            case 9:
                contentType = "Undefined";
                break;
            case 10:
                contentType = "audio/amr";
                break;
            case 11:
                contentType = "Undefined";
                break;
            case 12:
                contentType = "Undefined";
                break;
            default:
                // Codes 2, 9, 11, 12 and any unknown code share the same content type.
                contentType = "Undefined";
                break;
        }
        source.player = new MediaPlayerNode(1);
        source.player.name = contentType;
        MediaPlayerNode player = source.player;
        Cursor clip = new Cursor(1);
        clip.bytes = Engine.readBytes(GameCore.readInt(resource), resource);
        player.clip = clip;
    }

    public static void drawRect(short x, short y, short width, short height, boolean filled, int red, int green, int blue, DrawContext surface) {
        short left = (short) (x + surface.translateX);
        short top = (short) (y + surface.translateY);
        setColor(red, green, blue, surface);
        if (!filled) {
            // only the edges inside the clip are drawn
            if (surface.clipY <= top) {
                fillClippedRect(left, top, width, (short) 1, surface);
            }
            if (surface.clipX <= left) {
                fillClippedRect(left, top, (short) 1, height, surface);
            }
            // Each edge is drawn only when it lies within its side of the clip. Corner pixels are
            // drawn twice where edges meet.
            if (surface.clipY + surface.clipHeight >= top + height) {
                fillClippedRect(left, (short) (top + height - 1), width, (short) 1, surface);
            }
            if (surface.clipX + surface.clipWidth >= left + width) {
                fillClippedRect((short) (left + width - 1), top, (short) 1, height, surface);
                return;
            }
        } else {
            fillClippedRect(left, top, width, height, surface);
        }
    }

    private static void onPanelOpened(Dialog dialog, Panel panel) {
        switch (panel.kind) {
            case 0:
                {
                    int lines = 8;
                    // Difficulty 0 shows 5 lines of text and any other difficulty shows 8.
                    if (Engine.stage.screen.game.profile.difficulty == 0) {
                        lines = 5;
                    }
                    Engine.setContent(loadText(loadResource(-2144829381), lines), panel.body);
                    refreshPanel(panel);
                    return;
                }
            case 1:
            case 3:
            case 4:
                return;
            case 2:
                refreshPanel(panel);
                return;
            default:
                openPanelPage(0, panel);
                return;
        }
    }

    public static void refreshLists(Level level) {
        Engine.prepareLevel(level);
        ListGroup pending = level.store.pending;
        Component[] components = level.components;
        for (ItemList list = firstList(pending); list != null; list = list.next) {
            // Pending lists are laid out only in state 2. Both groups are emptied after their
            // pass.
            if (list.state == 2) {
                Engine.layoutList(list, (byte) 2, components);
            }
        }
        clearGroup(pending);
        ListGroup active = level.store.active;
        Component[] activeComponents = level.components;
        for (ItemList list = firstList(active); list != null; list = list.next) {
            Engine.layoutList(list, list.state, activeComponents);
        }
        clearGroup(active);
        byte phase = phaseOf(level.phase);
        // The level is finished only while running and in phase 4 or 5.
        if (level.running && (phase == 4 || phase == 5)) {
            Engine.finishLevel(level);
        }
    }

    public static void layoutContainer(Container container) {
        // Only type -17 is changed. Each call detaches the last two children and shrinks every
        // item's height by 1 again, so repeated calls keep shrinking.
        if (container.type == -17) {
            Component header = container.header;
            applySize(Engine.packSize(container.width, container.height), header);
            Element first = Engine.getChild(childCount(container) - 2, container);
            Element second = Engine.getChild(childCount(container) - 1, container);
            Engine.attach(null, first);
            Engine.attach(null, second);
            for (int i = 0; i < container.count; i++) {
                Element item = container.items[i];
                setSizeAndRefresh(item.width, (short) (item.height - 1), item);
                Engine.attach(null, Engine.getChild(childCount((Component) item) - 1, (Component) item));
            }
        }
    }

    private static void updateProgress(Level level) {
        tickLevel(level);
        if (level.finished) {
            // A finished level is game over, which skips the unlock check and sets result 7.
            level.gameOver = true;
        }
        if (!level.gameOver) {
            Profile profile = level.profile;
            int complete = 0;
            short mask = 0;
            // records 20..27 together must cover all ten bits
            for (int i = 20; i < 28; i++) {
                // 1023 is the low ten bits. The scan stops at the first record that completes
                // them.
                mask |= profile.progress.records[i].mask;
                if (mask == 1023) {
                    complete = 1;
                    break;
                }
            }
            // Unlocked is recomputed on every non-game-over tick, so it can be taken away again as
            // well as granted.
            if (complete != 0) {
                if (!profile.unlocked) {
                    profile.unlocked = true;
                }
            } else if (profile.unlocked) {
                profile.unlocked = false;
            }
        } else {
            level.result = 7;
        }
        Engine.refreshView(level.view);
    }

    public static void drawFrame(DrawContext surface, DrawCommand frame) {
        short x = frame.areaX;
        short y = frame.areaY;
        short width = frame.areaWidth;
        short height = frame.areaHeight;
        TextureRef skin = frame.atlasRef;
        short topSize = GameCore.getEdgeSize(0, 7, skin.pixelIndex);
        short leftSize = GameCore.getEdgeSize(3, 6, skin.pixelIndex);
        short rightSize = GameCore.getEdgeSize(4, 6, skin.pixelIndex);
        short bottomSize = GameCore.getEdgeSize(9, 7, skin.pixelIndex);
        short middleY = (short) (y + topSize);
        short middleHeight = (short) (height - topSize - bottomSize);
        // The area fields act as parameters to drawThreePartRow and drawColumn, so each edge overwrites
        // them in turn. Parts 0-2 are the top row, 3/5/7 the left column, 4/6/8 the right column
        // and 9-11 the bottom row.
        frame.areaX = x;
        frame.areaY = y;
        frame.areaWidth = width;
        frame.areaHeight = topSize;
        drawThreePartRow(surface, 0, 1, 2, frame);
        frame.areaX = x;
        frame.areaY = middleY;
        frame.areaWidth = leftSize;
        frame.areaHeight = middleHeight;
        drawColumn(surface, 3, 5, 7, frame);
        frame.areaX = (short) (x + width - rightSize);
        frame.areaY = middleY;
        frame.areaWidth = rightSize;
        frame.areaHeight = middleHeight;
        drawColumn(surface, 4, 6, 8, frame);
        frame.areaX = x;
        frame.areaY = (short) (y + height - bottomSize);
        frame.areaWidth = width;
        frame.areaHeight = bottomSize;
        drawThreePartRow(surface, 9, 10, 11, frame);
        // leaves the frame set to its inner area
        frame.areaX = (short) (x + leftSize);
        frame.areaY = middleY;
        frame.areaWidth = (short) (width - leftSize - rightSize);
        frame.areaHeight = (short) (height - topSize - bottomSize);
    }

    public static void playTab(byte index, TabBar bar) {
        Animation animation = bar.tabs[index].animation;
        animation.frame = 0;
        animation.loop = true;
        stopAnimation(animation, Engine.stage.screen.animations);
        Tab tab = bar.tabs[index];
        Animation tabAnimation = tab.animation;
        int notQueued;
        // A tab animation absent from the animation list restarts from the tab's start frame. One
        // still listed starts from frame 0.
        if (Engine.animationIndex(tabAnimation) < 0) {
            notQueued = 1;
        } else {
            notQueued = 0;
        }
        int startFrame;
        if (notQueued == 0) {
            startFrame = 0;
        } else {
            startFrame = tab.startFrame;
        }
        Engine.startTabAnimation(tabAnimation, startFrame, 0, bar);
    }

    public static void initScreen(GameScreen screen) {
        screen.times = null;
        // Keys are indexed into this table, so valid keys are 0..32.
        screen.keyMap = new short[33];
        screen.visible = true;
        screen.dirty = true;
        screen.heldKey = 0;
        screen.singleKey = true;
        screen.state = 0;
        screen.animations = new Animation(1);
        Engine.stage.screen = screen;
        // The screen starts as its own event target.
        screen.target = screen;
        short[] viewport = Engine.config.viewport;
        GameCore.setBounds(viewport[0], viewport[1], viewport[2], viewport[3], screen);
        Stage stage = Engine.stage;
        // The stage overlay is created once and kept across screens.
        if (stage.overlay == null) {
            stage.overlay = new Stage(0);
        }
        screen.times = new long[2];
        // Slot 0 holds the start time in milliseconds and slot 1 starts at zero.
        screen.times[0] = System.currentTimeMillis();
        screen.times[1] = 0L;
    }

    public static void loadAnimation(Frame resource, Animation animation) {
        // Fields are read in stream order: start frame, loop flag, timing, keyframe count, then
        // keyframes.
        animation.frame = GameCore.readInt(resource);
        animation.loop = GameCore.readBoolean(resource);
        animation.timing = readTiming(resource.reader);
        Vector frames = animation.frames;
        int count = GameCore.readInt(resource);
        // Old keyframes are discarded, so loading replaces the animation rather than appending to
        // it.
        frames.removeAllElements();
        frames.ensureCapacity(count);
        for (int i = 0; i < count; i++) {
            frames.addElement((Keyframe) readValue((byte) 0, true, false, resource));
        }
        animation.done = false;
    }

    public static void rebuildDialog(Dialog dialog) {
        stopAnimation(dialog.animation, Engine.stage.screen.animations);
        clearPopup(dialog.popup);
        Engine.measurePopup(dialog.popup);
        bindPopup(dialog.items, dialog.popup);
        if (dialog.mode != 0) {
            // The model value is saved before layout for every nonzero mode. Only modes 1 and 6
            // then restore the cursor.
            dialog.savedValue = dialog.model.value;
        }
        Engine.layoutPopup(dialog.popup);
        if (dialog.mode == 1) {
            setOptionState(dialog.selection, false, dialog.popup.content);
            selectPopupItem(dialog.cursor, dialog.popup);
            return;
        }
        if (dialog.mode == 6) {
            selectPopupItem(dialog.cursor, dialog.popup);
        }
    }

    public static void collectItems(Dialog dialog) {
        ItemList first = Engine.getList(0, dialog.lists);
        Component[] components = dialog.components;
        if (first != null && components != null) {
            // Only list 0 is collected. Its entries move under the matching child of
            // components[4].
            for (int i = 0; i < 1; i++) {
                ItemList list = Engine.getList(i, dialog.lists);
                resetList((byte) 1, list);
                Component target = (Component) Engine.getChild(i, components[4]);
                list.state = 4;
                for (Entry entry = Engine.firstEntry(list.entries); entry != null; entry = entry.next) {
                    Engine.attach(target, entry.element);
                    Engine.releaseEntry(entry);
                }
                Engine.placeList(list, components);
            }
        }
    }

    // ---- helpers of the screen toolkit ----

    /** history[4..7] = a..d. */
    public static void setTailShorts(short a, short b, short c, short d, Resampler sampler) {
        int[] h = sampler.history;
        h[4] = a;
        h[5] = b;
        h[6] = c;
        h[7] = d;
    }

    /** Scrolls the focus container vertically to offset. */
    public static void setOffset(short offset, Button focus) {
        focus.offsetY = offset;
        invalidate(focus);
    }

    /** Sizes the element to a packSize value (width high, height low 16 bits). */
    public static void applySize(int size, Element element) {
        setSizeAndRefresh((short) (size >> 16), (short) size, element);
    }

    public static int childCount(Component component) {
        return countChildren(component);
    }

    /** Top-level value index of the pack. */
    public static Object loadEntry(int index, Frame pack) {
        return index < 0 || pack == null ? null : getAt(index, pack);
    }

    public static Component loadComponent(Frame pack, int index) {
        return (Component) loadEntry(index, pack);
    }

    public static Widget findChild(int index, Frame pack) {
        return (Widget) loadEntry(index, pack);
    }

    public static Widget getComponent(Frame pack, int index) {
        return (Widget) loadEntry(index, pack);
    }

    public static TextureRef getSkin(Frame pack, int index) {
        return (TextureRef) loadEntry(index, pack);
    }

    /** Text value index of the pack, cut to at most lines lines. */
    public static BitString loadText(Frame pack, int lines) {
        BitString text = (BitString) loadEntry(readPackedIndex(lines), pack);
        if (text == null)
            return new BitString();
        short[] c = text.chars;
        int n = 0;
        for (int i = 0; i < c.length && c[i] != 0; i++)
            if (c[i] == '\n' && ++n == lines) {
                short[] cut = new short[i + 1];
                System.arraycopy(c, 0, cut, 0, i);
                return new BitString(cut);
            }
        return text;
    }

    private static int readPackedIndex(int lines) {
        return lines < 8 ? 1 : 0;
    }

    /** The option element with the given id among the content's children, or null. */
    public static Element findOption(Container content, int id) {
        for (Widget w = content.firstChild; w != null; w = w.parent)
            if (w instanceof Component && ((Component) w).type == id)
                return (Element) w;
        return null;
    }

    public static void setOptionState(int index, boolean on, Container content) {
        Element option = (Element) Core.childAt(index, content);
        if (option != null)
            setFlagged(on, option);
    }

    /** Hides the popup's previous content items before it is rebuilt. */
    public static void clearPopup(Popup popup) {
        for (Widget w = popup.content.firstChild; w != null; w = w.parent)
            w.enabled = false;
    }

    /** Puts the dialog's items into the popup content, in order. */
    public static void bindPopup(Vector items, Popup popup) {
        if (items == null)
            return;
        for (int i = 0; i < items.size(); i++) {
            Widget w = (Widget) items.elementAt(i);
            Engine.attach(popup.content, w);
            w.enabled = true;
        }
    }

    /** Focuses the item at index of the popup's content. */
    public static void selectPopupItem(int index, Popup popup) {
        Widget w = Core.childAt(index, popup.content);
        if (w != null)
            w.makeCurrent();
    }

    /** Shows the popup on the current screen, over everything else. */
    public static void showPopup(Popup popup) {
        if (popup == null)
            return;
        Engine.attach(Engine.stage.screen, popup);
        GameCore.setVisible(true, popup);
        popup.phase = 1;
    }

    public static void dismissPopup(Popup popup) {
        popup.close();
    }

    /** Shows page, hiding the others of the bar. */
    public static void showPage(Page page, TabBar bar) {
        for (int i = 0; i < bar.pages.length; i++)
            if (bar.pages[i] != null)
                GameCore.setVisible(bar.pages[i] == page, bar.pages[i]);
        bar.current = page;
    }

    /** Removes the animation from the play list and marks it done. */
    public static void stopAnimation(Animation animation, Animation list) {
        if (animation == null)
            return;
        list.frames.removeElement(animation);
        animation.done = true;
    }

    /** Timing of an animation: one int of the stream. */
    public static int readTiming(ByteReader reader) {
        return readInt(reader);
    }

    public static void refreshPanel(Panel panel) {
        invalidate(panel);
    }

    /** Shows page index of the panel's list. */
    public static void openPanelPage(int index, Panel panel) {
        if (panel.list == null)
            return;
        for (Widget w = panel.list.firstChild; w != null; w = w.parent, index--)
            w.enabled = index == 0;
        invalidate(panel.list);
    }

    public static void decorate(DrawCommand frame, Component component) {
        if (frame == null)
            return;
        Engine.attach(component, frame);
        setSizeAndRefresh(component.width, component.height, frame);
    }

    public static void attachShapes(Button parent, Shape[] shapes) {
        for (int i = 0; i < shapes.length; i++) {
            Engine.attach(parent, shapes[i]);
            shapes[i].owner = parent;
        }
    }

    public static void setShapeIcon(byte id, Glyph glyph, Shape shape) {
        IconShape icon = (IconShape) shape;
        icon.iconId = id;
        icon.glyph = glyph;
        GameCore.setVisible(glyph != null, icon);
    }

    /** Fill colour of the style. */
    public static void applyStyle(int rgb, Style style) {
        style.colors[0] = rgb;
    }

    /** Adds a softkey command bar to the screen's panel. */
    public static void addCommands(GameScreen screen) {
        if (screen.leftButton == null)
            screen.leftButton = new Element();
        if (screen.rightButton == null)
            screen.rightButton = new Element();
        Engine.attach(screen.panel, screen.leftButton);
        Engine.attach(screen.panel, screen.rightButton);
    }

    /** Lays the pack's widgets 1..rows out under the screen panel, label rows from labelStart. */
    public static void buildLayout(Frame pack, byte rows, int labelStart, int labelCount, int flags) {
        for (int i = 1; i <= rows; i++) {
            Object o = loadEntry(i, pack);
            if (o instanceof Widget)
                ((Widget) o).enabled = i < labelStart || (flags & 1 << i) != 0 || i - labelStart < labelCount;
        }
    }

    public static void closeScreen(GameScreen screen) {
        if (screen.popup != null)
            screen.dismissPopup();
        Core.free(screen);
        if (Engine.stage.screen == screen)
            Engine.stage.screen = null;
    }

    /** Back/confirm without a special case closes the screen and reports success. */
    public static void defaultAction(GameScreen screen) {
        closeScreen(screen);
        Core.setStatus(true, screen);
    }

    public static void dispose(Frame pack) {
        if (pack != null)
            Core.free(pack);
    }

    public static void dispose(WidgetGroup group) {
        for (Widget w = group.firstChild, n; w != null; w = n) {
            n = w.parent;
            Core.attach(null, w);
        }
    }

    /** Record header: one int checksum. */
    public static int headerSize() {
        return 4;
    }

    /** Big-endian int at the buffer's position. */
    public static int readStoredChecksum(RecordBuffer buffer) {
        byte[] d = buffer.data;
        int p = buffer.position;
        buffer.position = p + 4;
        return (d[p] & 255) << 24 | (d[p + 1] & 255) << 16 | (d[p + 2] & 255) << 8 | d[p + 3] & 255;
    }

    /** The profile value of a counter, -1 when it is not set. */
    public static int lookupValue(int value, Profile profile) {
        return profile == null || value < 0 ? -1 : value;
    }

    /** Next piece of a ring queue: kind by the queue's head. */
    public static Frame generateFrame(FrameQueue queue) {
        return Core.buildFrame((byte) (queue.head % 7), queue);
    }

    /** Makes a fresh piece frame usable: masks sized to its cells. */
    public static void prepareFrame(byte kind, Frame frame) {
        if (frame == null)
            return;
        frame.type = kind;
        if (frame.cells == null)
            frame.cells = new Cell[4];
        frame.masks = new byte[frame.cells.length];
    }

    public static void applyFrame(Frame frame) {
        if (frame != null)
            computeNeighborMask(frame);
    }

    /** Puts the level's next piece at the start, facing direction. */
    public static void placeStart(Frame frame, byte direction, Level level) {
        level.direction = direction;
        level.savedDirection = direction;
        level.needsLayout = true;
    }

    /** Hint step checks: each step number is a bit of the hint mode. */
    public static boolean checkStep(int step, Hint hint) {
        boolean done = (hint.mode & 1 << step) != 0;
        hint.mode |= 1 << step;
        return done;
    }

    public static void checkCompletion(Level level) {
        if (level.running && level.result != 0)
            level.finished = true;
    }

    public static void tickLevel(Level level) {
        level.ticks++;
        checkCompletion(level);
    }

    public static byte phaseOf(int phase) {
        return (byte) (phase & 7);
    }

    public static ItemList firstList(ListGroup group) {
        return group.first;
    }

    public static void clearGroup(ListGroup group) {
        group.first = null;
    }

    public static void clearList(ItemList list, Level level) {
        list.entries = null;
        list.state = 0;
    }

    public static void resetList(byte state, ItemList list) {
        list.state = state;
        for (Entry e = list.entries; e != null; e = e.next)
            if (e.element != null)
                e.element.enabled = true;
    }

    public static void refreshList(ItemList list) {
        for (Entry e = list.entries; e != null; e = e.next)
            if (e.element != null)
                invalidate(e.element);
    }

    /** Stores item in the store slot array (kind -1 frees the slot). */
    public static void assignSlot(Object item, byte kind, Object slot) {
        Object[] slots = (Object[]) slot;
        for (int i = 0; i < slots.length; i++)
            if (slots[i] == item) {
                slots[i] = kind < 0 ? null : item;
                return;
            }
    }

    public static boolean isPlaying(MediaPlayerNode node) {
        MediaPlayerNode owner = node.parent;
        return owner != null && owner.player != null && owner.player.getState() == javax.microedition.media.Player.STARTED;
    }

    public static boolean isFinished(MediaPlayerNode node) {
        return node.parent == null || node.parent.player == null || !isPlaying(node) && !node.paused;
    }

    public static void stopPlayback(MediaPlayerNode node) {
        if (node.parent != null)
            GameCore.stopNode(node.parent);
        node.playing = false;
    }

    public static void startPlayer(MediaPlayerNode node) {
        try {
            node.player.start();
        } catch (Throwable e) {
        }
    }

    public static void applyVolume(short volume, MediaPlayerNode node) {
        try {
            javax.microedition.media.control.VolumeControl vc = (javax.microedition.media.control.VolumeControl) node.parent.player.getControl("VolumeControl");
            if (vc != null)
                vc.setLevel(volume);
        } catch (Throwable e) {
        }
    }

    /** Mode 1 loops the source's player. */
    public static void applyMode(byte mode, MediaPlayerNode node) {
        node.mode = mode;
        try {
            node.parent.player.setLoopCount(mode == 1 ? -1 : 1);
        } catch (Throwable e) {
        }
    }

    /** Starts or stops the node's source as play says. */
    public static void updateNode(boolean play, MediaPlayerNode node) {
        if (node.parent == null || node.parent.player == null)
            return;
        if (play) {
            startPlayer(node.parent);
            node.playing = true;
        } else {
            stopPlayback(node);
        }
    }

    public static void refreshNode(MediaPlayerNode node) {
        node.position = 0;
        node.loaded = node.parent != null && node.parent.player != null;
    }

    // Entry layout: low 16 bits hold a reference count, bits 16-23 the channel.
    public static void updateCounter(int id, Counter counter) {
        int slot = GameCore.extractBits(id, 32767, 0);
        int flags = counter.entries[slot];
        short mediaChannel = getLanguage();
        boolean channelChanged = false;
        if (readPacked(id, counter) > 0) {
            int expected = replaceBits(replaceBits(0, mediaChannel, 0xFF0000, 16), 0, -16777216, 24);
            // Compares the whole upper half, so a nonzero top byte also counts as a change.
            // Skipped when readPacked gives 0, in which case children are never released.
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
            int numChildren = GameCore.getChildren(id, indexBuf, counter);
            for (int i = 0; i < numChildren; ++i) {
                releaseCounter(indexBuf[i], counter);
            }
        }
        // Built from flags as read before the recursion, so a change to this same slot made by a
        // descendant call is overwritten. The count rises by one in the low 16 bits, the channel
        // is written to bits 16-23 and bits 24-31 are cleared.
        int updated = replaceBits(replaceBits(adjustBits(flags, 1, 65535, 0), mediaChannel, 0xFF0000, 16), 0, -16777216, 24);
        counter.entries[slot] = updated;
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
    
    // Draws the border parts around the command's area, then shrinks the area to the inner part.
    public static void drawBorder(final DrawContext drawContext, final DrawCommand cmd) {
        final short x = cmd.areaX;
        final short y = cmd.areaY;
        final short width = cmd.areaWidth;
        final short height = cmd.areaHeight;
        final TextureRef skin = cmd.atlasRef;
        final short topSize = GameCore.getEdgeSize(0, 7, skin.pixelIndex);
        final short leftSize = GameCore.getEdgeSize(3, 6, skin.pixelIndex);
        final short rightSize = GameCore.getEdgeSize(4, 6, skin.pixelIndex);
        final short bottomSize = GameCore.getEdgeSize(5, 7, skin.pixelIndex);
        // Worked example: x 10, y 20, width 100, height 60, top 8, bottom 6, left 4, right 5 gives
        // a middle band at y 28 of height 46, a right column at x 105, a bottom row at y 74 and an
        // inner area of (14, 28, 91, 46).
        final short middleY = (short)(y + topSize);
        // cmd serves as the rectangle for the top row, then the bottom row, and finally holds the
        // inner area for the caller.
        cmd.areaX = x;
        cmd.areaY = y;
        cmd.areaWidth = width;
        cmd.areaHeight = topSize;
        drawThreePartRow(drawContext, 0, 1, 2, cmd);
        // drawThreePartRow leaves cmd unchanged, so this equals x.
        final short left = cmd.areaX;
        final short middleHeight = (short)(height - topSize - bottomSize);
        GameCore.drawPart(3, drawContext, left, middleY, leftSize, middleHeight, false, true, skin);
        GameCore.drawPart(4, drawContext, (short)(x + width - rightSize), middleY, rightSize, middleHeight, false, true, skin);
        cmd.areaX = x;
        cmd.areaY = (short)(y + height - bottomSize);
        cmd.areaWidth = width;
        cmd.areaHeight = bottomSize;
        drawThreePartRow(drawContext, 5, 6, 7, cmd);
        cmd.areaX = (short)(x + leftSize);
        cmd.areaY = middleY;
        cmd.areaWidth = (short)(width - leftSize - rightSize);
        cmd.areaHeight = (short)(height - topSize - bottomSize);
    }
    
    private static void resetLevelState(final Game game) {
        GameCore.setVisible(true, game.posLayer);
        refreshGroup(game.unit);
        final ClaimHandler claimHandler = GameCore.app.runtime.state.claimHandler;
        initClaimHandler(game, claimHandler);
        // A game with its layout pack (assignText) takes the pause / resume flicks.
        if (game.node != null) {
            setItemType(0, (byte)2, claimHandler);
            setItemType(0, (byte)4, claimHandler);
        }
        (claimHandler.regions[0]).flags &= ~1;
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
            final Bitmap grid = unit.grid;
            grid.items[slot] = player;
            if (grid.current == slot) {
                GameCore.showFrame(true, false, true, (ImageLoader)grid.items[grid.current]);
            }
        }
    }
    
    private static void clearUnitRefs(final UnitData unitData) {
        if (unitData.effects != null) {
            for (int i = 0; i < 7; ++i) {
                if (unitData.effects[i] != null) {
                    GameCore.releaseTimer(unitData.effects[i]);
                    unitData.effects[i] = null;
                }
            }
        }
        unitData.effects = null;
        unitData.points = null;
        if (unitData.guide != null) {
            if (GameCore.isReady((byte)11, unitData.cachedResource)) {
                // The cached copy is evicted before the resource it came from is released.
                release((byte)11, unitData.cachedResource);
            }
            GameCore.recycle(unitData.guide);
        }
        unitData.guide = null;
        // The lists are emptied but kept, because attachUnit reads well.ownSlots without a
        // null check.
        if (unitData.well != null) {
            clearSlotList(unitData.well.ownSlots);
            clearSlotList(unitData.well.sharedSlots);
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
            final int currentX = GameCore.getOffsetX(i, slot.size, slot);
            final int currentY = getOffsetY(i, slot.size, slot);
            // The offset between this anchor's old and new positions. With old (4, 2) and new (1,
            // 5) the slot moves by (3, -3), so that anchor stays on the same spot.
            final int dx = currentX - GameCore.getOffsetX(i, direction, slot);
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
    
    private static void ensureCapacity(final LineTable table, final int count) {
        int length = (table.data == null) ? 0 : table.data.length;
        int newLen = count * 3;
        if (length > newLen) {
            newLen = length;
        }
        final int newSize = newLen;
        final int capacity = (table.data == null) ? 0 : table.data.length;
        // The array never shrinks, and a grow adds at least growth elements. With length 10, count 5
        // and growth 8, 15 is needed, 18 is allocated, and size becomes 15.
        if (capacity < newLen) {
            if (newLen - capacity < table.growth) {
                newLen = capacity + table.growth;
            }
            final int[] dst = new int[newLen];
            // Copies only the old size elements, so size must not exceed the old array length.
            for (int k = 0; k < table.size; ++k) {
                dst[k] = table.data[k];
            }
            table.data = dst;
        }
        // size is set even when no copy happens, and never ends below the previous array length.
        table.size = newSize;
    }
    
    public static boolean handleUnitAction(final int actionId, final Unit unit) {
        final byte state = unit.state;
        if (state != 0) {
            if (state != 9) {
                return false;
            }
            return false;
        }
        boolean handled = false;
        if (unit.mode == 3) {
            final ActionState actions = unit.buffer;
            // The pending action is cleared on a match even when it is not handled. Only action 2
            // can succeed.
            if (actionId == actions.pending) {
                actions.pending = 0;
            }
            boolean result;
            switch (actionId) {
                case 2: {
                    result = handleCommand((byte)2, false, actions);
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
        resetEntity(GameCore.lengthOf(GameCore.app.runtime.state.profile.chars), claimHandler);
        claimHandler.game = game;
        claimHandler.regions = new ItemState[1];
        final short[] bounds = GameCore.getBounds(game);
        setItemBounds(0, bounds[0], bounds[1], bounds[2], bounds[3], (byte)1, claimHandler);
        claimHandler.layout();
    }
    
    public static void drawColumn(final DrawContext drawContext, final int topPart, final int middlePart, final int bottomPart, final DrawCommand cmd) {
        final TextureRef skin = cmd.atlasRef;
        final short topSize = GameCore.getEdgeSize(topPart, 7, skin.pixelIndex);
        final short bottomSize = GameCore.getEdgeSize(bottomPart, 7, skin.pixelIndex);
        // Middle height is what remains after both ends; the bottom part is drawn at y + height -
        // bottom.
        final short middleHeight = (short)(cmd.areaHeight - (topSize + bottomSize));
        final short middleY = (short)(cmd.areaY + topSize);
        GameCore.drawPart(bottomPart, drawContext, cmd.areaX, (short)(middleY + middleHeight), (short)0, (short)0, false, false, skin);
        // The top part only gets a size when the two ends leave room between them; otherwise it is
        // drawn with zero size.
        if (topSize + bottomSize < cmd.areaHeight) {
            GameCore.drawPart(topPart, drawContext, cmd.areaX, cmd.areaY, cmd.areaWidth, (short)(cmd.areaHeight / 2), false, false, skin);
        }
        else {
            GameCore.drawPart(topPart, drawContext, cmd.areaX, cmd.areaY, (short)0, (short)0, false, false, skin);
        }
        if (middleHeight > 0) {
            GameCore.drawPart(middlePart, drawContext, cmd.areaX, middleY, cmd.areaWidth, middleHeight, false, true, skin);
        }
    }
    
    public static void applyOpcodeEffects(final Game game) {
        switch (game.opcode) {
            case 13: {
                if (game.mode == 1) {
                    GameCore.setSoftkey(7, 0, game.start);
                    GameCore.setSoftkey(1, 4, game.end);
                    return;
                }
                if (game.mode == 0) {
                    GameCore.setSoftkey(0, 4, game.start);
                }
                return;
            }
            case 27: {
                GameCore.setSoftkey(0, -10, game.start);
                return;
            }
            case 7:
            case 4:
            case 24:
            case 25:
            case 20: {
                GameCore.setSoftkey(0, 4, game.start);
                return;
            }
            case 0: {
                if (game.mode == 0) {
                    GameCore.setSoftkey(0, 4, game.start);
                    return;
                }
                if (game.mode == 1) {
                    GameCore.setSoftkey(7, 0, game.start);
                    GameCore.setSoftkey(1, 4, game.end);
                }
                return;
            }
            default: {
                return;
            }
        }
    }
    
    private static boolean updateRecord(final Record record) {
        final AnimationState anim = GameCore.app.runtime.state.records;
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
        boolean targetable = false;
        final byte mode = getTargetMode(unitData.targetInfo);
        // Short-circuit order means isActive runs only when a target exists and is not linked.
        if (unitData.target != null && !unitData.target.linked && isActive(unitData) && !unitData.paused) {
            // Mode 5 also needs ammo above zero. Type 11 units are taken only when canMove(0, 1,
            // target) holds.
            if (mode == 5) {
                if (unitData.ammo <= 0) {
                    return targetable;
                }
            }
            if (mode == 4 || mode == 5) {
                if (unitData.type != 11 || GameCore.canMove(0, 1, unitData.target)) {
                    targetable = true;
                }
            }
        }
        return targetable;
    }
    
    // Splits 119 units over count steps; the first steps take one unit of the remainder each.
    private static void setupTaskTrigger(final int count, final TaskTrigger taskTrigger) {
        taskTrigger.steps = count;
        // count must be nonzero or this divides by zero. The offsets array has count + 1 entries
        // so that advanceTaskTrigger can index step up to steps.
        final int stepSize = 119 / count;
        final int remainder = 119 - stepSize * count;
        final int offsetCount = count + 1;
        taskTrigger.data = new short[offsetCount];
        taskTrigger.data[0] = 0;
        for (int i = 1; i < offsetCount; ++i) {
            short offset;
            if (i > 0) {
                offset = taskTrigger.data[i - 1];
            }
            else {
                offset = 0;
            }
            taskTrigger.data[i] = offset;
            taskTrigger.data[i] = (short)(taskTrigger.data[i] + stepSize);
            short adjusted = taskTrigger.data[i];
            if (i < remainder) {
                adjusted = (short)(adjusted + 1);
            }
            taskTrigger.data[i] = adjusted;
        }
        taskTrigger.stepCount = 0;
        taskTrigger.done = false;
        taskTrigger.armed = false;
        GameCore.setVisible(false, taskTrigger.target);
        setPositionAndRefresh(taskTrigger.data[taskTrigger.stepCount], (short)3, taskTrigger.first);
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
                // The text at layout value 3, which executeOpcode binds and fills with nothing.
                game.sprite.enabled = false;
                resetLevelState(game);
                return;
            }
            case 8: {
                resetLevelState(game);
                if (game.unit.variant == 39) {
                    GameCore.setSoftkey(0, 4, game.start);
                    GameCore.setSoftkey(7, 0, game.end);
                    return;
                }
                GameCore.setSoftkey(3, 31, game.start);
                GameCore.setSoftkey(1, 34, game.end);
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
        final byte flags = readByte(frame);
        // Bit 0 of the flag byte sets visible and bit 1 sets selectable; the other bits are
        // ignored.
        widget.enabled = (flags & 0x1) != 0x0;
        widget.hoverable = (flags & 0x2) != 0x0;
    }
    
    public static void initTrack(final Unit unit, final TrackState trackState) {
        initEntity(unit, trackState);
        trackState.items = new ItemState[6];
        if (unit.state == 7) {
            setItemBounds(0, unit.grid.posX, unit.grid.posY, unit.grid.width, unit.grid.height, (byte)7, GameCore.app.runtime.state.trackState);
        }
        trackState.layout();
    }
    
    public static int readInt(final ByteReader reader) {
        if (reader.buffered != 0) {
            final byte[] array = reader.buffer;
            final int pos = reader.position;
            // Big-endian: bytes 00 01 02 03 give 66051. This path advances position by 4.
            final int value = ((array[pos] & 0xFF) << 24) | ((array[pos + 1] & 0xFF) << 16) | ((array[pos + 2] & 0xFF) << 8) | (array[pos + 3] & 0xFF);
            reader.position += 4;
            return value;
        }
        // This path reads into the start of buffer, overwriting its first 4 bytes, and leaves
        // position unchanged.
        final byte[] array = reader.buffer;
        GameCore.readFully(array, 0, 4, reader);
        return ((array[0] & 0xFF) << 24) | ((array[1] & 0xFF) << 16) | ((array[2] & 0xFF) << 8) | (array[3] & 0xFF);
    }
    
    private static void attachUnit(final Unit unit, final UnitData unitData) {
        unitData.controller = unit;
        unitData.guide = unitData.controller.resource;
        unitData.tiles = unitData.controller.frames;
        final Button[] buttons = unitData.tiles;
        Slot slot = getSlot(unitData.well.ownSlots);
        while (slot != null) {
            if (slot.mode == -1) {
                GameCore.showPiece(slot, (byte)3, buttons);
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
            setPositionAndRefresh(taskTrigger.data[taskTrigger.stepCount], (short)3, taskTrigger.first);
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
    
    public static void showTime(int time, final TimerState timerState) {
        // With a deadline set, time is taken as the current time and the remaining time is shown,
        // clamped to zero once it passes.
        if (timerState.owner.deadlines[0] != 0) {
            time = timerState.owner.deadlines[0] - time;
        }
        if (time < 0) {
            time = 0;
        }
        // Capped at 99:59
        if (time > 5999000) {
            time = 5999000;
        }
        final SpriteLayer label = timerState.label;
        final BitString bitString = new BitString();
        writeTime(bitString, time);
        GameCore.setText(bitString, label);
        // Rounded down to whole seconds, so 61500 is stored as 61000.
        timerState.displayedTime = time / 1000 * 1000;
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
        final int index = group.children.indexOf(listener);
        if (index >= 0) {
            group.children.setElementAt(null, index);
            group.dirty = true;
        }
    }
    
    public static void clearUnitLinks(final UnitData unitData) {
        Slot slot = getSlot(unitData.well.sharedSlots);
        while (slot != null) {
            if (GameCore.firstTile(slot.tiles) != null && slot != unitData.target && GameCore.firstTile(slot.tiles).type != 7 && slot.linked) {
                GameCore.setActive(false, slot);
            }
            slot = slot.next;
        }
    }
    
    private static void readSpriteLayer(final Frame frame, final SpriteLayer spriteLayer) {
        readWidget(frame, spriteLayer);
        spriteLayer.text = null;
        // The read order must match the stream: widget bounds and flag byte, text, row, style
        // byte, one unused short, options.
        spriteLayer.text = (BitString)readValue((byte)35, false, false, frame);
        spriteLayer.textLength = GameCore.lengthOf(spriteLayer.text.chars);
        spriteLayer.font = (Row)readValue((byte)36, false, false, frame);
        spriteLayer.align = readByte(frame);
        // This short is read and discarded to keep the following fields aligned with the stream.
        GameCore.readShort(frame);
        // Options byte: bit 0 sets wrapped, with which layoutText wraps the text into lines of the
        // widget's width; bit 1 sets keepSpaces, with which it keeps the trailing spaces.
        final byte options = readByte(frame);
        spriteLayer.wrapped = (options & 1) != 0;
        spriteLayer.keepSpaces = (options & 2) != 0;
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
        final int mode = game.modeSelector.flags;
        if (mode != game.mode) {
            game.mode = mode;
            final Item item = game.item;
            item.skin = game.skins[mode].button;
            // skins[mode] may be null; the label still shows the new mode's name.
            if (item.skin != null && !item.locked && !item.hidden) {
                setPositionAndRefresh(item.skin.offsetX, item.skin.offsetY, item);
            }
            GameCore.setText(new BitString(game.modeNames[mode]), game.sprite);
        }
    }
    
    public static void resetScore(final ScoreState scoreState) {
        if (scoreState.pending) {
            final ActionState actionState = GameCore.app.runtime.state.actionState;
            if (actionState.mode == 1) {
                scoreState.values = GameCore.applyAction(scoreState.values, actionState);
            }
            // Cleared even when the action mode is not 1, so the values are then never updated.
            scoreState.pending = false;
        }
        scoreState.count = 0;
        GameCore.attach(scoreState.display, GameCore.app.runtime.input);
    }
    
    public static void loadResource(int part, final ByteReader reader) {
        final int chunk = reader.partSize;
        if (chunk > 0) {
            // With totalSize 100 and chunk 30, fullParts is 3: parts 0 to 2 get 30 and every later
            // part gets the remaining 10.
            final int fullParts = reader.totalSize / chunk;
            int size;
            if (part < fullParts) {
                size = chunk;
            }
            else {
                size = reader.totalSize - fullParts * chunk;
            }
            reader.chunkSize = size;
        }
        reader.readCount = 0;
        final BitString path = copyPreset(new BitString(part).chars, reader.basePath);
        final String name = GameCore.toText(path, 0, GameCore.lengthOf(path.chars));
        final InputStream stream = GameUtil.class.getResourceAsStream(name);
        // A missing resource leaves stream null, which callers must check.
        if (stream == null) {
            reader.stream = null;
        }
        else {
            reader.stream = stream;
        }
    }
    
    public static void readAnimation(final BlockReader blockReader, final AnimationState anim) {
        if (anim.kind != 1) {
            if (blockReader.valid) {
                anim.ticks = GameCore.readInt(blockReader);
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
    
    public static void releaseGroupFrames(final int index, int minAge, final UnitData unitData) {
        Slot slot = getSlot(unitData.well.sharedSlots);
        // The age threshold never goes below 20.
        if (minAge < 20) {
            minAge = 20;
        }
        while (slot != null) {
            Tile tile = GameCore.firstTile(slot.tiles);
            while (tile != null) {
                if (tile.index == index && tile.age >= minAge) {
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
            unitData.alarm = (unitData.spinKind <= 0);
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
    
    public static void drawThreePartRow(final DrawContext drawContext, final int left, final int middle, final int right, final DrawCommand cmd) {
        final TextureRef texture = cmd.atlasRef;
        final short leftWidth = GameCore.getEdgeSize(left, 6, texture.pixelIndex);
        final int capsWidth = leftWidth + GameCore.getEdgeSize(right, 6, texture.pixelIndex);
        // Middle part starts after the left cap and spans width minus both caps; with x 10, width
        // 100 and caps 8 and 6 it covers 18 to 104, where the right cap starts.
        final short middleX = (short)(leftWidth + cmd.areaX);
        final short middleWidth = (short)(cmd.areaWidth - capsWidth);
        final short rightX = (short)(middleX + middleWidth);
        GameCore.drawPart(left, drawContext, cmd.areaX, cmd.areaY, (short)0, (short)0, false, false, texture);
        GameCore.drawPart(middle, drawContext, middleX, cmd.areaY, middleWidth, cmd.areaHeight, true, false, texture);
        GameCore.drawPart(right, drawContext, rightX, cmd.areaY, (short)0, (short)0, false, false, texture);
    }

    // Row format 0: painter (typed by the stream: 51 TextRenderer, 113 SystemTextRenderer), then texture (37).
    private static void readRowA(final Frame frame, final Row row) {
        row.painter = (Painter) readValue((byte) 51, true, false, frame);
        row.texture = (TextureRef) readValue((byte) 37, true, false, frame);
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

    // Output offset, relative, then the sink listener (typed by the stream); type 88 adds params.
    private static void readResampler(final Frame frame, final Resampler resampler) {
        resampler.offset = GameCore.readShort(frame);
        resampler.relative = readByte(frame);
        resampler.sink = (Listener) readValue((byte) 0, true, false, frame);
    }

    // Fills the working rectangle in the command's colour (rgb: r, g, b), within the clip.
    public static void drawFill(final DrawContext drawContext, final DrawCommand cmd) {
        if (cmd.rgb == null) {
            return;
        }
        setColor(cmd.rgb[0], cmd.rgb[1], cmd.rgb[2], drawContext);
        int x = cmd.areaX + drawContext.translateX;
        int y = cmd.areaY + drawContext.translateY;
        int r = x + cmd.areaWidth;
        int b = y + cmd.areaHeight;
        if (x < drawContext.clipX) x = drawContext.clipX;
        if (y < drawContext.clipY) y = drawContext.clipY;
        if (r > drawContext.clipX + drawContext.clipWidth) r = drawContext.clipX + drawContext.clipWidth;
        if (b > drawContext.clipY + drawContext.clipHeight) b = drawContext.clipY + drawContext.clipHeight;
        if (r > x && b > y) {
            drawContext.graphics.fillRect(x, y, r - x, b - y);
        }
    }

    /**
     * The pack of slot id & 0x7FFF, read once by deserialize and kept in GameCore.packs. Its file
     * parts "/p<slot>_0", "_1", ... are the one source of its parent, which lends the reader
     * (layout in README, Data).
     */
    public static Frame loadResource(final int id) {
        final Integer key = new Integer(id & 0x7FFF);
        Frame pack = (Frame) GameCore.packs.get(key);
        if (pack == null) {
            pack = new Frame();
            pack.tag = (short) (id & 0x7FFF);
            GameCore.packs.put(key, pack);
            pack.parent = new Frame();
            pack.parent.dependencies = new Frame[] { new Frame(copyPreset(GameCore.encodeText("_").chars, copyPreset(new BitString(id & 0x7FFF).chars, GameCore.encodeText("/p")))) };
            pack.state = 1;
            deserialize(pack);
            closeReader(pack.parent.reader);
        }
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
        entity.regions[index].flags |= type;
    }

    /** Starts the entity afresh for the given index: state 0, group 0, no items. */
    private static void resetEntity(int index, Entity entity) {
        entity.index = index;
        entity.state = 0;
        entity.gesture = 0;
        entity.regions = null;
    }

    /** Places item index of the entity (TrackState keeps its own items) at x, y with size w x h and flags. */
    private static void setItemBounds(int index, short x, short y, short w, short h, byte flags, Entity entity) {
        final ItemState item = new ItemState();
        item.posX = x;
        item.posY = y;
        ((Widget)item).width = w;
        ((Widget)item).height = h;
        item.width = w;
        item.height = h;
        item.xPos = x;
        item.flags = flags;
        if (entity instanceof TrackState) {
            ((TrackState)entity).items[index] = item;
        } else {
            entity.regions[index] = item;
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
    static final int[] KICKS = { 0, 0, 1, 0, 1, 1, 0, -2, 1, -2 };

    /** Y offset of kick anchor i for a piece turned to direction dir (x: getOffsetX). */
    public static int getOffsetY(int i, int dir, Slot slot) {
        if ((dir & 1) == 0) {
            return 0;
        }
        return KICKS[i * 2 + 1];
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
        entity.gesture = 0;
    }

    /** Puts the top-level widgets of the layout pack into the game. */
    private static void applyLayout(Frame layout, Game game) {
        for (int i = 0; i < layout.entryCount; i++) {
            if (layout.entries[i] instanceof Widget) {
                GameCore.bindLayer(game, (Widget)layout.entries[i]);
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

	private static Unit byCode(int code, SaveData save) {
		Unit unit = null;
		Unit built = null;
		switch (code) {
		case -37:
			built = new Unit(15, 1245222, 2);
			break;
		case -36:
			built = new Unit(8, 1245222, 2);
			break;
		case -29:
			built = new Unit(39, 1507374, 0);
			break;
		case -18:
			built = new Unit(9, 1277991, 4);
			break;
		case -9:
			unit = new Unit(5, 1146915, 5792, 9);
			break;
		case -8:
			unit = new Unit(7, 1474605, -65, -66, 10, 1);
			break;
		case -5:
			unit = new Unit(4, 1212453, 3083, 9);
			break;
		case -4:
			unit = new Unit(2, 1179684, 3000, 9);
			break;
		case 11:
			unit = new Unit(11, 1310760, 7);
			break;
		case 15:
			unit = new Unit(17, 1540143, 3);
			break;
		}
		// A unit built through the three-argument constructor branch takes precedence. An unlisted
		// code returns null.
		if (built != null) {
			unit = built;
		}
		return unit;
	}
	

	public static void removeSlot(Slot slot, ChunkHolder holder) {
		if (slot == null) {
			return;
		}
		// The slot is released before it is unlinked. When it was the head, the holder's head
		// moves to its successor.
		GameCore.releaseSlot(slot);
		if (slot != null) {
			Slot prev = slot.prev;
			Slot next = slot.next;
			if (next != null) {
				next.prev = prev;
			}
			if (prev != null) {
				prev.next = next;
			} else {
				holder.item = next;
			}
		}
	}

	public static void applyLayoutOne(Well well, int variant, Slot slot) {
		GameCore.prepareLayout(well, variant, slot);
		// The first tile keeps its position, and the next three along the parent chain get offsets
		// relative to it. The chain must hold at least four tiles.
		Tile tile = GameCore.firstTile(slot.tiles);
		setTileType((byte) 3, tile);
		tile = tile.next;
		setTileType((byte) 3, tile);
		tile.y = 1;
		tile.x = 0;
		tile = tile.next;
		setTileType((byte) 3, tile);
		tile.y = 0;
		tile.x = -1;
		tile = tile.next;
		setTileType((byte) 3, tile);
		tile.y = 1;
		tile.x = -1;
	}
	

	public static void applyLayoutTwo(Well well, int variant, Slot slot) {
		GameCore.prepareLayout(well, variant, slot);
		Tile tile = GameCore.firstTile(slot.tiles);
		setTileType((byte) 5, tile);
		tile = tile.next;
		setTileType((byte) 5, tile);
		tile.y = 0;
		tile.x = -1;
		tile = tile.next;
		setTileType((byte) 5, tile);
		tile.y = -1;
		tile.x = 0;
		tile = tile.next;
		setTileType((byte) 5, tile);
		tile.y = 1;
		tile.x = 0;
	}
	

	public static void applyLayoutThree(Well well, int variant, Slot slot) {
		GameCore.prepareLayout(well, variant, slot);
		Tile tile = GameCore.firstTile(slot.tiles);
		setTileType((byte) 2, tile);
		tile = tile.next;
		setTileType((byte) 2, tile);
		tile.y = 1;
		tile.x = 0;
		tile = tile.next;
		setTileType((byte) 2, tile);
		tile.y = -1;
		tile.x = 0;
		tile = tile.next;
		setTileType((byte) 2, tile);
		tile.y = 1;
		tile.x = -1;
	}

	public static byte mapTypeCode(PieceState state) {
		switch (state.type) {
		case 2:
			return 3;
		case 3:
			return 7;
		case 4:
			return 2;
		case 5:
			return 6;
		case 6:
			return 1;
		case 7:
			return 4;
		case 8:
			return 8;
		case 9:
			return 10;
		case 10:
			return 9;
		case 0:
			return 5;
		}
		// Kinds not listed map to 0.
		return 0;
	}

	private static boolean queueOrRun(Unit unit) {
		ButtonState state = GameCore.app.runtime.state.buttonState;
		// While the buttons are busy or not ready, the action is deferred and flagged as
		// requested, and true is reported as if it had been handled.
		if (state.busy || !state.ready) {
			queueUnitAction((byte) 2, (byte) 0, unit);
			state.requested = true;
			return true;
		}
		return handleInput(37, unit);
	}
	
	public static void writeTime(BitString bitString, int value) {
		// The value is in milliseconds, so 125000 is written as "02:05". Minutes are not capped,
		// so 6000000 is written as "100:00".
		int minutes = value / 60000;
		value -= minutes * 60000;
		int seconds = value / 1000;
		
		// Append leading zero if minutes < 10
		if (minutes < 10) {
			appendString(new BitString(0).chars, bitString);
		}
		// Append minutes
		appendString(new BitString(minutes).chars, bitString);
		// Append colon separator
		appendString(GameCore.encodeText(":").chars, bitString);
		// Append leading zero if seconds < 10
		if (seconds < 10) {
			appendString(new BitString(0).chars, bitString);
		}
		// Append seconds
		appendString(new BitString(seconds).chars, bitString);
	}
	
	private static boolean isOpenCell(int x, int y, UnitData data) {
		// Rows of blocked are offset by rowOffset. A cell on the 10 by 40 grid counts only if it is
		// not blocked and none of its four in-range neighbours is open in the well.
		if (data.blocked[y - data.rowOffset][x]) {
			return false;
		}
		if (x + 1 < 10 && lineHasFlag(x + 1, y, data.well)) {
			return false;
		}
		if (x - 1 >= 0 && lineHasFlag(x - 1, y, data.well)) {
			return false;
		}
		if (y + 1 < 40 && lineHasFlag(x, y + 1, data.well)) {
			return false;
		}
		if (y - 1 >= 0 && lineHasFlag(x, y - 1, data.well)) {
			return false;
		}
		return true;
	}
	
	public static BitString readAppProperty(BitString bitString) {
		ResultHolder holder = new StringResult();
		String key = GameCore.toText(bitString, 0, GameCore.lengthOf(bitString.chars));
		
		BitString bs = holder.text;
		String value = null;
		
		try {
			value = ((MIDlet)GameCore.app).getAppProperty(key);
		} catch (Exception ex) {
		}
		
		// A missing property, or any failure reading it, yields the literal text "NULL".
		if (value == null) value = "NULL";
		appendString(GameCore.encodeText(value).chars, bs);
		
		return holder.text;
	}
	
	public static void resetState(Voice voice) {
		for (int i = 0; i < voice.counters.length; i++) {
			voice.counters[i] = 0;
		}
		for (int i = 0; i < voice.muted.length; i++) {
			voice.muted[i] = false;
		}
		voice.enabled = false;
		for (int i = 0; i < voice.keyed.length; i++) {
			voice.keyed[i] = false;
		}
		// After a reset only the first three channels are enabled, so enabled needs at least three
		// entries.
		voice.keyed[0] = true;
		voice.keyed[1] = true;
		voice.keyed[2] = true;
		GameCore.clearCounters(voice);
		GameCore.resetGate(voice);
		GameCore.resetKeys(voice);
		clearAllVoices(voice);
	}
	
	public static void setTarget(byte slotIndex, TextureRef texture, OptionsMenu menu) {
		// Setting the same non-null texture again does nothing.
		if (menu.texture == texture && menu.texture != null) {
			return;
		}
		menu.slot = slotIndex;
		menu.texture = texture;
		// Only mode 1 uses the given slot index. Other modes always use option 0.
		byte idx = (menu.mode == 1) ? slotIndex : 0;
		GameCore.resetOption(idx, menu);
		if (menu.shown == GameCore.getEdgeSize(idx, 2, texture.pixelIndex)) {
			refreshOptions(menu);
			return;
		}
		showOption(GameCore.getEdgeSize(idx, 2, texture.pixelIndex), GameCore.getEdgeSize(idx, 3, texture.pixelIndex), menu);
	}
	
	public static BitString appendString(short[] source, BitString destination) {
		// Appending a string to itself returns it unchanged.
		if (destination.chars == source) {
			return destination;
		}
		int len1 = GameCore.lengthOf(destination.chars);
		int len2 = GameCore.lengthOf(source);
		int needed = len1 + len2;

		// Expand destination array if necessary
		if (needed + 1 > destination.chars.length) {
			short[] old = destination.chars;
			// Capacity is rounded up to a multiple of 16 and always leaves room for the
			// terminator: needed 20 gives (21 >> 4) + 1 = 2, so 32 shorts, and needed 15 also
			// gives 32.
			int newLen = (needed + 1 >> 4) + 1;
			destination.chars = new short[newLen << 4];
			short[] s = destination.chars;
			int k = 0;
			// Old contents are copied up to and including the zero terminator, not the whole old
			// array.
			do {
				s[k] = old[k];
			} while (s[k++] != 0);
		}

		// Copy source into destination at offset, including terminator
		copyText(destination.chars, source, len1, 0, len2 + 1);
		return destination;
	}
	
	public static void updateSprite(short dx, short dy, byte flags, Entity entity) {
		if (!entity.isOnScreen()) {
			return;
		}
		moveEntity(dx, dy, flags, entity);
		if (entity.state != 0) {
			switch (entity.state) {
			case 1:
				entity.stepForward();
				break;
			case 3:
				entity.stepBack();
				break;
			}
			// After a step, the position snaps to the target.
			entity.coords[0] = entity.lastPoint[0];
			entity.coords[1] = entity.lastPoint[1];
		}
	}
	
	public static void setVectorIfChanged(short[] vector, Transform transform) {
		// The flag stays true only when all three components already match. The copy and refresh
		// happen only when one differs.
		boolean changed = true;
		for (int i = 0; i < 3; i++) {
			if (transform.values[i] != vector[i]) {
				changed = false;
				break;
			}
		}
		if (!changed) {
			for (int i = 0; i < 3; i++) {
				transform.values[i] = vector[i];
			}
			refreshVector(transform);
		}
	}
	
	private static void fillClippedRect(short x, short y, short width, short height, DrawContext drawContext) {
		int clipRight = drawContext.clipX + drawContext.clipWidth;
		int right = x + width;
		int clipBottom = drawContext.clipY + drawContext.clipHeight;
		int bottom = y + height;
		
		// Adjust x and y to respect left and top clipping bounds
		if (drawContext.clipX > x) x = drawContext.clipX;
		if (drawContext.clipY > y) y = drawContext.clipY;
		
		// Adjust right and bottom to respect right and bottom clipping bounds
		if (clipRight < right) right = clipRight;
		if (clipBottom < bottom) bottom = clipBottom;
		
		short clippedWidth = (short)(right - x);
		short clippedHeight = (short)(bottom - y);
		
		GameCore.setClip(x, y, clippedWidth, clippedHeight, drawContext);
		drawContext.graphics.fillRect(x, y, clippedWidth, clippedHeight);
	}
	
	private static boolean checkOrQueue(Unit unit) {
		ButtonState state = GameCore.app.runtime.state.buttonState;
		if (state.busy || !state.ready) {
			queueUnitAction((byte) 2, (byte) 0, unit);
			state.requested = true;
			return true;
		}
		return handleInput(37, unit);
	}
	
	private static void clearAllNodes(ChunkHolder chunkHolder) {
		Slot slot = getSlot(chunkHolder);
		while (slot != null) {
			Tile tile = GameCore.firstTile(slot.tiles);
			while (tile != null) {
				byte type = GameCore.kindOfTile(tile);
				setTarget(type, GameCore.textureFor(type, tile.object.mode), tile.object);
				tile = tile.next;
			}
			slot = slot.next;
		}
	}
	
	public static void initList(Anim anim) {
		anim.scale = 65536;
		anim.phase = 0;
		// Starts empty and grows 32 elements at a time.
		anim.children = new Vector<>(0, 32);
	}
	
	public static void writeSequence(BlockReader reader, AnimationState animState) {
		// Format 1 writes 65 values without a header. Every other format writes the run count
		// (ticks) as its header plus 8 values; each value takes the 4 bytes that readAnimation reads back.
		if (animState.kind != 1) {
			// Write byte
			GameCore.writeInt(animState.ticks, reader);
			int[] data = animState.table;
			for (int i = 0; i < 8; i++) {
				GameCore.writeInt(data[i], reader);
			}
		} else {
			int[] data = animState.table;
			for (int i = 0; i < 65; i++) {
				GameCore.writeInt(data[i], reader);
			}
		}
		writeByte((byte) 1, reader);
	}
	
	public static void setEnvelope(Resampler resampler, Listener listener, short[] envelope, int offset) {
		attachListener(listener, offset, resampler);
		resampler.params = envelope;
		GameCore.markDirty(true, resampler);
	}
	
	/** Drops what the widget drew with: its area is repainted from its current state. */
	public static void releaseResources(Widget widget) {
		invalidate(widget);
	}

	public static void releaseResources(DrawCommand drawCommand) {
		if (drawCommand.owner != null) {
			setPositionAndRefresh(drawCommand.owner.width, drawCommand.scroll, drawCommand.owner);
			// Content is centred vertically in a 355-pixel area: a height of 155 gives a top of
			// 100.
			GameCore.setBounds(drawCommand.left, (short) ((355 - drawCommand.contentHeight) / 2), drawCommand.width, drawCommand.contentHeight, drawCommand);
			drawCommand.contentHeight = 0;
			drawCommand.scroll = 0;
		}
		GameCore.releaseDrawCommand(drawCommand);
		if (drawCommand.source != null) {
			drawCommand.source = null;
		}
		if (drawCommand.cache != null) {
			drawCommand.cache = null;
		}
		if (drawCommand.buffer != null) {
			drawCommand.buffer = null;
		}
		if (drawCommand.lines != null) {
			drawCommand.lines = null;
		}
	}
	
	public static void releaseBuffers(Unit unit) {
		switch (unit.kind) {
			// Every kind frees the primary buffer if present and otherwise the backup, one buffer
			// per call.
			case 3:
				if (unit.buffer != null) {
					GameCore.freeEntry(unit.buffer);
					unit.buffer = null;
				} else {
					GameCore.freeEntry(unit.backupBuffer);
					unit.backupBuffer = null;
				}
				break;
			case 7:
				if (unit.buffer != null) {
					GameCore.freeEntry(unit.buffer);
					unit.buffer = null;
				} else {
					GameCore.freeEntry(unit.backupBuffer);
					unit.backupBuffer = null;
				}
				break;
			default:
				if (unit.buffer != null) {
					GameCore.freeEntry(unit.buffer);
					unit.buffer = null;
				} else {
					GameCore.freeEntry(unit.backupBuffer);
					unit.backupBuffer = null;
				}
				break;
		}
	}
	
	private static boolean updateRecordFlag(Record record) {
		Voice voice = createVoice();
		if (!GameCore.canUpdate(voice)) {
			return false;
		}
		int level = voiceLevel(voice);
		if (level == record.level) {
			return false;
		}
		record.level = voiceLevel(voice);
		// Only the first pending flag is cleared per level change.
		for (int i = 0; i < 12; i++) {
			if (voice.fadeIn[i]) {
				voice.fadeIn[i] = false;
				break;
			}
		}
		return true;
	}
	
	public static void refreshChildren(Anim anim) {
		anim.frame = 0;
		anim.dirty = true;
		for (int i = 0; i < anim.children.size(); i++) {
			Listener listener = (Listener) anim.children.elementAt(i);
			if (listener != null && listener instanceof Anim) {
				// Recursion reaches only Anim children carrying flag 1.
				if ((((Anim) listener).flags & 1) != 0) {
					refreshChildren((Anim) listener);
				}
			}
		}
	}
	
	public static void setPaused(boolean paused, UnitData data) {
		if (data.controller == null) {
			return;
		}
		boolean wasPaused = data.paused;
		if (paused && !wasPaused) {
			AnimationState state = data.stats;
			if (state.active) {
				GameCore.stopAnimation((byte) 23, state);
				state.active = false;
			}
			state.active = false;
			// Pausing divides speed by 18 and resuming multiplies it back, capped at baseSpeed.
			// Integer division drops the remainder: 100 becomes 5 and then 90.
			data.speed /= 18;
		} else if (!paused && wasPaused) {
			data.speed *= 18;
			if (data.speed > data.baseSpeed) {
				data.speed = data.baseSpeed;
			}
		}
		// Only a change of state adjusts speed, so repeated calls with the same value leave it
		// alone.
		data.paused = paused;
	}
	
	private static void disposeTrigger(TaskTrigger trigger) {
		removeListener(trigger, GameCore.app.runtime.input);
		if (trigger.second != null) {
			GameCore.bindLayer((Button) null, trigger.second);
		}
		// Slots 6 and 7 are reset together, and only when slot 6 is in use.
		if (GameCore.isReady((byte) 6, trigger.pool)) {
			release((byte) 6, trigger.pool);
			release((byte) 7, trigger.pool);
		}
	}
	
	public static byte mapIndexCode(Slot slot) {
		switch (slot.mode) {
		case 0:
			return 2;
		case 1:
			return 1;
		case 2:
			return -2;
		case 3:
			return 5;
		case 4:
			return 6;
		case 5:
			return 0;
		case 6:
			return -1;
		case 7:
			return 4;
		default:
			return 3;
		}
	}
	
	public static void enterLock() {
		Thread current = Thread.currentThread();
		int index = current == GameCore.app.thread ? 1 : 0;
		if (GameCore.holds[index] <= 0) {
			// The lock is shared by two threads: the MIDlet thread uses slot 1 and every other
			// thread slot 0. A thread that already holds it only bumps its count, so entry is
			// reentrant. On first entry it marks its hold, hands the turn to the other slot, and
			// spins in 10 ms sleeps while the other slot holds and the turn is not back.
			int other = current == GameCore.app.thread ? 0 : 1;
			GameCore.holds[index] = 1;
			GameCore.owner = other;
			while (GameCore.holds[other] > 0 && GameCore.owner != index) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ex) {
				}
			}
		} else {
			GameCore.holds[index]++;
		}
	}
	
	public static void clearBuffer(PlayfieldLayer layer) {
		GameCore.menu().visible = true;
		// The loop covers index 0 only.
		for (int i = 0; i < 1; i++) {
			layer.rowFlags[i] = false;
			layer.cellGrid[i][0] = 0;
			layer.cellGrid[i][1] = 0;
		}
		GameCore.attachPlayfield(layer, GameCore.app.runtime.input);
	}
	
	public static int findIndex(short key, TextRenderer renderer) {
		int low = 0;
		// Each glyph record spans 8 table entries, so the record count is length >> 3. Keys must
		// be sorted ascending as unsigned 16-bit values.
		int high = (renderer.glyphCodes.length >> 3) - 1;
		int target = key & 0xFFFF;
		while (low <= high) {
			int mid = (low + high) >> 1;
			int midVal = GameCore.getEdgeSize(mid, 7, renderer.glyphCodes) & 0xFFFF;
			if (target == midVal) {
				return mid;
			}
			if (target < midVal) {
				high = mid - 1;
			} else {
				low = mid + 1;
			}
		}
		// 65535 means the key is absent.
		return 65535;
	}
	
	public static void setMode(boolean playing, UnitData data) {
		// Playback is always updated. Only mode 6 also checks the cooldown.
		if (data.mode != 6) {
			setPlaying(playing, data.loader);
			return;
		}
		setPlaying(playing, data.loader);
		boolean isZero = (data.cooldown <= 0);
		if (playing) {
			if (data.controller == null || !isZero) {
				return;
			}
			GameCore.deactivateBanner(data);
		} else if (isZero) {
			activateBanner(data);
		}
	}
	
	public static void finishTrigger(TaskTrigger trigger) {
		// Finishing deactivates slot 7 if active and makes sure slot 6 is active.
		if (GameCore.isReady((byte) 7, trigger.pool)) {
			release((byte) 7, trigger.pool);
			GameCore.setVisible(true, trigger.first);
		}
		trigger.done = true;
		GameCore.setVisible(true, trigger.target);
		if (!GameCore.isReady((byte) 6, trigger.pool)) {
			GameCore.setState((byte) 6, (byte) 1, trigger.pool);
		}
	}
	public static void insertMenu(Unit pending, Unit current, ActionProcessor processor) {
		GameCore.app.runtime.clearTarget();
		processor.pending = pending;
		processor.current = current;
		processor.finished = null;
		GameCore.attachPlayfield(GameCore.app.runtime.state.playfield, GameCore.app.runtime.input);
		Menu menu = GameCore.menu();
		menu.visible = false;
		GameCore.openMenu((byte) 0, menu);
	}
	
	private static void invokeHandler(int index, UnitData data) {
		// Handlers are laid out with a stride of layout[2] entries per index.
		data.timeout = ((Integer) computeSlot(0 + index * data.layout[2], data.handlers)).intValue();
	}
	
	public static void setCurrentIndex(int newIndex, boolean resetFlag, boolean notify, boolean animate, Bitmap bitmap) {
		int oldIndex = bitmap.current;
		bitmap.current = newIndex;
		// The old frame is hidden only if it is a valid index different from the new one. The new
		// index must be valid.
		if (oldIndex >= 0 && oldIndex != newIndex && oldIndex < bitmap.count) {
			GameCore.showFrame(false, false, true, (ImageLoader) bitmap.items[oldIndex]);
		}
		ImageLoader loader = (ImageLoader) bitmap.items[newIndex];
		setSpeed(loader, false, bitmap.style);
		GameCore.showFrame(true, notify, animate, loader);
		refreshBitmap(bitmap);
		if (resetFlag) {
			loader.restart();
		}
		bitmap.shown = bitmap.current;
	}
	
	public static void setPlaying(boolean playing, ImageLoader loader) {
		loader.playing = playing;
		if (loader.attached) {
			if (playing) {
				// The loader restarts at offset -350 each time playing is switched on while
				// attached.
				loader.offset = -350;
				GameCore.attach(loader, GameCore.app.runtime.input);
			} else {
				removeListener(loader, GameCore.app.runtime.input);
			}
		}
	}
	
	private static boolean createPlayer(MediaPlayerNode node) {
		// Creation runs under the lock. On any failure a partly built player is closed and
		// cleared, so the result tells whether a player exists.
		enterLock();
		try {
			node.player = Manager.createPlayer(new ByteArrayInputStream(node.clip.bytes), node.name);
			node.player.addPlayerListener(GameCore.soundRootNode().next);
			node.player.realize();
		} catch (Throwable ex) {
			if (node.player != null) {
				node.player.close();
			}
			node.player = null;
		}
		decrementCounter();
		return node.player != null;
	}
	
	public static short[] computeBounds(Resampler resampler) {
		int[] bounds = resampler.history;
		// A nonzero mode adds the offsets in bounds[4..7] to bounds[0..3].
		if (resampler.relative != 0) {
			return packShorts((short)(bounds[0] + bounds[4]), (short)(bounds[1] + bounds[5]), (short)(bounds[2] + bounds[6]), (short)(bounds[3] + bounds[7]));
		}
		return packShorts((short)bounds[0], (short)bounds[1], (short)bounds[2], (short)bounds[3]);
	}
	
	public static void broadcastEvent(int value, int flag, Anim anim) {
		// Children added during dispatch are still visited, because the loop re-reads the size,
		// but they receive 0 instead of flag.
		int size = anim.children.size(); // cache size before loop
		for (int i = 0; i < anim.children.size(); i++) {
			Listener listener = (Listener) anim.children.elementAt(i);
			if (listener != null) {
				int param = i >= size ? 0 : flag;
				listener.onEvent(value, param);
			}
		}
	}
	
	public static int getFallInterval(UnitData data) {
		int interval = data.paused ? data.slowSpeed : data.baseSpeed;
		if (data.mode != 12) {
			// A floor of 30 applies in every mode except 12.
			if (interval < 30) {
				interval = 30;
			}
		}
		return interval;
	}
	
	private static void setLoop(boolean loop, MediaPlayerNode node) {
		enterLock();
		node.looping = loop;
		if (node.parent != null && node.parent.player != null) {
			try {
				// A count of -1 loops indefinitely. Failures from the player are ignored, and the
				// looping flag is kept regardless.
				node.parent.player.setLoopCount(loop ? -1 : 1);
			} catch (Exception ex) {
			}
		}
		decrementCounter();
	}
	
	public static short normalizeChar(short ch, TextRenderer renderer) {
		int code = ch & 0xFFFF;
		// Line feed, carriage return and 255 become 0. Code 160, the non-breaking space, and code
		// 30 become a plain space.
		if (code != 10 && code != 13 && code != 255) {
			if (code == 160 || code == 30) {
				ch = 32;
			}
		} else {
			ch = 0;
		}
		return ch;
	}
	
	public static byte readByte(ByteReader reader) {
		if (reader.position >= reader.limit) {
			fillBuffer(reader);
			reader.block++;
			logRead(reader.block, reader);
		}
		byte[] buf = reader.buffer;
		try {
			int bytesRead;
			// A read of zero bytes is retried. Only end of stream leaves the loop through the
			// exception.
			do {
				bytesRead = reader.stream.read(buf, 0, 1);
				if (bytesRead < 1) {
					if (bytesRead < 0) {
						throw new IOException();
					}
					continue;
				}
				break;
			} while (true);
		} catch (Exception ex) {
		}
		reader.position++;
		return buf[0];
	}
	
	private static void updateStatus(Slot slot) {
		UnitData data = slot.owner.unit;
		int status;
		// Status is 4 for any nonzero mode, 2 for special units and 7 otherwise.
		if (data.mode != 0) {
			status = 4;
		} else if (data.special) {
			status = 2;
		} else {
			status = 7;
		}
		GameCore.setState(status, 19, slot);
		slot.active = false;
	}
	
	public static void restartLevel(Game game) {
		GameRuntime runtime = GameCore.app.runtime;
		getSlot(runtime.state.slots);
		runtime.clearTarget();
		game.state = 4;
		enterState(game);
	}
	
	public static void flushSlot(TaskTrigger trigger) {
		setPositionAndRefresh(trigger.data[trigger.stepCount], (short) 3, trigger.first);
		// Slot 7 is activated only for a ready, unfinished trigger whose slot is not already
		// active.
		if (trigger.armed && !trigger.done && !GameCore.isReady((byte) 7, trigger.pool)) {
			GameCore.setState((byte) 7, (byte) 1, trigger.pool);
		}
	}
	
	public static void insertAfter(Button button, Button target) {
		if (target == null) {
			return;
		}
		// The button takes over the target's bounds, the target is zeroed, and the button is
		// linked between the target and its sibling.
		GameCore.setBounds(target.posX, target.posY, target.width, target.height, button);
		short zero = 0;
		setSizeAndRefresh(zero, zero, target);
		Button rightButton = (Button) target.parent;
		if (rightButton != null) {
			GameCore.bindLayer(rightButton, button);
			GameCore.relink(button, target, rightButton);
		}
		GameCore.bindLayer(button, (Widget) target);
	}
	
	private static AnimHandle createHandle(FrameData frame, ByteArrayPool pool) {
		int index = -1;
		Anim anim = buildAnim(frame, index);
		int offset = ((Integer) computeSlot(index, frame)).intValue();
		AnimHandle handle = new AnimHandle();
		handle.anim = anim;
		handle.offset = offset;
		return handle;
	}

	/** Entry i of the table; -1 reads the next entry and advances. */
	public static Object computeSlot(int i, FrameData frame) {
		if (i == -1)
			i = frame.position++;
		return frame.values[i];
	}

	public static Anim buildAnim(FrameData frame, int i) {
		return (Anim) computeSlot(i, frame);
	}

	public static void refreshVector(Transform transform) {
		transform.dirty = true;
	}

	/** Initial volume of a node: its priority level. */
	public static short initVolume(MediaPlayerNode node) {
		return node.priority;
	}

	/** Drops the loaded mark of a node and frees its prefetch slot. */
	public static void releaseLock(MediaPlayerNode node) {
		enterLock();
		node.loaded = false;
		decrementCounter();
		GameCore.releaseNode(node);
	}

	/** Slot of the entity in the playfield, or -1. */
	public static int indexOf(Entity entity, PlayfieldLayer field) {
		for (int i = 0; i < field.pieceSlots.length; i++) {
			if (field.pieceSlots[i] == entity)
				return i;
		}
		return -1;
	}

	public static void writeValue(BitString out, int value) {
		appendString(new BitString(value).chars, out);
	}

	/** Defers the unit's action until the buttons are ready again. */
	public static void queueUnitAction(byte action, byte arg, Unit unit) {
		unit.pendingAction = true;
	}

	/** A game put in state 4 (restartLevel) closes: its unit drops it as it does a replaced game. */
	public static void enterState(Game game) {
		Unit unit = game.unit;
		unit.goal = game;
		GameCore.closeGame(unit);
		unit.nextGoal = null;
	}

	/** Index of the first set gate flag, or -1. */
	public static int pendingKind(Voice voice) {
		for (int i = 0; i < voice.gateOn.length; i++) {
			if (voice.gateOn[i])
				return i;
		}
		return -1;
	}

	public static boolean hasPendingGroup(Voice voice) {
		return pendingGroup(voice) != -1;
	}

	/** Index of the first set holding flag, or -1. */
	public static int pendingGroup(Voice voice) {
		for (int i = 0; i < voice.holding.length; i++) {
			if (voice.holding[i])
				return i;
		}
		return -1;
	}

	/** A record still ageing is cooling down. */
	public static boolean hasCooldown(Record record) {
		return record.age > 0;
	}

	/** A record with a target is blocked by it. */
	public static boolean isBlockedBy(Record record) {
		return record.target != -1;
	}

	/** An item of a list of the given style does not play while it is not shown. */
	public static void setSpeed(ImageLoader item, boolean playing, int style) {
		item.playing = playing;
	}

	/** Makes the menu show option idx. */
	public static void refreshOptions(OptionsMenu menu) {
		invalidate(menu);
	}

	/** Shows texture part part (of the given width) as the menu's option. */
	public static void showOption(short part, short width, OptionsMenu menu) {
		menu.shown = part;
		refreshOptions(menu);
	}

	/** The voice whose level updates progress records. */
	public static Voice createVoice() {
		return GameCore.progressTable();
	}

	public static byte voiceLevel(Voice voice) {
		return (byte) voice.wavePhase;
	}

	public static void clearAllVoices(Voice voice) {
		for (int i = 0; i < voice.fadeIn.length; i++)
			voice.fadeIn[i] = false;
		for (int i = 0; i < voice.fadeOut.length; i++)
			voice.fadeOut[i] = false;
	}

	/** Shows the unit's fallingPiece once the cooldown is over. */
	public static void activateBanner(UnitData data) {
		if (data.fallingPiece != null)
			data.fallingPiece.active = true;
	}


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
        GameCore.fillRecord(GameCore.readBlock(frame), record);
    }

    public static void selectLanguage(short value, Link link) {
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
        int highIndex = font.kerningCount - 1;
        while (lowIndex <= highIndex) {
            // Addition binds tighter than the shift, so this is (lowIndex + highIndex) / 2. The
            // search needs kerning sorted ascending by column 0, and returns -1 when the code
            // is absent or kerningCount is 0.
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
        return style.painter.probe(style.texture, character, first, second, true);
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
            GameCore.setSoftkey(0, -10, unit.leftSoftkey);
            GameCore.setSoftkey(1, -12, unit.rightSoftkey);
            return;
        }
        unit.counter = 0;
        GameCore.setSoftkey(0, -10, unit.leftSoftkey);
        GameCore.setSoftkey(1, -12, unit.rightSoftkey);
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
        style.texture = (TextureRef) readValue((byte) 37, true, false, frame);
        if (style.painter instanceof TextRenderer) {
            style.texture.pixelIndex = ((TextRenderer) style.painter).glyphCodes;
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
        return GameCore.app.runtime.state.progressTables[1];
    }

    /** True when code is the command one of the unit's soft keys sends. */
    private static boolean matchesKey(int code, Unit unit) {
        return code != 0 && (unit.leftSoftkey != null && unit.leftSoftkey.command == code
                || unit.rightSoftkey != null && unit.rightSoftkey.command == code);
    }

    private static boolean isKeyActive(int key, Unit unit) {
        boolean held = GameCore.isKeyHeld(key);
        if (!held && key == -10) {
            held = matchesKey(GameCore.entryAt(unit.list.selection, unit.list).code, unit);
        }
        return held;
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

    public static short getLanguage() {
        return GameCore.app.runtime.state.shapes.width;
    }

    /**
     * Does nothing while a transition is running.
     */
    public static void leaveScreen(GameScreen screen) {
        if (screen.transitionRunning) {
            return;
        }
        GameCore.show(screen);
        notifyClosed();
        GameCore.show(GameCore.previousScreen);
    }

    public static boolean hasActiveBlock(UnitData data) {
        for (Block block = data.piece.blocks.head; block != null; block = block.next) {
            if (block.kind < 40) {
                return true;
            }
        }
        return false;
    }

    private static void refreshUnitParts(Unit unit) {
        GameCore.releaseTimer(unit.attachment);
        GameCore.tick(unit.upperPart);
        GameCore.tick(unit.lowerPart);
        if (unit.waiting && unit.controller.activeCount == 0) {
            unit.waiting = false;
            GameCore.finishSetup(unit);
        }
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
        clearAnimation(GameCore.app.runtime.state.tally);
    }

    public static void placeButton(Widget widget, boolean flag, Button button) {
        short[] position = new short[2];
        computeOffset(position, (WidgetGroup) widget, flag, button);
        setPositionAndRefresh(position[0], position[1], button);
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

    public static void loadButton(Unit unit) {
        Frame frame = unit.layout;
        unit.button = (Button) getAt(0, frame);
        frame.position = 2;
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
            GameCore.bindLayer((Button) null, image);
            image.owner = null;
            block.image = null;
        }
        if (block.link != null) {
            removeListener(block.link, GameCore.app.runtime.input);
            block.link = null;
        }
        GameCore.bindLayer((Button) null, block.view);
    }

    /** Extent of a list's rows; a text list (no rows, as packs give it) has its text, child 0. */
    public static short contentHeight(ListView list) {
        if (list.rows == null) {
            return GameCore.childOf(0, list).height;
        }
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
        if (isVisible(target.entity) && value > 0 && value < 1000) {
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

    /**
     * Closes the game: its widgets leave the screen they were shown in and its pack is given back;
     * a unit's goal closed leaves the unit without one (Unit.update shows the next game then).
     */
    public static void closeGame(Game game) {
        if (game.unit.goal == game)
            game.unit.goal = null;
        disposeGame(game);
        close(game);
        GameCore.bindLayer((Button) null, game.button);
        GameCore.bindLayer((Button) null, game.posLayer);
        if (game.node != null) {
            GameCore.recycle(game.node);
            game.node = null;
        }
    }

    /** The tag of the current language: resources tagged otherwise are stale. */
    public static short currentLanguageTag() {
        return getLanguage();
    }

    /** The language value a list row's code stands for (codeToValue). */
    public static short languageOf(int value) {
        return (short) codeToValue(value);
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
        // The unit's context is its layout's values (a message box's text list is child 3).
        unit.context = new UnitContext();
        unit.context.children = layout.entries;
        unit.overlay = getNodeAt(layout, 0);
        unit.caption = unit.overlay;
        // Value 2, when a container, is the area that shows the screen's chosen game.
        if (getAt(2, layout) instanceof Button) unit.sprite = getNodeAt(layout, 2);
        Object grid = getAt(4, layout);
        if (grid instanceof Bitmap) {
            unit.grid = (Bitmap) grid;
            // A menu grid: value 5 the command code of each row, value 6 the highlight marker.
            Object codes = getAt(5, layout);
            if (codes instanceof short[]) {
                unit.list = new EntryList();
                for (int i = 0; i < ((short[]) codes).length; i++) {
                    Entry entry = new Entry();
                    entry.code = ((short[]) codes)[i];
                    unit.list.entries.addElement(entry);
                }
                unit.selector = getNodeAt(layout, 6);
                moveSelection(0, unit);
            }
        }
        // The soft keys: values 18 and 19; the game unit's layout has its frame buttons at 13..21
        // (processState) and its soft keys after them, at 22 and 23.
        int keys = unit.kind == 0 ? 22 : 18;
        if (unit.leftSoftkey == null) {
            unit.leftSoftkey = newSoftkey(layout, keys, unit.overlay);
        }
        if (unit.rightSoftkey == null) {
            unit.rightSoftkey = newSoftkey(layout, keys + 1, unit.overlay);
        }
    }

    /**
     * A key pressed on a unit's screen: Up/Down (1/2) move the list highlight, Fire (7) sends
     * -10 and the soft keys (13/14) the commands of the unit's softkey links. On a list of rows
     * that carry codes (list rows of the open sub-screen, else of the unit's own grid), Up/Down
     * move among the rows and -10 sends the code of the highlighted row.
     */
    public static boolean pressKey(int key, Unit unit) {
        // In a run (kind 0, phase 3) the keys steer the piece: Left/Right (3/4) shift it at once
        // and repeat while held (ActionState key and countdown), Down (2) drops it a row, Up (1)
        // and * (16) turn it forward and back, Fire (7) drops it down, # (15) holds it.
        // On a dialog of the game unit (or the end of its run) Fire confirms it (event 1).
        if (unit.kind == 0 && unit.state != 0 && key == 7 && (unit.phase == 5 || unit.phase == 6)) {
            return unit.onEvent(unit.goal, 1, 0);
        }
        if (unit.kind == 0 && unit.phase == 3 && unit.data.fallingPiece != null) {
            ActionState action = unit.buffer;
            switch (key) {
                case 3:
                case 4:
                    action.key = key;
                    // The repeat starts 200 ms after the press.
                    action.countdown = 200;
                    return handleCommand((byte) (key - 3), true, action);
                case 2:
                    return handleCommand((byte) 2, true, action);
                case 7:
                    // The drop target (dropTarget): the piece's column, as far down as it goes.
                    if (unit.data.dropTarget == null) {
                        unit.data.dropTarget = new Slot(unit.data.well, 0);
                    }
                    Slot piece = unit.data.fallingPiece;
                    GameCore.moveSlot(piece.end, piece.start + GameCore.dropDistance(piece, unit.data), unit.data.dropTarget);
                    return handleCommand((byte) 3, true, action);
                case 1:
                    return handleCommand((byte) 4, true, action);
                case 16:
                    return handleCommand((byte) 5, true, action);
                case 15:
                    return handleCommand((byte) 6, true, action);
                default:
                    // Digits '0'..'9' (17..26) take the game unit's input codes: 18..21 and 23..26
                    // open its dialogs, 22 has no case; 17 has none either and falls back to its
                    // command, -16, back to the menu.
                    if (key >= 17 && key <= 26) {
                        return handleInput(key, unit);
                    }
                    break;
            }
        }
        // An open sub-screen with a list of items (its game's bitmap) takes Up, Down and Fire.
        Game shown = unit.nextGoal;
        if (shown != null && shown.bitmap != null && shown.bitmap.count > 0 && shown.bitmap.items[0] instanceof ImageLoader
                && (key == 1 || key == 2 || key == 7)) {
            if (shown.entry == null) {
                chooseItem(0, shown);
            }
            if (key != 7) {
                chooseItem(key == 1 ? -1 : 1, shown);
                return true;
            }
            return handleInput(-10, unit);
        }
        Bitmap rows = codeRows(unit);
        switch (key) {
            case 1:
            case 2:
                if (rows != null) {
                    int n = rows.count;
                    selectItemWith(((rows.current + (key == 1 ? -1 : 1)) % n + n) % n, true, false, true, rows);
                    return true;
                }
                if (unit.list == null) {
                    return false;
                }
                moveSelection(key == 1 ? -1 : 1, unit);
                return true;
            case 7:
                return sendRow(rows, unit);
            case 13:
                if (unit.leftSoftkey != null && unit.leftSoftkey.command == -10) {
                    return sendRow(rows, unit);
                }
                return unit.leftSoftkey != null && unit.leftSoftkey.command != 0 && handleInput(unit.leftSoftkey.command, unit);
            case 14:
                return unit.rightSoftkey != null && unit.rightSoftkey.command != 0 && handleInput(unit.rightSoftkey.command, unit);
            default:
                return false;
        }
    }

    /** The rows of the open sub-screen, else of the unit's grid, when they are list rows with codes. */
    private static Bitmap codeRows(Unit unit) {
        Bitmap rows = unit.nextGoal != null ? unit.nextGoal.bitmap : unit.list == null ? unit.grid : null;
        return hasCodeRows(rows) ? rows : null;
    }

    private static boolean hasCodeRows(Bitmap rows) {
        return rows != null && rows.count > 0 && rows.items[0] instanceof AnimationFrame;
    }

    /** -10 to the unit: the code of the highlighted row when the rows carry codes; then the rows show their state. */
    private static boolean sendRow(Bitmap rows, Unit unit) {
        if (rows == null || rows.current < 0) {
            return handleInput(-10, unit);
        }
        boolean handled = handleInput(((AnimationFrame) rows.items[rows.current]).value, unit);
        if (unit.nextGoal != null) {
            layoutNodes(unit.nextGoal);
        }
        return handled;
    }

    /** Moves the list highlight by step rows (wrapping) and puts the marker beside that row. */
    private static void moveSelection(int step, Unit unit) {
        EntryList list = unit.list;
        int n = list.entries.size();
        list.selection = ((list.selection + step) % n + n) % n;
        selectItem(list.selection, true, unit.grid);
        if (unit.selector != null) {
            Widget row = (Widget) unit.grid.items[list.selection];
            setPositionAndRefresh(unit.selector.posX, (short) (unit.grid.posY + row.posY - unit.grid.offsetY), unit.selector);
        }
    }

    /**
     * Moves the choice on a game's list by step rows (wrapping): the chosen item becomes the
     * game's entry, its row the mode code of the next run (as a mode list's selection is), and the
     * marker (posLayer) goes beside it.
     */
    private static void chooseItem(int step, Game game) {
        Bitmap list = game.bitmap;
        int n = list.count;
        selectItem(((Math.max(list.current, 0) + step) % n + n) % n, true, list);
        if (game.entry == null) {
            game.entry = new Entry();
        }
        game.entry.item = list.items[list.current];
        game.index = list.current;
        // As the menu's own choice (35) does: mode 0 (a plain run), the row as the mode code.
        GameCore.app.runtime.state.buttonState.mode = 0;
        GameCore.app.runtime.state.buttonState.code = list.current;
        if (game.posLayer != null) {
            Widget row = (Widget) list.items[list.current];
            setPositionAndRefresh((short) (list.posX + row.posX - game.posLayer.width), (short) (list.posY + row.posY - list.offsetY), game.posLayer);
        }
    }

    /**
     * A soft key of the screen: value index of its layout (18 left, 19 right) places its labels,
     * one child per label position; without it the key has an empty button.
     */
    private static Link newSoftkey(Frame layout, int index, Button screen) {
        Link link = new Link();
        if (layout.entries.length > index && getAt(index, layout) instanceof Button) {
            link.button = getNodeAt(layout, index);
            return link;
        }
        link.button = new Button();
        GameCore.bindLayer(screen, link.button);
        return link;
    }

    /**
     * Gives the five game timers their labels, values 8 to 12 of the layout; the first (the
     * kind-0 timer's) shows the data's score, through the HUD counter that timer refreshes.
     */
    public static void finalizeLayout(Unit unit) {
        TimerState[] timers = { unit.origin, unit.target, unit.cursor, unit.marker, unit.pointer };
        for (int i = 0; i < timers.length; i++) {
            Object label = getAt(8 + i, unit.layout);
            if (label instanceof SpriteLayer) {
                timers[i].label = (SpriteLayer) label;
                timers[i].widget = timers[i].label;
                // The teardown of a game before took it off the (shared) screen: it goes back.
                if (timers[i].label.image == null) {
                    GameCore.bindLayer(unit.overlay, timers[i].widget);
                }
            }
        }
        if (unit.origin.label != null) {
            HudCounter score = new HudCounter();
            score.source = unit.data;
            score.valueField = unit.origin.label;
            score.shown = -1;
            unit.data.counter = score;
        }
        // The layout's animated properties (type-88 values) tick while the game is up; a widget
        // they move that is on no screen yet goes into the side panel (value 21, frame button 8,
        // at the screen's origin), which phase 8 hides with the run.
        for (int i = 0; i < unit.layout.entries.length; i++) {
            if (unit.layout.entries[i] instanceof Resampler) {
                Resampler property = (Resampler) unit.layout.entries[i];
                if (property.sink instanceof Widget && ((Widget) property.sink).image == null) {
                    GameCore.bindLayer(getNodeAt(unit.layout, 21), (Widget) property.sink);
                }
                GameCore.attach(property, GameCore.app.runtime.input);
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
        GameState state = GameCore.app.runtime.state;
        if (state.sounds == null) {
            state.sounds = loadSounds(loadResource(unit.id));
        }
    }

    /**
     * The game's sound effects by id (GameCore.playSound): one track (a kind-0 node on the root's
     * channel row) for each sound clip of the pack, in pack order; the track plays its clip's node.
     */
    public static MediaPlayerNode[] loadSounds(Frame pack) {
        Vector tracks = new Vector();
        for (int i = 0; i < pack.entries.length; i++) {
            if (pack.entries[i] instanceof Source) {
                MediaPlayerNode track = new MediaPlayerNode(0);
                track.parent = ((Source) pack.entries[i]).player;
                tracks.addElement(track);
            }
        }
        MediaPlayerNode[] sounds = new MediaPlayerNode[tracks.size()];
        tracks.copyInto(sounds);
        return sounds;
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
        // The game unit starts its run: phase 2 waits for its data's guide.
        if (unit.kind == 0) {
            setPhase((byte) 2, unit);
        }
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
        Voice voice = GameCore.app.runtime.state.progressTables[1];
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
            updateScrollArrows(list);
        }
    }

    /** The same for a paged grid, whose pages are its rows. */
    public static void selectItemWith(int index, boolean scroll, boolean notify, boolean arrows, Bitmap grid) {
        grid.current = showRow(index, grid.items, grid.count, scroll, notify, grid);
        // A list row's marker (its child 2) shows on the highlighted row only.
        for (int i = 0; i < grid.count; i++) {
            Widget marker = grid.items[i] instanceof AnimationFrame ? GameCore.childOf(2, (Button) grid.items[i]) : null;
            if (marker != null) {
                GameCore.setVisible(i == grid.current, marker);
            }
        }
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
            setPositionAndRefresh((short) (block.view.posX + dx * 13), (short) (block.view.posY + dy * 13), block.view);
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

    /** The data's eight layers (its mode's widgets, the trigger's marker) show only while it is enabled. */
    public static void applyEnabled(boolean enabled, UnitData data) {
        data.enabled = enabled;
        data.dirty = true;
        for (int i = 0; data.layers != null && i < data.layers.length; i++)
            GameCore.setVisible(enabled, data.layers[i]);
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
