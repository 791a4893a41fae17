public final class SpriteFrame
{ public BitString snapshot;
  public int pos;
  public int length;
  public BlockReader[] items;

  public SpriteFrame(BitString name, BlockReader[] blocksIn, int count)
  {
    items = null;
    // storeName is a new BitString constructed from the argument; blocks keeps the passed array
    // itself. sequence starts at 0.
    snapshot = new BitString(name);
    length = count;
    items = blocksIn;
  }
}
