public final class ResultHolder {
}
