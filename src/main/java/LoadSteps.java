public final class LoadSteps {
}
