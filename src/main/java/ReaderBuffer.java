/**
 * Reading state over a UnitData source. state starts at 2 and chunks at null, and only kind 1 also
 * allocates a seven-byte bytes array.
 */
public final class ReaderBuffer
{ public int start;
  public Slot[] chunks;
  public int end;
  public byte kind;
  public UnitData source;
  public byte[] bytes;
  public int position;
  public int state;

  public ReaderBuffer(UnitData source, int kindIn)
  {
    chunks = null;
    kind = (byte) kindIn;

    if (kindIn != 1)
    {
      this.source = source;
      state = 2;

      return;
    }

    this.source = source;
    state = 2;
    bytes = new byte[7];
  }
}
