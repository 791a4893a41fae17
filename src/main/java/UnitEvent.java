public final class UnitEvent {
}
