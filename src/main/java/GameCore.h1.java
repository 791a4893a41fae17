public final class GameCore {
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
        layer.frameState = text == null ? new BitString() : new BitString(text);
        layer.frameDelay = lengthOf(layer.frameState.chars);
        GameUtil.layoutText(layer);
        GameUtil.invalidate(layer);
    }

    /** Level id (= its speed slot in state.levels), its four row values and the extra count. */
    public static void setupLevel(int id, int[] values, int count, int extra, LevelState level) {
        level.speed = id;
        level.scoreBuffer = new int[count];
        for (int i = 0; i < count; i++)
            level.scoreBuffer[i] = values[i];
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
     * Reads the save copy kept in the record store named by frame.snapshot: record 1 holds an int
     * sequence number (pos), then per block a short length (-1: absent) and its bytes. Blocks
     * from first on are replaced; a missing store leaves pos -1 and every block invalid.
     */
    public static void loadFrame(int first, SpriteFrame frame) {
        frame.pos = -1;
        for (int i = first; i < frame.length; i++)
            frame.items[i] = new BlockReader(new byte[0], false);
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = javax.microedition.rms.RecordStore.openRecordStore(toText(frame.snapshot), false);
            java.io.DataInputStream in = new java.io.DataInputStream(
                    new java.io.ByteArrayInputStream(rs.getRecord(1)));
            int pos = in.readInt();
            for (int i = 0; i < frame.length; i++) {
                int n = in.readShort();
                byte[] bytes = new byte[n < 0 ? 0 : n];
                in.readFully(bytes);
                if (i >= first)
                    frame.items[i] = new BlockReader(bytes, n >= 0);
            }
            frame.pos = pos;
        } catch (Exception e) {
            // No store or a damaged record: nothing usable, the copy counts as oldest.
        }
        try {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** dst takes a copy of src's characters. */
    public static void copyBits(BitString src, BitString dst) {
        dst.chars = new BitString(src).chars;
    }

    /** Block n of the frame, rewound to its start. */
    public static BlockReader openBlock(int n, SpriteFrame frame) {
        BlockReader b = frame.items[n];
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
    public static short pickShape() {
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
    public static int computeWavePhase(Voice voice) {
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
        return (line.flags | line.extraFlags) != 0;
    }
}
