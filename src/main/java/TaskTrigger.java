public final class TaskTrigger extends Listener
{
  public Button first;
  public Button second;
  public short[] data;
  public Button target;
  public int stepCount;
  public ObjectPool pool;
  public boolean armed;
  public boolean done;
  public int counter;

  public TaskTrigger()
  {
    data = null;
    // Reads the runtime pool at construction, so the runtime state must already exist.
    pool = GameCore.app.runtime.state.pool;
  }

  public final void onEvent(int value, int unused)
  {
    if (armed)
    {
      // Once armed, each event checks resource 6. When it is ready, it releases it and detaches,
      // so the trigger fires at most once per attach.
      if (GameCore.isReady((byte) 6, pool))
      {
        GameUtil.release((byte) 6, pool);
        GameUtil.removeListener(this, GameCore.app.runtime.input);
      }
    }
  }
}
