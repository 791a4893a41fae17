public final class Record {
   /** Marks level, producer, kind, target and age unset again (as built). */
   public void reset() {
      this.age = -1;
      this.level = -1;
      this.producer = -1;
      this.kind = -1;
      this.target = -1;
   }
}
