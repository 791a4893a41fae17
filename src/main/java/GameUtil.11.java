import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class GameUtil 
{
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

	public static void applyLayoutOne(Listener2 listener, int variant, Slot slot) {
		GameCore.prepareLayout(listener, variant, slot);
		// The first tile keeps its position, and the next three along the parent chain get offsets
		// relative to it. The chain must hold at least four tiles.
		Tile tile = GameCore.firstTile(slot.tiles);
		setChannelMode((byte) 3, tile);
		tile = tile.next;
		setChannelMode((byte) 3, tile);
		tile.y = 1;
		tile.x = 0;
		tile = tile.next;
		setChannelMode((byte) 3, tile);
		tile.y = 0;
		tile.x = -1;
		tile = tile.next;
		setChannelMode((byte) 3, tile);
		tile.y = 1;
		tile.x = -1;
	}
	

	public static void applyLayoutTwo(Listener2 listener, int variant, Slot slot) {
		GameCore.prepareLayout(listener, variant, slot);
		Tile tile = GameCore.firstTile(slot.tiles);
		setChannelMode((byte) 5, tile);
		tile = tile.next;
		setChannelMode((byte) 5, tile);
		tile.y = 0;
		tile.x = -1;
		tile = tile.next;
		setChannelMode((byte) 5, tile);
		tile.y = -1;
		tile.x = 0;
		tile = tile.next;
		setChannelMode((byte) 5, tile);
		tile.y = 1;
		tile.x = 0;
	}
	

	public static void applyLayoutThree(Listener2 listener, int variant, Slot slot) {
		GameCore.prepareLayout(listener, variant, slot);
		Tile tile = GameCore.firstTile(slot.tiles);
		setChannelMode((byte) 2, tile);
		tile = tile.next;
		setChannelMode((byte) 2, tile);
		tile.y = 1;
		tile.x = 0;
		tile = tile.next;
		setChannelMode((byte) 2, tile);
		tile.y = -1;
		tile.x = 0;
		tile = tile.next;
		setChannelMode((byte) 2, tile);
		tile.y = 1;
		tile.x = -1;
	}

	public static byte mapTypeCode(PieceState state) {
		switch (state.rotation) {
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
		// Rows of blocked are offset by penalty. A cell on the 10 by 40 grid counts only if it is
		// not blocked and none of its four in-range neighbours is open in the path.
		if (data.blocked[y - data.penalty][x]) {
			return false;
		}
		if (x + 1 < 10 && lineHasFlag(x + 1, y, data.path)) {
			return false;
		}
		if (x - 1 >= 0 && lineHasFlag(x - 1, y, data.path)) {
			return false;
		}
		if (y + 1 < 40 && lineHasFlag(x, y + 1, data.path)) {
			return false;
		}
		if (y - 1 >= 0 && lineHasFlag(x, y - 1, data.path)) {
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
				entity.pause();
				break;
			case 3:
				entity.resume();
				break;
			}
			// After a step, the position snaps to the target.
			entity.coords[0] = entity.bounds[0];
			entity.coords[1] = entity.bounds[1];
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
		int left = drawContext.clipX + drawContext.clipWidth;
		int right = x + width;
		int top = drawContext.clipY + drawContext.clipHeight;
		int bottom = y + height;
		
		// Adjust x and y to respect left and top clipping bounds
		if (drawContext.clipX > x) x = drawContext.clipX;
		if (drawContext.clipY > y) y = drawContext.clipY;
		
		// Adjust right and bottom to respect right and bottom clipping bounds
		if (left < right) right = left;
		if (top < bottom) bottom = top;
		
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
				setTarget(type, tile.object.texture, tile.object);
				tile = tile.next;
			}
			slot = slot.next;
		}
	}
	
	public static void initList(Anim sprite) {
		sprite.scale = 65536;
		sprite.phase = 0;
		// Starts empty and grows 32 elements at a time.
		sprite.children = new Vector<>(0, 32);
	}
	
	public static void writeSequence(BlockReader reader, AnimationState animState) {
		// Format 1 writes 65 data bytes without a header. Every other format writes the header
		// plus 8 data bytes.
		if (animState.kind != 1) {
			// Write byte
			writeByte((byte) animState.total, reader);
			int[] data = animState.table;
			for (int i = 0; i < 8; i++) {
				writeByte((byte) data[i], reader);
			}
		} else {
			int[] data = animState.table;
			for (int i = 0; i < 65; i++) {
				writeByte((byte) data[i], reader);
			}
		}
		writeByte((byte) 1, reader);
	}
	
	public static void setEnvelope(Resampler resampler, Listener listener, short[] envelope, int flag) {
		attachListener(listener, flag, resampler);
		resampler.params = envelope;
		GameCore.markDirty(true, resampler);
	}
	
	public static void releaseResources(DrawCommand drawCommand) {
		if (drawCommand.owner != null) {
			setSizeAndRefresh(drawCommand.owner.width, drawCommand.scroll, drawCommand.owner);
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
		int currentIndex = voiceLevel(voice);
		if (currentIndex == record.level) {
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
	
	private static void setPaused(boolean paused, UnitData data) {
		if (data.controller == null) {
			return;
		}
		boolean wasPaused = data.paused;
		if (paused && !wasPaused) {
			AnimationState state = data.model;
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
			GameCore.bindLayer((Button) null, (Widget) trigger.second);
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
		GameCore.clearCells(layer, GameCore.app.runtime.input);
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
	
	public static void setMode(boolean mode, UnitData data) {
		// Playback is always updated. Only mode 6 also checks the cooldown.
		if (data.mode != 6) {
			setPlaying(mode, data.loader);
			return;
		}
		setPlaying(mode, data.loader);
		boolean isZero = (data.cooldown <= 0);
		if (mode) {
			if (data.controller == null || !isZero) {
				return;
			}
			GameCore.showBanner(data);
		} else if (isZero) {
			restoreHunger(data);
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
	public static void insertMenu(Unit unitA, Unit unitB, ActionProcessor processor) {
		GameCore.app.runtime.clearTarget();
		processor.pending = unitA;
		processor.current = unitB;
		processor.finished = null;
		GameCore.clearCells(GameCore.app.runtime.state.playfield, GameCore.app.runtime.input);
		Menu menu = GameCore.menu();
		menu.visible = false;
		GameCore.openMenu((byte) 0, menu);
	}
	
	private static void invokeHandler(int index, UnitData data) {
		// Handlers are laid out with a stride of layout[2] entries per index.
		data.kills = ((Integer) computeSlot(0 + index * data.layout[2], data.handlers)).intValue();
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
			node.player.addPlayerListener(GameCore.current().next);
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
		if (resampler.pitch != 0) {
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
	
	public static int getMinHeight(UnitData data) {
		int minHeight = data.paused ? data.slowSpeed : data.baseSpeed;
		if (data.mode != 12) {
			// A floor of 30 applies in every mode except 12.
			if (minHeight < 30) {
				minHeight = 30;
			}
		}
		return minHeight;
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
		GameRuntime handler = GameCore.app.runtime;
		getSlot(handler.state.slots);
		handler.clearTarget();
		game.state = 4;
		enterState(game);
	}
	
	public static void flushSlot(TaskTrigger trigger) {
		setSizeAndRefresh(trigger.data[trigger.stepCount], (short) 3, trigger.first);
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
		setOffsetAndRefresh(zero, zero, target);
		Button rightButton = (Button) target.parent;
		if (rightButton != null) {
			GameCore.bindLayer(rightButton, (Widget) button);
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

	// ── Helpers of this piece ──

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

	public static void enterState(Game game) {
		handleOpcode(game);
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
		return GameCore.currentVoice();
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

	/** Shows the unit's banner once the cooldown is over. */
	public static void restoreHunger(UnitData data) {
		if (data.banner != null)
			data.banner.active = true;
	}
}
