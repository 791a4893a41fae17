public final class Table {
}
