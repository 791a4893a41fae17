/**
 * Holds the head and tail units of a range and its size.
 */
public final class LinkedRange
{ public Unit head;
  public int size;
  public Unit tail;
}
