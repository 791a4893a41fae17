/**
 * A key without state: register maps each new source to the unit up then.
 */
public final class EventSource {
}
