/**
 * Piece slot whose constructor stores the type byte and passes the well and itself to one layout
 * routine chosen by type. Type 6 and any type above 7 fall to the default routine. Every routine
 * but one gets 4 as its second argument. Type 2 gets 1.
 */
public final class Slot {
   public Slot prev;
   public int end;
   public boolean active;
   public boolean dirty;
   public byte kind;
   public int[] index;
   public int start;
   public byte[] buffer;
   public Well well;
   public int size;
   public int count;
   public Slot next;
   public int offset;
   public int length;
   public byte type;
   public Head owner;
   // Head of this piece's tile chain (linked through Tile.parent).
   public Tile tiles;
   public int anchor;
   public byte mode;
   public boolean linked;
   public int level;
   public int[] data;
   public int[] cells;
   // Per-index entries with their pending/active bits.
   public Object[] entries;
   public int pendingMask;
   public int activeMask;

   public Slot(Well well, int type) {
      this.type = (byte)type;
      switch(type) {
      case 0:
         GameUtil.applyLayoutThree(well, 4, this);
         break;
      case 1:
         GameUtil.applyLayoutOne(well, 4, this);
         break;
      case 2:
         GameUtil.applyLayoutSix(well, 1, this);
         // Zeroed after applyLayoutSix returns, so any offset that routine set is overwritten.
         this.offset = 0;
         break;
      case 3:
         GameUtil.applyLayoutTwo(well, 4, this);
         break;
      case 4:
         GameUtil.applyLayoutSeven(well, 4, this);
         break;
      case 5:
         GameUtil.applyLayoutEight(well, 4, this);
         break;
      case 7:
         GameUtil.applyLayoutNine(well, 4, this);
         break;
      default:
         GameUtil.applyLayoutDefault(well, 4, this);
      }

   }
}
