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
		notifyUnit(30, u.controller);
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
		short a2[] = new short[4];
		a2[0] = s0;
		a2[1] = s1;
		a2[2] = s2;
		a2[3] = s3;
		return a2;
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

	public static int buildMask(Listener2 l) {
		int m = 0;
		for (int i = l.first; i < 40; i++) {
			// Lines below 16 are skipped; lines 16 to 39 map to bits 0 to 23, e.g. line 18 sets
			// bit 2.
			int pos = i - 16;
			if (GameCore.isActive(l.lines[i]) && pos >= 0)
				m |= 1 << pos;
		}
		return m;
	}

	public static void copyState(Line src, Line dst) {
		dst.flags = src.flags;
		dst.extraFlags = src.extraFlags;
		for (int i = 0; i < 10; i++)
			dst.values[i] = src.values[i];
	}

	public static void applyEffect(int v, Bitmap c) {
		if (c.mode == 1)
			setBitmapState(v, true, c);
		else
			setBitmapState(v, true, c);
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
		setOffsetAndRefresh(sz[0], sz[1], w);
	}

	public static void decrementCounter() {
		// Index 1 counts on the looper thread, index 0 on every other thread.
		GameCore.holds[Thread.currentThread() == GameCore.app.thread ? 1 : 0]--;
	}

	private static void markLine(int index, int value, Tile tile, Listener2 set) {
		GameCore.applyLine(value, tile, set.lines[index]);
		// Keeps first at the lowest marked index, where buildMask starts its scan.
		if (index < set.first)
			set.first = index;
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

	public static int codeToValue(int color) {
		switch (color) {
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

	public static void setEnabled(boolean b0, MediaPlayerNode q) {
		q.looping = b0;
		if (!b0 && q.sound.parent != null)
			GameCore.stopNode(q.sound.parent);
	}

	public static void shiftPosition(short gx, short gy, Button args) {
		args.offsetX += gx;
		args.offsetY += gy;
		invalidate(args);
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

	public static void adjustCounters(int i0, int i1, boolean b0, Tile k) {
		k.x += i0;
		k.y += i1;
		if (b0)
			GameCore.updateTile(k);
	}

	public static short evaluateEffect(Bitmap c) {
		return c.cached ? GameCore.lookupEffect(c) : computeEffect(c);
	}

	public static void allocateSlots(int n, BlockReader m) {
		m.slotCount = n;
		m.slots = new Slot[n];
		for (int i = 0; i < m.slotCount; i++)
			m.slots[i] = null;
	}

	public static boolean hasReachedCap(UnitData u) {
		return u.banner.level >= u.maxValue;
	}

	public static void clampState(UnitData u) {
		Slot s = u.banner;
		if (s != null && !GameCore.canMove(0, 0, s))
			u.defence = 3;
	}

	public static void pushStatus(int status, Unit d) {
		GameCore.postStatus(status, d.data.bank, d.window);
	}

	public static void setKindUnused(int p) {
		if (GameCore.currentGame().currentBitmap.state != p)
			setBitmapState(p, false, GameCore.currentGame().currentBitmap);
	}

	public static short readLevel(LevelInfo c) {
		return (short) c.stats.level;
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

	public static void setShort(int i, int arg1, GameRuntime objrun) {
		objrun.counter = 0;
		objrun.buffer[i] = (short) arg1;
	}

	public static boolean containsItem(Listener j, Anim r) {
		return r.children.indexOf(j) < 0 ? false : true;
	}

	public static int getDuration(UnitData u) {
		return u.type != 8 ? 40 : 45;
	}

	public static void setTimeout(UnitData u) {
		u.kills = u.type != 12 ? 500 : 400;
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

	public static void syncLayout(Button w, Game c) {
		GameCore.attach(w, (Widget) c.button);
		bindWidget(c, c.button);
		c.status = computeStatus(c.button);
		GameCore.attach(w, c.posLayer);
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

	public static boolean isValidSlot(FrameTimer n) {
		return n.target != null && GameCore.isLoaded(n.target);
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

	public static void initGame(Unit unit, Link start, Link end, Game game) {
		game.unit = unit;
		game.start = start;
		game.end = end;
		game.running = true;
		game.ticks = 0;
		game.turn = 0;
	}

	public static Widget findPrevious(Widget w, Button f) {
		Widget a = null;
		for (Widget b = f.firstChild; b != null && w != b; b = b.parent)
			a = b;
		return a;
	}

	public static int readPacked(int index, Counter b3) {
		return GameCore.extractBits(b3.entries[GameCore.extractBits(index, 0x7fff, 0)], 0xffff, 0);
	}

	public static void disableAll(SpriteFrame s) {
		for (int i = 0; i < s.length; i++)
			GameCore.setEnabled(false, s.items[i]);
	}

	public static boolean hasFlag(int bit, Line line) {
		// The bit may be set in either word; Java uses only the low five bits of the shift, so bit
		// 32 tests bit 0.
		return ((line.flags | line.extraFlags) & 1 << bit) != 0;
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
	public static Object getAt(int p, Frame f) {
		if (p == -1)
			p = f.width++;
		return f.extra[p];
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
		setSizeAndRefresh((short) 53, (short) (69 + (u.rank - 20 + 1) * 12), u.widget);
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

	public static void resetInput(ButtonState i) {
		i.mode = -1;
		i.code = -1;
		i.value = -1;
		i.pressed = false;
		i.enabled = false;
		i.tracking = false;
		i.dirty = true;
		i.repeat = 0;
	}

	public static void setSizeAndRefresh(short sx, short sy, Widget arg0) {
		// Invalidated before and after, covering both the old bounds and the new; this sets the
		// position, not the size.
		invalidate(arg0);
		arg0.posX = sx;
		arg0.posY = sy;
		arg0.onHide();
		invalidate(arg0);
	}

	public static void setFlagged(boolean flagged, Widget w) {
		dispatchEvent(w, -128, flagged ? 1 : 0, w);
	}

	public static void setOffsetAndRefresh(short lx, short ly, Widget arg0) {
		// Same as setSizeAndRefresh, but sets width and height.
		invalidate(arg0);
		arg0.width = lx;
		arg0.height = ly;
		arg0.onHide();
		invalidate(arg0);
	}

	public static short countChildren(Button f) {
		short count = 0;
		for (Widget w = f.firstChild; w != null; count++, w = w.parent)
			;
		return count;
	}

	public static FrameTimer readTicker(int index, Counter a) {
		return a.timers[GameCore.extractBits(index, 0x7fff, 0)];
	}

	public static int replaceBits(int n, int v, int m, int s) {
		// m is the mask already shifted into place while v is unshifted; v is not masked, so bits
		// of v << s outside m are set too.
		return n & ~m | (v << s);
	}

	public static void closeStream(ByteReader fInputStream) {
		try {
			fInputStream.stream.close();
		} catch (Exception objexception) {
			objexception.printStackTrace();
		}
		// The stream is dropped even when close throws.
		fInputStream.stream = null;
	}

	public static byte extractNibble(int from, int to, Slot u) {
		return (byte) (u.data[from] >> to & 0xf);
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

	public static BitString copyPreset(short[] buffer, BitString append) {
		BitString res = new BitString(append.chars);
		appendString(buffer, res);
		return res;
	}

	public static Frame getFrameAt(int level) {
		FrameTimer next = GameCore.obtainTimer(level);
		Frame source = next.target;
		GameCore.recycle(next);
		return source;
	}

	public static int adjustBits(int a, int b, int c, int d) {
		// The sum is not masked, so a result wider than the field spills beyond c into
		// neighbouring bits.
		return replaceBits(a, b + GameCore.extractBits(a, c, d), c, d);
	}

	public static void startTween(Listener listener, int duration, Tween tween) {
		tween.listener = listener;
		tween.duration = duration;
		tween.elapsed = 0;
		tween.step = 0;
	}

	public static void addTo(byte a, UnitData u) {
		GameCore.add(a, u.cape);
	}

	public static boolean isValidLink(Cursor a) {
		return a.owner != null && isValidSlot(a.owner);
	}

	public static byte readByte(BlockReader m) {
		return m.bytes[m.position++];
	}

	public static boolean lineHasFlag(int bit, int index, Listener2 set) {
		return hasFlag(bit, set.lines[index]);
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

	/** Empties the link's unit range and hands the command code to its processor. */
	public static void resetLink(int code, SaveData link) {
		LinkedRange range = link.options;
		range.head = null;
		range.tail = null;
		range.size = 0;
		showUnit(code, link.state);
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
}
