public final class ActionState {
}
