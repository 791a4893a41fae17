public final class Frame {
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
}
