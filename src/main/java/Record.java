public final class Record {
   public int age = -1;
   public byte producer;
   public byte kind;
   public int category;
   public int target;
   public byte level;
   public byte priority = 3;

   /**
    * -1 marks level, producer, kind, target and age as unset. priority starts at 3.
    */
   public Record() {
      this.level = -1;
      this.producer = -1;
      this.kind = -1;
      this.target = -1;
   }

    // Id, state and index of the kind-0 unit's action record.
    public int id;
    public byte state;
    public int index;

    // Last accepted transition and the pending kind / group last seen (canTransition).
    public int lastState;
    public int lastKind;
    public int lastGroup;

    // Bits of the ten columns this progress record covers.
    public short mask;

   /** Marks level, producer, kind, target and age unset again (as built). */
   public void reset() {
      this.age = -1;
      this.level = -1;
      this.producer = -1;
      this.kind = -1;
      this.target = -1;
   }

    // Animation frame last seen by updateRecord (-1: none yet).
    public int lastFrame = -1;
}
