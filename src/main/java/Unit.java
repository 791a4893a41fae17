/**
 * Kind selects both the constructor defaults and which branch of update and onEvent runs; kind 0
 * (KIND_GAME) carries the phase-driven game logic, and kinds without a case fall through to
 * defaults.
 */
public final class Unit extends EventHandler{
    /**
     * onEvent switches on this name, while the constructor and update test the literal 0 for the
     * same game kind.
     */
    private static final byte KIND_GAME = 0;

    /**
     * Latched true the first time phase 8 finishes with a loaded goal, so GameCore.markProgress
     * runs at most once for the unit; nothing shown sets it back to false.
     */
    public boolean engaged;

    /**
     * Kind 3 only: a busy flag seen on one update becomes deferred, and a later update that finds
     * goal null and nextGoal loaded clears it and applies the step.
     */
    public boolean deferred;

    /**
     * Waits for the piece state to map to a nonzero code; the kind-0 update then clears it and
     * sends input -19 in place of that update's phase work.
     */
    public boolean pendingAction;

    /**
     * Kind 0 phase 8 waits for goal to load while nextGoal is null; kinds 3, 4 and 7 instead wait
     * for nextGoal to load while goal is null.
     */
    public Game goal;

    public Game nextGoal;

    /**
     * Kind 0 starts busy, phase 1 clears it and phase 2 sets it again once the guide is ready; for
     * kind 3 it is turned into deferred on the next update.
     */
    public boolean busy;

    /**
     * Kind 0 compares event widgets against entries 0 to 6, and the constructor leaves it null, so
     * it must hold at least seven entries before a -125 event reaches that unit.
     */
    public ImageLoader[] options;

    public Button icon;

    public Button sprite;

    public Link leftSoftkey;

    public Button[] frames;

    /**
     * Phase 3 reads key and countdown from it without a null check, while phase 1 sets it to null,
     * so it must be set again before phase 3 runs.
     */
    public ActionState buffer;

    public int delay;

    /**
     * Kind 9 fires once progress grows past this; the charge constructors store their charges
     * here.
     */
    public int limit;

    /**
     * Kind 9 adds each update's delta here; kind 7 reads 2 and 3 as the layout branch to run when
     * nextGoal loads.
     */
    public int progress;

    /**
     * Reset when phase 2 finishes; phase 7 waits until the runtime target contains it, and kinds 7
     * and 9 take it off the runtime input when they finish.
     */
    public BufferKit script;

    public FrameTimer trail;

    public int level;

    /**
     * Only kind 0 creates this Record; phase 4 and select events turn it into an input code
     * through GameUtil.inputCode.
     */
    public Record timer;

    public Entry window;

    public int messageId;

    public boolean running;

    public ObjectPool inventory;

    /**
     * Kind 0 menu state: 18 takes the menu branch of a select event, and 3 makes the end of phase
     * 8 go to phase 6 rather than 5 and keeps the select handlers from setting phase 3.
     */
    public byte state;

    public boolean idle;

    public UnitData data;

    public int speed;

    public TimerState origin;

    /**
     * Kind 7 bounds saved as x, y, width and height; a positive height in entry 3 marks a saved
     * box, which progress 3 restores.
     */
    public short[] info;

    /**
     * Kind 7 copies panel.index here when progress is 3.
     */
    public int counter;

    /**
     * When nonzero, overrides state as the entry a select event acts on; 0 falls back to state.
     */
    public byte facing;

    public ObjectPool storage;

    /**
     * Phase 2 binds this timer's widget to no layer, when it has one, before the mode state is
     * processed.
     */
    public TimerState target;

    /**
     * Cursor, origin and marker are ticked with mode 0 and the update's delta at the end of every
     * phase-3 update, after the type rules.
     */
    public TimerState marker;

    public Unit nextWaiting;

    public FrameTimer route;

    public int energy;

    public byte kind;

    /**
     * Kind 0 phase: 1 tears down and goes to 2, 2 waits for a guide then goes to 3 or 7, 3 plays,
     * 4 repeats input, 7 waits for the script to be targeted, 8 waits for goal and goes to 5 or 6;
     * update does nothing in phases it has no case for.
     */
    public byte phase;

    public Link rightSoftkey;

    public SkillBuffer skills;

    public TimerState cursor;

    public TimerState pointer;

    /**
     * Kind 1 offers drops first to the widget at child 3 of this context.
     */
    public UnitContext context;

    public UnitPanel panel;

    // Set by initUnit: the slot id (variant) and the unit's resource id.
    public int variant;

    public int id;

    // Flow step of the step-driven screens (kinds 3, 4, 7).
    public int step;

    public byte mode;

    public boolean movable;

    public int choice;

    public int selectedId;

    public EntryList list;

    public Button selector;

    public boolean needsInit=true;

    /**
     * All five panels exist from construction, whatever the kind.
     */
    public UnitPanel topPanel=new UnitPanel();

    public UnitPanel sidePanel=new UnitPanel();

    public UnitPanel bottomPanel=new UnitPanel();

    public UnitPanel infoPanel=new UnitPanel();

    public UnitPanel helpPanel=new UnitPanel();

    // Screen widgets and resources set up and released by the ActionProcessor.
    public Button overlay;

    public Button caption;

    public Bitmap grid;

    public Button popup;

    public ObjectPool cache;

    public Object[] buffers;

    public Frame layout;

    public FrameTimer resource;

    public FrameTimer frameTimer;

    public int selectedIndex;

    public boolean hasData;

    /**
     * Every branch calls GameCore.initUnit first and then sets its own defaults, so values written
     * afterwards win over anything initUnit stored in the same fields; kind 0 ends with speed 16,
     * and kind 7 also gets a four-entry info array.
     */
    public Unit(int slotId, int resourceId, int kind){
        // Stored before initUnit, so kind is already set while that call runs.
        this.kind=(byte)kind;

        switch(kind){
            case 0:{
                GameCore.initUnit(slotId, resourceId, this);
                options=null;
                // Kind 0 shares the runtime state's pool as its storage rather than owning one.
                storage=GameCore.app.runtime.state.pool;
                state=0;
                facing=0;
                phase=0;
                idle=true;
                busy=true;
                speed=16;
                timer=new Record();
            } return;
            case 1:
            case 6:{
                GameCore.initUnit(slotId, resourceId, this);
                speed=2;
            } return;
            case 2:{
                GameCore.initUnit(slotId, resourceId, this);
                // Kind 2 ends with speed 4.
                speed=2;
                speed=4;
            } return;
            case 3:{
                GameCore.initUnit(slotId, resourceId, this);
                speed=2;
                progress=0;
            } return;
            case 4:{
                GameCore.initUnit(slotId, resourceId, this);
                speed=2;
                progress=0;
            } return;
            // Kinds 5 and 9 set nothing after initUnit, so speed, limit and progress keep whatever
            // initUnit gave them.
            case 5:
            case 9:{
                GameCore.initUnit(slotId, resourceId, this);
            } return;
            case 7:{
                GameCore.initUnit(slotId, resourceId, this);
                speed=2;
                progress=0;
                // Holds the four bounds values kind 7 saves and restores; only this kind allocates
                // it.
                info=new short[4];
            } return;
            case 8:{
                GameCore.initUnit(slotId, resourceId, this);
                speed=2;
            } return;
            default:{
                GameCore.initUnit(slotId, resourceId, this);
                speed=2;
            } return;
        }
    }

    /**
     * Advances the unit by delta: kind 0 runs its phase machine, kinds 3, 4 and 7 wait on nextGoal
     * loading, kind 9 counts progress toward limit, and other kinds do nothing.
     */
    public final void update(int mode, int delta) {
        switch(kind){
            case 0:{
                // A pending action waits until the piece state maps to a nonzero code, is consumed once,
                // and skips the phase handling for this update.
                if (pendingAction&&GameUtil.mapTypeCode(this.data.pieceState)!=0){
                    pendingAction=false;
                    GameUtil.handleInput(-19,this);
                    return;
                }

                switch (phase){
                    case 1:{
                        // Phase 1 runs once: it clears the runtime target, releases the unit's
                        // resources, drops buffer, clears selection and key repeat, turns busy off
                        // and moves to phase 2.
                        GameCore.app.runtime.clearTarget();
                        GameUtil.releaseResources(this);
                        buffer=null;
                        GameUtil.clearSelection(this);
                        GameUtil.clearKeyRepeat(this);
                        busy=false;
                        GameUtil.setPhase((byte)2,this);
                        return;
                    }
                    case 2:{
                        UnitData unitdata=this.data;
                        // Without a guide in a valid slot the branch falls through to the end with
                        // nothing changed, so phase 2 retries every update until the guide
                        // appears.
                        if ((unitdata.guide!=null)&&(GameUtil.isValidSlot(unitdata.guide))){
                            idle=true;
                            TimerState timerstate=target;
                            if(timerstate.widget!=null){
                                GameCore.bindLayer((Button)null,timerstate.widget);
                            }
                            GameUtil.processState(this);
                            GameCore.layoutUnit(this);
                            // Button mode 0 goes straight to play in phase 3; any other mode goes
                            // to phase 7, which waits for the script to become targeted.
                            if (GameCore.app.runtime.state.buttonState.mode==0){
                                GameUtil.setPhase((byte)3,this);
                            }
                            else{
                                GameUtil.setPhase((byte)7,this);
                            }

                            // The script is reset and busy turned back on only after the new phase
                            // is set.
                            this.script.reset();
                            busy=true;
                            return;
                        }
                    } break;
                    case 3:{
                        ActionState action = buffer;
                        int actionKey= action.key;
                        // A nonzero key is an action being held down; key 3 repeats handleCommand
                        // with 0 and key 4 with 1, while other keys only run the countdown.
                        if (actionKey!=0){
                            action.countdown-=delta;
                            if (action.countdown<0){
                                if (GameUtil.isActive(action.owner)){
                                    switch (actionKey){
                                        case 3:
                                            GameUtil.handleCommand((byte)0,true,action);
                                            break;
                                        case 4:
                                            GameUtil.handleCommand((byte)1,true,action);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The countdown is reloaded by adding 33 rather than set, and
                                // fires at most once per update: countdown 5 and delta 50 give
                                // -45, one fire, then -12; the next delta of 50 gives -62, one
                                // fire, then -29.
                                action.countdown+=33;
                            }
                        }

                        UnitData data=this.data;
                        // Every type branch calls GameCore.advance(delta, data) exactly once, some
                        // before their own rules and some after.
                        switch (data.type){
                            case 1:{
                                // Type 1 finishes an armed, unfinished trigger once the piece
                                // state maps to code 9.
                                if ((GameUtil.mapTypeCode(data.pieceState)==9)&&(data.trigger.armed&&(!data.trigger.done))){
                                    GameUtil.finishTrigger(data.trigger);
                                }
                                GameCore.advance(delta,data);
                            } break;
                            case 3:{
                                // Rising rows: the trigger runs its steps (trigger.schedule), and when
                                // they have run out tickUnit raises limit rows, one an update.
                                if ((!data.trigger.armed)&&(data.rowsToRaise==0)){
                                    data.trigger.schedule(0,data.hunger);
                                }
                                if (data.trigger.done||(data.rowsToRaise>0)){
                                    GameUtil.tickUnit(data);
                                }
                                GameCore.advance(delta,data);
                            } break;
                            case 4:{
                                GameCore.advance(delta,data);
                                if (GameUtil.isActive(data)){
                                    // Hunger counts down only while the data is active. Each time
                                    // it reaches zero, limit rises by one up to 39 and hunger
                                    // reloads from waitTicks. At 39 hunger keeps falling below
                                    // zero.
                                    data.hunger-=delta;
                                    if ((data.hunger<=0)&&(data.limit<39)){
                                        data.limit+=1;
                                        GameUtil.updateBar(data);
                                        data.hunger=data.waitTicks;
                                    }
                                }

                                // Flag 12 is cleared in both sessionPool and pack together.
                                if (GameCore.isReady((byte)12,data.sessionPool)){
                                    GameUtil.release((byte)12,data.sessionPool);
                                    GameUtil.release((byte)12,data.pack);
                                }
                            } break;
                            case 5:{
                                // Type 5 only shifts while the piece state maps to code 9;
                                // spawnTicks builds up from delta until it reaches 100.
                                if (GameUtil.mapTypeCode(data.pieceState)==9){
                                    data.spawnTicks+=delta;
                                    boolean flipped;
                                    boolean wasAscending=data.ascending;
                                    while((data.spawnTicks>=100) && (data.hunger<data.limit)){
                                        // spawnTicks is set to 0, not reduced by 100, so at most
                                        // one shift happens per update and any excess is dropped:
                                        // 250 ticks give one shift and restart from 0.
                                        data.spawnTicks=0;
                                        Well well=data.well;
                                        // Nine single-step left rotations of a 10-cell line equal
                                        // one step to the right; rows 39 down to well.top are
                                        // processed, so lines needs at least 40 entries.
                                        for(int pass=0;pass<9;pass+=1){
                                            for(int row=39;row>=well.first;row=row-1){
                                                Line line=well.lines[row];
                                                // filledColumns is rebuilt as a bitmask with bit c
                                                // set for each occupied column; tiles in columns 0
                                                // and 3 give 1 + 8 = 9.
                                                line.filledColumns=0;
                                                // rotate the cells of the line by one step
                                                Tile tile=line.cells[0];
                                                for(int cell=1;cell<10;cell+=1){
                                                    line.cells[cell-1]=line.cells[cell];
                                                }
                                                line.cells[9]=tile;

                                                for(int cell=0;cell<10;cell+=1){
                                                    if(line.cells[cell]!=null){
                                                        Tile current=line.cells[cell];
                                                        int height=line.cells[cell].y;

                                                        // Only x changes: y is written back with the value
                                                        // the tile already had, and updateTile refreshes
                                                        // each tile on every one of the nine passes.
                                                        current.x=cell;
                                                        current.y=height;
                                                        GameCore.updateTile(current);
                                                        line.filledColumns|=1<<cell;
                                                    }
                                                }
                                            }
                                        }
                                        // Hunger rises by one per shift, so shifting stops once it
                                        // reaches limit; ascending flips on every shift.
                                        data.hunger+=1;

                                        if (!data.ascending){
                                            flipped=true;
                                        }
                                        else{
                                            flipped=false;
                                        }

                                        data.ascending=flipped;
                                    }
                                    // When this update's shift flipped ascending, the portrait
                                    // moves to x 71 when ascending and 59 otherwise, keeping its
                                    // y.
                                    if (data.ascending!=wasAscending){
                                        int size;
                                        if (data.ascending){
                                            size=71;
                                        }
                                        else{
                                            size=59;
                                        }
                                        GameUtil.setPositionAndRefresh((short)size,data.portrait.posY,data.portrait);
                                    }
                                }
                                GameCore.advance(delta,data);
                            } break;
                            case 6:{
                                GameCore.advance(delta,data);

                                // The code is read after advance, so it reflects the piece state
                                // that advance leaves.
                                byte code=GameUtil.mapTypeCode(data.pieceState);
                                // Piece-state codes 2, 6 and 7 pause the countdown, and it also stops
                                // once hunger is not positive. If the falling piece is missing when
                                // hunger goes negative, hunger stays negative instead of being
                                // clamped to 0.
                                if (((code!=2)&&(code!=6))&&((code!=7)&&(data.hunger>0))){
                                    data.hunger-=delta;
                                    if ((data.hunger<0)&&(data.fallingPiece!=null)){
                                        // A present falling piece releases the banner and clamps
                                        // hunger to 0, which also stops the countdown on later
                                        // updates since it needs hunger above 0.
                                        GameCore.releaseBanner(data);
                                        data.hunger=0;
                                    }
                                }
                            } break;
                            case 11:{
                                byte code=GameUtil.mapTypeCode(data.pieceState);
                                // Ascending guards this so the trigger is scheduled only once, the
                                // first time elapsed plus delta reaches deadlines[0].
                                if((!data.pinned)&&((!data.ascending)&&((data.elapsed+delta)>=data.deadlines[0]))){
                                    data.trigger.schedule(0,data.hunger);
                                    data.ascending=true;
                                }

                                // Piece state code 6 finishes a still-running trigger and sets
                                // flag 9 in the session pool, plus flag 10 when limit is nonzero.
                                if((code==6)&&(data.trigger.armed&&(!data.trigger.done))){
                                    GameUtil.finishTrigger(data.trigger);
                                    GameCore.setState((byte)9,(byte)1,data.sessionPool);
                                    if(data.limit!=0){
                                        GameCore.setState((byte)10,(byte)1,data.sessionPool);
                                    }
                                }

                                // Flags 10 and 9 are released on any update where they report
                                // ready.
                                if(GameCore.isReady((byte)10,data.sessionPool)){
                                    GameUtil.release((byte)10,data.sessionPool);
                                }

                                if(GameCore.isReady((byte)9,data.sessionPool)){
                                    GameUtil.release((byte)9,data.sessionPool);
                                }

                                GameCore.advance(delta,data);
                            } break;
                            default:{
                                GameCore.advance(delta,data);
                            } break;
                        }

                        // Phase 3 returns rather than breaking, once these timers have ticked.
                        cursor.update(0,delta);
                        origin.update(0,delta);
                        marker.update(0,delta);
                    } return;
                    case 4:{
                        if(phase!=9){
                            // timer.id is zeroed before inputCode reads the timer, and the
                            // resulting code is sent to handleInput on every update spent in phase
                            // 4.
                            timer.id=0;
                            GameUtil.handleInput(GameUtil.inputCode(timer),this);
                        }
                    } break;
                    case 7:{
                        // Phase 7 ends once the runtime target contains the script, handing the
                        // unit to GameCore.enterState with state 1.
                        if (GameCore.contains(GameCore.app.runtime.target,this.script)){
                            GameCore.enterState((byte)1,this);
                            return;
                        }
                    } break;
                    case 8:{
                        // Phase 8 acts only once goal has loaded and no nextGoal is queued; it
                        // disposes and prepares goal, disables the tiles and data, sets the right
                        // soft key from endState, commits goal and makes it current.
                        if ((nextGoal==null)&&(GameCore.isLoaded(goal))){
                            GameUtil.dispose(goal);
                            GameCore.prepare(goal);
                            UnitData unitdata=this.data;
                            // Piece state code 2 also releases flag 5 in the session pool of the
                            // head piece's owner.
                            if (GameUtil.mapTypeCode(unitdata.pieceState)==2){
                                GameUtil.release((byte)5, unitdata.head.owner.sessionPool);
                            }

                            GameUtil.setButtons(false,unitdata.tiles);
                            GameUtil.setEnabled(false,unitdata);

                            if (this.data.endState==0){
                                GameCore.setSoftkey(1,-19,rightSoftkey);
                            }
                            else{
                                GameCore.setSoftkey(7,0,rightSoftkey);
                            }

                            GameUtil.syncLayout(sprite,goal);
                            GameCore.commit(goal);
                            goal.makeCurrent();
                            GameCore.playSound(3,GameCore.app.runtime.state.sounds);
                            // Update has no case for phases 5 and 6, so the unit rests there until
                            // other code sets a new phase.
                            if(state==3){
                                GameUtil.setPhase((byte)6,this);
                            }
                            else{
                                GameUtil.setPhase((byte)5,this);
                            }

                            if (!engaged){
                                engaged=true;
                                GameCore.markProgress(GameCore.app.runtime.state.stats);
                                return;
                            }
                        }
                    } break;
                    default:
                        break;
                }
            } return;
            case 3:{
                // This test runs before busy is turned into deferred, so a busy flag seen on one
                // update is acted on no earlier than the next update.
                if (goal==null&&nextGoal!=null&&GameCore.isLoaded(nextGoal)&&deferred){
                    deferred=false;
                    // Within this case kind is always 3, so applyStep is the step that runs.
                    if (kind!=3)
                        GameUtil.resumeStep(this);
                    else
                        GameUtil.applyStep(this);
                }

                if (busy){
                    deferred=true;
                    busy=false;
                }
            } return;
            case 4:{
                // No flag is cleared here, so resumeStep is called on every update while nextGoal
                // is loaded with no image and goal stays null; kind is 4 in this case, so the
                // applyStep path is not taken.
                if ((nextGoal!=null)&&(GameCore.isLoaded(nextGoal)&&(nextGoal.image==null&&goal==null))){
                    if (kind==3){
                        GameUtil.applyStep(this);
                        return;
                    }
                    GameUtil.resumeStep(this);
                }
            } return;
            case 7:{
                // Kind 7 runs this on each update while goal is null and nextGoal is loaded: the
                // script leaves the runtime input, and nextGoal is disposed, prepared, laid out
                // against sprite and committed.
                if ((goal==null)&&((nextGoal!=null)&&(GameCore.isLoaded(nextGoal)))){
                    GameUtil.removeScript(this.script,GameCore.app.runtime.input);
                    GameUtil.dispose(nextGoal);
                    GameCore.prepare(nextGoal);
                    GameUtil.syncLayout(sprite,nextGoal);
                    // Progress 3 restores the box saved by progress 2 when info[3] is positive and
                    // shows nextGoal expanded; without a saved box it is collapsed.
                    if (progress==3){
                        counter=panel.index;
                        int hasSaved;
                        if (info[3]>0){
                            hasSaved=1;
                        }
                        else{
                            hasSaved=0;
                        }
                        if (hasSaved!=0){
                            GameCore.applyBounds(info,nextGoal);
                        }
                        boolean collapsed;
                        if (hasSaved==0){
                            collapsed=true;
                        }
                        else{
                            collapsed=false;
                        }
                        nextGoal.collapsed=collapsed;
                    }
                    GameCore.commit(nextGoal);
                    if (progress==2){
                        short[] bounds=GameCore.copyRect(GameCore.getBounds(nextGoal));
                        // The height of child 2 of the looked-up widget plus 46, rounded up to a
                        // multiple of 8, plus 43 gives the box height: 30 gives 76, then 80, then
                        // 123.
                        short padded=(short)(((Widget)GameUtil.getAt(2,GameUtil.lookup(1638450))).height+46);
                        // round up to a multiple of 8
                        short roundedDown=(short)(padded/8*8);
                        short roundedUp;
                        if (padded!=roundedDown){
                            roundedUp=(short)(roundedDown+8);
                        }
                        else{
                            roundedUp=padded;
                        }
                        short boxHeight=(short)(roundedUp+43);
                        // The box is 218 wide at x 11, centred vertically in 299 and moved down
                        // 28: a height of 123 gives y (299 - 123) / 2 + 28 = 116.
                        short[] box=GameCore.copyRect(GameUtil.packShorts((short)11,(short)((299-boxHeight)/2+28),(short)218,boxHeight));
                        // Equal heights change nothing; taller current bounds are kept and copied
                        // into info for progress 3, while shorter ones are replaced by the box and
                        // the saved height is cleared to 0.
                        if (bounds[3]!=box[3]){
                            if (bounds[3]>box[3]){
                                short[] saved=info;
                                saved[0]=bounds[0];
                                saved[1]=bounds[1];
                                saved[2]=bounds[2];
                                saved[3]=bounds[3];
                                return;
                            }
                            GameCore.applyBounds(box,nextGoal);
                            info[3]=0;
                        }
                    }
                }
            } return;
            case 9:{
                // Fires once accumulated progress is strictly above limit: limit 1000 with deltas
                // of 300 fires on the fourth update at 1200; progress is not reset here, so later
                // updates fire again unless the input handler changes it.
                progress+=delta;
                if (progress>limit){
                    GameUtil.removeScript(this.script,GameCore.app.runtime.input);
                    GameUtil.handleInput(-2,this);
                }
            } return;
            default:
                return;
        }
    }

    /**
     * This timed form stores charges as limit, start as progress and message as messageId; speed
     * ends at 4.
     */
    public Unit(int slotId, int resourceId, int charges, int start, int message, int kind){
        this.kind=(byte)kind;
        GameCore.initUnit(slotId, resourceId, this);
        speed=2;
        // With kind 9, limit is the span update counts toward and start is the progress it begins
        // from.
        limit=charges;
        progress=start;
        messageId=message;
        speed=4;
    }

    /**
     * Stores charges as limit and ends with speed 1 for any kind, without the per-kind defaults of
     * the main constructor.
     */
    public Unit(int slotId, int resourceId, int charges, int kind){
        this.kind=(byte) kind;
        GameCore.initUnit(slotId, resourceId, this);
        limit=charges;
        speed=1;
    }

    /**
     * Returns true when the unit's own branch consumes the event or GameCore.handleEvent does;
     * kind 0 maps select events and option widgets to commands, kinds 3, 4 and 7 release buffers
     * on event 1, and kind 1 offers drops to its list first.
     */
    public final boolean onEvent(Widget widget, int event, int value){
        switch (this.kind){
            case KIND_GAME:{
                boolean consumed=true;
                int command=0;

                // Event 1 acts on chosen, which is facing when set and state otherwise; it always
                // plays sound 2 first and ends with GameCore.finishInput.
                if (event==1){
                    GameCore.playSound(2,GameCore.app.runtime.state.sounds);
                    byte chosen;
                    if (facing==0){
                        chosen=this.state;
                    }
                    else{
                        chosen=facing;
                    }

                    if (this.state==18&&phase!=8){
                        // The entry state of the actions unit is read before closeMenu runs; input
                        // -16 is sent only when chosen is 18 and that state is not 1.
                        short entryState=GameCore.findUnit(GameCore.app.runtime.state.actions).state;
                        GameCore.closeMenu(this);
                        if (chosen==18&&entryState!=1){
                            GameUtil.handleInput(-16,this);
                        }
                    }
                    else{
                        GameCore.closeMenu(this);
                        // Chosen 3 with a goal present matches no branch and does nothing beyond
                        // closing the menu; chosen 1, 7 and 2 set both soft keys and enter phase 3
                        // unless state is already 3, and 7 and 2 also prepare the data.
                        if(goal==null&&chosen==3){
                            GameUtil.setPhase((byte)3,this);
                        }else if(chosen==1){
                            GameCore.setSoftkey(4,-19,rightSoftkey);
                            GameCore.setSoftkey(6,6,leftSoftkey);
                            if(this.state!=3){
                                GameUtil.setPhase((byte)3,this);
                            }
                        }else if(chosen==7){
                            GameCore.setSoftkey(6,36,leftSoftkey);
                            GameCore.setSoftkey(4,-19,rightSoftkey);
                            if(this.state!=3){
                                GameUtil.setPhase((byte)3,this);
                                GameCore.prepare(this.data);
                            }
                        }else if(chosen==2){
                            GameCore.setSoftkey(6,6,leftSoftkey);
                            GameCore.setSoftkey(4,-19,rightSoftkey);
                            if(this.state!=3){
                                GameUtil.setPhase((byte)3,this);
                                GameCore.prepare(this.data);
                            }
                        }else if(chosen!=5&&chosen!=4&&chosen!=8&&chosen!=6&&goal==null&&phase!=9){
                            GameUtil.handleInput(GameUtil.inputCode(timer),this);
                        }
                    }

                    GameCore.finishInput(this);
                }else if(event==-125){
                    UnitData unitdata=this.data;
                    // Options 2, 3 and 4 map to commands 3, 4 and 2 for any value; options 0, 1, 5
                    // and 6 map to 18, 7, 1 and 17 only when value is 1 and the data is active.
                    if(widget==options[2]){
                        command=3;
                    } else if(widget==options[3]){
                        command=4;
                    }else if(widget==options[4]){
                        command=2;
                    }else if(value==1){
                        // With value 1 and inactive data the event stays consumed but maps to no
                        // command, so it is swallowed without action.
                        if(GameUtil.isActive(unitdata)){
                            if(widget==options[0]){
                                command=18;
                            }else if(widget==options[1]){
                                command=7;
                            }else if(widget==options[5]){
                                command=1;
                            }else if(widget==options[6]){
                                command=17;
                            }else{
                                consumed=false;
                            }
                        }
                    }else{
                        consumed=false;
                    }
                }else{
                    consumed=false;
                }

                // Value 1 selects the command; any other value previews it. A mapped entry keeps
                // the event from GameCore.handleEvent.
                if(command!=0){
                    if(value==1){
                        GameCore.selectCommand(command, this);
                    } else{
                        GameUtil.previewCommand(command, this);
                    }
                }

                // Only unconsumed events reach GameCore.handleEvent, whose answer becomes the
                // result.
                if (!consumed && !GameCore.handleEvent(widget, event, value, this)){
                    return false;
                }
                return true;
            }
            case 1:{
                // The text list at child 3 of the context gets the first chance to take a drop.
                if (!((Widget)GameUtil.getChild(3, context)).canDrop(widget, event, value) && !GameCore.handleEvent(widget, event, value, this)){
                    return false;
                }
                return true;
            }
            case 3:{
                // Kinds 3, 4 and 7 consume event 1 by releasing their buffers; every other event
                // goes to GameCore.handleEvent.
                boolean consumed=false;
                if (event==1){
                    GameUtil.releaseBuffers(this);
                    consumed=true;
                }
                if (!consumed && !GameCore.handleEvent(widget, event, value, this)){
                    return false;
                }
                return true;
            }
            case 4:{
                boolean consumed=false;
                if (event==1){
                    GameUtil.releaseBuffers(this);
                    consumed=true;
                }
                if (!consumed && !GameCore.handleEvent(widget, event, value, this)){
                    return false;
                }
                return true;
            }
            case 7:{
                boolean consumed=false;
                if (event==1){
                    GameUtil.releaseBuffers(this);
                    consumed=true;
                }
                if (!consumed && !GameCore.handleEvent(widget, event, value, this)){
                    return false;
                }
                return true;
            }
            default:{
                return GameCore.handleEvent(widget, event, value, this);
            }
        }
    }

    public ActionState backupBuffer;

    /** Start of the current in or out transition (ms), set by GameCore.activateUnit. */
    public long transitionStart;

    // Kind 0: sound nodes stopped by command -13, and the running beep sequence ended by -14.
    public MediaPlayerNode primaryNode;
    public MediaPlayerNode secondaryNode;
    public BeepSequencer sequencer;
    public boolean finished;
    public boolean playing;
    public boolean interrupted;
    public ActionLink link = new ActionLink();
    // Listener of the unit's view, ticked by the runtime while the view is up.
    public Listener renderer;
    // Page (layer) of the unit's paged view (image) that refreshUnit shows.
    public int layer;
    public Bitmap image;
    // Frame entry 0 of the unit's pack (loadButton).
    public Button button;
    // refreshUnitParts: the clock let go of, the two part queues ticked, and the wait for the
    // controller to have nothing active.
    public TimerState attachment;
    public Queue upperPart;
    public Queue lowerPart;
    public boolean waiting;
    public ActionProcessor controller;
}
