/**
 * Widget group that GameScreen.overlay refers to, carrying one Style.
 */
public final class Overlay extends WidgetGroup {
    public Style style;
}
