public final class RunState {
}
