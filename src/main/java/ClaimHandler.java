/**
 * Forwards a game's touch and lifecycle events to GameCore. Lifecycle calls dispatch fixed event
 * codes, and touches go through moveBy, which hit-tests region 0 and passes hits to update as
 * event 90. update hands the coordinates and the game to handleInput. layout makes the game's unit
 * the owner and then claims the playfield's single active-piece slot.
 */
public final class ClaimHandler extends Entity {
   public Game game;

   public final void start() {
      GameCore.dispatchEvent(86, 1, (byte)2, this);
   }

   public final void stop() {
      GameCore.dispatchEvent(87, 1, (byte)2, this);
   }

   public final void pause() {
      GameCore.dispatchEvent(88, 1, (byte)4, this);
   }

   public final void resume() {
      GameCore.dispatchEvent(89, 1, (byte)4, this);
   }

   /**
    * True when any piece occupies the playfield, not only this handler.
    */
   public final boolean isOnScreen() {
      boolean onScreen = false;
      if(GameCore.app.runtime.state.playfield.activePiece != null) {
         onScreen = true;
      }

      return onScreen;
   }

   public final void register() {
      PlayfieldLayer playfield = GameCore.app.runtime.state.playfield;
      if(!this.isOnScreen()) {
         // The slot is claimed only when it is empty, so a handler already there is never
         // replaced.
         playfield.activePiece = this;
      }

   }

   public final void unregister() {
      PlayfieldLayer playfield = GameCore.app.runtime.state.playfield;
      if(this.isOnScreen()) {
         // Clears the slot whenever anything holds it, even if that piece is another handler.
         playfield.activePiece = null;
      }

   }

   public final void update(int event, int index) {
      Game game = this.game;
      short[] coords = this.coords;
      short[] lastPoint = this.lastPoint;
      int mode = game.mode;
      // Every branch makes the same handleInput call, so the result does not depend on mode; index
      // is not passed on.
      if(mode != 18 && mode != 9 && mode != 11 && mode != 19 && mode != 27) {
         if(mode != 21) {
            GameCore.handleInput(event, coords, lastPoint, null, game);
            return;
         }

         GameCore.handleInput(event, coords, lastPoint, null, game);
         return;
      }

      GameCore.handleInput(event, coords, lastPoint, null, game);
   }

   /**
    * Takes the touches of the game's unit: the unit owns the handler (touches count while it
    * runs), and the handler becomes the playfield's piece.
    */
   public final void layout() {
      this.owner = this.game.unit;
      this.register();
   }

   public final void moveBy(short x, short y) {
      // Only region 0 is tested. It counts when bit 1 of its flags is set and the point hits it.
      for(int i = 0; i < 1; ++i) {
         if(this.regions[i] != null && (this.regions[i].flags & 1) == 1 && GameCore.hitTest(x, y, this.regions[i])) {
            this.update(90, i);
         }
      }

   }
}
