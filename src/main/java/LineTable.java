public final class LineTable {
}
