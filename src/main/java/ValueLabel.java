public final class ValueLabel {
}
