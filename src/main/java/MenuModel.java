/** Data model of a screen menu: the body widget with its item and command lists. */
public final class MenuModel extends WidgetGroup {
    public Button body;
    public WidgetGroup itemList;
    public WidgetGroup commandList;
    public Element selected;
    public Frame cache;
}
