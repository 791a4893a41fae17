/**
 * Declares no fields or methods, so its objects hold no data.
 */
public final class StateHolder {
}
