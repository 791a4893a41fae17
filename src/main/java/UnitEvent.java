/** An event for the unit registered under source, carrying payload. */
public final class UnitEvent {
    public EventSource source;
    public int payload;
}
