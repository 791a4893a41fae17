/**
 * Holds one of two pool layouts, chosen by the constructor argument. A nonzero argument builds 40
 * Resampler slots, a 10-entry Anim queue and 13 indices set to -1. Zero builds only a 13-entry
 * items array of nulls. GameRuntime creates the zero layout as state.pool.
 */
public final class ObjectPool
{ public int capacity;
  public int[] indices;
  public Anim[] queue;
  public Resampler[] slots;
  public Object[] items;
  public int count;

  public ObjectPool(int simple)
  {
    if (simple != 0)
    {
      indices = null;
      queue = null;
      slots = null;
      capacity = 40;
      queue = new Anim[10];
      indices = new int[13];

      for (int i = 0; i < 13; i++)
      {
        indices[i] = -1;
      }

      slots = new Resampler[capacity];

      for (int i = 0; i < capacity; i++)
      {
        slots[i] = new Resampler(0);
      }

      return;
    }

    items = new Object[13];
    for (int i = 0; i < items.length; i++)
    {
      items[i] = null;
    }
  }
}
