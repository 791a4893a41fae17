/**
 * Runs the game's startup loading and top-level event handling. A runtime built with phase 1
 * becomes GameCore.app.runtime, creates the shared GameState with its subsystems and level table,
 * and attaches itself to the input tick list; other phases only open the widget. On each tick,
 * update works through the LoadSteps code list: it waits for a loader timer, restores saved
 * settings from the newer of two stored frames, applies the language, resets the link, and at last
 * detaches itself and drops the steps. For phase 1, event -49 closes the runtime, and events
 * nobody took go to the action processor's finished unit.
 */
public final class GameRuntime extends Button
{ public byte phase;
  public boolean running;
  public boolean loaded;
  public boolean dirty;
  public boolean paused;
  public Widget target;
  public Anim input;
  public long[] samples;
  public short[] buffer;
  public byte mode;
  public Node root;
  public int score;
  public boolean locked;
  public GameState state;

  public int counter;

  public GameRuntime(int phaseIn)
  {
    super();

    phase = (byte) phaseIn;

    // Only phase 1 builds the shared state; any other phase is just opened as a widget.
    if (phase != 1)
    {
      GameUtil.open(this);

      return;
    }

    GameUtil.open(this);
    // The phase-1 runtime is the program's current runtime and owns the tick list.
    GameCore.app.runtime = this;
    // Until a widget takes the focus (makeCurrent), the runtime is the target.
    clearTarget();
    buffer = new short[17];
    // input is the tick list that this runtime, sequencer timers and task triggers attach to and
    // detach from.
    input = new Anim(0);
    GameUtil.initList(input);

    // The int cast keeps only the low 32 bits of the wall-clock milliseconds.
    GameCore.startTime = (int) System.currentTimeMillis();

    state = new GameState();

    state.shapes = new ShapeTable();
    state.player = new MediaPlayerNode(0);
    state.stateHolder = new StateHolder();
    state.counter = new Counter();
    state.loader = new LoaderState();
    state.poolSource = new PoolSource();
    state.steps = new LoadSteps();
    state.buttonState = new ButtonState(1);
    state.altButtonState = new ButtonState(4);
    state.actionState = new ActionState();
    state.cursor = new Cursor(0);
    state.actions = new ActionProcessor();
    state.range = new LinkedRange();
    state.link = new SaveData();
    state.pool = new ObjectPool(0);
    state.slots = new ChunkHolder();
    state.playfield = new PlayfieldLayer();
    state.trackState = new TrackState();
    state.claimHandler = new ClaimHandler();
    state.profile = new BitString();
    state.room = new Room();
    state.playback = new PlaybackState();
    // Busy sign that startAction shows while a chosen screen loads (no art yet).
    state.buffer = new Button();
    state.menuCursor = new Cursor(0);
    // The save link is given the action processor and linked range stored just above, so those two
    // must be created before these assignments.
    state.link.state = state.actions;
    state.link.options = state.range;
    // Each level is stored under its own id, which must be 0..25. Levels sharing an id
    // share one slot, and the later store wins.
    state.levels = new LevelState[26];
    state.scoreState = new ScoreState();

    // Each LevelState is configured by setupLevel before it is stored, so the id it carries at
    // store time picks its slot.
    LevelState level;
    level = new LevelState(1);
    GameCore.setupLevel(0, new int[] { 25, 24, 25, 26 }, 4, 2, level);
    state.levels[level.id] = level;
    level = new LevelState(4);
    GameCore.setupLevel(7, new int[] { 25, 24, 26, 17 }, 4, 3, level);
    state.levels[level.id] = level;
    level = new LevelState(3);
    GameCore.setupLevel(6, new int[] { 25, 24, 26, 18 }, 4, 0, level);
    state.levels[level.id] = level;
    level = new LevelState(0);
    GameCore.setupLevel(8, new int[] { 25, 24, 26, 26 }, 4, 0, level);
    state.levels[level.id] = level;
    level = new LevelState(2);
    GameCore.setupLevel(19, new int[] { 22, 20, 26, 24 }, 4, 0, level);
    state.levels[level.id] = level;
    level = new LevelState(2);
    GameCore.setupLevel(20, new int[] { 22, 23, 19, 22 }, 4, 0, level);
    state.levels[level.id] = level;
    level = new LevelState(2);
    GameCore.setupLevel(21, new int[] { 20, 20, 19, 25 }, 4, 0, level);
    state.levels[level.id] = level;
    level = new LevelState(2);
    GameCore.setupLevel(22, new int[] { 24, 20, 23, 24 }, 4, 0, level);
    state.levels[level.id] = level;
    level = new LevelState(2);
    GameCore.setupLevel(23, new int[] { 21, 20, 25, 21 }, 4, 0, level);
    state.levels[level.id] = level;
    level = new LevelState(2);
    GameCore.setupLevel(24, new int[] { 21, 20, 25, 23 }, 4, 0, level);
    state.levels[level.id] = level;
    level = new LevelState(2);
    GameCore.setupLevel(25, new int[] { 25, 21, 24, 24 }, 4, 0, level);
    state.levels[level.id] = level;

    state.beeper = new BeepSequencer();
    // tally, records and the two progress voices (kinds 0 and 1) receive saved blocks 2, 3 and 4
    // in update, so they must exist before the first tick.
    state.tally = new AnimationState(2);
    state.records = new AnimationState(1);
    state.progressTables = new Voice[2];
    state.progressTables[0] = new Voice(0);
    state.progressTables[1] = new Voice(1);
    // Attached last, after every subsystem that update reads has been created.
    GameCore.attach(this, GameCore.app.runtime.input);
  }

  private Widget findCell(short x, short y)
  {
    return super.resolveCell(x, y);
  }

  /**
   * Finds the cell at (x, y) with the inherited Button lookup, with no change to its result.
   */
  public final Widget resolveCell(short x, short y)
  {
    return findCell(x, y);
  }

  /**
   * For phase 1 this runs one pass over the load-step codes per tick. Code 2 can span many ticks
   * while it waits for a valid loader timer. Codes 4, 5 and 8 each finish in one call and take
   * their next code from nextStep, so several can run in the same tick; for instance codes 4, 5,
   * 8, 9 in a row would all complete in one call and leave the runtime detached. Other phases
   * defer to Button.
   */
  public final void update(int n, int messageId)
  {
    if (phase != 1)
    {
      super.update(n, messageId);

      return;
    }

    LoadSteps steps = state.steps;
    GameRuntime runtime = GameCore.app.runtime;
    int code = steps.codes[steps.index];

    // Codes 2 and 4 are handled first; codes 5, 8 and 9 may follow in the same call.
    if (code == 2)
    {
      LoaderState loader = runtime.state.loader;
      // The timer is requested only once; later ticks just poll whether it has become a valid
      // slot.
      if (!steps.started)
      {
        loader.timer = GameCore.obtainTimer(0);
        steps.started = true;
      }

      FrameTimer frameTimer = loader.timer;
      if (frameTimer != null && GameUtil.isValidSlot(frameTimer))
      {
        GameCore.bindLoader(true, loader);
        // The step advances here, but code keeps the value 2, so the following step runs on the
        // next tick.
        GameCore.nextStep(steps);
      }
    } else if (code == 4)
    {
      PoolSource pool = runtime.state.poolSource;
      // Both stored frames are loaded. The one with the higher sequence becomes current, and on a
      // tie current stays. The winner's storeName goes first to copyBits, and pending is cleared
      // either way.
      GameCore.loadFrame(0, pool.current);
      GameCore.loadFrame(0, pool.pending);
      if (pool.pending.sequence > pool.current.sequence)
      {
        GameCore.copyBits(pool.current.storeName, pool.pending.storeName);
        pool.current = null;
        pool.current = pool.pending;
        pool.pending = null;
      } else
      {
        GameCore.copyBits(pool.pending.storeName, pool.current.storeName);
        pool.pending = null;
      }

      // n is reused as the block number 0..4 of the current frame, so the caller's value is
      // overwritten; blocks are read in this order.
      for (n = 0; n < 5; n++)
      {
        SpriteFrame frame = pool.current;
        GameRuntime active = GameCore.app.runtime;
        switch (n)
        {
        default:
        {
          break;
        }
        case 0:
        {
          StateHolder holder = active.state.stateHolder;
          BlockReader block = GameCore.openBlock(0, frame);
          boolean on;
          int language;
          // An invalid block leaves the player, the language and the language choice untouched.
          // Reads must follow the block layout: flag byte, then two ints.
          if (block.valid)
          {
            if (GameUtil.readByte(block) == 1)
            {
              on = true;
            } else
            {
              on = false;
            }
            language = GameCore.readInt(block);
            int languageChoice = GameCore.readInt(block);
            GameUtil.setEnabled(on, GameCore.app.runtime.state.player);
            GameUtil.applyCode((short) language, holder);
            GameUtil.setSecondary((short) languageChoice);
          }

          break;
        }
        case 1:
        {
          // Block 1 holds three flag bytes (pressed, enabled, dirty) and then the repeat byte;
          // each flag is true only when its byte is 1.
          ButtonState buttons = active.state.buttonState;
          BlockReader block = GameCore.openBlock(1, frame);
          boolean on;
          if (block.valid)
          {
            if (GameUtil.readByte(block) == 1)
            {
              on = true;
            } else
            {
              on = false;
            }

            buttons.pressed = on;

            if (GameUtil.readByte(block) == 1)
            {
              on = true;
            } else
            {
              on = false;
            }

            buttons.enabled = on;

            if (GameUtil.readByte(block) == 1)
            {
              on = true;
            } else
            {
              on = false;
            }

            buttons.dirty = on;
            buttons.repeat = GameUtil.readByte(block);
          }

          break;
        }
        case 2:
        {
          // Blocks 2 and 3 go to readAnimation without the valid check that the other cases make
          // here.
          GameUtil.readAnimation(GameCore.openBlock(2, frame), active.state.tally);

          break;
        }
        case 3:
        {
          GameUtil.readAnimation(GameCore.openBlock(3, frame), active.state.records);

          break;
        }
        case 4:
        {
          Voice[] voices = active.state.progressTables;
          BlockReader block = GameCore.openBlock(4, frame);
          if (!block.valid)
            break;

          // Both voices read from one block, so voice 0's bytes come first. A voice of a kind
          // other than 1 reads twelve counter bytes, gets wavePhase from completionPercent, then
          // reads waveState. Kind 1 reads six sample bytes, a looping byte, then 12 fadeIn and 5
          // fadeOut flags.
          for (int v = 0; v < 2; v++)
          {
            Voice voice = voices[v];

            if (voice.kind != 1)
            {
              for (int i = 0; i < 12; i++)
              {
                voice.counters[i] = GameUtil.readByte(block);
              }

              voice.wavePhase = GameCore.completionPercent(voice);
              voice.waveState = GameUtil.readByte(block);
            }
            else
            {
              for (int i = 0; i < 6; i++)
              {
                voice.sample[i] = GameUtil.readByte(block);
              }

              boolean looping;

              if (GameUtil.readByte(block) == 1)
              {
                looping = true;
              }
              else
              {
                looping = false;
              }

              voice.looping = looping;
              GameCore.readFlags(voice.fadeIn, 12, block);
              GameCore.readFlags(voice.fadeOut, 5, block);
            }
          }

          break;
        }
        }
      }

      code = GameCore.nextStep(steps);
    }

    if (code == 5)
    {
      ShapeTable shapes = runtime.state.shapes;
      short language;
      // A stored language choice of 2 is replaced by the device locale's (localeLanguage). The
      // language changes only when the result is neither 1 nor 2 and differs from the current one.
      if (shapes.height != 2)
      {
        language = shapes.height;
      }
      else
      {
        language = GameCore.localeLanguage();
      }

      StateHolder holder = runtime.state.stateHolder;
      if (language != 2 && language != 1)
      {
        if (language != GameUtil.getLanguage())
        {
          GameUtil.applyCode(language, holder);
        }
      }

      code = GameCore.nextStep(steps);
    }

    if (code == 8)
    {
      GameUtil.resetLink(-1, runtime.state.link);
      code = GameCore.nextStep(steps);
    }

    // Code 9 ends loading: the runtime leaves the tick list and state.steps becomes null, which
    // update dereferences at its top, so it must not be ticked again.
    if (code == 9)
    {
      GameUtil.removeListener(this, GameCore.app.runtime.input);
      state.steps = null;
    }
  }

  /**
   * Phase 1 consumes only event -49, closing itself, and returns false for every other event;
   * other phases defer to Button.
   */
  public final boolean handleEvent(Widget sender, int eventCode, int messageId)
  {
    if (phase != 1)
    {
      return super.handleEvent(sender, eventCode, messageId);
    }

    boolean flag = false;

    if (eventCode == -49)
    {
      GameUtil.close(this);
      flag = true;
    }

    return flag;
  }

  /**
   * An event no widget of the target's chain took goes to the unit on screen, the listener of
   * the runtime (phase 1).
   */
  public final boolean handleDefault(Widget sender, int eventCode, int messageId)
  {
    // A runtime of another phase, or a null finished unit, leaves the event unhandled.
    Unit unit = phase == 1 ? state.actions.finished : null;
    return unit != null && unit.onEvent(sender, eventCode, messageId);
  }

  /** Drops the focus back to the runtime itself, so target is never left null. */
  public void clearTarget()
  {
    target = this;
  }
}
