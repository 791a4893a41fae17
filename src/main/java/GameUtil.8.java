import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class GameUtil
{

    public static void deserialize(Frame obj)
    {
        Frame val = obj.parent;
        Core.openPack(val);
        ByteReader dr = val.node;

        // State 1 means not yet started. The pack's source is attached, and the object moves to 2
        // when already cached or to 3 when it must be read.
        if(obj.state==1) {
            Core.attachSource(val.frame[obj.sourceIndex], dr);
        }
        obj.node = dr;
        if(obj.state==1) {
            obj.state = (byte)(Core.isCached(obj)?2:3);
        }

        int numProps = 0;
        if(obj.state==3) {
            // This leading count gives the number of entries to skip before the property count.
            int guidMap = GameCore.readInt(obj);
            for(int guide=0; guide<(guidMap); guide++) {
                Core.skipEntry(obj);
            }

            // read serialized property count
            numProps = obj.x = GameCore.readInt(obj);
            obj.extra = new Object[numProps];

            // read serialized extra count
            obj.y = GameCore.readInt(obj);
            obj.values = new Object[obj.y];


            // switch to phase 2
            obj.index = obj.flags = 0;
            obj.state = 4;
        }

        if(obj.state==4) {
            while(obj.index < numProps) {
                // read property value
                obj.extra[obj.index] = readValue((byte)0, true, true, obj);
                ++obj.index;
            }

            // switch to phase 3
            obj.position = 0;
            // The extras are only needed while properties are read, so they are dropped once phase
            // 2 completes.
            obj.values = null;
            obj.state = 6;
        }
        // The reader belongs to the parent pack and is only borrowed for this call.
        obj.node = null;
        if(Core.lowMemory) {
            Runtime.getRuntime().gc();
        }
    }

    public static Frame nextFrame(Level level)
    {
        FrameQueue values = level.frames;
        Frame lastFrame = null;
        if(values.state!=1) {
            // no frame available
        } else {
            switch(values.kind) {
            case 2:
                lastFrame = values.buffer[values.head % values.capacity];
                Frame next = generateFrame(values);
                // For a non-negative head this is the same slot just read. The consumed frame is
                // replaced by a freshly generated one before head advances. With capacity 4 and
                // head 5, slot 1 is read and refilled, and head becomes 6.
                values.buffer[(values.head + values.capacity) % values.capacity] = next;
                ++values.head;
                break;

            case 0:
                lastFrame = Core.buildFrame((byte)0, values);
                break;

            default:
                lastFrame = Core.buildFrame((byte)3, values);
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
            byte sw = Core.cellKind(Core.firstCell(level.frame.cells));
            // A first cell of kind 3 leaves the current direction unchanged.
            if(sw!=3) {
                level.direction = sw;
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

    public static void setupWidget(GameScreen wg)
    {
        // create the screen's panel on first use
        if(wg.panel==null) {
            WidgetGroup wpr = Engine.stage.screen;
            wg.panel = new Panel();
            wg.panel.owner = wg;

            GameCore.setBounds(wpr.posX, wpr.posY, wpr.width, wpr.height, wg.panel);

            switch(wg.type) {
            case 0:
                // add base widgetry (commands)
                addCommands(wg);
                int selectedRow;
                selectedRow = 4;
                int labelStart;
                labelStart = 3;
                int levelsUnlocked;
                levelsUnlocked = 2;
                buildLayout(wg.pack, (byte)selectedRow, labelStart, levelsUnlocked, wg.layoutFlags);
                layoutScrollBars(wg.titleList);
                layoutScrollBars(wg.optionList);
                layoutScrollBars(wg.bodyList);
                layoutScrollBars(wg.footerList);
                layoutScrollBars(wg.hintList);
                int guide;

                findChild(2, wg.pack);

                wg.items = new Element[7];

                for(guide=0; guide<7; guide++) {
                    // Items 0 to 6 are the pack children with IDs 22 to 28.
                    wg.items[guide] = (Element)findChild(22+guide, wg.pack);
                }
                break;

            case 1:
                initScreen(wg);
                break;

            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
                initScreen(wg);
                break;

            case 9:
                addCommands(wg);
                break;

            case 5:
            default:
                // add base widgetry (commands)
                addCommands(wg);
                break;
            }
        }

        if(wg.overlay != null) {
            Overlay nativeUI = wg.overlay;
            Core.attach((Widget)null, (WidgetGroup)nativeUI);
            Style nativeArray;
            nativeArray = new Style(2);

            applyStyle(Core.rgb(12, 98, 195), nativeArray);
            Core.setStyle(nativeUI, nativeArray);
        }

        if(wg.content != null) {
            Widget b4;
            b4 = getComponent(wg.pack, 1);
            // The screen's button icons are the third and fourth children of pack component 1.
            wg.leftButton.icon = (Element) ((Element) Core.childAt(2, b4));
            wg.rightButton.icon = (Element) ((Element) Core.childAt(3, b4));
            Core.attach((Widget)wg.panel, (WidgetGroup)wg.content);
        }
    }

    public static void releaseResources(Page res)
    {
        // Music is stopped before the shared cache is disposed.
        if(Core.isActive((Engine.stage.screen).game.music)) {
            Core.setActive(false, (Engine.stage.screen).game.music);
        }
        dispose((Engine.stage.screen).game.cache);

        // Every released field is set to null, so a repeated call skips what is already gone.
        res.editor = null;
        res.savedState = null;

        // release menu data model
        if(res.menu != null) {
            MenuModel mtl = res.menu;
            if(mtl.itemList != null) {
                Core.attach(mtl.body, (WidgetGroup)mtl.itemList);
                Core.free(mtl.itemList);
                dispose(mtl.itemList);
                mtl.itemList = null;
            }

            if(mtl.commandList != null) {
                Core.attach(mtl.body, (WidgetGroup)mtl.commandList);
                Core.free(mtl.commandList);
                dispose(mtl.commandList);
                mtl.commandList = null;
            }
            Core.attach((Widget)null, (WidgetGroup)mtl);

            if(mtl.body != null) {
                mtl.selected = null;
                Core.attach((Widget)null, (WidgetGroup)mtl.body);
                mtl.body = null;
            }

            if(mtl.cache != null) {
                Core.free(mtl.cache);
                mtl.cache = null;
            }
            res.menu = null;
        }

        if(res.header!=null) {
            Core.attach((Widget)null, (WidgetGroup)res.header);
            res.header = null;
        }

        if(res.assets!=null) {
            dispose(res.assets);
            res.assets = null;
        }

        if(res.data!=null) {
            dispose(res.data);
            res.data = null;
        }

        Core.free((Widget)res);


        if(res.footer!=null) {
            Core.attach((Widget)null, (WidgetGroup)res.footer);
            res.footer = null;
        }

        dispose(Core.getSettings());

        if(res.help!=null) {
            Core.free(res.help);
            res.help = null;
        }
        detach(res, Engine.stage.screen.focus);
    }

    public static void computeNeighborMask(Frame frame)
    {
        boolean sw[][] = new boolean[4][4];
        int guideID, signum;
        for(int m=0; m<4; m++) {
            for(int u=0; u<4; u++) {
                sw[m][u] = false;
            }
        }

        // mark the occupied cells
        Cell itr = Core.firstCell(frame.cells);
        while(itr != null) {
            // Rows and columns are shifted by one into the 4x4 grid, so they must lie in -1..2.
            // This marking pass has no bounds check, and an out-of-range cell throws
            // ArrayIndexOutOfBoundsException.
            int yloc = itr.row+1;
            int xloc = itr.column+1;
            // Type -1 and type 9 cells count as empty. They are never marked and get a zero mask
            // below.
            boolean solid = itr.type != -1 && itr.type !=9;
            if(solid) {
                sw[yloc][xloc] = true;
            }
            itr = itr.next;
        }

        // compute neighbour bits for occupied cells
        itr  = Core.firstCell(frame.cells);
        while(itr != null) {
            guideID = itr.index;
            boolean solid = itr.type != -1 && itr.type !=9;
            if(!solid) {
                frame.masks[guideID] = 0;
                itr = itr.next;
                continue;
            }

            // check occupancy of neighbours
            int yloc = itr.row+1;
            int xloc = itr.column+1;
            signum = 0;
            if(isInside(yloc, xloc-1) && sw[yloc][xloc-1]) {
                // Each direction sets two bits, one in each nibble, and the int is cut to a byte
                // on store: left is 0x88, down 0x44, right 0x22, up 0x11. A cell with left and up
                // neighbours gets 0x99, which as a byte is -103.
                signum |= -120;
            }
            if(isInside(yloc+1, xloc) && sw[yloc+1][xloc]) {
                signum |= 68;
            }
            if(isInside(yloc, xloc+1) && sw[yloc][xloc+1]) {
                signum |= 34;
            }
            if(isInside(yloc-1, xloc) && sw[yloc-1][xloc]) {
                signum |= 17;
            }
            frame.masks[guideID] = (byte)signum;
            itr = itr.next;
        }
    }


    public static void openStore(BitString source, byte mode, int capacity, boolean flag, RecordBuffer buffer)
    {
        buffer.header = new byte[4];

        buffer.mode = mode;
        // Size starts at -1, so mode 0 always probes the store for the newest record's size.
        buffer.size = -1;

        buffer.key = new BitString(source);
        int vMask;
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
                BitString toc;
                toc = buffer.key;
                int size;
                size = 0;
                RecordStore reg;
                reg = null;
                try {
                    int tocid;
                    tocid = 0;
                    String store;
                    store = Core.recordName(toc, tocid, GameCore.lengthOf(toc.chars));
                    reg = RecordStore.openRecordStore(store, true);
                    // Record IDs are handed out in increasing order, so the newest record is the
                    // one just below the next ID. Any failure here leaves the size at 0.
                    int guide = reg.getNextRecordID()-1;
                    size = reg.getRecordSize(guide);
                }
                catch (Exception ok) { }
                try {
                    if(reg != null) {
                        reg.closeRecordStore();
                    }
                }
                catch (Exception ok) { }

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
                vMask = headerSize();
                // A record no longer than the header has no body to check and is treated as
                // invalid.
                if(buffer.size > vMask) {

                    // verify data integrity
                    int qual = (int) Core.checksum(buffer.data, vMask, buffer.limit-vMask);
                    buffer.position = 0;
                    sz = computeChecksum(buffer);
                    buffer.position = headerSize();
                    buffer.valid = qual == sz;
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

    public static void computeOffset(short click[], WidgetGroup pers, boolean what, Button ignore)
    {
        int xcursor, ycursor, yoff, xoff;
        yoff = xoff = 0;

        // sum the offsets of the ancestors below the given one
        xcursor = ycursor = 0;
        Button parent = pers.image;
        while((parent != null) && (parent != ignore)) {
            xcursor += (int)(parent.posX - parent.offsetX);
            ycursor += (int)(parent.posY - parent.offsetY);
            parent = parent.image;
        }
        // The loop ran out of parents without meeting the container, so no offset is reported.
        if(parent==null) {

            // not an ancestor
            click[0] = click[1] = 0;
            return;
        }

        // compute relative offsets to window
        xcursor += (int)(pers.posX - ignore.offsetX);
        ycursor += (int)(pers.posY - ignore.offsetY);
        // The end values measure how far the widget's trailing edge overshoots the container.
        // Width 50 at x 80 inside a width-100 container gives 80 + (50 - 100) = 30.
        int xend = xcursor + (int)(pers.width - ignore.width);
        int yend = ycursor + (int)(pers.height - ignore.height);
        boolean sw = pers.width > ignore.width;
        boolean dir = pers.height > ignore.height;

        // select offset
        if(sw) {
            xoff = xcursor;
            if(what) {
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
        if(dir) {
            yoff = ycursor;
            if(what) {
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
        click[0] = (short)xoff;
        click[1] = (short)yoff;
    }

    public static void updateCounter(HudCounter sw)
    {
        switch(sw.kind) {
        case 0:
            int guide = sw.source.score;
            if(guide != sw.shown) {
                SpriteLayer field = sw.valueField;
                GameCore.setText(new BitString(guide), field);
                sw.shown = guide;
            }
            break;


        case 2:
            SpriteLayer field = sw.valueField;
            // Time is rewritten on every call, without any change check.
            GameCore.setText(new BitString(sw.source.time), field);
            break;

        case 3:
            int remaining;
            remaining = sw.source.remaining;
            if(remaining != sw.lastRemaining) {

                sw.lastRemaining = remaining;
                GameCore.setText(new BitString(remaining), sw.valueField);


                field = sw.warningField;
                // In this kind the shown field holds the warning threshold. The warning lights
                // while the remaining count is below it.
                Core.setHighlighted(remaining<sw.shown, field);
            }
            break;

        case 4:
            int airMax, airRem, daVal;
            daVal = lookupValue(sw.source.counts[18], sw.source.profile);
            airRem = daVal;
            airRem /= 100;
            // In this kind the shown value is kept in hundreds, so the text is refreshed only when
            // the value crosses a multiple of 100. Going from 1250 to 1299 changes nothing. A
            // value of -1 is displayed as 0.
            if(airRem != sw.shown) {
                airMax = daVal;
                if(airMax==-1) {
                    airMax = 0;
                }

                field = sw.valueField;
                GameCore.setText(Core.formatNumber(airMax, (byte)3), field);
                sw.shown = airRem;
            }

            break;
        }
    }

    public static int mapKeyCode(int code, InputPanel panel)
    {
        int code2;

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
        if(code == 99998) {
            return 13;
        }
        if(code == 99999) {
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

        code2 = 0;
        switch(code) {
        default: break;
        case 0:
            return 0;

        case 8:
            code2 = 10;
            break;

        case 42:
            code2 = 16;
            break;

        case 35:
            code2 = 15;
            break;
        }
        if(code2 == 0) {
            try {
                    // This is the fallback to Canvas game actions: UP gives 1, DOWN 2, LEFT 3,
                    // RIGHT 4 and FIRE 7. getGameAction throws for codes it does not know, and
                    // those keys map to 0.
                    switch(((Canvas)Core.canvas).getGameAction(code)) {
                    case 1:
                        code2 = 1;
                        break;
                    case 6:
                        code2 = 2;
                        break;
                    case 2:
                        code2 = 3;
                        break;
                    case 5:
                        code2 = 4;
                        break;
                    case 8:
                        code2 = 7;
                        break;
                    }
                }
                catch(Exception sw) {
                    // key has no game action
                }

        }
        return code2;
    }

    public static void layoutScrollBars(ListView table)
    {
        // update scroll arrows from the visible area
        if(table.mode != 1) {
            if(table.downArrow == null) {
                return;
            }

            if((table.count > 0)) {

                short coord[];
                coord = new short[2];
                Button parent = (Button) table.viewport;
                computeOffset(coord, Core.firstItem(table), false, parent);
                Element slb = table.upArrow;
                GameCore.setVisible(coord[1]<0, slb);

                parent = (Button) table.viewport;
                computeOffset(coord, Core.lastItem(table), true, parent);
                slb = table.downArrow;
                GameCore.setVisible(coord[1]>0, slb);
            }
            return;
        }
        if(table.downArrow == null) {
            return;
        }

        // update scroll arrows from the enabled rows
        if(!((table.flags & 2) != 0)) {
            int firstEnabled, lastEnabled;
            int yloc = table.selection;

            firstEnabled	= lastEnabled	= -1;
            int top = table.count-1;
            int nrows = table.count;
            for(int xloc=0; xloc<nrows; xloc++) {
                // scan for first enabled row
                if((firstEnabled	==-1)
                        && ((Element) table.rows[xloc]).enabled) {
                    firstEnabled = xloc;
                }

                // scan for last enabled row
                if((lastEnabled==-1)
                        && ((Element) table.rows[top-xloc]).enabled) {
                    lastEnabled = top-xloc;
                }
                // -1 has every bit set, so the OR stays -1 until both ends are found. The scan
                // works from both ends at once and stops once both enabled rows are known.
                if((firstEnabled |lastEnabled)!=-1) {
                    break;
                }
            }
            Element slb = table.downArrow;
            // With no enabled rows both indices stay -1, so the down arrow hides and the up arrow
            // shows for any selection of 0 or more.
            GameCore.setVisible(yloc<lastEnabled, slb);

            slb = table.upArrow;
            GameCore.setVisible(yloc>firstEnabled, slb);
        }
        else {

            GameCore.setVisible(true, table.downArrow);
            GameCore.setVisible(true, table.upArrow);
        }
    }

    public static void togglePlayback(MediaPlayerNode mak)
    {
        // ignore toggle if media is unavailable
        MediaPlayerNode manager = mak.parent;
        // Without a channel or player, the toggle does nothing.
        if((manager==null)
                || (manager.player ==null)) {
            return;
        }

        enterLock();
        if(Core.checkPlayer((byte)0, manager)) {
            // A player that is neither playing nor paused has nothing to resume.
            if(!isPlaying(mak)) {
                enterLock();
                boolean paused = mak.paused;
                decrementCounter();
                if(!paused) {
                    decrementCounter();
                    return;
                }
            }
            if(Core.checkPlayer((byte)1, manager)) {
                enterLock();
                mak.paused = false;
                MediaPlayerNode bgm;

                bgm = mak.parent;
                enterLock();
                Core.resetPlayer(bgm);
                startPlayer(bgm);
                decrementCounter();

                Core.restorePlayer(mak);
                applyVolume(mak.volume, mak);
                decrementCounter();
            }
            else {
                // release player resources
                Core.releasePlayer(manager);
                mak.paused = false;
            }

        }
        else {
            enterLock();
            stopPlayer:
            {
                // stop playing
                try {
                    if(!isPlaying(mak)) {
                        decrementCounter();
                        break stopPlayer;
                    }
                    mak.parent.player.stop();
                    mak.paused = true;
                }
                catch (Throwable eg) { }
                decrementCounter();
            }

            // rewind player clock
            try {
                mak.paused = false;
                manager.player.setMediaTime(0L);
            }
            catch (Throwable eg) { }
        }
        decrementCounter();
    }

    public static void dispatchAction(GameScreen clivo)
    {
        switch(clivo.type) {

        default:
            defaultAction(clivo);
            break;

        case 0:
            // The popup is closed only when one is open, it is not in phase 4 and the state is
            // neither 8 nor 9. Otherwise the default action runs.
            if((clivo.state != 8)
                    && (clivo.popup != null)
                    && (clivo.popup.phase != 4)
                    && (clivo.state != 9)) {
                clivo.popup.close();
            }
            else {
                defaultAction(clivo);
            }
            break;
        case 7:
            clivo.errorCode = clivo.request.code;
            if(clivo.popup != null) {
                (Engine.stage.screen).dismissPopup();
            }
            else {
                // These results keep the screen open and report failure. Any other result closes
                // it and reports success.
                if((clivo.result==1)
                        || (clivo.result==2)
                        || (clivo.result==5)
                        || (clivo.result==3)) {
                    clivo.notice.hide();
                    Core.setStatus(false, clivo);
                }
                else {
                    closeScreen(clivo);
                    Core.setStatus(true, clivo);
                }
            }
            break;


        // Case 8 falls through and closes the screen like cases 1, 2 and 6.
        case 8:


        case 1:
        case 2:
        case 6:

            closeScreen(clivo);
            break;

        case 3:
            if(clivo.popup != null) {
                (Engine.stage.screen).dismissPopup();
            }
            else {
                if(clivo.result != 0) {
                    clivo.notice.hide();
                    Core.setStatus(false, clivo);
                }
                else {
                    closeScreen(clivo);
                    Core.setStatus(true, clivo);
                }
            }
            break;


        case 4:
            if(clivo.popup != null) {
                (Engine.stage.screen).dismissPopup();
            }
            else {
                if(clivo.result != 0) {
                    clivo.notice.hide();
                    Core.setStatus(false, clivo);
                }
                else {
                    closeScreen(clivo);
                    Core.setStatus(true, clivo);
                }
            }
            break;
        }
    }

    public static int selectMessage(Hint gm)
    {
        Level level = Core.currentLevel();
        int switchIndex = 0;
        switch(gm.step) {
        case 0:
            checkCompletion(level);
            // Once finished, the level is latched as completed. Nothing here clears it.
            if(level.finished) {
                level.completed = true;
            }
            if(level.completed) {
                checkStep(1, gm);
                switchIndex = 19;
            }
            else {
                checkStep(2, gm);
                switchIndex = 20;
            }
            break;

        case 1:
        case 2:
        case 3:
            if(!checkStep(4, gm)) {
                switchIndex = 18;
                gm.step = 3;
            }
            else {
                switchIndex = 23;
            }
            break;

        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            if(!checkStep(5, gm)) {
                switchIndex = 25;
                gm.step = 7;
            }
            else if(!checkStep(6, gm)) {
                switchIndex = 26;
                gm.step = 5;
            }
            else if(!checkStep(9, gm)) {
                switchIndex = 27;
                gm.step = 9;
            }
            else if(!checkStep(8, gm)) {
                switchIndex = 28;
                gm.step = 9;
            }
            else if(!checkStep(10, gm)) {
                switchIndex = 24;
                gm.step = 8;
            }
            // When every step check passes, no message is set and the completion fallback below
            // decides.
            break;
        }

        // no step message chosen
        if(switchIndex==0) {
            checkCompletion(level);
            if(level.finished) {
                level.completed = true;
            }
            if(level.completed) {
                gm.mode = 3;
                gm.step = -1;
                // A completed level ends the hint sequence with step -1. The closing message
                // depends on whether anything is unlocked.
                if((Engine.stage.screen).game.profile.unlocked) {
                    switchIndex  = 30;

                } else {
                    switchIndex  = 17;
                }
            }
            else {
                gm.step = 10;
                switchIndex  = 21;

            }
        }
        if(gm.message != switchIndex) {
            gm.message = switchIndex;
        }
        return switchIndex;
    }
}
