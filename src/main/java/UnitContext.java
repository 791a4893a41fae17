public final class UnitContext {
}
