/**
 * A resource pack (layout in README, Data), read by GameUtil.deserialize: dependencies holds the
 * packs it depends on, entries its entryCount top-level values (read by GameUtil.getAt, cursor is
 * that reader's cursor), inlineValues the table of its inlineCount objects read inline
 * (back-references; nextInline is the next free slot), reader the reader it borrows from its parent
 * while it is read. The parent holds the reader and the sources (dependencies) a pack's sourceIndex
 * picks: a source's name is the base of its file parts.
 */
public final class Frame {
   public Object[] entries;
   public int cursor;
   public Object[] inlineValues;
   public int nextInline;
   public Frame[] dependencies;
   public Frame parent;
   public BitString name;
   public int index;
   public short tag;
   public ByteReader reader;
   public Object[] meta;
   public int position;
   public byte type;
   public int[] length;
   public Object[] timer;
   public int entryCount;
   public int inlineCount;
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
   // Piece use: its cells, the neighbour mask per cell index and its palette.
   public Cell[] cells;
   public byte[] masks;
   public int[] palette;
}
