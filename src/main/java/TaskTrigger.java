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

  /** Arms the trigger at step start with the given count and hooks it to the runtime ticks. */
  public void schedule(int start, int count)
  {
    stepCount = start;
    counter = count;
    armed = true;
    done = false;
    GameCore.attach(this, GameCore.app.runtime.input);
  }

  // Number of steps of the progress marker (data has steps + 1 offsets).
  public int steps;
}
