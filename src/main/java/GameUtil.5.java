import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Static helpers for reading stored values, dispatching commands and laying out text.
 */
public final class GameUtil
{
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
            int idx = frame.flags;
            frame.flags = idx + 1;
            Object[] slot = frame.values;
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
                        GameCore.readGlyphRun(frame, glyph);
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
                        textRenderer.tableCount = GameCore.readShort(frame);
                        // A count of zero or less leaves tables unallocated, and the loop below
                        // does not run.
                        if (textRenderer.tableCount > 0) {
                            textRenderer.kerning = new int[textRenderer.tableCount][];
                        }
                        for (int j = 0; j < textRenderer.tableCount; j++) {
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
                    if (resampler.shape != 1) {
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
                        GameCore.readGlyphRun(frame, glyph);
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
                    Bitmap bitmap98 = new Bitmap(0);
                    created = bitmap98;
                    bitmap98.read(frame);
                    break;
                }

                case 111: // kerning row {left << 16 | right, x adjustment}
                    created = new int[] { GameCore.readInt(frame), GameCore.readInt(frame) };
                    break;

                case 113: // inline TextRenderer2
                {
                    TextRenderer2 textRenderer2 = new TextRenderer2();
                    created = textRenderer2;
                    textRenderer2.lineHeight = readByte(frame);
                    textRenderer2.styleBits = readByte(frame);
                    textRenderer2.paletteIndex = readByte(frame);
                    textRenderer2.spacing = readByte(frame);
                    System.arraycopy(readShorts(3, frame), 0, textRenderer2.colors, 0, 3);
                    // The low nibble maps 1, 2 and 3 to FACE_MONOSPACE (32), FACE_PROPORTIONAL
                    // (64) and FACE_SYSTEM (0). Any other nibble is passed unchanged, so 0 also
                    // gives FACE_SYSTEM.
                    int b0c = textRenderer2.lineHeight & 0xF;
                    int face;
                    switch(b0c)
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
                            face = b0c;
                            break;
                    }
                    int style = 0;
                    if(textRenderer2.styleBits == 0)
                    {
                        style = 0;
                    } else
                    {
                        // Bits 1, 2 and 4 equal Font.STYLE_BOLD, STYLE_ITALIC and
                        // STYLE_UNDERLINED, so they are copied one to one. Higher bits are
                        // ignored.
                        if((textRenderer2.styleBits & 1) != 0)
                            style = 1;
                        if((textRenderer2.styleBits & 2) != 0)
                            style |= 2;
                        if((textRenderer2.styleBits & 4) != 0)
                            style |= 4;
                    }
                    // Bits 4 and 5 select the size: 16 gives SIZE_SMALL (8), 32 SIZE_MEDIUM (0)
                    // and 48 SIZE_LARGE (16). A value of 0 stays 0 and so also means medium.
                    int size = textRenderer2.lineHeight & 0x30;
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
                    textRenderer2.font = Font.getFont(face, style, size);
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
            int childCount = frame.frame == null ? 0 : frame.frame.length;
            for (int i = 0; i < childCount; i++) {
                Frame child = frame.frame[i];
                // Null children are skipped without using up any indices.
                if (child != null) {
                    if (adjustedIndex < child.count) {
                        return child.extra[adjustedIndex];
                    }
                    adjustedIndex -= child.count;
                }
            }
            // An index past all children and past this frame's own count yields null, the same as
            // code 1.
            if (frame.values != null && adjustedIndex < frame.values.length) {
                value = frame.values[adjustedIndex];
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
        ActionProcessor key = GameCore.app.runtime.state.actions;

        if (cmd == -13) {
            Unit unit = GameCore.findUnit(key);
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
                        setKind((byte) 9, unit);
                        break;
                    default:
                        break;
                }
            }
        } else if (cmd == -14) {
            Unit unit = GameCore.findUnit(key);
            if (unit != null) {
                switch (unit.kind) {
                    case 0:
                    {
                        if (unit.action == null) {
                            break;
                        }
                        // Channel 0 ends the action outright. Any other channel marks the unit
                        // interrupted and forwards the link's command, or -19 when the link id is
                        // -1.
                        if (getChannel(unit.action.track) == 0) {
                            unit.finished = true;
                            // A playing action is stopped through setPlaying instead of switching
                            // the unit to kind 2.
                            if (unit.playing) {
                                GameCore.setPlaying((byte) 1, false, unit.action);
                                break;
                            }
                            setKind((byte) 2, unit);
                            break;
                        }
                        unit.interrupted = true;
                        boolean hasNpc = (unit.link.id != -1);
                        if (!hasNpc) {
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
            ActionProcessor str26 = key;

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
                        } catch (Exception ret) {
                        }
                    }
                    break;
                }

                case -31:
                    GameCore.closeShown(str26);
                    GameCore.processEntry(getEntryAt(-29, entry), entry);
                    break;

                case -24:
                {
                    Unit unit = GameCore.findUnit(key);
                    if (unit != null) {
                        GameCore.applyEntry(unit, entry.code);
                    }
                    break;
                }

                case -23:
                    GameCore.closeShown(str26);
                    break;

                case -17:
                {
                    // The unit for this key is dereferenced without a null check, so it must
                    // exist.
                    if (GameCore.findUnit(str26).state != 9) {
                        GameCore.processEntry(getEntryAt(-18, entry), entry);
                    }
                    break;
                }

                case -16:
                    GameCore.closeShown(str26);
                    GameCore.processEntry(getEntryAt(-18, entry), entry);
                    break;

                case -12:
                    resetInput(GameCore.app.runtime.state.buttonState);
                    break;

                case -2:
                    resetInput(GameCore.app.runtime.state.buttonState);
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
                        Unit unit = getEntryAt(codes[i], entry);
                        if (unit != null) {
                            ShapeTable shapes = GameCore.app.runtime.state.shapes;
                            // The lock is entered only for a unit in state 8 while the shape table
                            // is in mode 2, and before that unit is bound.
                            if (unit.state == 8 && shapes.height == 2) {
                                enterLock();
                            }
                            GameCore.bindUnit(unit, key);
                        }
                    }
                    GameCore.applyEntry(GameCore.findUnit(key), entry.code);
                    break;
                }

                case 30:
                {
                    // Entry 11 is looked up before the view matrix is rebuilt, and it is processed
                    // only after the -18 unit is rebound. The -18 entry is used without a null
                    // check, so it must exist.
                    Unit unit = getEntryAt(11, entry);
                    GameCore.closeShown(key);
                    Unit next = getEntryAt(-18, entry);
                    next.phase = 0;
                    GameCore.bindUnit(next, key);
                    GameCore.processEntry(unit, entry);
                    break;
                }

                default:
                {
                    // A command with no matching entry unit falls through to the game-wide stage.
                    Unit unit = getEntryAt(cmd, entry);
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
                    releaseGame(game);
                    break;
                case -32:
                    // -32 runs the -31 path recursively. The result of that call is ignored, and
                    // -32 counts as handled.
                    handleCommand(-31, entry);
                    break;
                case -15: // restart: release scene resources, reset the unit, then continue as -16
                {
                    LevelState2 state = game.state;
                    clearAllNodes(state.scene.nodes);
                    clearAllNodes(state.slots);
                    MediaPlayerNode presentNode = GameCore.app.runtime.state.player;
                    presentNode.active = false;
                    GameCore.releaseNode(presentNode);
                    AnimationState vv = state.animation;
                    if (vv.kind != 1) {
                        clearTracks(vv);
                    } else {
                        clearAnimation(vv);
                    }
                    AnimationState xx = state.altAnimation;
                    if (xx.kind != 1) {
                        clearTracks(xx);
                    } else {
                        clearAnimation(xx);
                    }
                    Voice[] voices = state.voices;
                    // Exactly two voices are released, so the array must hold at least two.
                    for (int i = 0; i < 2; i++) {
                        Voice vi = voices[i];
                        if (vi.kind != 1) {
                            GameCore.stopVoice(vi);
                        } else {
                            releaseVoice(vi);
                        }
                    }
                    // The unit is reset only after all resources are released, and then -16 runs
                    // as for a fresh start.
                    resetUnit(GameCore.findUnit(key));
                    handleCommand(-16, entry);
                    break;
                }
                case 17:
                    handleCommand(-16, entry);
                    break;
                case 60:
                    buttons.primaryOption = !buttons.primaryOption;
                    break;
                case 61:
                    buttons.secondaryOption = !buttons.secondaryOption;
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
        if (!layer.animated) {
            layer.frameCount = 1;
            BitString text = layer.frameState;
            int length = layer.frameDelay;
            if (text != null && layer.image2 != null) {
                // layer.frameDelay is shortened in place, so the trimmed spaces stay dropped on later
                // layouts.
                if (!layer.flipped) {
                    // drop trailing spaces
                    for (; length > 0 && text.chars[length - 1] == 32; length--) {}
                    layer.frameDelay = length;
                }
                short[] widths = new short[1];
                Row row = layer.image2;
                int width;
                if (length == 0) {
                    width = 0;
                } else {
                    width = row.painter.measure(row.fontIndex, text, 0, length, true, true);
                }
                widths[0] = (short) width;
                layer.frameCells = widths;
            } else if (text == null) {
                layer.frameDelay = 0;
                return;
            }
            return;
        }
        short maxWidth = layer.width;
        Row row = layer.image2;
        // Wrapping needs a non-zero maxWidth and a row; otherwise the layer is left unchanged.
        if (maxWidth != 0 && row != null) {
            LineTable lines = new LineTable(192, 192);
            BitString text = layer.frameState;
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
            setLineStart(lines, 0, 0);
            short pos = 0;
            // Text must be 0-terminated. The loop reads one character ahead, so chars must hold a
            // 0 after the last character.
            short first = text.chars[0];
            short next = first;
            int nextClass = getCharClass(first);
            // Empty text still produces one empty line spanning 0..0, and lineCount becomes 1.
            if (first == 0) {
                setLineEnd(lines, 0, 0);
                setLineStart(lines, 1, 1);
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
                        setLineEnd(lines, lineIndex - 1, breakPos);
                        setLineStart(lines, lineIndex, pos + 1);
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
            setLineStart(lines, lineIndex, pos);
            setLineEnd(lines, lineIndex, -1);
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
            layer.columnSpans = ranges;
            layer.frameCells = widths;
            layer.spriteY = maxWidth;
            layer.frameCount = (short) last;
            // The height is the line count times the line height, minus one gap. For example, 3
            // lines of 14 with a gap of 2 give 40.
            setOffsetAndRefresh(maxWidth, (short) (last * layer.image2.painter.flags() - layer.image2.painter.kindOf()), layer);
        }
    }

    // Line table rows are 3 ints: start, end, width.
    private static int lineStart(LineTable lines, int line) {
        return lines.data[line * 3];
    }

    private static void setLineStart(LineTable lines, int line, int start) {
        lines.data[line * 3] = start;
    }

    private static void setLineEnd(LineTable lines, int line, int end) {
        lines.data[line * 3 + 1] = end;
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
        return readByte(frame.node);
    }

    /** The unit a command code opens (see byCode); null for a code without one. */
    public static Unit getEntryAt(int code, Entry entry) {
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

    /** Ends the game: the runtime stops, the loop ends and the MIDlet is destroyed. */
    public static void releaseGame(GameRuntime runtime) {
        runtime.running = false;
        GameCore.app.exiting = true;
        GameCore.app.notifyDestroyed();
    }

    /** Resets a sampled voice (kind 1): every flag cleared, then the initial unlocks again. */
    public static void releaseVoice(Voice voice) {
        for (int i = 0; i < voice.sample.length; i++) {
            voice.sample[i] = 0;
        }
        prepareVoice(voice);
        updateVoice(voice);
        finishVoice(voice);
        clearAll(voice);
        clearAllVoices(voice);
        initSampledVoice(voice);
    }
}
