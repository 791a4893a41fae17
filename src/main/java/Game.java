/**
 * One game screen: its opcode picks the layout that executeOpcode fills from the loaded frame.
 */
public final class Game extends Button {
    /**
     * showDialog passes the dialog id here; the run game that finishSetup builds uses 17.
     */
    public int opcode;
    public int mode;
    public byte state;
    /**
     * The chosen row, or a sub-screen's title index; choiceOf and indexOf return it.
     */
    public int index;
    // The loaded layout frame is node.target.
    public FrameTimer node;
    public Unit unit;
    /**
     * The unit's left and right softkey links, in that order, as showDialog and finishSetup pass
     * them.
     */
    public Link start;
    public Link end;
    public boolean running;
    public int ticks;
    public int turn;
    public BitString label;
    public boolean collapsed;

    public Button button;
    public Button secondaryButton;
    public Button okButton;
    /**
     * finishSetup sets this to the unit's overlay, the container the run game is bound into.
     */
    public Button posLayer;
    public Anim anim;
    public Resampler resampler;
    public SpriteLayer sprite;
    public SpriteLayer count;
    public SpriteLayer flag;
    public SpriteLayer offset;
    public SpriteLayer[] sprites;
    public DrawCommand drawCmd;
    public DrawCommand drawCmd2;
    public Bitmap bitmap;
    public Bitmap currentBitmap;
    public BitString[] texts;
    public Glyph[] glyphs;
    public ImageBuffer imageBuffer;
    public ImageBuffer[] imageBuffers;

    public int value;
    public LevelInfo info = new LevelInfo();
    public Entry entry;
    public Slot slot;

    public Item item;
    public Skin[] skins;
    public String[] modeNames;
    public Selection modeSelector;
    public Widget view;
    public Panel panel;
    public int elapsed;
    public Widget[] parts;
    public int partCount;
    public Widget overlay;
    public Widget background;
    public int screenId;

    public Widget display;
    public Widget effect;
    public Widget listener;
    public Widget widget;
    public Widget portrait;
    public int status;

    /**
     * opcode is set before GameUtil.initGame runs, so initGame already sees the layout code.
     */
    public Game(Unit unit, Link start, Link end, int opcode) {
        this.opcode = opcode;
        GameUtil.initGame(unit, start, end, this);
    }

    /**
     * mode and index are set only after initGame has run, so initGame still sees both at their
     * default of 0.
     */
    public Game(byte mode, Unit unit, int index, Link start, Link end, int opcode) {
        this(unit, start, end, opcode);
        this.mode = mode;
        this.index = index;
    }
}
