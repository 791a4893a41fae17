public class Entity extends Cell
{ public byte state;
  public short dragX;
  public short[] lastPoint;
  public short swipeX;
  public short swipeY;
  public ItemState[] regions;
  public short[] coords;
  public short dragY;
  public int index;
  public Unit owner;
  public byte gesture;

  public Entity()
  {
    regions = null;
    // coords and lastPoint each start as a point array holding the origin.
    coords = GameCore.pointArray(GameCore.makePoint((short) 0, (short) 0));
    lastPoint = GameCore.pointArray(GameCore.makePoint((short) 0, (short) 0));
    state = 0;
    gesture = 0;
  }

  public void update(int x, int y) {}

  public void start() {}

  public void stop() {}

  public void pause() {}

  public void moveBy(short dx, short dy) {}

  public void resume() {}

  /**
   * Each frame of a vertical drag (updateSprite) steps the entity: up forward, down back; a flick
   * pauses or resumes it instead. As with the hooks above, the base entity does nothing.
   */
  public void stepForward() {}

  public void stepBack() {}

  /**
   * An entity counts as on screen exactly when the playfield's indexOf finds it.
   */
  public boolean isOnScreen()
  {

    if (GameUtil.indexOf(this, GameCore.app.runtime.state.playfield) == -1)
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  public void register()
  {
    PlayfieldLayer field = GameCore.app.runtime.state.playfield;

    // Already present entities are not added twice.
    if (!isOnScreen())
    {
      int index = GameCore.nextSlot(field);
      field.pieceSlots[index] = this;
    }
  }

  public void unregister()
  {
    PlayfieldLayer field = GameCore.app.runtime.state.playfield;

    if (isOnScreen())
    {
      // While batching, removal only marks clearedRows at the entity's index and leaves its slot
      // filled.
      if (field.dirty)
      {
        field.clearedRows[GameUtil.indexOf(this, field)] = true;
      }
      else
      {
        int index = GameUtil.indexOf(this, field);
        field.pieceSlots[index] = null;

        // Compaction runs only when the freed slot is not the one nextSlot reports.
        if (index != GameCore.nextSlot(field))
        {
          GameCore.compact(field);
        }
      }
    }
  }
}
