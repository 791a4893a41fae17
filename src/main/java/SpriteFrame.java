public final class SpriteFrame
{ public BitString storeName;
  public int sequence;
  public int length;
  public BlockReader[] blocks;

  public SpriteFrame(BitString name, BlockReader[] blocksIn, int count)
  {
    blocks = null;
    // storeName is a new BitString constructed from the argument; blocks keeps the passed array
    // itself. sequence starts at 0.
    storeName = new BitString(name);
    length = count;
    blocks = blocksIn;
  }
}
