/**
 * Drives units through teardown and bring-up, one step of each per onResize call, using each
 * unit's phase byte as its state. A current unit is walked down from phase 6 to 9, released
 * according to its kind, and cleared. Once no unit is current, the pending unit climbs phases 0 to
 * 5: it is prepared, polled until ready, laid out and bound, and then published as finished. The
 * constructor ties the queue back to this processor, and every call ends by processing that queue
 * unless GameUtil.isIdle reports the processor idle.
 */
public final class ActionProcessor extends EventHandler {
   /**
    * Next unit requested. It is moved to pending only right after a teardown completes. If it is
    * still set when a pending unit reaches phase 5, it is passed to GameUtil.insertMenu together
    * with that unit and then cleared.
    */
   public Unit target;
   public Queue queue = new Queue();
   public boolean busy;
   /**
    * Unit being brought up. It advances only while current is null, and it is cleared at phase 5.
    */
   public Unit pending;
   /**
    * Unit being torn down. It is cleared in the same call that runs its phase-9 release.
    */
   public Unit current;
   /**
    * Last unit that finished bring-up. It is set at phase 5 and is never cleared here.
    */
   public Unit finished;
   // Units this processor still moves for a waiting unit (GameUtil.refreshUnitParts).
   public int activeCount;

   public ActionProcessor() {
      // Gives the queue a back-reference to the processor that owns it.
      this.queue.owner = this;
   }

   /**
    * Runs one step of both state machines; width and height are not read. Teardown runs first, so
    * a pending unit cannot start while current is set. Several phases can pass in one call. For
    * example, a current unit at phase 6 moves to 7, and if the room is not ready it moves on to 8
    * in the same call. It is activated and reaches 2 only on the next call.
    */
   public final void onResize(int width, int height) {
      GameRuntime runtime = GameCore.app.runtime;
      Room room = runtime.state.room;
      // The current unit is torn down through phases 6, 7, 8, 2 and 9
      if(this.current != null) {
         Unit unit = this.current;
         if(unit.phase == 6) {
            unit.phase = 7;
         }

         // Phase 7 waits until GameCore.isRoomReady is false; while the room reports ready, the
         // unit stays at 7. Because of the else-if, a unit that has just reached 8 is activated
         // only on the next call.
         if(unit.phase == 7 && !GameCore.isRoomReady(room)) {
            GameCore.setRoomActive(true, room);
            unit.phase = 8;
         } else if(unit.phase == 8) {
            GameCore.activateUnit(unit);
            unit.phase = 2;
         }

         // Phase 2 holds until GameUtil.isNavigable(1, unit) is true. Bring-up makes the same
         // check with 0 to leave its own phase 2.
         if(unit.phase == 2 && GameUtil.isNavigable(1, unit)) {
            unit.phase = 9;
         }

         if(unit.phase == 9) {
            Unit closing = this.current;
            // The overlay layer is detached before any kind-specific release. The reference itself
            // is cleared only after the switch, for every kind.
            if(closing.overlay != null) {
               GameCore.bindLayer((Button)null, closing.overlay);
            }

            // Release depends on kind. Kind 0 frees the session cursor timer, goals, the five
            // TimerStates from bring-up, popup, buffers, window and the playback link, then
            // recycles. Kinds 5 and 9 recycle. Kinds 3, 4 and 7 close both goals first. Kinds 1,
            // 2, 6 and 8 call finishUnit, and unlisted kinds go through resetUnit.
            switch(closing.kind) {
            case 0: {
               // The flow phase is set to 9 before anything is released.
               GameUtil.setPhase((byte)9, closing);
               GameRuntime active = GameCore.app.runtime;
               // The shared cursor is reset and its timer is recycled and nulled, so a later
               // bring-up that finds it null obtains a fresh one.
               GameUtil.resetCursor(active.state.cursor);
               Cursor cursor = active.state.cursor;
               if(cursor.timer != null) {
                  GameCore.recycle(cursor.timer);
                  cursor.timer = null;
               }

               if(closing.goal != null) {
                  GameCore.dropGoal(closing);
               }

               if(closing.nextGoal != null) {
                  GameCore.dropGoal(closing);
               }

               // Each of the five TimerStates created in phase 0 (pointer, origin, target, cursor,
               // marker) is freed in the same order: release it, detach its widget layer, clear
               // its owner, then drop the unit's reference.
               if(closing.pointer != null) {
                  TimerState timer = closing.pointer;
                  GameCore.releaseTimer(timer);
                  if(timer.widget != null) {
                     GameCore.bindLayer((Button)null, timer.widget);
                  }

                  timer.owner = null;
                  closing.pointer = null;
               }

               if(closing.origin != null) {
                  TimerState timer = closing.origin;
                  GameCore.releaseTimer(timer);
                  if(timer.widget != null) {
                     GameCore.bindLayer((Button)null, timer.widget);
                  }

                  timer.owner = null;
                  closing.origin = null;
               }

               if(closing.target != null) {
                  TimerState timer = closing.target;
                  GameCore.releaseTimer(timer);
                  if(timer.widget != null) {
                     GameCore.bindLayer((Button)null, timer.widget);
                  }

                  timer.owner = null;
                  closing.target = null;
               }

               if(closing.cursor != null) {
                  TimerState timer = closing.cursor;
                  GameCore.releaseTimer(timer);
                  if(timer.widget != null) {
                     GameCore.bindLayer((Button)null, timer.widget);
                  }

                  timer.owner = null;
                  closing.cursor = null;
               }

               if(closing.marker != null) {
                  TimerState timer = closing.marker;
                  GameCore.releaseTimer(timer);
                  if(timer.widget != null) {
                     GameCore.bindLayer((Button)null, timer.widget);
                  }

                  timer.owner = null;
                  closing.marker = null;
               }

               if(closing.popup != null) {
                  GameCore.bindLayer((Button)null, closing.popup);
                  closing.popup = null;
               }

               if(closing.cache != null) {
                  closing.cache = null;
               }

               GameUtil.resetFull(closing);
               if(closing.buffers != null) {
                  GameCore.releaseArray((byte)4, 2, closing.buffers);
               }

               closing.context = null;
               if(closing.window != null) {
                  GameCore.releaseWindow(closing.window);
               }

               // The playback link belongs to the shared runtime state, not to the unit. It is
               // recycled and cleared whenever a kind-0 unit closes.
               PlaybackState panel = GameCore.app.runtime.state.playback;
               if(panel.link != null) {
                  GameCore.recycle(panel.link);
                  panel.link = null;
               }

               closing.data = null;
               // Kind 0 ends in recycleUnit, as kinds 5 and 9 do, rather than finishUnit.
               GameCore.recycleUnit(closing);
               break;
            }
            case 1:
            case 6:
               GameCore.finishUnit(closing);
               break;
            case 2: {
               // Variant 15 puts its grid back under the caption, reapplies the grid's style and
               // releases its resources before the unit is finished.
               if(closing.variant == 15 && closing.grid != null) {
                  GameCore.bindLayer(closing.caption, closing.grid);
                  Widget grid = closing.grid;
                  GameCore.applyStyle(grid, grid.style);
                  GameUtil.releaseResources(grid);
               }

               GameUtil.resetCursor(GameCore.app.runtime.state.menuCursor);
               Cursor menuCursor = GameCore.app.runtime.state.menuCursor;
               // Menu cursor bit 1 records that phase 0 updated the three counters. A kind-2
               // teardown releases the same three ids and the layers array, then clears the bit so
               // a later flagged bring-up updates them again. Bit 2 is not cleared, so its counter
               // is updated only once.
               if((menuCursor.flags & 1) != 0) {
                  GameRuntime active = GameCore.app.runtime;
                  Counter counter = active.state.counter;
                  GameCore.releaseArray((byte)0, 1, active.state.layers.items);
                  GameUtil.releaseCounter(-2145484743, counter);
                  GameUtil.releaseCounter(1835064, counter);
                  GameUtil.releaseCounter(1114146, counter);
                  menuCursor.flags &= ~1;
               }

               GameCore.finishUnit(closing);
               break;
            }
            case 3:
               if(closing.goal != null) {
                  GameUtil.closeGame(closing.goal);
                  closing.goal = null;
               }

               if(closing.nextGoal != null) {
                  GameUtil.closeGame(closing.nextGoal);
                  closing.nextGoal = null;
               }

               GameCore.finishUnit(closing);
               break;
            case 4:
               if(closing.goal != null) {
                  GameUtil.closeGame(closing.goal);
                  closing.goal = null;
               }

               if(closing.nextGoal != null) {
                  GameUtil.closeGame(closing.nextGoal);
                  closing.nextGoal = null;
               }

               if(closing.overlay != null) {
                  GameCore.bindLayer((Button)null, closing.overlay);
               }

               GameCore.finishUnit(closing);
               break;
            case 5:
               GameCore.recycleUnit(closing);
               break;
            case 7:
               if(closing.goal != null) {
                  GameUtil.closeGame(closing.goal);
                  closing.goal = null;
               }

               if(closing.nextGoal != null) {
                  GameUtil.closeGame(closing.nextGoal);
                  closing.nextGoal = null;
               }

               GameCore.finishUnit(closing);
               break;
            case 8:
               GameCore.finishUnit(closing);
               break;
            case 9:
               closing.progress = 0;
               GameCore.recycleUnit(closing);
               break;
            default:
               GameUtil.resetUnit(closing);
               break;
            }

            // Phase 0 is the state bring-up starts from. Clearing current lets the pending branch
            // below run in this same call.
            closing.phase = 0;
            closing.overlay = null;
            this.current = null;
            // A null local marks the teardown as complete for the target hand-off check below.
            unit = null;
            Counter counter = runtime.state.counter;

            // Expire flagged timers whose tag no longer matches the current tick
            for(int slot = 0; slot < 60; ++slot) {
               // Only slots 0 to 59 are scanned. Empty slots, timers without a target, and timers
               // failing isValidSlot are skipped.
               FrameTimer timer = counter.timers[slot];
               if(timer != null && timer.target != null && GameUtil.isValidSlot(timer)) {
                  boolean expired = false;
                  // A timer expires only if flag 0x4000 is set and the field GameCore.extractBits
                  // takes with mask -65536 (0xFFFF0000) and 16, read as a short, differs from
                  // GameUtil.currentLanguageTag(). Timers without that flag are always kept.
                  if((timer.flags & 0x4000) != 0 && (short)GameCore.extractBits(timer.flags, -65536, 16) != GameUtil.currentLanguageTag()) {
                     expired = true;
                  }

                  if(expired) {
                     GameCore.expireTimer(timer);
                  }
               }
            }
         }

         // This hand-off sits inside the current-unit branch, so it runs only just after a
         // teardown completes. With no current unit, target stays set until a pending unit reaches
         // phase 5.
         if(unit == null && this.target != null) {
            this.pending = this.target;
            this.target = null;
         }
      }

      // The pending unit is brought up through phases 0 to 6 once nothing is being torn down
      if(this.pending != null) {
         // Bring-up is held off entirely while a unit is being torn down.
         boolean tearingDown = false;
         if(this.current != null) {
            tearingDown = true;
         }

         if(!tearingDown) {
            Unit next = this.pending;
            if(next.phase == 0) {
               Counter counter = runtime.state.counter;
               // The previous lock value is saved and restored after preparation. If the counter
               // was already locked, it stays locked.
               boolean wasLocked = counter.locked;
               counter.locked = true;
               Cursor menuCursor = GameCore.app.runtime.state.menuCursor;
               // A unit with none of flags 1, 2 and 4 only gets a reset menu cursor. Any of those
               // flags makes sure the counters are updated (menu cursor bits 1 and 2 stop repeats)
               // and that layer slot 0 is laid out.
               if(!GameCore.hasFlag(2, next) && !GameCore.hasFlag(1, next) && !GameCore.hasFlag(4, next)) {
                  GameUtil.resetCursor(menuCursor);
               } else {
                  if((menuCursor.flags & 1) == 0) {
                     Counter shared = GameCore.app.runtime.state.counter;
                     GameUtil.updateCounter(-2145484743, shared);
                     GameUtil.updateCounter(1835064, shared);
                     GameUtil.updateCounter(1114146, shared);
                     menuCursor.flags |= 1;
                  }

                  if((menuCursor.flags & 2) == 0) {
                     GameUtil.updateCounter(-2145157062, GameCore.app.runtime.state.counter);
                     menuCursor.flags |= 2;
                  }

                  GameRuntime active = GameCore.app.runtime;
                  // The timer for 1114146 is obtained only to read its frame for layout, and it is
                  // recycled right after.
                  FrameTimer resource = GameCore.obtainTimer(1114146);
                  Frame frame = resource.target;
                  boolean hasLayer = false;
                  // Layout runs only while layers.items[0] is empty, so a later flagged bring-up
                  // reuses the existing layer.
                  if(active.state.layers.items[0] != null) {
                     hasLayer = true;
                  }

                  if(!hasLayer) {
                     GameUtil.layoutFrame(frame, (byte)0, 125, 1, active.state.layers);
                  }

                  GameCore.recycle(resource);
               }

               ActionState actions = GameCore.app.runtime.state.actionState;
               // Action mode is 3 if flag 2 or 4 is set; otherwise it is 2 with flag 16 and 4
               // without. For example, flag 16 alone gives mode 2, and flags 16 and 4 together
               // give mode 3.
               if(!GameCore.hasFlag(2, next) && !GameCore.hasFlag(4, next)) {
                  if(GameCore.hasFlag(16, next)) {
                     GameCore.setActionMode(2, actions);
                  } else {
                     GameCore.setActionMode(4, actions);
                  }
               } else {
                  GameCore.setActionMode(3, actions);
               }

               // Kind 0 builds a session: the shared cursor timer if absent, room content, five
               // fresh TimerStates (freed again at teardown), data if missing, then initSession.
               // Kinds 5 and 9 only prepare. Every other kind also takes a resource timer and
               // makes sure the cursor timer exists.
               switch(next.kind) {
               case 0: {
                  GameCore.prepareUnit(next);
                  Cursor cursor = GameCore.app.runtime.state.cursor;
                  if(cursor.timer == null) {
                     cursor.timer = GameCore.obtainTimer(524304);
                  }

                  // The room shows the session cursor frame's entry 0 (phase 4 places it).
                  GameCore.app.runtime.state.room.content = cursor.timer.target;

                  next.pointer = new TimerState(5);
                  next.origin = new TimerState(0);
                  next.target = new TimerState(2);
                  next.cursor = new TimerState(3);
                  next.marker = new TimerState(4);
                  // Data the unit already carries is kept, and initUnit is skipped.
                  if(next.data == null) {
                     GameUtil.initUnit(next);
                  }

                  GameUtil.initSession(next);
                  break;
               }
               case 5:
               case 9:
                  GameCore.prepareUnit(next);
                  break;
               case 7: {
                  GameCore.prepareUnit(next);
                  next.resource = GameCore.obtainTimer(1114146);
                  Cursor cursor = GameCore.app.runtime.state.cursor;
                  if(cursor.timer == null) {
                     cursor.timer = GameCore.obtainTimer(524304);
                  }
                  break;
               }
               default: {
                  GameCore.prepareUnit(next);
                  next.resource = GameCore.obtainTimer(1114146);
                  Cursor cursor = GameCore.app.runtime.state.cursor;
                  if(cursor.timer == null) {
                     cursor.timer = GameCore.obtainTimer(524304);
                  }
                  break;
               }
               }

               // The phase is already 1 when the lock is restored and activateUnit runs.
               next.phase = 1;
               counter.locked = wasLocked;
               GameCore.activateUnit(next);
            }

            // Phase 1 polls readiness on every call and can pass in the same call as phase 0.
            if(next.phase == 1) {
               boolean ready;
               switch(next.kind) {
               case 0: {
                  GameRuntime active = GameCore.app.runtime;
                  FrameTimer timer = next.frameTimer;
                  UnitData data;
                  boolean loaded;
                  // Kind 0 is ready only when its frame timer and its data's guide both pass
                  // isValidSlot and the session cursor passes isValidLink. A null anywhere in that
                  // chain means not ready.
                  if(timer != null && GameUtil.isValidSlot(timer) && next.data != null && (data = next.data).guide != null && GameUtil.isValidSlot(data.guide)
                        && GameUtil.isValidLink(active.state.cursor)) {
                     loaded = true;
                  } else {
                     loaded = false;
                  }

                  ready = loaded;
                  break;
               }
               case 5:
               case 9: {
                  FrameTimer timer = next.frameTimer;
                  boolean loaded;
                  // Kinds 5 and 9 need only a valid frame timer; all other kinds ask
                  // GameCore.isUnitReady.
                  if(timer != null && GameUtil.isValidSlot(timer)) {
                     loaded = true;
                  } else {
                     loaded = false;
                  }

                  ready = loaded;
                  break;
               }
               case 7:
                  ready = GameCore.isUnitReady(next);
                  break;
               default:
                  ready = GameCore.isUnitReady(next);
                  break;
               }

               if(ready) {
                  next.phase = 2;
               }
            }

            // Phase 2 waits for isNavigable(0). Phases 0 to 2 can all pass in one call, but the
            // else-if chain gives phases 3, 4 and 5 a call each.
            if(next.phase == 2 && GameUtil.isNavigable(0, next)) {
               next.phase = 3;
            } else if(next.phase == 3) {
               // Layout depends on kind. Kinds 1, 2, 7 and unlisted kinds build the layout and
               // then disable and hide both soft key buttons before any soft key actions are set.
               // Kinds 3, 4 and 8 use prepareSimple instead of buildLayout.
               switch(next.kind) {
               case 0:
                  GameUtil.buildLayout(next);
                  GameCore.setSoftkey(6, 36, next.leftSoftkey);
                  GameCore.setSoftkey(4, -19, next.rightSoftkey);
                  GameUtil.finalizeLayout(next);
                  break;
               case 1: {
                  GameUtil.buildLayout(next);
                  Link second = next.rightSoftkey;
                  GameCore.setEnabled(false, second.button);
                  GameCore.setVisible(false, second.button);
                  Link first = next.leftSoftkey;
                  GameCore.setEnabled(false, first.button);
                  GameCore.setVisible(false, first.button);
                  Frame layout = next.layout;
                  // Nodes 5 and 6 show limit and progress, each cut to a byte and then widened to
                  // a short. For example, progress 300 shows as 44.
                  AnimationFrame primary = (AnimationFrame)GameUtil.getAt(5, layout);
                  AnimationFrame secondary = (AnimationFrame)GameUtil.getAt(6, layout);
                  primary.value = (short)(byte)next.limit;
                  secondary.value = (short)(byte)next.progress;
                  GameUtil.selectItemWith(next.selectedIndex, true, true, true, next.grid);
                  BitString text = GameUtil.getPresetAt(layout, next.messageId);
                  ListView list = (ListView)GameUtil.getAt(3, layout);
                  Widget area = GameUtil.getNodeAt(layout, 7);
                  // space is the area height left over after the grid. For example, an area of 200
                  // and a grid of 60 leave 140.
                  int space = area.height - next.grid.height;
                  Widget head = (SpriteLayer)GameCore.childOf(0, list);
                  // head is the child that receives the text, so the height tested below is read
                  // after setText.
                  GameCore.setText(text, (SpriteLayer)GameCore.childOf(0, list));
                  // If the text is at least as tall as space, the list fills space with its second
                  // child centred at the bottom. For example, with space 140 and a child 20 tall,
                  // the child's centre is at y 130 and the background is 120 tall, and the grid is
                  // centred in the strip below. Otherwise the list shrinks to its content, and
                  // list and grid are centred together as one block.
                  if(head.height >= space) {
                     Widget child = (Button)GameCore.childOf(1, list);
                     short areaWidth = area.width;
                     short childHeight = child.height;
                     int half = childHeight / 2;
                     GameCore.setCenter((short)(areaWidth / 2), (short)(space - half), child);
                     GameUtil.setSizeAndRefresh(areaWidth, (short)(space - childHeight), list.background);
                     GameUtil.setSizeAndRefresh(areaWidth, (short)space, list);
                     GameUtil.setPositionAndRefresh((short)0, (short)0, list);
                     GameCore.setCenter((short)(areaWidth / 2), (short)(area.height - next.grid.height / 2), next.grid);
                  } else {
                     short areaWidth = area.width;
                     int half = area.height / 2;
                     // Half the combined height of list content and grid. For example, area 200,
                     // content 80 and grid 60 give 70, so the list sits at y 30 with the grid
                     // right below it.
                     int contentHalf = (GameUtil.contentHeight(list) + next.grid.height) / 2;
                     short contentHeight = GameUtil.contentHeight(list);
                     Button child = (Button)GameCore.childOf(1, list);
                     GameUtil.setPositionAndRefresh((short)0, (short)0, child);
                     GameCore.setEnabled(false, child);
                     GameUtil.setSizeAndRefresh(areaWidth, contentHeight, list.background);
                     GameUtil.setSizeAndRefresh(areaWidth, contentHeight, list);
                     GameUtil.setPositionAndRefresh((short)0, (short)(half - contentHalf), list);
                     GameUtil.setPositionAndRefresh((short)0, (short)(half - contentHalf + list.height), next.grid);
                  }

                  GameUtil.updateScrollArrows(list);
                  if(next.variant == 30) {
                     GameCore.setSoftkey(0, -11, next.leftSoftkey);
                     GameCore.setSoftkey(1, -12, next.rightSoftkey);
                  } else if(next.variant == 7) {
                     GameCore.setSoftkey(0, -10, next.leftSoftkey);
                     GameCore.setSoftkey(2, -11, next.rightSoftkey);
                  } else {
                     GameCore.setSoftkey(0, -10, next.leftSoftkey);
                     GameCore.setSoftkey(1, -12, next.rightSoftkey);
                  }
                  break;
               }
               case 2: {
                  GameUtil.buildLayout(next);
                  Link second = next.rightSoftkey;
                  GameCore.setEnabled(false, second.button);
                  GameCore.setVisible(false, second.button);
                  Link first = next.leftSoftkey;
                  GameCore.setEnabled(false, first.button);
                  GameCore.setVisible(false, first.button);
                  short tick = GameUtil.currentLanguageTag();
                  int found = 0;

                  // Kind 2 selects the first of the 10 grid rows whose language matches the
                  // current tag. With no match, row 0 stays selected.
                  for(int index = 0; index < 10; ++index) {
                     if(tick == GameUtil.languageOf(GameCore.rowAt(index, next.grid).value)) {
                        found = index;
                        break;
                     }
                  }

                  next.selectedIndex = found;
                  GameUtil.selectItemWith(next.selectedIndex, true, true, true, next.grid);
                  GameCore.setSoftkey(0, -10, next.leftSoftkey);
                  if(next.variant == 15) {
                     GameCore.setSoftkey(1, -12, next.rightSoftkey);
                  } else {
                     GameCore.setSoftkey(2, -11, next.rightSoftkey);
                  }
                  break;
               }
               case 3:
                  GameCore.prepareSimple(next);
                  GameUtil.syncUnit(next);
                  // The left soft key sends 4, the back of the step screens (as opcodes 0 and 13 set it).
                  GameCore.setSoftkey(0, 4, next.leftSoftkey);
                  break;
               case 4:
                  GameCore.prepareSimple(next);
                  // Kind 4 stops shared playback and restarts its own progress at 0.
                  GameCore.app.runtime.state.playback.active = false;
                  GameCore.setSoftkey(0, -10, next.leftSoftkey);
                  GameCore.setSoftkey(2, -25, next.rightSoftkey);
                  next.progress = 0;
                  break;
               case 5:
                  GameUtil.buildLayout(next);
                  break;
               case 7: {
                  GameUtil.buildLayout(next);
                  Link second = next.rightSoftkey;
                  GameCore.setEnabled(false, second.button);
                  GameCore.setVisible(false, second.button);
                  Link first = next.leftSoftkey;
                  GameCore.setEnabled(false, first.button);
                  GameCore.setVisible(false, first.button);
                  GameUtil.syncUnit(next);
                  GameRuntime active = GameCore.app.runtime;
                  PlaybackState playback = active.state.playback;
                  // Playback restarts at step 1 and offset 0 and resumes from savedIndex.
                  // savedIndex also becomes the grid selection after the grid is scrolled to the
                  // top.
                  playback.active = false;
                  playback.step = 1;
                  playback.offset = 0;
                  int saved = playback.savedIndex;
                  playback.currentIndex = saved;
                  next.selectedIndex = saved;
                  Bitmap grid = next.grid;
                  int selected = next.selectedIndex;
                  GameCore.scrollTo(grid, 0);
                  GameUtil.selectItem(selected, false, grid);
                  Voice presence = GameUtil.loadPresence();

                  // Presence is indexed by grid row, so its array must hold at least
                  // next.grid.count entries.
                  for(int row = 0; row < next.grid.count; ++row) {
                     if(presence.present[row]) {
                        GameCore.rowAt(row, next.grid).value = 33;
                     }
                  }

                  GameUtil.loadScores(next, active.state.progressTables[0]);
                  Voice scores = GameCore.scoreTable();

                  for(int row = 0; row < next.grid.count; ++row) {
                     Voice rowPresence = GameUtil.loadPresence();
                     AnimationFrame item = GameCore.rowAt(row, next.grid);
                     SpriteLayer nameLabel = (SpriteLayer)GameCore.childOf(0, item);
                     SpriteLayer scoreLabel = (SpriteLayer)GameCore.childOf(1, item);
                     // An absent row shows preset 95 of frame -2145484743 and "X". A present row
                     // shows only its score, with zero or negative scores shown as 0; for example,
                     // -5 shows as 0.
                     if(!rowPresence.present[row]) {
                        GameCore.setText(GameUtil.getPresetAt(GameUtil.getFrameAt(-2145484743), 95), nameLabel);
                        GameCore.setText(new BitString("X"), scoreLabel);
                     } else {
                        int score = scores.values[row];
                        int shown = 0;
                        if(score > 0) {
                           shown = score;
                        }

                        GameCore.setText(new BitString(shown), scoreLabel);
                     }
                  }
                  break;
               }
               case 8:
                  GameCore.prepareSimple(next);
                  break;
               case 9:
                  GameUtil.buildLayout(next);
                  GameCore.setSoftkey(7, 0, next.leftSoftkey);
                  GameCore.setSoftkey(7, 0, next.rightSoftkey);
                  GameCore.setVisible(false, GameUtil.getNodeAt(next.layout, 1));
                  // Kind 9 binds its overlay here only when limit is non-zero; phase 4 binds any
                  // non-null overlay for every kind.
                  if(next.limit != 0) {
                     GameCore.bindLayer(GameCore.app.runtime, next.overlay);
                  }

                  if(next.variant == 2) {
                     // Centre the picture on a 240x400 screen
                     Widget picture = (SpriteLayer)GameUtil.getAt(2, next.layout);
                     // For example, a 100x60 picture lands at (70, 170). The shift applies to the
                     // whole difference because subtraction binds tighter than >>.
                     picture.posX = (short)(0 + (240 - picture.width >> 1));
                     picture.posY = (short)(0 + (400 - picture.height >> 1));
                  }
                  break;
               default: {
                  GameUtil.buildLayout(next);
                  Link second = next.rightSoftkey;
                  GameCore.setEnabled(false, second.button);
                  GameCore.setVisible(false, second.button);
                  Link first = next.leftSoftkey;
                  GameCore.setEnabled(false, first.button);
                  GameCore.setVisible(false, first.button);
                  break;
               }
               }

               // Every kind leaves phase 3 for phase 4 in the same call.
               next.phase = 4;
            } else if(next.phase == 4) {
               GameRuntime active = GameCore.app.runtime;
               if(next.overlay != null) {
                  GameCore.bindLayer(active, next.overlay);
               }

               // Every kind except 9 binds a non-null caption to node 111 of frame 1114146. Kind 9
               // does so only for variants 5 and 2. Kind 0 also binds the unit and refreshes its
               // data.
               byte kind = next.kind;
               if(kind != 0) {
                  if(kind != 9) {
                     if(next.caption != null) {
                        Widget label = GameUtil.getNodeAt(GameUtil.getFrameAt(1114146), 111);
                        GameCore.bindLayer(next.caption, label);
                        GameCore.applyStyle(label, label.style);
                        GameUtil.releaseResources(label);
                     }
                  } else if((next.variant == 5 || next.variant == 2) && next.caption != null) {
                     Widget label = GameUtil.getNodeAt(GameUtil.getFrameAt(1114146), 111);
                     GameCore.bindLayer(next.caption, label);
                     GameCore.applyStyle(label, label.style);
                     GameUtil.releaseResources(label);
                  }
               } else {
                  if(next.caption != null) {
                     Widget label = GameUtil.getNodeAt(GameUtil.getFrameAt(1114146), 111);
                     GameCore.bindLayer(next.caption, label);
                     GameCore.applyStyle(label, label.style);
                     GameUtil.releaseResources(label);
                  }

                  GameCore.bindUnit(next);
                  // With data present, types 1, 3 and 11 also look up the frame at data.variant.
                  // Mode 6 then notifies with -19, and if the data holds no items it applies it
                  // with (1, false).
                  if(next.hasData) {
                     UnitData data = next.data;
                     switch(data.type) {
                     case 1:
                        GameUtil.refreshData(data);
                        GameUtil.getFrameAt(data.variant);
                        break;
                     case 2:
                     default:
                        GameUtil.refreshData(data);
                        break;
                     case 3:
                     case 11:
                        GameUtil.refreshData(data);
                        GameUtil.getFrameAt(data.variant);
                     }

                     if(next.mode == 6) {
                        GameUtil.notifyUnit(-19, next);
                        if(GameUtil.lookupCount(next.data.items) == 0) {
                           GameCore.applyData((byte)1, false, next.data);
                        }
                     }
                  }

                  // Entry 0 of the room content set in phase 0, the cursor frame, is placed at
                  // (108, 188).
                  GameUtil.setPositionAndRefresh((short)108, (short)188, (Widget)GameUtil.getAt(0, GameCore.app.runtime.state.room.content));
               }

               // The room is deactivated here; teardown makes it active again at phase 7.
               GameCore.setRoomActive(false, room);
               next.phase = 5;
            } else if(next.phase == 5) {
               // Runtime mode is reset and the unit is published at phase 6. A waiting target is
               // passed to insertMenu with this unit and cleared. With no target, the unit is
               // completed and the runtime invalidated.
               runtime.mode = 0;
               this.finished = next;
               this.pending = null;
               next.phase = 6;
               if(this.target != null) {
                  GameUtil.insertMenu(this.target, next, this);
                  this.target = null;
               } else {
                  GameUtil.completeUnit(next);
                  GameUtil.invalidate(runtime);
               }
            }
         }
      }

      // The queue runs after both state machines, on every call unless isIdle(this) reports idle.
      if(!GameUtil.isIdle(this)) {
         GameUtil.processQueue(this.queue, GameCore.app.runtime);
      }

   }
}
