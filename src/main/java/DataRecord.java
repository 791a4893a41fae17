public final class DataRecord {
}
