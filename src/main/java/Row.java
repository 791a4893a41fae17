public final class Row {
}
