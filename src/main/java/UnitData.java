/**
 * One run's data of the game (well, falling piece, timers, counters, mode), with defaults chosen
 * by type; Unit.update branches on the same type.
 */
public final class UnitData {
    public boolean hardDropped;

    public AnimationState stats;

    public ObjectPool pack;

    public byte form;

    public PieceState body;

    public boolean canHardDrop;

    public int fallTicks;

    public ButtonState guild;

    public ReaderBuffer reader;

    public int luck;

    public int timeout;

    public boolean poisoned;

    public byte type;

    public boolean failed;

    public Slot heldPiece;

    public boolean spun;

    public PieceState head;

    public PieceState ring;

    public int gold;

    public Widget activeWidget;

    public byte mood;

    public int stamina;

    public boolean muted;

    public int spinKind;

    public boolean running;

    public int endState;

    public PieceState shield;

    public int ammo;

    public int waitTicks;

    public int mana;

    public int score;

    public boolean canHold;

    public boolean[][] blocked;

    public Button[] tiles;

    public int experience;

    public TaskTrigger trigger;

    public PieceState amulet;

    public byte textureIndex;

    public int elapsed;

    public Slot[] items;

    public int rank;

    public int cooldown;

    public boolean ready;

    public Owner points;

    public int movesLeft;

    public boolean dirty;

    public Well well;


    public PieceState belt;

    public int ranking;

    // Deadlines [0] countdown end and [1] survival end (ms, 0 = none); alarm shows when one runs out.
    // Type 11 starts its timed task (trigger.schedule) once the run's elapsed time reaches deadlines[0].
    public int[] deadlines = new int[2];

    public int spawnTicks;

    public boolean pinned;

    // The session's pool, as its trigger's (type 11 keeps its guide's value 30 in slot 9).
    public ObjectPool sessionPool = GameCore.app.runtime.state.pool;

    public Slot dropTarget;

    public PieceState weapon;

    public int bonus;

    public boolean sleeping;

    public PieceState helm;

    public int limit;

    public byte stance;

    public boolean ascending;

    public int rowOffset;

    public boolean canFall;

    public int variant;

    public SkillBuffer skills;

    public Slot fallingPiece;

    public Widget widget;

    public int hunger;

    public Button portrait;

    public boolean queued;

    public PieceState pieceState;

    public boolean armed;

    public int rowsToRaise;

    public int gems;

    public PieceState boots;

    public PieceState gloves;

    public int deaths;

    public PieceState cloak;

    public FrameTimer guide;
    // Cache holding a copy of the guide resource in slot 11 (clearUnitRefs evicts it).
    public ObjectPool cachedResource;

    // Mode parameters read by processState from the guide frame.
    public int baseValue;

    public int stepValue;

    public int bonusValue;

    // Eight containers (0 bottom .. 7 top) the mode widgets are attached to.
    public Button[] layers;

    public Board board;

    public int rows;

    public int choiceCount;

    public boolean active;

    public byte phase;

    public int step;

    public int progress;

    // Option flags of the mode (flag 3 set by the mode-8 init).
    public boolean[] flags = new boolean[4];

    // Piece states and the sum of their scores (GameUtil.updateGearScore).
    public PieceState[] gear;
    public int gearScore;

    /**
     * initData runs first in every type, so the fixed values below override it; type 7 keeps
     * whatever variant initData left.
     */
    public UnitData(int[] attributes, int type){
        this.type=(byte)type;
        switch (type){
            case 0:{
                GameCore.initData(attributes,this);
                variant=851994;
            } break;
            case 1:{
                GameCore.initData(attributes,this);
                limit=-1;
                variant=884763;
                // Types 1, 3 and 11 create a trigger; Unit.update fires or schedules data.trigger
                // for types 1 and 11.
                trigger=new TaskTrigger();
            } break;
            case 2:{
                GameCore.initData(attributes,this);
                limit=-1;
                stance=-1;
                textureIndex=-1;
                form=6;
                mood=6;
                variant=786456;
                queued=true;
                ascending=true;
            } break;
            case 3:{
                GameCore.initData(attributes,this);
                limit=-1;
                waitTicks=-1;
                hunger=-1;
                spawnTicks=-1;
                variant=688149;
                trigger=new TaskTrigger();
            } break;
            // Type 4 starts hunger at -1, so its first active update already raises limit from
            // -1 toward the cap of 39.
            case 4:{
                GameCore.initData(attributes,this);
                ammo=-1;
                waitTicks=-1;
                mana=-1;
                spawnTicks=-1;
                score=-1;
                hunger=-1;
                limit=-1;
                variant=753687;
            } break;
            case 5:{
                GameCore.initData(attributes,this);
                variant=622611;
            } break;
            case 6:{
                GameCore.initData(attributes,this);
                variant=917532;
            } break;
            case 7:{
                GameCore.initData(attributes,this);
            } break;
            case 8:{
                GameCore.initData(attributes,this);
                limit=-1;
                spawnTicks=-1;
                hunger=-1;
                variant=720918;
            } break;
            case 9:{
                GameCore.initData(attributes,this);
                variant=589842;
            } break;
            case 10:{
                GameCore.initData(attributes,this);
                variant=655380;
            } break;
            case 11:{
                GameCore.initData(attributes,this);
                hunger=-1;
                variant=819225;
                trigger=new TaskTrigger();
            } break;
            // Pieces of unknown types do not fall (canFall stays off).
            default:{
                GameCore.initData(attributes,this);
                canFall=false;
                variant=950301;
            } break;
        }
    }

    // Unit driving this data; null while none does (pause and fallingPiece changes need one).
    public Unit controller;
    public boolean paused;
    public int speed;
    public int baseSpeed;
    public int slowSpeed;
    public byte mode;
    public ImageLoader loader;
    public FrameData handlers;
    public int[] layout;
    public boolean special;

    /** Piece in play, its enabled flag, locked piece count and level (piece game). */
    public Piece piece;
    // The bag of seven the pieces of a run are dealt from (GameUtil.nextPiece).
    public PieceBag pieces = new PieceBag();
    public boolean enabled;
    public int lockedCount;
    public int level;

    // Countdown timers shown for the data (released with it), and its sound node.
    public TimerState[] effects;
    public MediaPlayerNode sound;
    // Piece aimed at and how (low bits: target mode 4 or 5).
    public Slot target;
    public byte targetInfo;
    // The HUD's score counter (GameUtil.updateCounter), and what its other kinds read.
    public HudCounter counter;
    public int time;
    public int remaining;
    public int[] counts;
    public Profile profile;
    public boolean alarm;
    public boolean defaultAlarm;
}
