/**
 * Holds a single Slot reference; GameRuntime keeps one as state.slots.
 */
public final class ChunkHolder
{
  public Slot item;
}
