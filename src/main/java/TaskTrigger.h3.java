public final class TaskTrigger extends Listener
{
  // Number of steps of the progress marker (data has steps + 1 offsets).
  public int steps;
}
