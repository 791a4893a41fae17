public final class TaskTrigger extends Listener
{
  /** Arms the trigger at step start with the given count and hooks it to the runtime ticks. */
  public void schedule(int start, int count)
  {
    stepCount = start;
    counter = count;
    armed = true;
    done = false;
    GameCore.attach(this, GameCore.app.runtime.input);
  }
}
