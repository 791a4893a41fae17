/**
 * Hub of the screen toolkit: stage, elements, lists, popups and animations.
 */
public final class Engine {
    // The display stage; initScreen makes a screen its current one.
    public static Stage stage = new Stage(0);

    // Display configuration: viewport = x, y, width, height of the screen area.
    public static Stage config = new Stage(1);

    static {
        config.viewport[2] = 240;
        config.viewport[3] = 400;
        // The stage starts with a root screen, so keys reach the runtime's focused widget.
        GameUtil.initScreen(new GameScreen());
    }

    public static void attach(Widget parent, Widget child) {
        Core.attach(parent, child);
    }

    /** The pack's top-level value at index, as an element. */
    public static Element findElement(Frame pack, int index) {
        return (Element) GameUtil.getAt(index, pack);
    }

    public static Element getChild(int index, Element element) {
        return (Element) Core.childAt(index, element);
    }

    /** Rebuilds the shape that shows the cell at its bounds. */
    public static void refreshCell(Cell cell) {
        Shape shape = new Shape(cell, cell.kind);
        GameUtil.setSizeAndRefresh(cell.width, cell.height, shape);
        GameUtil.setPositionAndRefresh(cell.x, cell.y, shape);
        cell.shape = shape;
    }

    public static boolean testFlag(int bit, int flags) {
        return (flags & 1 << bit) != 0;
    }

    public static void setListState(byte state, ItemList list) {
        list.state = state;
    }

    /** Places each entry's element under the component of the list's state. */
    public static void layoutList(ItemList list, byte state, Component[] components) {
        list.state = state;
        placeList(list, components);
    }

    public static void placeList(ItemList list, Component[] components) {
        if (components == null || list.state < 0 || list.state >= components.length)
            return;
        for (Entry e = list.entries; e != null; e = e.next)
            if (e.element != null)
                attach(components[list.state], e.element);
    }

    public static ItemList getList(int index, ItemList[] lists) {
        return lists != null && index >= 0 && index < lists.length ? lists[index] : null;
    }

    public static Entry firstEntry(Entry head) {
        while (head != null && head.element == null && head.item == null)
            head = head.next;
        return head;
    }

    public static ItemList listOf(byte index, Level level) {
        for (ItemList l = level.store.active.first; l != null; l = l.next)
            if (l.state == index)
                return l;
        ItemList l = new ItemList();
        l.state = index;
        l.next = level.store.active.first;
        level.store.active.first = l;
        return l;
    }

    /** Appends a new entry for item in store slot to the list. */
    public static void addItem(Object item, int slot, ItemList list) {
        Entry e = new Entry();
        e.item = item;
        e.slot = slot;
        if (list.entries == null) {
            list.entries = e;
        } else {
            Entry t = list.entries;
            while (t.next != null)
                t = t.next;
            t.next = e;
        }
    }

    public static void releaseEntry(Entry entry) {
        entry.element = null;
        entry.item = null;
    }

    /** Shows the entry's icon on its element. */
    public static void refreshEntry(Entry entry) {
        if (entry.element != null && entry.icon != null)
            attach(entry.element, entry.icon);
    }

    public static ResourceHandle openResource(int id) {
        ResourceHandle h = new ResourceHandle();
        h.id = id;
        h.resource = GameUtil.loadResource(id);
        return h;
    }

    public static void closeResource(ResourceHandle handle) {
        handle.resource = null;
    }

    /** Width in the high 16 bits, height in the low 16. */
    public static int packSize(short width, short height) {
        return width << 16 | height & 0xffff;
    }

    public static void postEvent(byte code, int value, Anim listeners) {
        GameUtil.broadcastEvent(code, value, listeners);
    }

    public static void prepareLevel(Level level) {
        if (level.store == null)
            level.store = new ItemStore();
        if (level.store.pending == null)
            level.store.pending = new ListGroup();
        if (level.store.active == null)
            level.store.active = new ListGroup();
    }

    public static void finishLevel(Level level) {
        level.running = false;
        level.finished = true;
    }

    public static void refreshView(Element view) {
        if (view != null)
            GameUtil.invalidate(view);
    }

    /** Sizes the popup to its content. */
    public static void measurePopup(Popup popup) {
        GameUtil.setSizeAndRefresh(popup.content.width, popup.content.height, popup);
    }

    /** Centres the popup in the viewport. */
    public static void layoutPopup(Popup popup) {
        short[] v = config.viewport;
        GameUtil.setPositionAndRefresh((short) (v[0] + (v[2] - popup.width) / 2), (short) (v[1] + (v[3] - popup.height) / 2), popup);
    }

    /** Icon id of the icon atlas (resource 34). */
    public static Glyph getIcon(byte id, byte variant) {
        if (id < 0)
            return null;
        return (Glyph) GameUtil.getAt(id + variant, GameUtil.loadResource(1114146));
    }

    public static int animationIndex(Animation animation) {
        return stage.screen.animations.frames.indexOf(animation);
    }

    public static void playAnimation(Animation animation, Animation list) {
        if (animation == null)
            return;
        animation.done = false;
        if (list.frames.indexOf(animation) < 0)
            list.frames.addElement(animation);
    }

    public static void startTabAnimation(Animation animation, int frame, int delay, TabBar bar) {
        animation.frame = frame + delay;
        playAnimation(animation, stage.screen.animations);
    }

    public static void setToggle(Element option, boolean on, Popup popup) {
        if (option != null)
            GameUtil.setFlagged(on, option);
    }

    /** The option element itself, or the content's first child when it is missing. */
    public static Element resolveOption(Element option, Container content) {
        return option != null ? option : (Element) content.firstChild;
    }

    /** Shows text in the element's first text child. */
    public static void setContent(BitString text, Element element) {
        for (Widget w = element.firstChild; w != null; w = w.parent)
            if (w instanceof SpriteLayer) {
                GameCore.setText(text, (SpriteLayer) w);
                return;
            }
    }

    public static byte[] readBytes(int length, Frame pack) {
        byte[] data = new byte[length];
        GameCore.readFully(data, 0, length, pack.reader);
        return data;
    }

    public static void closeNode(MediaPlayerNode node) {
        Core.releasePlayer(node);
    }
}
