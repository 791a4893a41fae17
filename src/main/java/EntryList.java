/*
 * Holds a Vector of entries together with a selection index, an id and a state byte. The public
 * constructor starts the Vector empty, growing by 32.
 */
import java.util.Vector;

public final class EntryList {
   public Vector entries;
   // Highlighted entry index.
   public int selection;
   public int id;
   public byte state;

   private EntryList(int capacity, int increment) {
      this.entries = new Vector(capacity, increment);
   }

   public EntryList() {
      this(0, 32);
   }
}
