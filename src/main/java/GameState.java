/**
 * The phase-1 runtime's data container (GameRuntime.state): every sub-object the game shares.
 */
public final class GameState {
    public ShapeTable shapes;
    public MediaPlayerNode player;
    public StateHolder stateHolder;
    public Counter counter;
    public LoaderState loader;
    public PoolSource poolSource;
    public LoadSteps steps;
    public ButtonState buttonState;
    public ButtonState altButtonState;
    public ActionState actionState;
    public Cursor cursor;
    public ActionProcessor actions;
    public LinkedRange range;
    public SaveData link;
    public ObjectPool pool;
    public PlayfieldLayer playfield;
    public TrackState trackState;
    public ClaimHandler claimHandler;
    public LevelState[] levels;
    public ScoreState scoreState;
    public BeepSequencer beeper;
    // 8-entry 16.16 tally and 65-entry records table.
    public AnimationState tally;
    public AnimationState records;
    // [0] per-level bests, [1] ranks and unlocks.
    public Voice[] progressTables;
    public Room room;
    public PlaybackState playback;
    public Cursor menuCursor;
    public Scene scene;
    public Selection selection;
    public Board board;
    // Game mode of the current run: 0 is the live (main) mode.
    public byte phase;
    // The last run folded into the statistics (shown by the result screen).
    public RunState run;

    public Widget buffer;
    public ChunkHolder slots;

    /** Shared layout layers; slot 0 is laid out from frame 1114146. */
    public ObjectPool layers = new ObjectPool(0);

    // Sound effect nodes by effect id (GameCore.playSound).
    public MediaPlayerNode[] sounds;
    // The run in progress; folded into the statistics when its result screen first shows.
    public RunState stats;
    // Profile text, empty; initClaimHandler starts the claim handler's index at its length.
    public BitString profile;
}
