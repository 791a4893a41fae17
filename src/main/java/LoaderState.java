public final class LoaderState {
}
