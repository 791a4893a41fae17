public final class UnitKey {
}
