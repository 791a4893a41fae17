import java.util.Vector;

public final class GameUtil {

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
                enabled = Engine.testFlag(1, ((GameScreen) Engine.stage.screen).game.settings.flags);
            } else if (index == 1) {
                enabled = Engine.testFlag(1, ((GameScreen) Engine.stage.screen).game.settings.flags);
            } else {
                enabled = true;
            }
            return enabled;
        }
        boolean enabled;
        if (index == 0) {
            enabled = Engine.testFlag(1, ((GameScreen) Engine.stage.screen).game.settings.flags);
        } else {
            enabled = true;
        }
        return enabled;
    }

    public static void selectSource(int index, boolean flag, MediaPlayerNode node) {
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
            updateNode(flag, node.source.owner);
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
        setOffsetAndRefresh(thumbWidth, thumbSize, thumb);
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
                        skin = getSkin(frameById(491535), 1);
                    } else {
                        skin = getSkin(frameById(491535), 2);
                    }
                    frame = new DrawCommand(0, skin, 0, 1, 2);
                    break;
                }
            case -12:
                frame = new DrawCommand(5, getSkin(frameById(1114146), 121));
                break;
            case -11:
                frame = new DrawCommand(2, getSkin(frameById(1114146), 122), 0, 1);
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
                    setOffsetAndRefresh((short) 13, (short) 1, lines[0]);
                    setSizeAndRefresh((short) 0, (short) 0, lines[0]);
                    setOffsetAndRefresh((short) 13, (short) 1, lines[1]);
                    setSizeAndRefresh((short) 0, (short) 12, lines[1]);
                    setOffsetAndRefresh((short) 1, (short) 13, lines[2]);
                    setSizeAndRefresh((short) 12, (short) 0, lines[2]);
                    setOffsetAndRefresh((short) 1, (short) 13, lines[3]);
                    setSizeAndRefresh((short) 0, (short) 0, lines[3]);
                    entry.border = lines;
                }
                // Style 7 shows no icon, so an existing one is detached and dropped.
                if (entry.icon != null) {
                    Shape icon = entry.icon;
                    Engine.attach((Component) null, (Element) icon);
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
                panel.resource = frameById(1507374);
                panel.title = Engine.findElement(panel.resource, 36);
                panel.body = Engine.findElement(panel.resource, 35);
                return;
            case 1:
                panel.resource = frameById(1507374);
                return;
            case 2:
                panel.resource = frameById(1507374);
                panel.list = loadComponent(panel.resource, 33);
                panel.title = Engine.findElement(panel.resource, 34);
                return;
            case 3:
                {
                    panel.resource = frameById(1507374);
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
                panel.resource = frameById(1507374);
                panel.title = Engine.findElement(panel.resource, 39);
                return;
            default:
                panel.resource = frameById(1507374);
                panel.list = loadComponent(panel.resource, 37);
                panel.title = Engine.findElement(panel.resource, 38);
                return;
        }
    }

    public static void setSource(Source source, MediaPlayerNode node) {
        enterLock();
        // beginUpdate and endUpdate must pair on every exit, including the early return below.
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
                        Engine.attach((Component) null, (Element) entry.element);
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
        Profile profile = ((GameScreen) Engine.stage.screen).game.profile;
        Container content = popup.content;
        Engine.setToggle(Engine.resolveOption(findOption(popup.content, 62), content), isSoundEnabled(), popup);
        Container content1 = popup.content;
        Engine.setToggle(Engine.resolveOption(findOption(popup.content, 60), content1), profile.unlocked, popup);
        Container content2 = popup.content;
        Engine.setToggle(Engine.resolveOption(findOption(popup.content, 61), content2), profile.hintsOn, popup);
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
        GameCore.setVisible(true, ((GameScreen) Engine.stage.screen).game.overlay);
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
            GameScreen screen = (GameScreen) Engine.stage.screen;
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
        Cursor playerSource = new Cursor(1);
        playerSource.bytes = Engine.readBytes(GameCore.readInt(resource), resource);
        player.clip = playerSource;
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
                    if (((GameScreen) Engine.stage.screen).game.profile.difficulty == 0) {
                        lines = 5;
                    }
                    Engine.setContent(loadText(frameById(-2144829381), lines), panel.body);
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
            Element first = Engine.getChild(childCount((Component) container) - 2, (Component) container);
            Element second = Engine.getChild(childCount((Component) container) - 1, (Component) container);
            Engine.attach(null, first);
            Engine.attach(null, second);
            for (int i = 0; i < container.count; i++) {
                Element item = container.items[i];
                setOffsetAndRefresh(item.width, (short) (item.height - 1), item);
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
        short x = frame.startX;
        short y = frame.startY;
        short width = frame.endX;
        short height = frame.originY;
        TextureRef skin = frame.atlasRef;
        short topSize = GameCore.getEdgeSize(0, 7, skin.pixelIndex);
        short leftSize = GameCore.getEdgeSize(3, 6, skin.pixelIndex);
        short rightSize = GameCore.getEdgeSize(4, 6, skin.pixelIndex);
        short bottomSize = GameCore.getEdgeSize(9, 7, skin.pixelIndex);
        short middleY = (short) (y + topSize);
        short middleHeight = (short) (height - topSize - bottomSize);
        // The area fields act as parameters to layoutThreeWay and layoutTwoSided, so each edge overwrites
        // them in turn. Parts 0-2 are the top row, 3/5/7 the left column, 4/6/8 the right column
        // and 9-11 the bottom row.
        frame.startX = x;
        frame.startY = y;
        frame.endX = width;
        frame.originY = topSize;
        layoutThreeWay(surface, 0, 1, 2, frame);
        frame.startX = x;
        frame.startY = middleY;
        frame.endX = leftSize;
        frame.originY = middleHeight;
        layoutTwoSided(surface, 3, 5, 7, frame);
        frame.startX = (short) (x + width - rightSize);
        frame.startY = middleY;
        frame.endX = rightSize;
        frame.originY = middleHeight;
        layoutTwoSided(surface, 4, 6, 8, frame);
        frame.startX = x;
        frame.startY = (short) (y + height - bottomSize);
        frame.endX = width;
        frame.originY = bottomSize;
        layoutThreeWay(surface, 9, 10, 11, frame);
        // leaves the frame set to its inner area
        frame.startX = (short) (x + leftSize);
        frame.startY = middleY;
        frame.endX = (short) (width - leftSize - rightSize);
        frame.originY = (short) (height - topSize - bottomSize);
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
        animation.timing = readTiming(resource.node);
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
            setOptionState(dialog.selection, false, ((Popup) dialog.popup).content);
            selectPopupItem(dialog.cursor, (Popup) dialog.popup);
            return;
        }
        if (dialog.mode == 6) {
            selectPopupItem(dialog.cursor, (Popup) dialog.popup);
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
                    Engine.attach(target, (Element) entry.element);
                    Engine.releaseEntry(entry);
                }
                Engine.placeList(list, components);
            }
        }
    }

    // ---- helpers of the screen toolkit (GameUtil.8/9) ----

    /** The loaded pack of a packed id (index in the low 15 bits), or null while not loaded. */
    public static Frame frameById(int id) {
        return (Frame) GameCore.packs.get(new Integer(id & 0x7fff));
    }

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
        setOffsetAndRefresh((short) (size >> 16), (short) size, element);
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
        setOffsetAndRefresh(component.width, component.height, frame);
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
    public static void buildLayout(Frame pack, byte rows, int labelStart, int unlocked, int flags) {
        for (int i = 1; i <= rows; i++) {
            Object o = loadEntry(i, pack);
            if (o instanceof Widget)
                ((Widget) o).enabled = i < labelStart || (flags & 1 << i) != 0 || i - labelStart < unlocked;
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

    public static boolean isInside(int row, int column) {
        return row >= 0 && row < 4 && column >= 0 && column < 4;
    }

    /** Record header: one int checksum. */
    public static int headerSize() {
        return 4;
    }

    /** Big-endian int at the buffer's position. */
    public static int computeChecksum(RecordBuffer buffer) {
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

    /** Starts or stops the node's source as flag says. */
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
}

