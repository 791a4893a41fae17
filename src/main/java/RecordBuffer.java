public final class RecordBuffer {
}
