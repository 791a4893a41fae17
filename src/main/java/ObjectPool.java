public final class ObjectPool
{ public int capacity;
  public int[] indices;
  public Anim[] queue;
  public Resampler[] slots;
  public Object[] items;
  public int count;

  /**
   * A nonzero argument builds the queue form: 40 resamplers, 10 queue entries and 13 indices all
   * set to -1. Zero builds only a 13-entry cache of nulls, leaving the other arrays null.
   */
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

      for (int i1 = 0; i1 < 13; i1++)
      {
        indices[i1] = -1;
      }

      slots = new Resampler[capacity];

      for (int i1 = 0; i1 < capacity; i1++)
      {
        slots[i1] = new Resampler(0);
      }

      return;
    }

    items = new Object[13];
    for (int i1 = 0; i1 < items.length; i1++)
    {
      items[i1] = null;
    }
  }
}
