public final class GameUtil {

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
                Voice deltaState = GameCore.loadScoreTable();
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
                    int diff = deltaState.counters[i];
                    SpriteLayer numSlot = Ui.getSpriteAt(frame, 17 + i);
                    int row = 0;
                    if (diff > 0) {
                        row = diff;
                    }

                    BitString numBs = new BitString(row);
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
                g.bitsArray = new BitString[3];
                g.glyphs = new Glyph[3];
                g.button = getNodeAt(frame, 1);
                g.bitmap = getEffectAt(frame, 4);
                g.currentBitmap = getEffectAt(frame, 2);
                g.posLayer = getNodeAt(frame, 3);
                int i;
                i = 0;
                while (i < 3) {
                    g.bitsArray[i] = getPresetAt(frame, 5 + i);
                    g.glyphs[i] = (Glyph)getAt(9 + i, frame);
                    i++;
                }
                g.byteBuffer = (ImageBuffer)getAt(8, frame);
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
                Widget widget = bg.widget;
                short topY = scrollAnchor.posY;
                // The sum is narrowed to short, so a very tall anchor near the top of the short
                // range wraps to a negative y.
                short bottomY = (short)(scrollAnchor.height + topY);
                setSizeAndRefresh(bg.posX, bottomY, widget);

                // if the widget straddles the bottom edge, move it onto that edge
                short bottomEdge = g.currentBitmap.frame.height;
                // The last pixel row is posY + height - 1. For example, posY 100, height 30 and
                // edge 120 give 129 > 120, so the widget is moved to y 120. A widget lying wholly
                // above or wholly below the edge is left alone.
                if (widget.posY < bottomEdge && (short)(widget.posY + widget.height - 1) > bottomEdge) {
                    setSizeAndRefresh(widget.posX, g.currentBitmap.frame.height, widget);
                }
                break;
            }

            case 23: {
                Ui.prepareScreen(g);

                Frame frame = g.node.target;

                // Sprites come from slots 6..11 and images from slots 12..16. prepareScreen runs
                // before any slot is read.
                g.byteBuffers = new ImageBuffer[5];
                g.sprites = new SpriteLayer[6];
                int i;
                i = 0;
                while (i < 6) {
                    g.sprites[i] = Ui.getSpriteAt(frame, 6 + i);
                    i++;
                }

                i = 0;
                while (i < 5) {
                    g.byteBuffers[i] = Ui.getImageAt(frame, 12 + i);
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
                AnimationState state = Ui.getPlayer().model;

                Ui.showStatValue(state, (byte)0, 5, g);
                Ui.showStatValue(state, (byte)19, 6, g);
                Ui.showStatValue(state, (byte)2, 7, g);

                // Slot 8 shows stat 15 only when resetState returns true. Otherwise the button in
                // slot 4 is taken out of the list instead.
                if (!resetState(Ui.getPlayer())) {
                    Button target = getNodeAt(frame, 4);

                    // remove the target from the list and move the following widgets up
                    int iota = 0;
                    // Only the first entry equal to target is removed. If target is absent, the
                    // list stays as it is.
                    while (iota < g.currentBitmap.count) {
                        if (g.currentBitmap.widgets[iota] == target) {
                            Bitmap bitmap = g.currentBitmap;
                            Widget widget = bitmap.widgets[iota];
                            Ui.setVisible(false, widget);
                            int totalWidgets = bitmap.count;
                            short spacing = widget.height;
                            int k;
                            k = iota;
                            // Each later widget shifts down one index and is placed at k *
                            // spacing. This assumes every row has the height of the removed one.
                            // For example, removing index 1 of 4 rows of height 20 puts the old
                            // rows 2 and 3 at y 20 and 40. The last array cell keeps its old
                            // reference and falls outside the shortened count.
                            while (k < totalWidgets - 1) {
                                bitmap.widgets[k] = bitmap.widgets[k + 1];
                                int delta = k * spacing;
                                short posY = (short)delta;
                                setSizeAndRefresh((short)0, posY, bitmap.widgets[k]);
                                k++;
                            }
                            bitmap.count = totalWidgets - 1;
                            Ui.relayout(bitmap);

                            refreshBitmap(bitmap);
                            break;
                        }
                        iota++;
                    }
                } else {
                    Ui.showStatValue(state, (byte)15, 8, g);
                }

                SpriteLayer spriteSwap = Ui.getSpriteAt(frame, 9);
                GameCore.setText(Core.formatNumber(computeRate(state.table[18], state.table[19]), (byte)3), spriteSwap);
                break;
            }

            case 12: {
                Ui.prepareScreen(g);

                AnimationState anim = GameCore.app.runtime.state.altAnimation;
                AnimationState velocity = GameCore.app.runtime.state.animation;

                Frame frame = g.node.target;

                // Fourteen values (indices 0..13) go to slots 8..21, each with the number format
                // for its own index.
                for (int j = 0; j <= 13; j++) {
                    SpriteLayer widget = Ui.getSpriteAt(frame, 8 + j);
                    GameCore.setText(Core.formatNumber(getValue((byte)j, anim), (byte)0), widget);
                }

                for (int j = 0; j < 8; j++) {
                    SpriteLayer wheel = Ui.getSpriteAt(frame, 22 + j);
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
                        int productHi = lo * 10;
                        int carry = productHi >> 16;
                        lo = productHi & (int)mask;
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

                    GameCore.setText(Core.formatNumber(hi, (byte)digits), wheel);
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

                SpriteLayer spSlot = Ui.getSpriteAt(frame, 38);
                // rate indices 26 + 19
                int totalPoints = getValue((byte)26, anim)
                                + getValue((byte)19, anim);

                GameCore.setText(Core.formatNumber(totalPoints, (byte)0), spSlot);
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
                g.bitsArray = new BitString[7];
                int i;
                i = 0;
                while (i < 6) {
                    g.bitsArray[i] = getPresetAt(frame, 6 + i);
                    i++;
                }

                BitString[] bs = g.bitsArray;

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
}
