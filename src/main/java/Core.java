import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Canvas;

/**
 * Hub of the screen toolkit: widget linking, packs, records and players.
 */
public final class Core {
    // True on small heaps, where deserialize collects garbage after each pack.
    public static boolean lowMemory = Runtime.getRuntime().totalMemory() < 1048576L;

    // The level the hints and the piece queue work on.
    public static Level level;

    // Shared settings pack released by releaseResources.
    public static Frame settings;

    /** Moves child from its container (if any) to the end of parent's children; null parent only detaches. */
    public static void attach(Widget parent, Widget child) {
        if (child == null)
            return;
        if (child.image != null)
            GameUtil.unlinkNode(child, child.image);
        child.image = (Button) parent;
        if (parent != null)
            GameUtil.appendNode(child, (Button) parent);
    }

    /** Detaches the widget and hides it. */
    public static void free(Widget widget) {
        attach(null, widget);
        widget.enabled = false;
    }

    /** Drops a pack's read values and stream. */
    public static void free(Frame pack) {
        pack.entries = null;
        pack.inlineValues = null;
        pack.reader = null;
    }

    /** The child at index in the widget's child chain, or null. */
    public static Widget childAt(int index, Widget widget) {
        Widget w = ((Button) widget).firstChild;
        for (int i = 0; w != null && i < index; i++)
            w = w.parent;
        return w;
    }

    public static void setStatus(boolean ok, GameScreen screen) {
        screen.status = ok;
        GameUtil.invalidate(screen);
    }

    public static void setStyle(Overlay overlay, Style style) {
        overlay.style = style;
        GameUtil.invalidate(overlay);
    }

    public static int rgb(int r, int g, int b) {
        return (r & 255) << 16 | (g & 255) << 8 | b & 255;
    }

    /** The warning field is shown while highlighted. */
    public static void setHighlighted(boolean on, SpriteLayer field) {
        GameCore.setVisible(on, field);
    }

    /** Mode 0: the node's player exists and is not running. Mode 1: it is at least prefetched. */
    public static boolean checkPlayer(byte mode, MediaPlayerNode node) {
        Player p = node.player;
        if (p == null)
            return false;
        if (mode == 0)
            return p.getState() != Player.STARTED;
        return p.getState() >= Player.PREFETCHED;
    }

    public static void resetPlayer(MediaPlayerNode node) {
        try {
            node.player.setMediaTime(0L);
        } catch (Throwable e) {
        }
    }

    public static void restorePlayer(MediaPlayerNode node) {
        node.paused = false;
        node.active = true;
    }

    public static void releasePlayer(MediaPlayerNode node) {
        try {
            node.player.close();
        } catch (Throwable e) {
        }
        node.player = null;
    }

    public static void resetLevel(Level level) {
        level.direction = level.savedDirection;
        level.needsLayout = true;
        level.needsRedraw = true;
    }

    public static Level currentLevel() {
        return level;
    }

    public static Frame getSettings() {
        return settings;
    }

    /** Record store name: length characters of key from offset. */
    public static String recordName(BitString key, int offset, int length) {
        return GameCore.toText(key, offset, length);
    }

    /** The newest record of the store named key, copied into buf at offset (a new array when buf is null). */
    public static byte[] readRecord(BitString key, byte[] buf, int offset, boolean create) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordName(key, 0, GameCore.lengthOf(key.chars)), create);
            byte[] rec = rs.getRecord(rs.getNextRecordID() - 1);
            if (buf == null)
                return rec;
            System.arraycopy(rec, 0, buf, offset, rec.length);
            return buf;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Puts the checksum of the body (past headerSize, up to limit) in the header in front of it,
     * big-endian as readStoredChecksum reads it, and stores the record as the newest of its store.
     */
    public static void writeRecord(RecordBuffer buffer) {
        int hs = GameUtil.headerSize();
        int sum = (int) checksum(buffer.data, hs, buffer.limit - hs);
        for (int i = 0; i < hs; i++)
            buffer.header[i] = (byte) (sum >> 24 - 8 * i);
        System.arraycopy(buffer.header, 0, buffer.data, 0, hs);
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordName(buffer.key, 0, GameCore.lengthOf(buffer.key.chars)), true);
            if (rs.getNumRecords() == 0)
                rs.addRecord(buffer.data, 0, buffer.limit);
            else
                rs.setRecord(rs.getNextRecordID() - 1, buffer.data, 0, buffer.limit);
        } catch (Exception e) {
            // A full or missing record store keeps the previous save.
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /** Sum of length bytes from offset, each taken unsigned. */
    public static long checksum(byte[] data, int offset, int length) {
        long sum = 0;
        for (int i = offset; i < offset + length; i++)
            sum = (sum + (data[i] & 255)) & 0xffffffffL;
        return sum;
    }

    public static WidgetGroup firstItem(ListView list) {
        return (WidgetGroup) list.rows[0];
    }

    public static WidgetGroup lastItem(ListView list) {
        return (WidgetGroup) list.rows[list.count - 1];
    }

    /** A pack is cached once its values were read (state 2 skips reading). */
    public static boolean isCached(Frame pack) {
        return pack.entries != null;
    }

    /** The pack file's reader, made on first use: one part, read until its stream ends. */
    public static void openPack(Frame pack) {
        if (pack.reader == null)
            pack.reader = new ByteReader(null, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /** Points the reader at the start of the source's file parts: source.name + "0", "1", ... */
    public static void attachSource(Frame source, ByteReader reader) {
        if (reader.stream != null)
            GameUtil.closeStream(reader);
        reader.basePath = source.name;
        reader.block = -1;
        reader.position = 0;
        reader.limit = 0;
    }

    /**
     * One entry of the pack's header: the id of a pack it depends on, loaded and added to its
     * children (their values take the first back-reference indices, see GameUtil.readValue).
     */
    public static void readDependency(Frame pack) {
        Frame dependency = GameUtil.loadResource(GameCore.readInt(pack));
        int n = pack.dependencies == null ? 0 : pack.dependencies.length;
        Frame[] children = new Frame[n + 1];
        if (n > 0)
            System.arraycopy(pack.dependencies, 0, children, 0, n);
        children[n] = dependency;
        pack.dependencies = children;
    }

    public static Frame frameAt(int index, FrameQueue queue) {
        return queue.buffer[(queue.head + index) % queue.capacity];
    }

    /** A new piece of the given kind, numbered by the queue's head. */
    public static Frame buildFrame(byte kind, FrameQueue queue) {
        Frame f = new Frame();
        f.type = kind;
        f.index = queue.head++;
        return f;
    }

    public static void configureFrame(Frame frame, byte kind, int[] palette) {
        frame.type = kind;
        frame.palette = palette;
    }

    public static Cell firstCell(Cell[] cells) {
        if (cells != null)
            for (int i = 0; i < cells.length; i++)
                if (cells[i] != null)
                    return cells[i];
        return null;
    }

    public static byte cellKind(Cell cell) {
        return (byte) cell.type;
    }

    public static BitString formatNumber(int value, byte flags) {
        BitString text = new BitString();
        GameUtil.writeFormatted(text, value, flags);
        return text;
    }

    /** True while the node's player is running. */
    public static boolean isActive(MediaPlayerNode node) {
        return node != null && node.player != null && node.player.getState() == Player.STARTED;
    }

    /** Starts or stops the node's player. */
    public static void setActive(boolean active, MediaPlayerNode node) {
        if (active)
            GameUtil.startPlayer(node);
        else
            GameCore.stopNode(node);
        node.active = active;
    }

    // The MIDlet's Canvas, set once by startApp; mapKeyCode asks it for game actions.
    public static Canvas canvas;
}
