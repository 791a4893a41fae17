/**
 * Base listener whose onEvent and onChange hooks do nothing until overridden.
 */
public class Listener
{
  public void onEvent(int id, int param) {}

  public void onChange(int index, boolean state, Resampler owner) {}
}
