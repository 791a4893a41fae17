public final class ActionLink {
}
