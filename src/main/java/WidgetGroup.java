public final class WidgetGroup {
}
