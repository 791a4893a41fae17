public final class Frame {
   // Read state of a pack in deserialize: 1 new, 2 cached, 3 header, 4 values, 6 done.
   public byte state;
   public int sourceIndex;
   // Piece use (GameUtil.8): its cells, the neighbour mask per cell index and its palette.
   public Cell[] cells;
   public byte[] masks;
   public int[] palette;
}
