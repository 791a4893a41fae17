public final class ResultPanel {
}
