/**
 * A cell of a well, linked to other tiles through next and tile. The (well, slot) constructor
 * marks the type unset with -1 and gives the tile a new 13x13 button.
 */
public final class Tile {
   public Graphic[] group;
   public OptionsMenu object;
   public int index;
   public Button button;
   public Well well;
   public int position;
   public int y;
   public int width;
   public Tile tile;
   public Tile next;
   public Slot slot;
   public int value;
   public byte type;
   // Column (x) of the tile; y is its row.
   public int x;
   public int age;
   public Button sprite;
   public EntryList entries;

   public Tile() {
   }

   public Tile(Well well, Slot slot) {
      this.slot = slot;
      this.well = well;
      this.type = -1;
      this.button = new Button();
      GameUtil.setSizeAndRefresh((short)13, (short)13, this.button);
   }
}
