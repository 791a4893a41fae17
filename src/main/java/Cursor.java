public final class Cursor
{
  /**
   * Any mode other than 1 sets slot to 0; mode 1 leaves the int default, which is also 0.
   */
  public Cursor(int mode)
  {
    if (mode != 1)
    {
      slot = 0;
    }
  }

  public int slot;
  public FrameTimer timer;
  // Encoded sound data a player is created from.
  public byte[] bytes;

    /** Bit 1: the menu counter groups are held; bit 2: the game group is held. */
    public int flags;
}
