/** Page of a tabbed screen and the resources it holds until released. */
public final class Page extends Button {
    public Object editor;
    public Object savedState;
    public MenuModel menu;
    public WidgetGroup header;
    public WidgetGroup footer;
    public Frame assets;
    public Frame data;
    public Widget help;
}
