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
}
