public final class Status {
}
