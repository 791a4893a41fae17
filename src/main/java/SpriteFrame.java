public final class SpriteFrame
{ public BitString snapshot;
  public int pos;
  public int length;
  public BlockReader[] items;

  public SpriteFrame(BitString snapshotIn, BlockReader[] itemsIn, int n)
  {
    items = null;
    // snapshot is a new BitString constructed from the argument; items keeps the passed array
    // itself. pos starts at 0.
    snapshot = new BitString(snapshotIn);
    length = n;
    items = itemsIn;
  }
}
