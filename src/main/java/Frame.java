/**
 * A resource pack (see RESOURCES.md): frame holds the packs it depends on, extra its count
 * top-level values (read by GameUtil.getAt, width is that reader's cursor), values the table of
 * every object read inline (back-references; flags is the next free slot), node its stream while
 * it is read.
 */
public final class Frame {
   public Object[] extra;
   public int width;
   public Object[] values;
   public int flags;
   public Frame[] frame;
   public Frame parent;
   public BitString name;
   public int index;
   public short tag;
   public ByteReader node;
   public Object[] meta;
   public int position;
   public byte type;
   public int[] length;
   public Object[] timer;
   public int x;
   public int y;
   public int count;
   public int value;

   /**
    * The name is copied into a new BitString and the frame is registered. The no-argument
    * constructor registers nothing.
    */
   public Frame(BitString source) {
      this.length = null;
      this.name = new BitString(source);
      GameCore.registerFrame(this);
   }

   public Frame() {
      this.type = 0;
   }

   // Read state of a pack in deserialize: 1 new, 2 cached, 3 header, 4 values, 6 done.
   public byte state;
   public int sourceIndex;
   // Piece use (GameUtil.8): its cells, the neighbour mask per cell index and its palette.
   public Cell[] cells;
   public byte[] masks;
   public int[] palette;
}
