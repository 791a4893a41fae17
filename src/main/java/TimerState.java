public final class TimerState {
}
